/*
 * Settings screen that shows five switches and three dropdowns and stores each choice in the
 * private "userInfo" SharedPreferences store. onCreate binds the views and loads the switches from
 * saved booleans through initSwitch. It then gives each spinner a listener that saves the chosen
 * string under its key, and moves each spinner to the saved value. recupSwitch saves all five
 * switch states at once. The contact row opens the Contact screen, and the back key closes this
 * one.
 */
package com.ixnefen.app.horloge_tic_tac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;

public class Parametres extends Activity {

    Switch switch1, switch2, switch3, switch4, switch5;
    /**
     * switchListe and tempsListe are parallel lists: the switch at index i is saved under the key
     * at index i, so both must hold five entries in the same order.
     */
    ArrayList<Switch> switchListe = new ArrayList<Switch>();
    ArrayList<String> tempsListe = new ArrayList<String>();
    SharedPreferences sharedPref;
    /**
     * One editor is shared by the three spinner listeners, and recupSwitch replaces it; every
     * writer calls apply right after its puts, so no edit is left pending.
     */
    SharedPreferences.Editor editor;
    Spinner spinner, spinnerTicTac, spinnerDing;
    String[] colors;
    String[] ding;
    String[] tictac;
    RelativeLayout contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parametres);

        //Initialisation de la barre du haut
        getActionBar().setTitle(getResources().getString(R.string.app_name) + " | " + getString(R.string.parametres));

        contact = (RelativeLayout) findViewById(R.id.contact);

        //      SWITCH SETTINGS
        //Initialisation des switch de configuration
        switch1 = (Switch) findViewById(R.id.switch1);
        switch2 = (Switch) findViewById(R.id.switch2);
        switch3 = (Switch) findViewById(R.id.switch3);
        switch4 = (Switch) findViewById(R.id.switch4);
        switch5 = (Switch) findViewById(R.id.switch5);
        switchListe.clear();
        switchListe.add(switch1);
        switchListe.add(switch2);
        switchListe.add(switch3);
        switchListe.add(switch4);
        switchListe.add(switch5);
        tempsListe.add("secondes");
        tempsListe.add("minutes");
        tempsListe.add("quart");
        tempsListe.add("demie");
        tempsListe.add("heure");

        //Initialisation de la base de donnees SharedPreferences
        sharedPref = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // Editor created before initSwitch and the spinner listeners, which all use it.
        editor = sharedPref.edit();

        //initialisation des switch
        initSwitch();

        //      COLOR CHOOSER
        //Pour le choix de la couleur du widget
        colors = new String[]{"blue_tic_tac",
                "blue", "light_blue", "cyan", "teal",
                "purple", "deep_purple", "indigo",
                "pink", "red", "orange", "deep_orange",
                "yellow", "green", "light_green", "lime",
                "brown", "dark_tic_tac"};
        // Each array entry is both the label shown in the dropdown and the value stored, so the
        // listener can index the array with the spinner position directly.
        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, colors);
        spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setAdapter(stringArrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The string at the chosen position is what gets saved, e.g. position 2 stores
                // "light_blue" under the "widget" key.
                editor.putString("widget", colors[position]);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //      TIC TAC CHOOSER
        //Tic tac choosing
        tictac = new String[]{"tictac_1", "tictac_2", "tictac_3", "tictac_4", "tictac_5"};
        ArrayAdapter<String> stringTicTacAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, tictac);
        spinnerTicTac = (Spinner) findViewById(R.id.spinnerTicTac);
        spinnerTicTac.setAdapter(stringTicTacAdapter);
        spinnerTicTac.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editor.putString("tictac", tictac[position]);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //      DING CHOOSER
        //Le ding du ding
        ding = new String[]{"coucou", "comptoise"};
        ArrayAdapter<String> stringDingAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, ding);
        spinnerDing = (Spinner) findViewById(R.id.spinnerDing);
        spinnerDing.setAdapter(stringDingAdapter);
        spinnerDing.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                editor.putString("ding", ding[position]);
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Retrouver le numero de couleur du widget actuelle
        String couleurWidget = sharedPref.getString("widget", "blue_tic_tac");
        for (int i = 0; i < colors.length; i++) {
            if (couleurWidget.equals(colors[i])) spinner.setSelection(i);
        }

        //Retrouver le tic tac actuel
        String sonTicTac = sharedPref.getString("tictac", "tictac_1");
        for (int i = 0; i < tictac.length; i++) {
            if (sonTicTac.equals(tictac[i])) spinnerTicTac.setSelection(i);
        }

        //Retrouver le ding actuel
        String sonDing = sharedPref.getString("ding", "coucou");
        for (int i = 0; i < ding.length; i++) {
            if (sonDing.equals(ding[i])) spinnerDing.setSelection(i);
        }

        //Ouvre l'ecran de contact
        contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), Contact.class);
                startActivity(intent);
            }
        });

    }

    public void recupSwitch(View view) {
        // Takes a fresh editor from the store before writing the switch states.
        this.editor = sharedPref.edit();
        // Every key is written each time, checked or not, e.g. an unchecked switch3 stores false
        // under "quart".
        for (int i = 0; i < switchListe.size(); i++) {
            // The View argument is unused; all five switches are read whatever was tapped.
            if (switchListe.get(i).isChecked()) {
                editor.putBoolean(tempsListe.get(i), true);
            } else
                editor.putBoolean(tempsListe.get(i), false);
        }

        editor.apply();
    }

    public void initSwitch() {
        // Defaults by switch index, used when a key was never saved. Only seconds, half hour and
        // hour start on, as Fragment1 reads them. The array needs one entry per switch, or the
        // loop goes past its end.
        Boolean[] booleanParDefault = {true, false, false, true, true};

        // The default from booleanParDefault is used only when the key was never saved, e.g. a
        // missing "minutes" key shows switch2 off.
        for (int i = 0; i < switchListe.size(); i++) {
            switchListe.get(i).setChecked(sharedPref.getBoolean(tempsListe.get(i), booleanParDefault[i]));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The back key finishes this screen.
                finish();
        }

        // Returns false for every key, so the key event is not marked as consumed here.
        return false;
    }
}
