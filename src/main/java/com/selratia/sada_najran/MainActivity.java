/*
 * Builds the home list from the title resources and opens the screen class at the tapped position.
 */
package com.selratia.sada_najran;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's home: lists the audio screens by title and opens the one tapped. */
public class MainActivity extends ListActivity {

    /**
     * SCREENS and TITLES are parallel arrays: TITLES[i] labels SCREENS[i]. Adding a screen needs
     * an entry in both, at the same position, or a tap opens the wrong screen or goes out of
     * bounds.
     */
    static final Class<?>[] SCREENS = {
        Audio542331.class,
        Audio542332.class,
        Audio542333.class,
        Audio542334.class,
        Audio542335.class,
        Audio542337.class,
        Audio542338.class,
        Audio542339.class,
        Audio542340.class,
        Audio542341.class,
        Audio542342.class,
        Audio542343.class,
        Audio542344.class,
    };

    static final int[] TITLES = {
        R.string.Audio542331_activity_title,
        R.string.Audio542332_activity_title,
        R.string.Audio542333_activity_title,
        R.string.Audio542334_activity_title,
        R.string.Audio542335_activity_title,
        R.string.Audio542337_activity_title,
        R.string.Audio542338_activity_title,
        R.string.Audio542339_activity_title,
        R.string.Audio542340_activity_title,
        R.string.Audio542341_activity_title,
        R.string.Audio542342_activity_title,
        R.string.Audio542343_activity_title,
        R.string.Audio542344_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved once, when the activity is created.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The position indexes SCREENS directly, because the list rows were built from TITLES in
        // the same order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
