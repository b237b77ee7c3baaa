/*
 * Shows a clock screen with an animated second hand, a digital HH:mm display and a written date,
 * and plays tick and chime sounds. A Timer with a one-second period posts each tick to the UI
 * thread. Each tick reloads the chime preferences, rotates the hand, and plays the tick sound on
 * every other tick. When the minute changes it refreshes the text and calls sonHeure for minute,
 * quarter, half or hour chimes, comparing against the previous minute and hour it stored. The
 * volume button flips a flag saved as "volume" in the "userInfo" preferences, and both sound
 * methods check that flag each time they play. onDestroy cancels the timer and releases the shared
 * player.
 */
package com.ixnefen.app.horloge_tic_tac;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class Fragment1 extends Fragment {

    ImageView aiguilleSecondes;
    ImageButton boutonVolume;

    /**
     * A fragment needs a public no-argument constructor so the framework can recreate it.
     */
    public Fragment1() {
    }

    Timer timer;
    Calendar calendrier;

    /**
     * Mirrors the saved "volume" preference; when false, sonSeconde and sonHeure stay silent.
     */
    Boolean volume = true;
    /**
     * Flips on every tick, so the tick sound plays at most every second tick, once every two
     * seconds.
     */
    boolean jouerSec = true;

    SharedPreferences sharedPref;
    SimpleDateFormat format;


    /**
     * heure and heurePrecedente come from Calendar.HOUR, so they range 0 to 11. compteur counts
     * the chimes sonHeure has played in its current run.
     */
    int seconds, minute, heure, compteur, heurePrecedente, minutePrecedente;
    String dateString;
    Date dateHeureMinute;
    TextView dateAAfficher, heureTv;
    SharedPreferences.Editor editor;
    MediaPlayer mpHeure;
    /**
     * Refreshed by sonAJouer on every tick, so a change to the settings takes effect within about
     * a second.
     */
    boolean secPref, minPref, quaPref, demPref, heuPref;

    /**
     * Set while a sonHeure run is in progress; the tick sound is suppressed during that time.
     */
    boolean timerHeureRunning;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment1_layout, container, false);
        // This player is never started; sonHeure reads its duration to space the chimes, and
        // onDestroy releases it.
        mpHeure = MediaPlayer.create(getActivity(), R.raw.coucou);


        dateAAfficher = (TextView) view.findViewById(R.id.dateAAfficher);
        heureTv = (TextView) view.findViewById(R.id.heureTv);
        boutonVolume = (ImageButton) view.findViewById(R.id.volume);


        sharedPref = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        editor = sharedPref.edit();

        volume = sharedPref.getBoolean("volume", true);

        if (volume) {
            boutonVolume.setImageResource(R.drawable.ic_volume_up_white_36dp);
        } else {
            boutonVolume.setImageResource(R.drawable.ic_volume_off_white_36dp);
        }


        // Loads the preferences before the first tick reads them.
        sonAJouer();


        boutonVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (volume) {
                    volume = false;
                    boutonVolume.setImageResource(R.drawable.ic_volume_off_white_36dp);
                    editor.putBoolean("volume", false);
                    editor.apply();
                } else {
                    volume = true;
                    boutonVolume.setImageResource(R.drawable.ic_volume_up_white_36dp);
                    editor.putBoolean("volume", true);
                    editor.apply();
                }

            }
        });


        majDate();
        majHeure();

        // Seeds the previous minute and hour so the first tick does not see a change and chime.
        calendrier = Calendar.getInstance();
        minutePrecedente = calendrier.get(Calendar.MINUTE);
        heurePrecedente = calendrier.get(Calendar.HOUR);

        timer = new Timer();


        // Starts at once and repeats every 1000 ms. TimerTask runs on a background thread, so all
        // view work is posted with runOnUiThread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            sonAJouer();


                            calendrier = Calendar.getInstance();
                            seconds = calendrier.get(Calendar.SECOND);
                            minute = calendrier.get(Calendar.MINUTE);
                            heure = calendrier.get(Calendar.HOUR);
                            doRotate(seconds);

                            if (jouerSec) {
                                if (secPref && !timerHeureRunning) sonSeconde();
                                jouerSec = false;
                            } else {
                                jouerSec = true;
                            }

                            // The time and date are refreshed only when the minute changes.
                            if (minute != minutePrecedente) {
                                majDate();
                                majHeure();
                                // With minute chimes on, each new minute gives one ding. When the
                                // hour also changed and hour chimes are on, the ding is skipped
                                // because the hour strikes below.
                                if (minPref) {
                                    if (heure != heurePrecedente && !heuPref) {
                                        sonHeure(1);
                                    }
                                    if (heure == heurePrecedente) {
                                        sonHeure(1);
                                    }
                                }
                            }

                            // Quarter and half chimes apply only when minute chimes are off, so
                            // those minutes never ding twice.
                            if ((minute == 15 || minute == 45) && minute != minutePrecedente && quaPref && !minPref) {
                                sonHeure(1);
                            }

                            if (minute == 30 && minute != minutePrecedente && demPref && !minPref) {
                                sonHeure(1);
                            }

                            // Strikes the hour count: 3 strikes three times, and heure 0 (noon or
                            // midnight) strikes 12.
                            if (heure != heurePrecedente && heuPref) {
                                if (heure == 0) {
                                    sonHeure(12);
                                } else {
                                    sonHeure(heure);
                                }
                            }


                            // Stored for the next tick's comparisons.
                            minutePrecedente = calendrier.get(Calendar.MINUTE);
                            heurePrecedente = calendrier.get(Calendar.HOUR);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }, 0, 1000);

        return view;
    }

    public void majHeure() {
        dateHeureMinute = new Date();
        // Uses a 24-hour pattern, unlike heure, which holds 12-hour values.
        format = new SimpleDateFormat("HH:mm");
        dateString = format.format(dateHeureMinute);
        heureTv.setText(dateString);
    }

    public void majDate() {

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(new Date());
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which matches the order of the
        // cases below.
        int jour = calendar.get(Calendar.DAY_OF_WEEK);
        int num = calendar.get(Calendar.DATE);
        int mois = calendar.get(Calendar.MONTH);
        int annee = Calendar.getInstance().get(Calendar.YEAR);
        ArrayList<String> date = new ArrayList<>();

        switch (jour) {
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
        date.add(num + "");
        // MONTH is zero-based, so 0 is January and 11 is December.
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
        date.add(annee + "");


        // Joins the day name, day number, month name and year with spaces.
        dateAAfficher.setText(date.get(0) + " " + date.get(1) + " " + date.get(2) + " " + date.get(3));
    }

    public void sonSeconde() {
        if (volume) {

            // The "tictac" preference names a raw resource (default tictac_1), which is loaded
            // through an android.resource URI built from the package name.
            String sonSeconde = sharedPref.getString("tictac", "tictac_1");


            Uri myUri = Uri.parse("android.resource://com.ixnefen.app.horloge_tic_tac/raw/" + sonSeconde);

            // A new player is made for each tick, set to 0.1 volume on both channels, and released
            // when it completes.
            final MediaPlayer mpSeconde = MediaPlayer.create(getContext(), myUri);
            mpSeconde.setVolume(0.1f, 0.1f);
            mpSeconde.start();

            mpSeconde.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mpSeconde.release();
                }
            });
        }
    }

    @Override
    public void onDestroy() {


        timer.cancel();
        mpHeure.release();

        super.onDestroy();
    }


    // Timer Tick
    public void doRotate(final int i) {
        // The tick already runs on the UI thread, so this posts the rotation again to run later on
        // the same thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {

                try {

                    aiguilleSecondes = (ImageView) getActivity().findViewById(R.id.imgsecond);

                    // Each second the hand turns from (i - 1) * 6 to i * 6 degrees around its
                    // centre, so i = 15 animates from 84° to 90°. fillAfter keeps it at the end
                    // angle.
                    RotateAnimation rotateAnimation = new RotateAnimation((i - 1) * 6, i * 6, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    rotateAnimation.setFillAfter(true);
                    aiguilleSecondes.startAnimation(rotateAnimation);


                } catch (Exception e) {

                }
            }
        });
    }


    /**
     * Plays nbrAJouer chimes starting immediately, each chime using the raw resource named by the
     * "ding" preference. compteur is reset on every call.
     */
    public void sonHeure(final int nbrAJouer) {

        compteur = 0;

        // A local timer that shadows the field, so cancelling it does not stop the one-second
        // tick.
        final Timer timer = new Timer();

        TimerTask tone = new TimerTask() {
            @Override
            public void run() {

                timerHeureRunning = true;

                if (volume) {
                    String sonHeure = sharedPref.getString("ding", "coucou");


                    Uri myUri = Uri.parse("android.resource://com.ixnefen.app.horloge_tic_tac/raw/" + sonHeure);
                    final MediaPlayer mpHeure = MediaPlayer.create(getContext(), myUri);

                    mpHeure.start();

                    mpHeure.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mpHeure.release();
                        }
                    });
                }
                // The counter advances even with volume off, so the timer still stops after
                // nbrAJouer runs.
                compteur++;
                if (compteur == nbrAJouer) {
                    timer.cancel();
                    timerHeureRunning = false;
                }

            }
        };
        // The period is the coucou clip's length minus 400 ms, so chimes overlap slightly: a 1500
        // ms clip gives 1100 ms spacing. The clip must last longer than 400 ms, because
        // scheduleAtFixedRate rejects a period that is not positive.
        timer.scheduleAtFixedRate(tone, 0, mpHeure.getDuration() - 400);


    }

    /**
     * Defaults: seconds on, minutes off, quarter off, half on, hour on.
     */
    public void sonAJouer() {
        secPref = sharedPref.getBoolean("secondes", true);
        minPref = sharedPref.getBoolean("minutes", false);
        quaPref = sharedPref.getBoolean("quart", false);
        demPref = sharedPref.getBoolean("demie", true);
        heuPref = sharedPref.getBoolean("heure", true);
    }


}
