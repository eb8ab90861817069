/*
 * Backs up and restores one shared preferences file through the system backup framework via a
 * SharedPreferencesBackupHelper. Before each backup it writes a time stamp and an origin marker
 * into the default preferences, then lets the helper do the work. A restore goes ahead only when
 * the device's stored origin is empty or names this agent.
 */
package miterel.thesaurus;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;

/**
 * Stores and retrieves shared preferences.
 */
public class PrefsBackupAgent extends BackupAgentHelper{
	@Override
	public void onCreate(){
		SharedPreferencesBackupHelper prefsHelper;
		//backing up all of the default shared preferences
		prefsHelper = new SharedPreferencesBackupHelper(this,
				"miterel.thesaurus_preferences");
		// "prefs" is the key under which this helper's data is stored, so a restore must register
		// the same key to find it.
		addHelper("prefs", prefsHelper);
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		Log.d("PrefsBackupAgent", "Backup Requested");
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		Calendar cal = Calendar.getInstance();
		// Wall-clock milliseconds of the moment the backup was requested.
		editor.putLong("backup_time", cal.getTimeInMillis());
		editor.putString("backup_origin", "PrefsBackupAgent");
		editor.apply();
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		//restore only if there is no backup origin or it was this agent
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		// Read from the current device's preferences, not from the incoming backup data, so a
		// device whose marker names another origin skips the restore.
		String lastOrigin = prefs.getString("backup_origin", null);
		if (lastOrigin==null || "PrefsBackupAgent".equals(lastOrigin))
			super.onRestore(data, appVersionCode, newState);
	}
}
