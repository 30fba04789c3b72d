/*
 * Builds the settings screen from the preferences XML and connects the reset-hints item to the
 * application's resetHints, with this activity as the context. Returning true from the click
 * listener marks the click as handled.
 */
package uk.co.elsavel.free;

import android.os.Bundle;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * The settings screen, on the application's preference keys, with an item that resets the hints.
 */
public class PreferencesActivity extends SherlockPreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		findPreference(getString(R.string.reset_hints_preference_key)).setOnPreferenceClickListener(
				new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						((RedEyeRemovalApplication) getApplication()).resetHints(PreferencesActivity.this);
						return true;
					}
				});
	}
}
