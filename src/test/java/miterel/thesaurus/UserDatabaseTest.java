/*
 * Tests UserDatabase history and bookmark rules on a fresh database for each test, with entries as
 * strings of "|"-separated fields. They cover case handling, trimming, sort order, imports that
 * only fill empty tables, and how legacy serialized lists are imported and deleted when the main
 * screen starts.
 */
package miterel.thesaurus;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDatabaseTest {
	private Context context;
	/**
	 * A new instance for each test; reset has already closed and cleared the shared helper.
	 */
	private UserDatabase db;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		context = RuntimeEnvironment.getApplication();
		db = new UserDatabase(context);
	}

	@Test
	public void historyKeepsLatestOfEachWordIgnoringCase() {
		// The list is newest first, and "Happy" is replaced by the later "happy", so the result is
		// happy, then glad.
		db.addHistory("en|Happy", 1);
		db.addHistory("en|glad", 2);
		db.addHistory("en|happy", 3);
		assertEquals(Arrays.asList("en|happy", "en|glad"), db.getHistory());
	}

	@Test
	public void trimHistoryKeepsNewest() {
		// 35 entries with times 1 to 35; trimming to 30 keeps w35 down to w6 and drops w1 to w5,
		// and trimming to 0 empties the table.
		for (int i = 1; i <= 35; i++) {
			db.addHistory("en|w" + i, i);
		}
		db.trimHistory(30);
		List<String> history = db.getHistory();
		assertEquals(30, history.size());
		assertEquals("en|w35", history.get(0));
		assertEquals("en|w6", history.get(29));
		db.trimHistory(0);
		assertEquals(0, db.getHistoryCount());
	}

	@Test
	public void bookmarkRemovalIgnoresCaseButLookupDoesNot() {
		// isBookmarked matches exact case, yet removeBookmark matches regardless of case and
		// returns the 1 row it removed.
		db.addBookmark("en|Happy", 1);
		assertTrue(db.isBookmarked("en|Happy"));
		assertFalse(db.isBookmarked("en|happy"));
		assertEquals(1, db.removeBookmark("en|happy"));
		assertEquals(0, db.getBookmarkCount());
	}

	@Test
	public void sortedBookmarksOrderByWordIgnoringCase() {
		db.addBookmark("en|gamma", 1);
		db.addBookmark("it|Beta", 2);
		db.addBookmark("fr|alpha", 3);
		// Sorting uses the word after the language, not the language: alpha, Beta, gamma, even
		// though the languages are fr, it, en.
		assertArrayEquals(new String[] {"fr|alpha", "it|Beta", "en|gamma"}, db.getSortedBookmarks());
	}

	@Test
	public void importsOnlyFillEmptyTables() {
		// The second call of each import is ignored because the table already holds rows;
		// getBookmarks(true) returns the full three-field strings.
		db.importHistory(Arrays.asList("en|a", "en|b"));
		db.importHistory(Arrays.asList("en|c"));
		assertEquals(Arrays.asList("en|a", "en|b"), db.getHistory());
		db.migrateLegacyBookmarks(Arrays.asList("en|x|100"));
		db.migrateLegacyBookmarks(Arrays.asList("en|y|200"));
		assertEquals(Arrays.asList("en|x|100"), db.getBookmarks(true));
	}

	/**
	 * Writes a list with Java serialization into a private file in the app's files folder, the
	 * legacy format being imported.
	 */
	private void writeLegacy(String name, Serializable list) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
			out.writeObject(list);
		}
	}

	@Test
	public void legacyFilesImportedAtStart() throws Exception {
		writeLegacy("history0.ser", new LinkedList<>(Arrays.asList("en|one", "en|two")));
		writeLegacy("bookmarks1.ser", new ArrayList<>(Arrays.asList("en|star|123")));
		// Setting up the main screen imports both files into ThesaurusBase.database and deletes
		// them.
		Robolectric.buildActivity(ThesaurusView.class, new Intent(Intent.ACTION_MAIN)).setup();
		assertEquals(Arrays.asList("en|one", "en|two"), ThesaurusBase.database.getHistory());
		assertEquals(Arrays.asList("en|star|123"), ThesaurusBase.database.getBookmarks(true));
		assertFalse(context.getFileStreamPath("history0.ser").exists());
		assertFalse(context.getFileStreamPath("bookmarks1.ser").exists());
	}
}
