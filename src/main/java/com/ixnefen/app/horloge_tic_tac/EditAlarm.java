/*
 * Lets the user create a new alarm or edit an existing one by choosing an hour, a minute, an
 * optional memo and seven repeat-day boxes, then saving the row in te_alarme through DBAdapter.
 * The "idAlarme" intent extra picks the mode: a value of 0 or more loads that alarm into the
 * widgets and saves with UPDATE, and anything else starts from the current time and saves with
 * INSERT. After writing the row, the save handler calls db.setAlarm and finishes the activity. A
 * MediaPlayer loaded with the ukulele clip on the alarm stream plays when a volume key is pressed,
 * so the user hears the level they are setting. The database is opened in onCreate, and it is
 * closed and the player released in onDestroy.
 */
package com.ixnefen.app.horloge_tic_tac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.ixnefen.app.horloge_tic_tac.model.Alarm;

import java.io.IOException;
import java.util.Calendar;

public class EditAlarm extends Activity {

    /**
     * Id of the alarm being edited, or -1 for a new one; it chooses the button label, whether
     * fields are loaded, and UPDATE versus INSERT.
     */
    long idAlarme;
    /**
     * Only loaded in edit mode (idAlarme >= 0); it stays null when creating.
     */
    Alarm alarm;

    EditText memoEt;
    Button ajouterBt;
    Button annulerBt;
    NumberPicker hourPicker;
    NumberPicker minutePicker;

    CheckBox checkBox1;
    CheckBox checkBox2;
    CheckBox checkBox3;
    CheckBox checkBox4;
    CheckBox checkBox5;
    CheckBox checkBox6;
    CheckBox checkBox7;



    /**
     * Opened in onCreate and closed in onDestroy; the save handler relies on it being open.
     */
    DBAdapter db;


