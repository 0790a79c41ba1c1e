/*
 * Shows the podcast preference screen and keeps each list preference's summary equal to its chosen
 * entry. onResume sets the play mode summary and starts listening for preference changes, and
 * onPause stops listening.
 */
package net.mivorio.dev459376.app637025;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Podcast preferences fragment.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
  SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  /**
   * Loads the preference screen from XML. The play mode preference is looked up on every call.
   */
  @Override
  public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_preferences);

    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences sharedPreferences = PreferenceManager
      .getDefaultSharedPreferences(getActivity());
    if (sharedPreferences != null)
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The summary is set here because the listener catches only changes made while the fragment is
    // resumed.
    playModePreference.setSummary(playModePreference.getEntry().toString());
    SharedPreferences sharedPreferences = PreferenceManager
      .getDefaultSharedPreferences(getActivity());
    if (sharedPreferences != null)
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences,
                                        java.lang.String key) {
    Preference preference;

    // findPreference returns null for keys not on this screen, and instanceof is false for null,
    // so such changes are ignored.
    preference = findPreference(key);
    if (preference instanceof ListPreference) {
      preference.setSummary(((ListPreference) preference).getEntry());
    }
  }
}
