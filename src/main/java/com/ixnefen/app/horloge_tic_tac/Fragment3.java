/*
 * Runs a stopwatch with hundredth-of-a-second resolution, records laps in a list and shares them
 * as plain text. A background thread wakes about every 10 ms and posts a tick to the UI thread,
 * where the hour, minute, second and hundredth counters advance only while playing. Every tick and
 * every button handler runs on the UI thread, so the counters are read and written only there. The
 * play/pause, finish, lap and share buttons move the watch between stopped, running and paused
 * states and toggle each other's visibility. Each lap is stored across five parallel lists that
 * share one index and feed the list adapter.
 */
package com.ixnefen.app.horloge_tic_tac;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Fragment3 extends Fragment {

    /**
     * Time in ms when the loop last woke, used with dureeAffichage to shorten the next sleep so
     * ticks stay near 10 ms apart.
     */
    long lastLoopTime;
    long dureeAffichage;
    long dureeSommeil;
    /**
     * Partial wake lock created in creerThread that keeps the CPU running the tick loop while the
     * screen is off; it is replaced on each creerThread call and released on finish and in
     * onDestroy.
     */
    PowerManager pm;
    PowerManager.WakeLock wl;

    TextView chronoTv, mllsTv;
    ImageButton play_pauseBt;
    ImageView finish, lapBt, shareBt;
    Thread thread;
    /**
     * Running counters; heure wraps from 99 back to 0, so the display never needs more than two
     * hour digits.
     */
    private int heure = 0;
    private int minute = 0;
    private int seconde = 0;
    private int centieme = 0;
    /**
     * Counter values at the last lap, subtracted from the current ones to get the next lap's
     * duration.
     */
    private int heurePrecedente = 0;
    private int minutePrecedente = 0;
    private int secondePrecedente = 0;
    // Between ticks the counters stand one hundredth ahead of the display, so the first lap is
    // measured from one hundredth and its duration equals the total shown.
    private int centiemePrecedent = 1;
    /**
     * Parallel lists with one entry per lap at the same index: lap number, lap duration (hh:mm:ss
     * and .cc), and the total shown when the lap was taken (the Bis lists). Every add, remove and
     * clear must touch all five, since the adapter and the share text read them by index.
     */
    ArrayList<String> lap = new ArrayList<String>();
    ArrayList<String> time_chrono = new ArrayList<String>();
    ArrayList<String> time_mlls = new ArrayList<String>();
    ArrayList<String> time_chronoBis = new ArrayList<String>();
    ArrayList<String> time_mllsBis = new ArrayList<String>();
    Adapter_listview_lap adapter;
    ListView listview_chrono;
    /**
     * Laps taken since the last finish; deleting rows does not lower it, so later laps keep
     * counting on.
     */
    int numLap = 0;

    /**
     * The two flags encode three states: stopped (stopped true), running (isPlaying true) and
     * paused (both false).
     */
    boolean isPlaying = false;
    boolean stopped = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment3_layout, container, false );


        chronoTv = view.findViewById(R.id.chronoTv);
        mllsTv = view.findViewById(R.id.mllsTv);
        play_pauseBt = view.findViewById(R.id.play_pauseBt);
        finish = view.findViewById(R.id.finish);
        lapBt = view.findViewById(R.id.lapBt);
        shareBt = view.findViewById(R.id.shareBt);
        listview_chrono = view.findViewById(R.id.listview_chrono);

        adapter = new Adapter_listview_lap(getContext(), lap, time_chrono, time_mlls, time_chronoBis, time_mllsBis);
        listview_chrono.setAdapter(adapter);


        play_pauseBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From stopped: a fresh thread and wake lock start, and counting begins from the
                // zeros set by finish or the field defaults.
                if (!isPlaying && stopped) {
                    isPlaying = true;
                    stopped = false;

                    lapBt.setVisibility(View.VISIBLE);
                    shareBt.setVisibility(View.GONE);

                    creerThread();

                    finish.setVisibility(View.VISIBLE);
                    lapBt.setVisibility(View.VISIBLE);
                    play_pauseBt.setImageResource(R.drawable.ic_pause_white_36dp);
                } else if (isPlaying) {
                    isPlaying = false;

                    if (lap.size()>0) shareBt.setVisibility(View.VISIBLE);
                    lapBt.setVisibility(View.GONE);

                    play_pauseBt.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                    if (thread.isAlive()) thread.interrupt();
                } else {
                    isPlaying = true;
                    shareBt.setVisibility(View.GONE);
                    lapBt.setVisibility(View.VISIBLE);
                    play_pauseBt.setImageResource(R.drawable.ic_pause_white_36dp);
                    creerThread();
                }

            }
        });

        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finish is visible only after a start, so creerThread has already set thread and
                // wl. Resetting centiemePrecedent to 1 keeps the first lap of the next run equal
                // to its shown total.
                isPlaying = false;
                lapBt.setVisibility(View.GONE);
                shareBt.setVisibility(View.GONE);
                thread.interrupt();
                wl.release();
                wl = null;
                stopped = true;


                play_pauseBt.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                heure = 0;
                minute = 0;
                seconde = 0;
                centieme = 0;
                heurePrecedente = 0;
                minutePrecedente = 0;
                secondePrecedente = 0;
                centiemePrecedent = 1;

                // Puts 00:00:00 and .00 back on screen, since the tick loop no longer runs to
                // redraw them.
                chronoTv.setText(String.format("%02d", heure) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", seconde));
                mllsTv.setText("." + String.format("%02d", centieme));

                lap.clear();
                time_chrono.clear();
                time_mlls.clear();
                time_chronoBis.clear();
                time_mllsBis.clear();
                adapter.notifyDataSetChanged();
                numLap = 0;

                finish.setVisibility(View.GONE);
                lapBt.setVisibility(View.GONE);
            }
        });

        lapBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The lap number and total are taken from the screen text; the lap duration comes
                // from the counters.
                numLap++;

                lap.add(numLap + "");

                time_chronoBis.add(chronoTv.getText().toString());
                time_mllsBis.add(mllsTv.getText().toString());

                String strTemps = "";
                String strMlls = ".";

                // lap duration in hundredths, wrapping at 100 hours like the counter
                int ecart = (((heure - heurePrecedente) * 60 + minute - minutePrecedente) * 60
                        + seconde - secondePrecedente) * 100 + centieme - centiemePrecedent;
                // Example: previous 99:59:59 with 95 hundredths and current 00:00:00 with 5 gives
                // -35999990, plus 36000000 gives 10 hundredths.
                if (ecart < 0) ecart += 100 * 3600 * 100;

                // Example: ecart 365025 gives 365025/360000 = 1 hour, 365025/6000 % 60 = 0
                // minutes, 3650 % 60 = 50 seconds and 25 hundredths, shown as 01:00:50.25.
                strMlls += String.format("%02d", ecart % 100);

                strTemps += String.format("%02d", ecart / 360000) + ":";
                strTemps += String.format("%02d", ecart / 6000 % 60) + ":";
                strTemps += String.format("%02d", ecart / 100 % 60);


                time_chrono.add(strTemps);
                time_mlls.add(strMlls);
                adapter.notifyDataSetChanged();
                // The current counters become the base for the next lap.
                heurePrecedente = heure;
                minutePrecedente = minute;
                secondePrecedente = seconde;
                centiemePrecedent = centieme;
            }
        });


        shareBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each line holds the lap number, its duration and the total, separated by tabs;
                // the subject carries the current date and time.
                if (lap.size()>0) {
                    String message = getString(R.string.tours) + "\n\n";
                    for (int i = 0; i < lap.size(); i++) {
                        message = message + lap.get(i) + "\t\t\t\t";
                        message = message + time_chrono.get(i);
                        message = message + time_mlls.get(i) + "\t\t\t\t";
                        message = message + time_chronoBis.get(i);
                        message = message + time_mllsBis.get(i) + "\n";
                    }

                    DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                    Date date = new Date();

                    // A plain-text ACTION_SEND wrapped in a chooser lets the user pick any app
                    // that accepts text.
                    Intent txtIntent = new Intent(android.content.Intent.ACTION_SEND);
                    txtIntent.setType("text/plain");
                    txtIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.temps) + " - " + dateFormat.format(date));
                    txtIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                    startActivity(Intent.createChooser(txtIntent, getString(R.string.partager)));
                }
            }
        });

        listview_chrono.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                    // Shows the number stored for the tapped row, which
                                                    // can differ from position + 1 after deletions.
                                                    Toast.makeText(getActivity(), getString(R.string.tourNumero) + " " + lap.get(position), Toast.LENGTH_SHORT).show();
                                                }
                                            });
        listview_chrono.setOnItemLongClickListener (new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // List view Dialog boxes
                final CharSequence[] items = {getString(R.string.effacer), getString(R.string.toutEffacer), getString(R.string.annuler)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.tours));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 0) {
                            // The same index is removed from all five lists; numLap and the
                            // previous-lap counters stay, so the next lap still measures from the
                            // last lap taken.
                            lap.remove(position);
                            time_chrono.remove(position);
                            time_mlls.remove(position);
                            time_chronoBis.remove(position);
                            time_mllsBis.remove(position);
                            adapter.notifyDataSetChanged();
                        } else if (item == 1) {
                            // Clears the rows only; numLap and the lap base stay as they were,
                            // unlike finish.
                            lap.clear();
                            time_chrono.clear();
                            time_mlls.clear();
                            time_chronoBis.clear();
                            time_mllsBis.clear();
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return false;
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        // Ends the tick loop so it no longer posts to the UI once the fragment is gone, and lets
        // the CPU sleep again.
        if (thread!=null) thread.interrupt();
        if (wl!=null && wl.isHeld()) wl.release();
        super.onDestroy();
    }

    private void creerThread() {
        // Any lock from an earlier run, which pausing leaves held, is released before a new one is
        // taken; errors from release are ignored.
        if (wl!=null) { try { wl.release(); } catch (Exception e) {} }
        pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "screenOff");
        wl.acquire();

        // Interrupts any earlier loop so one thread posts ticks at a time.
        if (thread!=null) thread.interrupt();
        thread = new Thread () {
            @Override
            public void run() {
                lastLoopTime = System.currentTimeMillis();
                try {
                    while (true) {
                        // Called from a background thread, runOnUiThread queues the tick instead
                        // of running it, so the loop does not wait for the UI.
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (isPlaying) {
                                    // centieme is shown before it is incremented, so the display
                                    // runs .00 to .99. The hour:minute:second text is only
                                    // refreshed when a second completes, once the carries are done.
                                    if (centieme==100) {centieme=0; seconde++; }
                                    if (seconde==60) {seconde=0; minute++; }
                                    if (minute==60) {minute=0; heure++; }
                                    if (heure==100) {heure=0;}
                                    if (centieme==0) chronoTv.setText(String.format("%02d", heure) + ":" + String.format("%02d", minute) + ":" + String.format("%02d", seconde));

                                    mllsTv.setText("." + String.format("%02d", centieme));
                                    centieme++;
                                }
                            }
                        });

                        // Time spent since waking, mostly on posting the tick.
                        dureeAffichage = System.currentTimeMillis() - lastLoopTime;
                        // Example: 3 ms spent gives a 7 ms sleep, while 12 ms gives the 1 ms
                        // floor. Each tick adds one hundredth whatever time really passed, so the
                        // display follows the tick count.
                        dureeSommeil = Math.max(10 - dureeAffichage, 1);
                        Thread.sleep(dureeSommeil);

                        lastLoopTime = System.currentTimeMillis();
                    }
                } catch (InterruptedException e) {}
            }
        };
        thread.start();
    }

}