    private AudioManager am;
    /**
     * Prepared once in onCreate, started by onKeyDown as a volume preview, and stopped and
     * released in onDestroy.
     */
    private MediaPlayer mp = new MediaPlayer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_alarm);

        ajouterBt = (Button) findViewById(R.id.ajouterBt);
        annulerBt = (Button) findViewById(R.id.annulerBt);
        memoEt = (EditText) findViewById(R.id.memoEt);


        hourPicker = (NumberPicker) findViewById(R.id.hourPicker);
        minutePicker = (NumberPicker) findViewById(R.id.minutePicker);

        checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
        checkBox2 = (CheckBox) findViewById(R.id.checkBox2);
        checkBox3 = (CheckBox) findViewById(R.id.checkBox3);
        checkBox4 = (CheckBox) findViewById(R.id.checkBox4);
        checkBox5 = (CheckBox) findViewById(R.id.checkBox5);
        checkBox6 = (CheckBox) findViewById(R.id.checkBox6);
        checkBox7 = (CheckBox) findViewById(R.id.checkBox7);


        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // A raw resource sits inside the APK, so the player is given the descriptor together with
        // its start offset and length rather than the whole file.
        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.ukulele);
        // The stream type is set before prepare so the preview follows the alarm volume that
        // onKeyDown adjusts.
        mp.setAudioStreamType(AudioManager.STREAM_ALARM);
        mp.setLooping(false);
        try {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Synchronous prepare; an IOException is only printed and the activity carries on.
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }


        // A missing extras bundle and a missing key both give -1, which means create mode.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            idAlarme = bundle.getLong("idAlarme", -1);
        } else {
            idAlarme = -1;
        }
        db = new DBAdapter(this.getApplicationContext());
        db.open();


        // Blocking descendant focus keeps the pickers' inner text fields from taking focus, so
        // values change only by scrolling and the keyboard does not open.
        minutePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // 24-hour range; the formatter pads single digits, so 7 shows as "07".
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        });

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int i) {
                return String.format("%02d", i);
            }
        });


        if (idAlarme >= 0) {
            ajouterBt.setText(R.string.enregistrer);
            ajouterBt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_save_white_36dp, 0, 0, 0);
            alarm = db.getAlarmWithId(idAlarme);

            int heureInt = alarm.getHeure();
            int heure, minute;
            // The stored time is minutes since midnight: 450 gives heure 7 and minute 450 - 420 =
            // 30.
            heure = heureInt / 60;
            minute = heureInt - heure * 60;

            hourPicker.setValue(heure);
            minutePicker.setValue(minute);

            String description = alarm.getMotif();

            // A motif equal to the default label leaves the memo empty, and saving an empty memo
            // writes that label back, so the default round-trips unchanged.
            if (!description.equals(getString(R.string.alarme))) {
                memoEt.setText(description);
            }

            Boolean[] repeteDays = new Boolean[7];

            // Index i fills checkBox(i+1), and the save writes checkBox1 through checkBox7 to the
            // columns lundi through dimanche.
            for (int i = 0; i < repeteDays.length; i++) {
                repeteDays[i] = checkBoxToBoolean(alarm.getRepete()[i]);
            }


            checkBox1.setChecked(repeteDays[0]);
            checkBox2.setChecked(repeteDays[1]);
            checkBox3.setChecked(repeteDays[2]);
            checkBox4.setChecked(repeteDays[3]);
            checkBox5.setChecked(repeteDays[4]);
            checkBox6.setChecked(repeteDays[5]);
            checkBox7.setChecked(repeteDays[6]);


        } else {
            // A new alarm starts at the current hour and minute.
            Calendar c = Calendar.getInstance();
            int Hr24 = c.get(Calendar.HOUR_OF_DAY);
            int Min = c.get(Calendar.MINUTE);

            hourPicker.setValue(Hr24);
            minutePicker.setValue(Min);
        }


        ajouterBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Encodes the time as minutes since midnight, for example 07:30 becomes 7 * 60 +
                // 30 = 450.
                int heure = hourPicker.getValue() * 60 + minutePicker.getValue();
                String description;

                if (memoEt.getText().toString().trim().isEmpty()) {
                    description = getString(R.string.alarme);
                } else {
                    description = memoEt.getText().toString().trim();
                }

                // Doubles single quotes so the text fits inside the quoted SQL literal: "l'heure"
                // becomes "l''heure".
                description = description.replace("'", "''");

                if (idAlarme >= 0) {

                    // Setting active = 1 here means saving an edited alarm also switches it back
                    // on; each day flag is written as '0' or '1'.
                    db.requeteSql("UPDATE te_alarme SET heure = " + heure + ", active = 1, motif = '" + description + "', lundi = '" + checkBoxToInt(checkBox1.isChecked()) + "', mardi = '"
                            + checkBoxToInt(checkBox2.isChecked())
                            + "', mercredi = '"
                            + checkBoxToInt(checkBox3.isChecked())
                            + "', jeudi = '"
                            + checkBoxToInt(checkBox4.isChecked())
                            + "', vendredi = '"
                            + checkBoxToInt(checkBox5.isChecked())
                            + "', samedi = '"
                            + checkBoxToInt(checkBox6.isChecked())
                            + "', dimanche = '"
                            + checkBoxToInt(checkBox7.isChecked())
                            + "'  WHERE _id = '" + idAlarme + "'");

                    // The row is written first, then setAlarm gets the edited id; the insert
                    // branch below passes -1 instead.
                    db.setAlarm(true, idAlarme, hourPicker.getValue(), minutePicker.getValue(), false);
                } else {

                    db.requeteSql("INSERT INTO te_alarme (active, heure, motif, lundi, mardi, mercredi, jeudi, vendredi, samedi, dimanche) VALUES ('1', " + heure + ", '" + description + "', '"
                            + checkBoxToInt(checkBox1.isChecked())
                            + "', '"
                            + checkBoxToInt(checkBox2.isChecked())
                            + "', '"
                            + checkBoxToInt(checkBox3.isChecked())
                            + "', '"
                            + checkBoxToInt(checkBox4.isChecked())
                            + "', '"
                            + checkBoxToInt(checkBox5.isChecked())
                            + "', '"
                            + checkBoxToInt(checkBox6.isChecked())
                            + "', '"
                            + checkBoxToInt(checkBox7.isChecked())
                            + "')");

                    db.setAlarm(true, -1, hourPicker.getValue(), minutePicker.getValue(), false);
                }
                EditAlarm.this.finish();
            }
        });

        annulerBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditAlarm.this.finish();
            }
        });






    }

    /**
     * Converts a checkbox state to the 1 or 0 stored in the day columns.
     */
    public int checkBoxToInt (boolean bool) {
        return (bool ? 1 : 0);
    }

    /**
     * Only exactly 1 counts as checked; 0 or any other value leaves the box unchecked.
     */
    public boolean checkBoxToBoolean (int intInt) {
        return intInt == 1;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Opens the settings screen; super is still called for every item.
        if (id == R.id.action_parametres) {
            Intent intent = new Intent(getApplicationContext(), Parametres.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }




    @Override
    public void onDestroy() {
        // The database is closed, then the player is stopped before it is released.
        db.close();
        mp.stop();
        mp.release();
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Volume keys change the alarm stream and show the system volume UI, and they restart the
        // one-shot preview when it is idle. Returning true skips the default volume handling. Back
        // finishes the activity, and any other key returns false without calling super.
        switch (keycode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                am.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                if (!mp.isPlaying()) {
                    mp.start();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                am.adjustStreamVolume(AudioManager.STREAM_ALARM, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                if (!mp.isPlaying()) {
                    mp.start();
                }
                return true;
            case KeyEvent.KEYCODE_BACK:
                this.finish();
                return true;
        }
        return false;
    }




}
