package com.ixnefen.app.horloge_tic_tac;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives boot completion and alarm triggers.
 */
public class MyBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// AlarmManager forgets its alarms at a reboot, so every active alarm is armed again.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			DBAdapter db = new DBAdapter(context);
			db.open();
			db.setAllAlarms();
			db.close();
			
		} else {
			// Lance l'écran de sonnerie de l'alarme.
	        long id = intent.getLongExtra("idAlarme", 0);
	        String motif = intent.getStringExtra("motif");
	        Intent intent2 = new Intent(context, AlarmRingingActivity.class);
	        intent2.putExtra("idAlarme", id);
	        if (motif!=null){
	            intent2.putExtra("motif", motif);
	        }
	        // Required when starting an activity from a non-Activity context, such as a receiver.
	        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(intent2);
		}
	}
	
	
}
