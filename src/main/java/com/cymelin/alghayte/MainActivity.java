/*
 * Builds its list view in code, without a layout: row titles come from the string resources in
 * TITLES, and a tap uses the row position to pick a class name from SCREENS and start that
 * activity by name in the app's package.
 */
package com.cymelin.alghayte;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the playlist screens by title and opens the one tapped. The screens name it
 * as their parent in R.array.activity_000_classes.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * SCREENS and TITLES are parallel: row i shows TITLES[i] and opens SCREENS[i], so both must
     * change together and keep the same length.
     */
    static final String[] SCREENS = {"Audio624350", "Audio624352", "Audio624353", "Audio624355",
            "Audio624356", "Audio624357", "Audio624358", "Audio624359", "Audio624360", "Audio624362"};
    private static final int[] TITLES = {R.string.Audio624350_activity_title,
            R.string.Audio624352_activity_title, R.string.Audio624353_activity_title,
            R.string.Audio624355_activity_title, R.string.Audio624356_activity_title,
            R.string.Audio624357_activity_title, R.string.Audio624358_activity_title,
            R.string.Audio624359_activity_title, R.string.Audio624360_activity_title,
            R.string.Audio624362_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved when the activity is created, so the list follows the current
        // locale.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        // Giving the list an id lets Android save and restore its view state, such as scroll
        // position, when the activity is recreated.
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The class name is the package name, a dot and the SCREENS entry; that activity must be
        // declared in the manifest, or startActivity throws ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SCREENS[position]));
    }
}
