/*
 * Hosts the podcast preference screen. onCreate places a PodcastPreferencesFragment in the layout
 * and sets up the toolbar as an action bar with an up button. The static getDefaultPlayMode reads
 * the DEFAULT_PLAY_MODE value that this screen edits.
 */
package net.mivorio.dev459376.app637025;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Podcast preferences.
 */
public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when the key is unset; valueOf needs a stored string that exactly
     * matches a PlayMode constant name.
     */
    public static PlayMode getDefaultPlayMode(final Context context) {
        PlayMode play_mode = PlayMode.STREAM;
        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
            play_mode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
        return play_mode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionBar action_bar;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);
        getSupportFragmentManager().
          beginTransaction().
            replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).
          commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar only if the layout contains one, and the setup below
        // runs only when some action bar is present.
        if (toolbar != null)
            setSupportActionBar(toolbar);

        action_bar = getSupportActionBar();
        if (action_bar != null) {
            action_bar.hide();
            action_bar.setDisplayShowCustomEnabled(false);
            action_bar.show();
            action_bar.setDisplayHomeAsUpEnabled(true);
            action_bar.setHomeButtonEnabled(true);
            action_bar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menu_item) {
        switch (menu_item.getItemId()) {
            // The up button closes this screen, and the item is still passed on to super.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menu_item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdLoader.onActivityStopped(this);
    }
}
