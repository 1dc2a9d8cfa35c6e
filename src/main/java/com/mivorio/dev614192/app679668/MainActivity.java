/*
 * Launcher screen built in code. onCreate turns each title resource into text and fills a ListView
 * with it; a tap starts the activity whose class name is the package name, a dot and the SCREENS
 * entry at the same position. SCREENS and TITLES are parallel arrays and must keep the same length
 * and order, or a tap opens the wrong screen or goes out of bounds.
 */
package com.mivorio.dev614192.app679668;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher: lists the audio screens by title and opens the one tapped.
 */
public class MainActivity extends ActionBarListDashboardActivity {

    private static final String[] SCREENS = {"Audio204261", "Audio217920", "Audio217922", "Audio217924", "Audio217932"};
    private static final int[] TITLES = {R.string.Audio204261_activity_title, R.string.Audio217920_activity_title,
            R.string.Audio217922_activity_title, R.string.Audio217924_activity_title, R.string.Audio217932_activity_title};

    @Override
    protected void setContentView() {
        ListView list = new ListView(this);
        // The fixed id lets onCreate find the list again. The base onCreate calls this method, so
        // the list exists before the rest of this onCreate runs.
        list.setId(android.R.id.list);
        setContentView(list);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++)
            titles[i] = getString(TITLES[i]);
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is built from getPackageName(), so the screens must sit in a Java package
        // equal to the application id. Position 0 opens <package>.Audio204261; a class that is not
        // a declared activity makes startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
