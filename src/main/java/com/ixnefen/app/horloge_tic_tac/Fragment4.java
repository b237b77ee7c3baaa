/*
 * Runs a countdown timer screen: a keypad panel collects up to six digits that are read as HHMMSS,
 * and the start button turns them into a total in seconds, splits it into hours, minutes and
 * seconds and launches a background ticker. The ticker wakes every 10 ms and posts one step to the
 * UI thread, which counts hundredths down from 100, borrows from seconds, minutes and hours,
 * redraws the dial view and updates the labels. The fields heure, minute, seconde and centieme are
 * shared between that step and the buttons, and isPlaying gates each step. When all three reach
 * zero the ticker stops, the partial wake lock held while counting is released and a sound plays
 * until the dismiss button frees it and resets the count.
 */
package com.ixnefen.app.horloge_tic_tac;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class Fragment4 extends Fragment implements View.OnClickListener {

    private  DessinView dessin;

    RelativeLayout vueTimerLay, declarationDureeLay;
    LinearLayout layoutButton;
    RelativeLayout layoutTimer;
    TextView heureTv;
    TextView minuteTv;
    TextView secondeTv;
    TextView heureTvInput;
    TextView minuteTvInput;
    TextView secondeTvInput;
    Button play_pauseBt;
    Button stopBt;
    Button arreterBt;
    ImageView eraseIv;
    ImageButton startBt;
    ImageButton closeBt;
    int heure;
    int minute;
    int seconde;
    /**
     * Counts 10 ms ticks inside the current second; it runs from 100 down, and on reaching 0 it
     * goes back to 100 and one second is taken off.
     */
    int centieme = 100;
    /**
     * Total duration in seconds, read from the input labels at start; the display is reset from it
     * and it is passed to the dial view on each tick.
     */
    int dureeSec;
    /**
     * 99 * 3600 + 59 * 60 + 59 = 359999, the largest value that fits the two-digit hour, minute
     * and second labels.
     */
    int dureeMax = 359999; // max 99h 59m 59s
    /**
     * Background ticker; interrupting it ends its loop, which is how pause, reset and the end of
     * the count stop it.
     */
    Thread thread;
    Boolean isPlaying = false;


    PowerManager pm;
    /**
     * Acquired in creerThread while counting; a partial wake lock keeps the CPU running with the
     * screen off so the ticker is not suspended.
     */
    PowerManager.WakeLock wl;

    /**
     * Non-null only while the end sound is loaded; the tick step, the editor and the start button
     * all treat non-null as a ringing alarm and do nothing.
     */
    MediaPlayer mediaplayer;

    Button Bt0;
    Button Bt1;
    Button Bt2;
    Button Bt3;
    Button Bt4;
    Button Bt5;
    Button Bt6;
    Button Bt7;
    Button Bt8;
    Button Bt9;
    /**
     * Typed digit slots: index 0 holds the last digit typed (units of seconds) and index 5 the
     * tens of hours; an empty string marks a slot never filled.
     */
    String[] duree = {"","","","","",""};
    /**
     * Number of significant digits typed, from 0 to 6; leading zeros are not counted.
     */
    Integer nbr = 0;

    Animation fadeIn;
    Animation fadeOut;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment4_layout, container, false);

        heureTv = (TextView) view.findViewById(R.id.heureTv);
        minuteTv = (TextView) view.findViewById(R.id.minuteTv);
        secondeTv = (TextView) view.findViewById(R.id.secondeTv);
        // Both fades last 200 ms and are used when switching between the timer view and the keypad
        // panel.
        fadeIn = new AlphaAnimation(0,1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(200L);
        fadeOut = new AlphaAnimation(1,0);
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setDuration(200L);


        vueTimerLay = (RelativeLayout) view.findViewById(R.id.vueTimerLay);
        layoutButton = (LinearLayout) view.findViewById(R.id.layoutButton);
        layoutTimer = (RelativeLayout) view.findViewById(R.id.layoutTimer);
        play_pauseBt = (Button) view.findViewById(R.id.play_pauseBt);
        stopBt = (Button) view.findViewById(R.id.stopBt);
        arreterBt = (Button) view.findViewById(R.id.arreterBt);
        // A tap opens the keypad filled with the current duration, a long press opens it empty.
        layoutTimer.setOnClickListener(listennerAfficherModeEdition);
        layoutTimer.setOnLongClickListener(listennerSupprimerTimer);

        dessin = (DessinView) view.findViewById(R.id.dessinView);


        play_pauseBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPauseTimer();
            }
        });
        stopBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reinitialiserTimer();
            }
        });
        arreterBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the alarm: freeing and nulling the player lets ticks, the editor and
                // start work again, the normal buttons come back and the display returns to the
                // full duration.
                mediaplayer.release();
                mediaplayer = null;
                arreterBt.setVisibility(View.GONE);
                play_pauseBt.setVisibility(View.VISIBLE);
                stopBt.setVisibility(View.VISIBLE);
                reinitialiserTimer();
            }
        });


        declarationDureeLay = (RelativeLayout) view.findViewById(R.id.declarationDureeLay);
        secondeTvInput = (TextView) view.findViewById(R.id.secondeTvInput);
        minuteTvInput = (TextView) view.findViewById(R.id.minuteTvInput);
        heureTvInput = (TextView) view.findViewById(R.id.heureTvInput);

        eraseIv = (ImageView) view.findViewById(R.id.eraseIv);
        startBt = (ImageButton) view.findViewById(R.id.startBt);
        closeBt = (ImageButton) view.findViewById(R.id.closeBt);


        Bt0 = (Button) view.findViewById(R.id.Bt0);
        Bt1 = (Button) view.findViewById(R.id.Bt1);
        Bt2 = (Button) view.findViewById(R.id.Bt2);
        Bt3 = (Button) view.findViewById(R.id.Bt3);
        Bt4 = (Button) view.findViewById(R.id.Bt4);
        Bt5 = (Button) view.findViewById(R.id.Bt5);
        Bt6 = (Button) view.findViewById(R.id.Bt6);
        Bt7 = (Button) view.findViewById(R.id.Bt7);
        Bt8 = (Button) view.findViewById(R.id.Bt8);
        Bt9 = (Button) view.findViewById(R.id.Bt9);

        Bt0.setOnClickListener(this);
        Bt1.setOnClickListener(this);
        Bt2.setOnClickListener(this);
        Bt3.setOnClickListener(this);
        Bt4.setOnClickListener(this);
        Bt5.setOnClickListener(this);
        Bt6.setOnClickListener(this);
        Bt7.setOnClickListener(this);
        Bt8.setOnClickListener(this);
        Bt9.setOnClickListener(this);

        eraseIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Erase drops the last typed digit by shifting every slot down one; clearing slot
                // nbr (the new count) blanks the copy left above. Slots {"3","2","1",...} with nbr
                // 3 become {"2","1",""...} with nbr 2, shown as 00:00:12.
                if ( nbr>0) {
                    nbr--;

                    for (int i=0; i<duree.length-1; i++){
                        duree[i]=duree[i+1];
                    }

                    duree[nbr] = "";

                    setTextCompteurInput();
                }
            }
        });
        eraseIv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press blanks every slot and the count, so the panel shows 00:00:00 and the
                // start button fades out.
                for (int i = 0; i < duree.length; i++) {
                    duree[i] = "";
                    nbr = 0;

                    setTextCompteurInput();
                }
                return true;
            }
        });



        startBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start needs at least one digit and no ringing alarm. Each label is two free
                // digits, so 00:90:00 gives 90 * 60 = 5400 seconds, which initialiserTimer then
                // shows as 01:30:00.
                if (nbr !=0 && mediaplayer==null) {
                    dureeSec =        Integer.parseInt(secondeTvInput.getText().toString());
                    dureeSec = dureeSec + Integer.parseInt(minuteTvInput.getText().toString()) *60;
                    dureeSec = dureeSec + Integer.parseInt(heureTvInput.getText().toString()) *60*60;

                    // The fields are set before the ticker starts so its first step counts from
                    // the new duration.
                    initialiserTimer();
                    cacherDeclarationDuree();
                    isPlaying = true;
                    play_pauseBt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause_white_36dp, 0, 0, 0);
                    play_pauseBt.setText("Suspendre");
                    creerThread();

                }
            }
        });

        closeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cacherDeclarationDuree();
            }
        });

        return view;
    }

    private View.OnClickListener listennerAfficherModeEdition = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The editor opens only when no alarm is ringing.
            if (mediaplayer == null) {
                closeBt.setVisibility(View.VISIBLE);

                // Splits the stored total the same way initialiserTimer does: 5400 gives heure 1,
                // minute 30, seconde 0.
                int heure = dureeSec / 60 / 60;
                int minute = (dureeSec - heure * 60 * 60) / 60;
                int seconde = dureeSec - minute * 60 - heure * 60 * 60;
                // The typed digits are rebuilt from the shown fields, so erase and the keys go on
                // from what is shown. 01:30:00 gives {"0","0","0","3","1",""} with nbr 5.
                String chiffres = String.format("%02d%02d%02d", heure, minute, seconde).replaceFirst("^0+", "");
                nbr = chiffres.length();
                for (int i = 0; i < duree.length; i++) duree[i] = i < nbr ? "" + chiffres.charAt(nbr - 1 - i) : "";

                secondeTvInput.setText(String.format("%02d", seconde));
                minuteTvInput.setText(String.format("%02d", minute));
                heureTvInput.setText(String.format("%02d", heure));


                afficherDeclarationDuree();
            }
        }
    };

    private View.OnLongClickListener listennerSupprimerTimer = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The close button is hidden here, so after clearing, the panel is left only by
            // entering digits and pressing start.
            closeBt.setVisibility(View.INVISIBLE);
            for (int i = 0; i < duree.length; i++) {
                duree[i] = "";
                nbr = 0;

                setTextCompteurInput();
            }
            afficherDeclarationDuree();

            return true;
        }
    };

    /**
     * Shows the start button only if digits are present, then fades the timer view and buttons out
     * and the keypad panel in; clearAnimation cancels any fade still running before a new one
     * starts.
     */
    public void afficherDeclarationDuree(){
        if (nbr>0){
            startBt.setVisibility(View.VISIBLE);
        }else {
            startBt.setVisibility(View.INVISIBLE);
        }
        vueTimerLay.clearAnimation();
        vueTimerLay.startAnimation(fadeOut);
        vueTimerLay.setVisibility(View.GONE);
        layoutButton.clearAnimation();
        layoutButton.startAnimation(fadeOut);
        layoutButton.setVisibility(View.GONE);
        declarationDureeLay.clearAnimation();
        declarationDureeLay.startAnimation(fadeIn);
        declarationDureeLay.setVisibility(View.VISIBLE);
    }

    /**
     * Pause interrupts the ticker and frees the wake lock but keeps heure, minute, seconde and
     * centieme, so resume starts a new ticker that goes on from the same hundredth.
     */
    public void playPauseTimer(){
        if(isPlaying) {
            isPlaying = false;
            play_pauseBt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow_white_36dp, 0, 0, 0);
            play_pauseBt.setText("Reprendre");
            if(thread.isAlive()) {
                thread.interrupt();
                wl.release();
            }
        }else{
            isPlaying = true;
            play_pauseBt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause_white_36dp, 0, 0, 0);
            play_pauseBt.setText("Suspendre");
            creerThread();
        }
    }

    /**
     * Stops any running ticker, clears the dial view's info flag before redrawing and restores the
     * labels from dureeSec, leaving the button ready to start again.
     */
    public void reinitialiserTimer(){
        isPlaying = false;
        if(thread.isAlive()) {
            thread.interrupt();
            wl.release();
        }
        dessin.infoIsset = false;
        dessin.invalidate();
        initialiserTimer();
        play_pauseBt.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_arrow_white_36dp, 0, 0, 0);
        play_pauseBt.setText("Démarrer");


    }

    /**
     * Resets the hundredths and splits dureeSec into the three fields; a total above the cap is
     * clamped, so 99:99:99 typed (362439 s) becomes 99:59:59 and dureeSec 359999.
     */
    public void initialiserTimer(){
        centieme = 100;

        if (dureeSec>dureeMax) {
            heure = 99;
            minute = 59;
            seconde = 59;
            dureeSec = dureeMax;
        }else{
            heure = dureeSec / 60 / 60;
            minute = (dureeSec - heure * 60 * 60) / 60;
            seconde = dureeSec - minute * 60 - heure * 60 * 60;
        }

        secondeTv.setText(String.format("%02d", seconde));
        minuteTv.setText(String.format("%02d", minute));
        heureTv.setText(String.format("%02d", heure));

    }

    public void cacherDeclarationDuree(){
        declarationDureeLay.clearAnimation();
        declarationDureeLay.startAnimation(fadeOut);
        declarationDureeLay.setVisibility(View.GONE);
        vueTimerLay.clearAnimation();
        vueTimerLay.startAnimation(fadeIn);
        vueTimerLay.setVisibility(View.VISIBLE);

        layoutButton.clearAnimation();
        layoutButton.startAnimation(fadeIn);
        layoutButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (nbr<6) {
            Integer BtNumber = 0;
            switch (v.getId()) {
                case R.id.Bt0:
                    BtNumber = 0;
                    break;
                case R.id.Bt1:
                    BtNumber = 1;
                    break;
                case R.id.Bt2:
                    BtNumber = 2;
                    break;
                case R.id.Bt3:
                    BtNumber = 3;
                    break;
                case R.id.Bt4:
                    BtNumber = 4;
                    break;
                case R.id.Bt5:
                    BtNumber = 5;
                    break;
                case R.id.Bt6:
                    BtNumber = 6;
                    break;
                case R.id.Bt7:
                    BtNumber = 7;
                    break;
                case R.id.Bt8:
                    BtNumber = 8;
                    break;
                case R.id.Bt9:
                    BtNumber = 9;
                    break;
            }

            if (nbr != 0 || BtNumber != 0) {
                nbr++;
                if (nbr <= 6) {
                    for (int i = duree.length - 1; i > 0; i--) {
                        duree[i] = duree[i - 1];
                    }
                    duree[0] = "" + BtNumber;

                }
            }

            setTextCompteurInput();
        }
    }

    /**------------------------------------ Compteur d'entrée du timer -----------------------------------**/
    public void setTextCompteurInput(){

        for (int i=0;i<duree.length;i++){
            // Blank slots become "0" so each label always shows two digits.
            if (duree[i]==""){
                duree[i] = "0";
            }
        }
        // Pairs of slots make the labels: slots 1 and 0 are the seconds, 3 and 2 the minutes, 5
        // and 4 the hours.
        secondeTvInput.setText(duree[1]+duree[0]);
        minuteTvInput.setText(duree[3]+duree[2]);
        heureTvInput.setText(duree[5]+duree[4]);

        startBt.clearAnimation();
        // The start button fades in with the first digit and fades out when the count drops back
        // to zero; other counts leave it as it is.
        switch(nbr){
            case 0:
                if(startBt.getVisibility()==View.VISIBLE) {
                    startBt.startAnimation(fadeOut);
                    startBt.setVisibility(View.INVISIBLE);
                }
                break;
            case 1:
                if (startBt.getVisibility()!=View.VISIBLE){
                    startBt.startAnimation(fadeIn);
                    startBt.setVisibility(View.VISIBLE);
                }
                break;
            default:

        }
    }

    /**------------------------------------------- Gestion du timer en background -------------------------------------------**/

    private void creerThread(){
        // Any lock from an earlier run is released before a new one is taken; the exception thrown
        // when it was already released is swallowed.
        if (wl!=null) {
            try {
                wl.release();
            }catch(Throwable t){
                /* lock already released */
            }
        }
        pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "screenOff");
        wl.acquire();

        // Interrupts any earlier ticker so that only one posts steps.
        if (thread!=null){thread.interrupt();}

        thread = new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // All field and view changes run in the step posted to the UI thread, so
                        // the buttons and the ticker never touch the fields at the same time.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Steps that were queued before a pause or while the alarm rings
                                // are skipped by this check.
                                if (isPlaying && mediaplayer==null) {
                                    centieme--;
                                    if (centieme==0){
                                        centieme=100;
                                        seconde--;
                                    }
                                    // Borrowing a minute: 00:01:00 at the next second gives
                                    // seconde -1, so minute drops to 0 and seconde becomes 59,
                                    // showing 00:00:59.
                                    if (seconde==-1) {
                                        if (minute > 0 || heure>0) {
                                            minute--;
                                        }
                                        seconde = 59;

                                    }
                                    // Borrowing an hour: 01:00:00 becomes 00:59:59 after the
                                    // minute borrow above.
                                    if (minute==-1){
                                        if (heure>0) {
                                            heure--;
                                        }
                                        minute = 59;

                                    }

                                    dessin.setInfo(centieme, seconde, minute, heure, dureeSec);
                                    dessin.invalidate();


                                    secondeTv.setText(String.format("%02d", seconde));
                                    minuteTv.setText(String.format("%02d", minute));
                                    heureTv.setText(String.format("%02d", heure));

                                    // The end is reached when the labels show 00:00:00; the
                                    // interrupt sets the flag that makes the next sleep throw,
                                    // ending the loop.
                                    if (seconde == 0 && minute == 0 && heure==0) {
                                        isPlaying = false;
                                        thread.interrupt();
                                        wl.release();
                                        Toast.makeText(getContext(), "Temps écoulé !", Toast.LENGTH_LONG).show();
                                        finTimer();
                                    }
                                }
                            }
                        });
                        // Sleeping 10 ms gives about 100 steps a second; an interrupt during the
                        // sleep lands in the catch and ends run.
                        sleep(10);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        };

        thread.start();
    }

    /**
     * Closes the keypad panel if it is open, swaps play and reset for the dismiss button and
     * starts the end sound; the non-null player then blocks ticks, the editor and start until
     * dismissed.
     */
    public void finTimer(){
        if (declarationDureeLay.getVisibility()==View.VISIBLE){
            cacherDeclarationDuree();
        }
        play_pauseBt.setVisibility(View.GONE);
        stopBt.setVisibility(View.GONE);
        arreterBt.setVisibility(View.VISIBLE);

        mediaplayer = MediaPlayer.create(getActivity(), R.raw.dring);
        mediaplayer.start();



    }

    @Override
    public void onDestroy() {
       // Stops the ticker so it no longer posts updates once the fragment is gone, lets the CPU
       // sleep again and silences the alarm sound.
       if (thread!=null) {
           thread.interrupt();
       }
       if (wl!=null && wl.isHeld()) wl.release();
       if (mediaplayer!=null) mediaplayer.release();

        super.onDestroy();
    }
}
