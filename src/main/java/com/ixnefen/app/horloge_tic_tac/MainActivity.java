/*
 * Hosts the four app pages in a ViewPager and offers a settings entry in the options menu. The
 * adapter builds each page by position, and titres gives both the page count and each tab title.
 * Adding a page therefore means extending titres and the switch in getItem together. The settings
 * menu item starts Parametres and still passes the item on to the superclass.
 */
package com.ixnefen.app.horloge_tic_tac;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Launcher screen: four pages, clock, alarms, stopwatch and countdown.
 */
public class MainActivity extends FragmentActivity {

    ViewPager viewPager;
    /**
     * The order matches the positions in getItem: for example, index 1 is the title for Fragment2,
     * the alarm list.
     */
    int[] titres = {R.string.horloge, R.string.alarmes, R.string.chronometre, R.string.minuteur};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        viewPager = (ViewPager) findViewById(R.id.pager);
        // Keeps every page alive, so a running stopwatch or countdown keeps its screen.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new Fragment1();
                    case 1:
                        return new Fragment2();
                    case 2:
                        return new Fragment3();
                    // Position 3 lands here, and getCount stops positions at 3, so no other value
                    // reaches this branch.
                    default:
                        return new Fragment4();
                }
            }

            @Override
            public int getCount() {
                return titres.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titres[position]);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_parametres) {
            Intent intent = new Intent(getApplicationContext(), Parametres.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }
}
