/*
 * Checks that the settings screen saves its switches and the chime spinner in the userInfo
 * preferences and shows them again in a new instance. It also checks that the contact row opens
 * the Contact screen. Saved values are read with the opposite fallback, so a key that was never
 * written fails the check.
 */
package com.ixnefen.app.horloge_tic_tac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParametresTest {

    @Test
    public void switchesAndSpinnersAreSavedAndShownAgain() {
        Parametres p = Robolectric.buildActivity(Parametres.class).setup().get();
        // The defaults agree with Fragment1.sonAJouer: quart off.
        assertFalse(((Switch) p.findViewById(R.id.switch3)).isChecked());

        p.findViewById(R.id.switch3).performClick();
        // Selecting spinner item 1 saves comptoise once the main looper runs the selection
        // callback.
        p.spinnerDing.setSelection(1);
        shadowOf(p.getMainLooper()).idle();

        SharedPreferences prefs = p.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        String[] cles = {"secondes", "minutes", "quart", "demie", "heure"};
        // Only quart was flipped; the other keys keep their defaults, with minutes off.
        boolean[] attendus = {true, false, true, true, true};
        for (int i = 0; i < cles.length; i++) {
            assertEquals(cles[i], attendus[i], prefs.getBoolean(cles[i], !attendus[i]));
        }
        assertEquals("comptoise", prefs.getString("ding", null));

        Parametres encore = Robolectric.buildActivity(Parametres.class).setup().get();
        assertTrue(((Switch) encore.findViewById(R.id.switch3)).isChecked());
        assertEquals(1, encore.spinnerDing.getSelectedItemPosition());

        // The back key must close the screen.
        encore.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(encore.isFinishing());
    }

    @Test
    public void contactRowOpensTheContactScreen() {
        Parametres p = Robolectric.buildActivity(Parametres.class).setup().get();
        p.findViewById(R.id.contact).performClick();
        assertEquals(Contact.class.getName(),
                shadowOf(p).getNextStartedActivity().getComponent().getClassName());

        Contact c = Robolectric.buildActivity(Contact.class).setup().get();
        // The first child of the content frame is the layout root, and its second child holds the
        // contact text.
        ViewGroup ecran = (ViewGroup) ((ViewGroup) c.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(c.getString(R.string.contact_texte), ((TextView) ecran.getChildAt(1)).getText().toString());
    }
}
