/*
 * Shows each `Alarm` as a row with its time, its motif and an on/off switch. Tapping the switch
 * writes the new state and schedules or cancels the alarm through `DBAdapter.setAlarm`, then
 * mirrors that state in the shared `alarms` array so later binds show it.
 */
package com.ixnefen.app.horloge_tic_tac;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.ixnefen.app.horloge_tic_tac.model.Alarm;

public class AlarmAdapter extends ArrayAdapter {
    private Context context;
    private Alarm[] alarms;

    public AlarmAdapter(Context context, Alarm[] alarms) {
        super(context, R.layout.list_item_alarm, alarms);
        this.context = context;
        this.alarms = alarms;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;

        if (convertView == null) {
            //vue custom
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item_alarm,null);
        } else {
            rowView = convertView;
        }
        final Switch switchAlarm = (Switch)rowView.findViewById(R.id.switchAlarm);
        TextView heureTv = (TextView)rowView.findViewById(R.id.heureTv);
        TextView nomTv = (TextView)rowView.findViewById(R.id.nomTv);

        // `heure` is stored as minutes since midnight. For example, 450 gives `heure` 7 and
        // `minute` 30, which displays as "07:30".
        int heureInt = alarms[position].getHeure();
        final int heure = heureInt / 60;
        final int minute = heureInt - (heure * 60);
        heureTv.setText(String.format("%02d", heure) + ":" + String.format("%02d", minute));
        nomTv.setText(alarms[position].getMotif());

        // A new listener is attached on every bind, so a recycled row always acts on the alarm it
        // now shows. Each click opens its own `DBAdapter` and closes it afterwards. Passing
        // `reboot` false lets `setAlarm` show its toast.
        switchAlarm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DBAdapter db = new DBAdapter(context);
                db.open();
                db.setAlarm(switchAlarm.isChecked(),alarms[position].getId(),heure, minute, false);
                db.close();
                // Keeps the in-memory array in step with the database, so the row keeps its state
                // when rebound without reloading the data.
                alarms[position].setActive(switchAlarm.isChecked() ? 1:0);
            }
        });

        // `setChecked` does not fire the `OnClickListener`, so binding a row never writes to the
        // database.
        boolean switchValue = checkBoxToBoolean(alarms[position].getActive());
        switchAlarm.setChecked(switchValue);

        return rowView;
    }

    /**
     * Only 1 counts as on; any other stored value shows the switch as off.
     */
    public boolean checkBoxToBoolean(int i) {
        return i == 1;
    }
}
