package net.mivorio.dev459376.app637025;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Podcast preferences fragment.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
  SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  /**
   * Valid only after super.onCreate, otherwise it throws. The manager's screen is swapped only
   * when the loaded screen differs. The play mode preference is looked up on every call.
   */
  @Override
  public final void a() {
    if (this.a_4 == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    } else {
      PreferenceScreen preferenceScreen = this.a_4
        .a(d_3, this.a_4.b);
      PreferenceManager manager = this.a_4;
      boolean changed;
      if (preferenceScreen != manager.b) {
        if (manager.b != null) {
          manager.b.l();
        }

        manager.b = preferenceScreen;
        changed = true;
      } else {
        changed = false;
      }

      if (changed && preferenceScreen != null) {
        b = true;
        // Message 1 is posted only when none is pending, so repeated calls do not queue
        // duplicates.
        if (this.c_3 && !this.e.hasMessages(1)) {
          this.e.obtainMessage(1).sendToTarget();
        }
      }

      // The cast assumes DEFAULT_PLAY_MODE is a ListPreference in the loaded screen. onResume
      // dereferences this field without a check.
      playModePreference = (ListPreference) this.a_4.b.b("DEFAULT_PLAY_MODE");
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregistered here and registered in onResume, so changes are handled only while the fragment
    // is in the foreground.
    SharedPreferences sharedPreferences = PreferenceManager
      .getDefaultSharedPreferences(getActivity());
    if (sharedPreferences != null)
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    playModePreference.a((CharSequence) playModePreference.f().toString());
    SharedPreferences sharedPreferences = PreferenceManager
      .getDefaultSharedPreferences(getActivity());
    if (sharedPreferences != null)
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences,
                                        java.lang.String key) {
    Preference prefs;

    prefs = a(key);
    // Only ListPreference keys are handled. Changes to other keys are ignored.
    if (prefs instanceof ListPreference) {
      android.support.v7.preference.ListPreference listPref = (ListPreference) prefs;
      prefs.a(listPref.f());
    }
  }
}
