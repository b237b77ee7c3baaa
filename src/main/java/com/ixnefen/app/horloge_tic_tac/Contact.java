/*
 * Shows the contact layout and nothing else: it keeps no state and reads no extras from the intent
 * that opened it.
 */
package com.ixnefen.app.horloge_tic_tac;

import android.app.Activity;
import android.os.Bundle;

/**
 * Contact screen, opened from the settings.
 */
public class Contact extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact);
    }
}
