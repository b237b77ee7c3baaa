/*
 * Shows a full-screen alarm over the lock screen for the alarm whose `idAlarme` and `motif` arrive
 * in the launching intent. On creation it marks that alarm inactive in the database and loops a
 * raw sound on the alarm stream. It also shows the current time on a button, along with the date
 * and the motif. Tapping the button or pressing Back stops and releases the player and finishes
 * the activity. The volume keys change the alarm stream's volume.
 */
package com.ixnefen.app.horloge_tic_tac;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AlarmRingingActivity extends Activity {
    /**
     * Created with the activity and released in `desactiverAlarme` and again in `onDestroy`, so it
     * must not be used after either call.
     */
    private MediaPlayer mp = new MediaPlayer();
    private AudioManager am;
    private Button hourBt;
    private TextView motifTv,dateTv;
    private long idAlarme;
    private String motif;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // `requestWindowFeature` must come before `setContentView`, or Android throws
        // `AndroidRuntimeException`.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alarm_ringing_activity);

        Window window = getWindow();
        // Together these flags let the window appear over the keyguard, dismiss it, turn the
        // screen on and cover the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // A missing extra gives id 0. Because 0 is not negative, `setAlarm` does not replace it
        // with the latest alarm.
        idAlarme = getIntent().getLongExtra("idAlarme", 0);
        motif = getIntent().getStringExtra("motif");

        DBAdapter db = new DBAdapter(getApplicationContext());
        db.open();
        // Writes `active = 0`, cancels the pending broadcast, shows the "alarm disabled" toast and
        // broadcasts `ALARM_CHANGED`. Hour and minute are not read on this inactive path.
        db.setAlarm(false,idAlarme,0,0,false);
        db.close();

        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ukulele);
        // The stream type must be set before `prepare`. Using `STREAM_ALARM` makes the volume keys
        // handled in `onKeyDown` act on this sound, and looping keeps it playing until it is
        // dismissed.
        mp.setAudioStreamType(AudioManager.STREAM_ALARM);
        mp.setLooping(true);
        // IO failures are only printed, and execution goes on to `prepare` and `start`.
        try {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mp.start();

        hourBt = (Button) findViewById(R.id.hourBt);
        dateTv = (TextView) findViewById(R.id.dateTv);
        motifTv = (TextView) findViewById(R.id.motifTv);

        majDate();

        // The time is read once, so the button keeps showing the moment the activity was created.
        Calendar c = Calendar.getInstance();
        int Hr24 = c.get(Calendar.HOUR_OF_DAY);
        int Min = c.get(Calendar.MINUTE);
        hourBt.setText(String.format("%02d", Hr24) + ":" + String.format("%02d", Min));
        motifTv.setText(motif);

        hourBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                desactiverAlarme();
            }
        });
    }

    /**
     * Returning true consumes the key. Other keys return false without calling `super.onKeyDown`,
     * so the activity does not handle them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                am.adjustStreamVolume(AudioManager.STREAM_ALARM,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
                rc = true;
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                am.adjustStreamVolume(AudioManager.STREAM_ALARM,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI);
                rc = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                desactiverAlarme();
                rc = true;
                break;
        }
        return rc;
    }

    /**
     * Stops and releases the player before finishing; the `release` in `onDestroy` then repeats on
     * an already released player.
     */
    public void desactiverAlarme() {
        mp.stop();
        mp.release();
        finish();
    }

    /**
     * Silences the screen when it goes away without the hour button or Back, for example on a
     * rotation. Releasing a released player again does nothing.
     */
    @Override
    protected void onDestroy() {
        mp.release();
        super.onDestroy();
    }

    /**
     * Builds "weekday day month year" from localized strings. `DAY_OF_WEEK` runs from 1 (Sunday)
     * to 7 (Saturday), and `MONTH` is zero-based. For example, `jourLettre` 3, `jourNbr` 5 and
     * `mois` 2 give the `mardi` text, "5", the `mars` text and the year.
     */
    public void majDate() {

        GregorianCalendar mGregorianCalendar = new GregorianCalendar();
        mGregorianCalendar.setTime(new Date());
        int jourLettre = mGregorianCalendar.get(GregorianCalendar.DAY_OF_WEEK);
        int jourNbr = mGregorianCalendar.get(GregorianCalendar.DAY_OF_MONTH);
        int mois = mGregorianCalendar.get(GregorianCalendar.MONTH);
        Calendar c = Calendar.getInstance();
        int annee = c.get(Calendar.YEAR);
        ArrayList<String> date = new ArrayList<String>();

        switch (jourLettre) {
            case 1:
                date.add(getString(R.string.dimanche));
                break;
            case 2:
                date.add(getString(R.string.lundi));
                break;
            case 3:
                date.add(getString(R.string.mardi));
                break;
            case 4:
                date.add(getString(R.string.mercredi));
                break;
            case 5:
                date.add(getString(R.string.jeudi));
                break;
            case 6:
                date.add(getString(R.string.vendredi));
                break;
            case 7:
                date.add(getString(R.string.samedi));
                break;

        }
        date.add(""+jourNbr);
        switch (mois) {
            case 0:
                date.add(getString(R.string.janvier));
                break;
            case 1:
                date.add(getString(R.string.fevrier));
                break;
            case 2:
                date.add(getString(R.string.mars));
                break;
            case 3:
                date.add(getString(R.string.avril));
                break;
            case 4:
                date.add(getString(R.string.mai));
                break;
            case 5:
                date.add(getString(R.string.juin));
                break;
            case 6:
                date.add(getString(R.string.juillet));
                break;
            case 7:
                date.add(getString(R.string.aout));
                break;
            case 8:
                date.add(getString(R.string.septembre));
                break;
            case 9:
                date.add(getString(R.string.octobre));
                break;
            case 10:
                date.add(getString(R.string.novembre));
                break;
            case 11:
                date.add(getString(R.string.decembre));
                break;

        }
        date.add(""+annee);
        // This relies on each switch adding exactly one entry, so that `date` holds four items.
        // The Calendar ranges above are all covered, which keeps that true.
        dateTv.setText(date.get(0) + " " + date.get(1) + " " + date.get(2) + " " + date.get(3));

    }
}
