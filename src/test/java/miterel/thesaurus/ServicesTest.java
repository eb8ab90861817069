/*
 * Robolectric tests for side screens and services. They cover the credits entry in settings and
 * the debug text a double tap puts on the credits screen, the redirect screen's store button, when
 * the preferences backup agent consumes a restore, and which file the backup provider serves.
 * Every test begins with TestSupport.reset, because the app keeps static state across tests in the
 * same process.
 */
package miterel.thesaurus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataInput;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.Html;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * The only URI the provider should serve; its authority must match the one given to
	 * setupContentProvider in the last test.
	 */
	private static final Uri BACKUP = Uri.parse("content://miterel.thesaurus.fileprovider/thesaurus.backup");

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	@Test
	public void creditsDoubleTapShowsDebugInfo() {
		PreferencesFragXML settings = Robolectric.buildActivity(PreferencesFragXML.class).setup().get();
		Preference entry = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("credits");
		ListView list = settings.findViewById(android.R.id.list);
		// Preferences are shown as rows of a ListView, so the credits row is found by identity
		// against the Preference object and clicked by its index.
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == entry) {
				shadowOf(list).performItemClick(i);
			}
		}
		Intent opened = shadowOf(settings).getNextStartedActivity();
		assertEquals(ShowCredits.class.getName(), opened.getComponent().getClassName());
		ShowCredits activity = Robolectric.buildActivity(ShowCredits.class, opened).setup().get();
		// reset leaves the static database null; it is set here, after the activity exists and
		// before the taps reach it.
		ThesaurusBase.database = new UserDatabase(activity);
		// The credits TextView is the first child of the first child of the content frame, so a
		// change to that layout breaks these casts.
		TextView credits = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(Html.fromHtml(activity.getString(R.string.credits_text)).toString(), credits.getText().toString());
		long t = SystemClock.uptimeMillis();
		// Four events at the same point alternate DOWN, UP, DOWN, UP at t, t+60, t+120 and t+180
		// ms, giving two quick taps.
		for (int i = 0; i < 4; i++) {
			credits.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 10, 10, 0));
		}
		assertTrue(credits.getText().toString().startsWith("miterel.thesaurus-3.5.1\nDevice: "));
		// Once the debug text replaces the credits, auto-linking is expected to be off.
		assertEquals(0, credits.getAutoLinkMask());
	}

	@Test
	public void redirectExplainsAndOpensStore() {
		Redirect activity = Robolectric.buildActivity(Redirect.class).setup().get();
		TextView info = activity.findViewById(R.id.redir_info);
		assertEquals(Html.fromHtml(activity.getString(R.string.msg_corrupt_file)).toString(), info.getText().toString());
		activity.findViewById(R.id.marketbutton).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());
	}

	/**
	 * Stores the given backup_origin, then restores a single preferences entity. It returns true
	 * when onRestore read that entity, so no header is left. The state file in the cache folder
	 * serves as the new-state descriptor, and 1 is the app version passed to onRestore.
	 */
	private static boolean restoreConsumes(String origin) throws Exception {
		PrefsBackupAgent agent = Robolectric.setupBackupAgent(PrefsBackupAgent.class);
		PreferenceManager.getDefaultSharedPreferences(agent).edit().putString("backup_origin", origin).commit();
		BackupDataInput data = BackupDataInputBuilder.newBuilder()
			.addEntity(BackupDataEntity.create("prefs:miterel.thesaurus_preferences", "<map />")).build();
		File state = new File(agent.getCacheDir(), "state");
		agent.onRestore(data, 1, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE));
		return !data.readNextHeader();
	}

	@Test
	public void restoreOnlyOverOwnOrNoBackupOrigin() throws Exception {
		// A null origin and the agent's own name both let the restore proceed; any other origin,
		// such as "encodeBackup", leaves the entity unread.
		assertTrue(restoreConsumes(null));
		assertTrue(restoreConsumes("PrefsBackupAgent"));
		assertFalse(restoreConsumes("encodeBackup"));
	}

	@Test
	public void providerServesOnlyTheCachedBackup() throws Exception {
		ThesFileProvider provider = Robolectric.setupContentProvider(ThesFileProvider.class, "miterel.thesaurus.fileprovider");
		// query reports a single row with the display name and size columns, even before the
		// backup file exists.
		try (Cursor cursor = provider.query(BACKUP, null, null, null, null)) {
			assertArrayEquals(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, cursor.getColumnNames());
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("thesaurus.backup", cursor.getString(0));
		}
		assertEquals("application/x-thesaurus-backup", provider.getType(BACKUP));
		// openFile fails both before the backup folder exists and when the folder is there but
		// empty.
		assertThrows(FileNotFoundException.class, () -> provider.openFile(BACKUP, "r"));
		File dir = new File(provider.getContext().getCacheDir(), "backup");
		dir.mkdirs();
		assertThrows(FileNotFoundException.class, () -> provider.openFile(BACKUP, "r"));
		Files.write(new File(dir, "thesaurus.backup").toPath(), "data".getBytes());
		// A second file is written into the same folder to show that the provider still refuses
		// any name other than thesaurus.backup.
		Files.write(new File(dir, "other.backup").toPath(), "x".getBytes());
		try (FileInputStream in = new FileInputStream(provider.openFile(BACKUP, "r").getFileDescriptor())) {
			assertEquals("data", new String(in.readAllBytes()));
		}
		assertThrows(FileNotFoundException.class,
			() -> provider.openFile(Uri.parse("content://miterel.thesaurus.fileprovider/other.backup"), "r"));
	}
}
