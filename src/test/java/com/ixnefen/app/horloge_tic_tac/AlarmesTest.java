/*
 * Robolectric tests for creating, editing, rearming after reboot and ringing of alarms. Each test
 * checks its results through the SQLite rows read back with DBAdapter and through the
 * ShadowAlarmManager's list of scheduled alarms. Tests build EditAlarm or AlarmRingingActivity
 * directly, press their buttons, then read the database and the alarm manager again. setUp gives
 * every media source a fake duration so MediaPlayer can prepare under the shadow. The helpers
 * insert raw rows and check trigger times in local hours and minutes.
 */
package com.ixnefen.app.horloge_tic_tac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixnefen.app.horloge_tic_tac.model.Alarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmesTest {

    Application app;
    /**
     * This is the shadow of the real alarm service; the alarms it records as scheduled are what
     * the tests count.
     */
    ShadowAlarmManager alarmes;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Without registered media info the shadow player cannot prepare a source. Here
                // every source gets an 800 ms duration and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(800, 0);
            }
        });
        app = RuntimeEnvironment.getApplication();
        alarmes = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    Alarm[] lireAlarmes() {
        DBAdapter db = new DBAdapter(app).open();
        Alarm[] alarms = db.getAllAlarms();
        db.close();
        return alarms;
    }

    /**
     * Inserts a row that repeats on lundi and dimanche and returns its id by taking the last alarm
     * read back. This relies on getAllAlarms listing the newest row last. heure is in minutes
     * since midnight.
     */
    long inserer(int active, int heure, String motif) {
        DBAdapter db = new DBAdapter(app).open();
        db.requeteSql("INSERT INTO te_alarme (active, heure, motif, lundi, mardi, mercredi, jeudi, vendredi, samedi, dimanche)"
                + " VALUES (" + active + ", " + heure + ", '" + motif + "', 1, 0, 0, 0, 0, 0, 1)");
        Alarm[] alarms = db.getAllAlarms();
        db.close();
        return alarms[alarms.length - 1].getId();
    }

    /**
     * Converts the trigger time into the local calendar, so the hour and minute checks hold in any
     * time zone.
     */
    void assertSonneA(ScheduledAlarm alarme, int heure, int minute) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarme.getTriggerAtMs());
        assertEquals(heure, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, c.get(Calendar.MINUTE));
    }

    @Test
    public void newAlarmWithEmptyLabelIsStoredAndArmed() {
        EditAlarm e = Robolectric.buildActivity(EditAlarm.class).setup().get();
        Calendar maintenant = Calendar.getInstance();
        // A new alarm's hour picker starts at the current hour.
        assertEquals(maintenant.get(Calendar.HOUR_OF_DAY), ((NumberPicker) e.findViewById(R.id.hourPicker)).getValue());

        ((NumberPicker) e.findViewById(R.id.hourPicker)).setValue(7);
        ((NumberPicker) e.findViewById(R.id.minutePicker)).setValue(30);
        e.findViewById(R.id.ajouterBt).performClick();

        Alarm[] alarms = lireAlarmes();
        assertEquals(1, alarms.length);
        // heure stores minutes since midnight, so 7:30 is saved as 7*60+30 = 450.
        assertEquals(7 * 60 + 30, alarms[0].getHeure());
        // A label left empty is saved as the default alarm string.
        assertEquals(app.getString(R.string.alarme), alarms[0].getMotif());
        assertEquals(1, alarms[0].getActive());
        assertEquals(1, alarmes.getScheduledAlarms().size());
        assertSonneA(alarmes.getNextScheduledAlarm(), 7, 30);
        // Saving also shows a toast starting with the next-alarm text and closes the editor.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.prochaine_alarme)));
        assertTrue(e.isFinishing());
    }

    @Test
    public void editorKeysPreviewOnTheAlarmStreamAndCancelCloses() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        EditAlarm e = Robolectric.buildActivity(EditAlarm.class).setup().get();
        // Volume up is consumed and raises the alarm stream from 3 to 4. Other keys are not
        // handled and leave the editor open.
        assertTrue(e.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(e.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(e.isFinishing());

        e.findViewById(R.id.annulerBt).performClick();
        assertTrue(e.isFinishing());
        // Cancel saves nothing, so the table stays empty.
        assertEquals(0, lireAlarmes().length);
    }

    @Test
    public void editAlarmLoadsItsRowAndSavesItActive() {
        long id = inserer(0, 6 * 60 + 45, "Réveil");
        EditAlarm e = Robolectric.buildActivity(EditAlarm.class,
                new Intent(app, EditAlarm.class).putExtra("idAlarme", id)).setup().get();

        assertEquals(6, ((NumberPicker) e.findViewById(R.id.hourPicker)).getValue());
        assertEquals(45, ((NumberPicker) e.findViewById(R.id.minutePicker)).getValue());
        assertEquals("Réveil", ((EditText) e.findViewById(R.id.memoEt)).getText().toString());
        // inserer sets lundi and dimanche, which the editor shows as checkBox1 and checkBox7.
        assertTrue(((CheckBox) e.findViewById(R.id.checkBox1)).isChecked());
        assertEquals(false, ((CheckBox) e.findViewById(R.id.checkBox2)).isChecked());
        assertTrue(((CheckBox) e.findViewById(R.id.checkBox7)).isChecked());

        ((NumberPicker) e.findViewById(R.id.hourPicker)).setValue(8);
        ((EditText) e.findViewById(R.id.memoEt)).setText("L'école");
        ((CheckBox) e.findViewById(R.id.checkBox2)).setChecked(true);
        e.findViewById(R.id.ajouterBt).performClick();

        Alarm alarm = lireAlarmes()[0];
        assertEquals(id, alarm.getId());
        assertEquals(8 * 60 + 45, alarm.getHeure());
        assertEquals("L'école", alarm.getMotif());
        // checkBox2 maps to index 1 of getRepete.
        assertEquals(1, alarm.getRepete()[1]);
        // Saving turns an inactive row back on.
        assertEquals(1, alarm.getActive());
        assertSonneA(alarmes.getNextScheduledAlarm(), 8, 45);
    }

    @Test
    public void rebootArmsEveryActiveAlarmAgain() {
        inserer(1, 6 * 60, "Un");
        inserer(0, 7 * 60, "Deux");
        inserer(1, 8 * 60, "Trois");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so idling runs the boot receiver before
        // the checks. Only the two active rows get scheduled, and no row's active flag changes.
        shadowOf(app.getMainLooper()).idle();

        assertEquals(2, alarmes.getScheduledAlarms().size());
        Alarm[] alarms = lireAlarmes();
        assertEquals(1, alarms[0].getActive());
        assertEquals(0, alarms[1].getActive());
        assertEquals(1, alarms[2].getActive());
    }

    @Test
    public void armedAlarmRingsThenStopsOnHourButton() throws Exception {
        long id = inserer(1, 5 * 60, "Train");
        DBAdapter db = new DBAdapter(app).open();
        // Schedules the row so there is a pending alarm to fire.
        db.setAlarm(true, id, 5, 0, false);
        db.close();

        // Sends the scheduled PendingIntent as the alarm manager would at trigger time, then idles
        // so its receiver starts the ringing screen.
        alarmes.getNextScheduledAlarm().operation.send();
        shadowOf(app.getMainLooper()).idle();
        Intent sonnerie = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmRingingActivity.class.getName(), sonnerie.getComponent().getClassName());

        AlarmRingingActivity a = Robolectric.buildActivity(AlarmRingingActivity.class, sonnerie).setup().get();
        assertEquals("Train", ((TextView) a.findViewById(R.id.motifTv)).getText().toString());
        // Once ringing has started, the row is marked inactive and nothing is left scheduled.
        assertEquals(0, lireAlarmes()[0].getActive());
        assertEquals(0, alarmes.getScheduledAlarms().size());

        a.findViewById(R.id.hourBt).performClick();
        assertTrue(a.isFinishing());

        // A second ringing screen is built only so its private mp field can be read by reflection.
        // Taking it down through the full lifecycle must release the player, which the shadow
        // reports as END.
        ActivityController<AlarmRingingActivity> tourne = Robolectric.buildActivity(AlarmRingingActivity.class, sonnerie).setup();
        Field mp = AlarmRingingActivity.class.getDeclaredField("mp");
        mp.setAccessible(true);
        MediaPlayer son = (MediaPlayer) mp.get(tourne.get());
        tourne.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(son).getState());
    }
}
