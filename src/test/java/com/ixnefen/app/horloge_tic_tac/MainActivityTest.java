/*
 * Robolectric tests that drive MainActivity's four pages: clock, alarm list, stopwatch and
 * countdown. Pages are found through the FragmentPagerAdapter's tag format. The clock, stopwatch
 * and countdown post their ticks from their own threads, so attendre sleeps in real time and then
 * idles the main looper to run what they posted. Each test must call demarrer first, because
 * tearDown reads activity and destroys it unless the test already did. Some checks reach into
 * package or private fields to force a state or to check wake locks and players.
 */
package com.ixnefen.app.horloge_tic_tac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // The fake 800 ms duration lets the shadow player prepare any sound the pages
                // load.
                return new ShadowMediaPlayer.MediaInfo(800, 0);
            }
        });
    }

    void demarrer() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Tests that destroy the activity themselves, to check what gets released, are skipped
        // here so destroy never runs twice.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    Fragment fragment(int position) {
        // FragmentPagerAdapter tags each page as android:switcher:<pager id>:<position>, so this
        // finds the live instance instead of building a new one.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    View page(int position) {
        return fragment(position).getView();
    }

    /** Lets the page's own threads post their ticks, then runs them on the main thread. */
    void attendre(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Waits up to 5 s for the countdown to reach zero and show its stop-alarm button. */
    void attendreSonnerie(View arreter) throws InterruptedException {
        // Polls at most 50 times at 100 ms and returns either way, so the caller checks the
        // visibility itself.
        for (int i = 0; i < 50 && arreter.getVisibility() != View.VISIBLE; i++) {
            attendre(100);
        }
    }

    String texte(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsFourPagesWithTheClockAndAMenu() {
        demarrer();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.alarmes), pager.getAdapter().getPageTitle(1));

        View horloge = page(0);
        String annee = new SimpleDateFormat("yyyy").format(new Date());
        // The date line ends with the current year, and the hour line shows HH:mm.
        assertTrue(texte(horloge, R.id.dateAAfficher).endsWith(" " + annee));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), texte(horloge, R.id.heureTv));

        shadowOf(activity).clickMenuItem(R.id.action_parametres);
        assertEquals(Parametres.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clockTurnsItsHandAndVolumeButtonFlipsAndSaves() throws Exception {
        demarrer();
        View horloge = page(0);
        attendre(100);
        // After one tick the second hand has a RotateAnimation attached.
        assertTrue(horloge.findViewById(R.id.imgsecond).getAnimation() instanceof RotateAnimation);

        ImageButton volume = (ImageButton) horloge.findViewById(R.id.volume);
        volume.performClick();
        assertEquals(R.drawable.ic_volume_off_white_36dp, shadowOf(volume.getDrawable()).getCreatedFromResId());
        // Each click flips both the icon and the volume flag in userInfo. The getBoolean fallback
        // is the opposite of the expected value, so a key that was never written fails the check.
        assertFalse(activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("volume", true));
        volume.performClick();
        assertEquals(R.drawable.ic_volume_up_white_36dp, shadowOf(volume.getDrawable()).getCreatedFromResId());
        assertTrue(activity.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getBoolean("volume", false));
    }

    @Test
    public void tickAndHourChimesPlayTheChosenSounds() throws Exception {
        // Sources are added from the player threads and read by the test thread, so the list must
        // be thread-safe.
        final List<DataSource> sons = new CopyOnWriteArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                sons.add(source);
                // Strikes follow each other every duration - 400 ms.
                return new ShadowMediaPlayer.MediaInfo(450, 0);
            }
        });
        // Picks tictac_3 and comptoise and turns off the minute, quarter and half-hour chimes, so
        // only the hour strike plays.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
                .putString("tictac", "tictac_3").putString("ding", "comptoise")
                .putBoolean("minutes", false).putBoolean("quart", false).putBoolean("demie", false).commit();
        demarrer();
        Fragment1 horloge = (Fragment1) fragment(0);
        int heure = Calendar.getInstance().get(Calendar.HOUR);
        // Makes the stored previous hour differ from the current one so the next tick sees an hour
        // change. For example, at 3 o'clock it becomes 4, and at 11 it wraps to 0.
        horloge.heurePrecedente = (heure + 1) % 12;
        attendre(50);
        // Calendar.HOUR is 0 at noon and midnight, and those hours strike 12 times.
        int coups = heure == 0 ? 12 : heure;
        String raw = "android.resource://com.ixnefen.app.horloge_tic_tac/raw/";
        DataSource ding = DataSource.toDataSource(raw + "comptoise");
        // Polls up to 40 times at 50 ms, until every strike has been requested and the hour timer
        // has stopped.
        for (int i = 0; i < 40 && (Collections.frequency(sons, ding) < coups || horloge.timerHeureRunning); i++) {
            attendre(50);
        }

        // tictac_3 is requested from the player only once.
        assertEquals(1, Collections.frequency(sons, DataSource.toDataSource(raw + "tictac_3")));
        assertEquals(coups, Collections.frequency(sons, ding));
        assertFalse(horloge.timerHeureRunning);
    }

    @Test
    public void alarmListShowsSwitchesAndOpensTheEditor() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        db.requeteSql("INSERT INTO te_alarme (active, heure, motif, lundi, mardi, mercredi, jeudi, vendredi, samedi, dimanche)"
                + " VALUES (1, 425, 'Réveil', 0, 0, 0, 0, 0, 0, 0)");
        long id = db.getAllAlarms()[0].getId();
        // Schedules the row so the switch has an alarm to cancel.
        db.setAlarm(true, id, 7, 5, true);
        db.close();
        ShadowAlarmManager alarmes = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarmes.getScheduledAlarms().size());

        demarrer();
        ListView liste = (ListView) page(1).findViewById(R.id.listview_alarm);
        assertEquals(1, liste.getAdapter().getCount());
        // Builds the row view straight from the adapter so its switch can be clicked.
        View ligne = liste.getAdapter().getView(0, null, liste);
        assertEquals("07:05", texte(ligne, R.id.heureTv));
        assertEquals("Réveil", texte(ligne, R.id.nomTv));

        // Turning the switch off clears active in the database, cancels the scheduled alarm and
        // shows the disabled toast.
        ligne.findViewById(R.id.switchAlarm).performClick();
        db.open();
        assertEquals(0, db.getAlarmWithId(id).getActive());
        db.close();
        assertEquals(0, alarmes.getScheduledAlarms().size());
        assertEquals(activity.getString(R.string.alarme_desactivee), ShadowToast.getTextOfLatestToast());

        liste.performItemClick(ligne, 0, 0);
        Intent edition = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditAlarm.class.getName(), edition.getComponent().getClassName());
        // A row passes its alarm id under idAlarme; the add button just below passes none.
        assertEquals(id, edition.getLongExtra("idAlarme", -1));

        page(1).findViewById(R.id.ajouterBt).performClick();
        assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("idAlarme"));

        db.open();
        db.requeteSql("INSERT INTO te_alarme (active, heure, motif, lundi, mardi, mercredi, jeudi, vendredi, samedi, dimanche)"
                + " VALUES (1, 60, 'Nuit', 0, 0, 0, 0, 0, 0, 0)");
        db.close();
        // Pausing and then resuming runs Fragment2.onResume, which reloads the rows, so the new
        // one appears.
        controller.pause().resume();
        assertEquals(2, liste.getAdapter().getCount());
    }

    @Test
    public void stopwatchCountsTakesLapsAndSharesThem() throws Exception {
        demarrer();
        View chrono = page(2);
        chrono.findViewById(R.id.play_pauseBt).performClick();
        attendre(150);
        chrono.findViewById(R.id.lapBt).performClick();
        chrono.findViewById(R.id.play_pauseBt).performClick();
        // Start, wait, lap, then pause: by now the hundredths must have moved away from .00.
        assertNotEquals(".00", texte(chrono, R.id.mllsTv));

        ListView tours = (ListView) chrono.findViewById(R.id.listview_chrono);
        assertEquals(1, tours.getCount());
        View premier = tours.getAdapter().getView(0, null, tours);
        // With a single lap, the row's two time columns show the same value.
        assertEquals(texte(premier, R.id.time_chronoBisTv) + texte(premier, R.id.time_mllsBisTv),
                texte(premier, R.id.time_chronoTv) + texte(premier, R.id.time_mllsTv));
        String total = texte(chrono, R.id.chronoTv) + texte(chrono, R.id.mllsTv);
        assertEquals(View.VISIBLE, chrono.findViewById(R.id.shareBt).getVisibility());

        chrono.findViewById(R.id.shareBt).performClick();
        Intent choix = shadowOf(activity).getNextStartedActivity();
        Intent envoi = choix.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envoi.getAction());
        // The shared text holds lap number 1 followed by four tabs, and the total time.
        assertTrue(envoi.getStringExtra(Intent.EXTRA_TEXT).contains("1\t\t\t\t"));
        assertTrue(envoi.getStringExtra(Intent.EXTRA_TEXT).contains(total));

        Fragment3 f = (Fragment3) fragment(2);
        controller.pause().stop().destroy();
        // Destroying the activity must release the stopwatch's wake lock.
        assertFalse(f.wl.isHeld());
    }

    @Test
    public void stopwatchCarriesIntoMinutesAndFinishClearsEverything() throws Exception {
        demarrer();
        View chrono = page(2);
        chrono.findViewById(R.id.play_pauseBt).performClick();
        attendre(30);
        // Sets seconde to 59 and centieme to 100 by reflection, so the next tick carries into a
        // new minute: 00:00:59 plus a full second reads 00:01:00.
        for (String champ : new String[]{"seconde", "centieme"}) {
            Field f = Fragment3.class.getDeclaredField(champ);
            f.setAccessible(true);
            f.setInt(fragment(2), champ.equals("seconde") ? 59 : 100);
        }
        attendre(30);
        assertEquals("00:01:00", texte(chrono, R.id.chronoTv));

        chrono.findViewById(R.id.lapBt).performClick();
        chrono.findViewById(R.id.lapBt).performClick();
        chrono.findViewById(R.id.play_pauseBt).performClick();
        ListView tours = (ListView) chrono.findViewById(R.id.listview_chrono);
        assertEquals(2, tours.getCount());

        // Finish empties the list of two laps and resets both displays to zero.
        chrono.findViewById(R.id.finish).performClick();
        assertEquals(0, tours.getCount());
        assertEquals("00:00:00", texte(chrono, R.id.chronoTv));
        assertEquals(".00", texte(chrono, R.id.mllsTv));
    }

    @Test
    public void stopwatchLapsAreReadAndDeletedInStep() throws Exception {
        demarrer();
        View chrono = page(2);
        chrono.findViewById(R.id.play_pauseBt).performClick();
        attendre(30);
        chrono.findViewById(R.id.lapBt).performClick();
        attendre(30);
        chrono.findViewById(R.id.lapBt).performClick();
        ListView tours = (ListView) chrono.findViewById(R.id.listview_chrono);
        View ligne = tours.getAdapter().getView(1, null, tours);
        String deuxieme = texte(ligne, R.id.time_chronoBisTv) + texte(ligne, R.id.time_mllsBisTv);

        // Clicking row 1 shows its lap number counted from 1, which is 2.
        tours.performItemClick(null, 1, 1);
        assertEquals(activity.getString(R.string.tourNumero) + " 2", ShadowToast.getTextOfLatestToast());

        // A long press opens a dialog. Item 0 deletes the first lap, and the lap that remains
        // keeps number 2 and its own time.
        tours.getOnItemLongClickListener().onItemLongClick(tours, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, tours.getCount());
        View reste = tours.getAdapter().getView(0, null, tours);
        assertEquals("2", texte(reste, R.id.lapTv));
        assertEquals(deuxieme, texte(reste, R.id.time_chronoBisTv) + texte(reste, R.id.time_mllsBisTv));

        tours.getOnItemLongClickListener().onItemLongClick(tours, null, 0, 0);
        // Choosing item 2 leaves the count at 1; item 1 then removes the last lap.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(1, tours.getCount());
        tours.getOnItemLongClickListener().onItemLongClick(tours, null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(0, tours.getCount());
    }

    @Test
    public void countdownEditorKeepsItsRules() throws Exception {
        demarrer();
        View minuteur = page(3);
        View debut = minuteur.findViewById(R.id.startBt);
        // A single zero shows 00 but keeps start hidden, because the duration is still zero.
        minuteur.findViewById(R.id.Bt0).performClick();
        assertEquals("00", texte(minuteur, R.id.secondeTvInput));
        assertEquals(View.INVISIBLE, debut.getVisibility());
        // The input has six digit slots, so seven nines still read 99:99:99.
        for (int i = 0; i < 7; i++) {
            minuteur.findViewById(R.id.Bt9).performClick();
        }
        assertEquals("99:99:99", texte(minuteur, R.id.heureTvInput) + ":" + texte(minuteur, R.id.minuteTvInput)
                + ":" + texte(minuteur, R.id.secondeTvInput));

        // Starting caps minutes and seconds at 59 instead of carrying them, so 99:99:99 runs as
        // 99:59:59.
        debut.performClick();
        assertEquals("99:59:59", texte(minuteur, R.id.heureTv) + ":" + texte(minuteur, R.id.minuteTv)
                + ":" + texte(minuteur, R.id.secondeTv));

        View minuterie = minuteur.findViewById(R.id.layoutTimer);
        // Tapping the running timer reopens the editor filled with the remaining time, which shows
        // 59 minutes.
        minuterie.performClick();
        assertEquals(View.VISIBLE, minuteur.findViewById(R.id.declarationDureeLay).getVisibility());
        assertEquals("59", texte(minuteur, R.id.minuteTvInput));
        minuteur.findViewById(R.id.closeBt).performClick();
        assertEquals(View.GONE, minuteur.findViewById(R.id.declarationDureeLay).getVisibility());

        // A long press clears the input to zero and hides start again.
        minuterie.performLongClick();
        assertEquals("00", texte(minuteur, R.id.heureTvInput));
        assertEquals(View.INVISIBLE, debut.getVisibility());
        minuteur.findViewById(R.id.Bt5).performClick();
        debut.performClick();
        assertEquals("05", texte(minuteur, R.id.secondeTv));

        // Pausing changes the label to Reprendre. Stop then changes it to Démarrer and puts back
        // the 5 s duration.
        minuteur.findViewById(R.id.play_pauseBt).performClick();
        assertEquals("Reprendre", texte(minuteur, R.id.play_pauseBt));
        // A user's next tap comes after the paused ticker has ended.
        attendre(50);
        minuteur.findViewById(R.id.stopBt).performClick();
        assertEquals("Démarrer", texte(minuteur, R.id.play_pauseBt));
        assertEquals("05", texte(minuteur, R.id.secondeTv));

        minuteur.findViewById(R.id.play_pauseBt).performClick();
        attendre(50);
        // Restarting and then destroying the activity must release the countdown's wake lock.
        Fragment4 f = (Fragment4) fragment(3);
        controller.pause().stop().destroy();
        assertFalse(f.wl.isHeld());
    }

    @Test
    public void countdownTakesDigitsRunsToZeroAndResets() throws Exception {
        demarrer();
        View minuteur = page(3);
        // Digits enter from the right: 1 then 0 make 00:00:10, and erase shifts back to 01.
        minuteur.findViewById(R.id.Bt1).performClick();
        minuteur.findViewById(R.id.Bt0).performClick();
        assertEquals("00:00:10", texte(minuteur, R.id.heureTvInput) + ":" + texte(minuteur, R.id.minuteTvInput)
                + ":" + texte(minuteur, R.id.secondeTvInput));
        minuteur.findViewById(R.id.eraseIv).performClick();
        assertEquals("01", texte(minuteur, R.id.secondeTvInput));

        // A 1 s run reaches 00 and shows the stop-alarm button.
        minuteur.findViewById(R.id.startBt).performClick();
        assertEquals(View.VISIBLE, minuteur.findViewById(R.id.vueTimerLay).getVisibility());
        View arreter = minuteur.findViewById(R.id.arreterBt);
        attendreSonnerie(arreter);
        assertEquals(View.VISIBLE, arreter.getVisibility());
        assertEquals("00", texte(minuteur, R.id.secondeTv));

        attendre(50);
        // Stopping hides that button and restores the start value of 01 for another run.
        arreter.performClick();
        assertEquals(View.GONE, arreter.getVisibility());
        assertEquals(View.VISIBLE, minuteur.findViewById(R.id.play_pauseBt).getVisibility());
        assertEquals("01", texte(minuteur, R.id.secondeTv));

        // A second run to zero, then destroy: the ringing player must be released to END.
        minuteur.findViewById(R.id.play_pauseBt).performClick();
        attendreSonnerie(arreter);
        Fragment4 f = (Fragment4) fragment(3);
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(f.mediaplayer).getState());
    }
}
