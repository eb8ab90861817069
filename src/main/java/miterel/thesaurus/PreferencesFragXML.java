/*
 * Settings screen: the activity only puts a SettingsFragment in place of its content view. The
 * fragment loads the preferences XML and listens for changes to the shared preferences it edits.
 * Each change asks BackupManager to schedule a backup, a language change refreshes the language
 * entry's summary, and appearance or action keys set RESULT_OK on the hosting activity. The
 * listener is registered in onCreate and removed in onDestroy, so it lives as long as the
 * fragment.
 */
package miterel.thesaurus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferencesFragXML extends android.support.v7.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);
		getFragmentManager().beginTransaction().replace(android.R.id.content,
				new SettingsFragment()).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc;
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				rc = true;
				break;
			default:
				rc = super.onOptionsItemSelected(item);
				break;
		}
		return rc;
	}

	public static class SettingsFragment extends PreferenceFragment implements
	SharedPreferences.OnSharedPreferenceChangeListener {
		SharedPreferences prefs;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.preferences);
			// Taken from the preference screen so the listener watches the same file the XML
			// preferences write to.
			prefs = getPreferenceScreen().getSharedPreferences();
			prefs.registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onDestroy() {
			prefs.unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();
		}

		/**
		 * Splits at the first underscore: "en_US" gives language "en" and country "US", while "en"
		 * alone gives a language-only Locale.
		 */
		public Locale parseLocale(String langStr) {
			Locale locale;
			int ix = langStr.indexOf( '_' );
			if(ix != -1)
				locale = new Locale( langStr.substring( 0, ix ), langStr.substring( ix + 1 ) );
			else
				locale = new Locale( langStr );
			return locale;
		}

		private void updateSummary() {
			String lang = prefs.getString("thesaurus_language", null);
			if (lang != null) {
				Locale loc = parseLocale(lang);
				String langDisp = loc.getDisplayLanguage();
				Preference langPref = getPreferenceScreen().findPreference("thesaurus_language");
				// For a stored "de" on an English-language device the summary reads "[German]".
				langPref.setSummary("["+langDisp+"]");
			}
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			Activity activity = getActivity();
			if (activity != null) {
				// dataChanged only flags that a backup is due; the backup itself runs later under
				// the system's control.
				BackupManager backupManager = new BackupManager(activity);
				backupManager.dataChanged();
				switch(key) {
				case "thesaurus_language":
					updateSummary();
					break;
				case "theme":
				case "mainfab_action":
				case "shake_action":
				case "text_color":
				case "hyperlink_color":
				case "generic_color":
					activity.setResult(RESULT_OK);
				default:
					break;
				}
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// The listener fires only on changes, so the summary for the value already stored is
			// set here whenever the screen appears.
			updateSummary();
		}
	}

}
