/*
 * Tests the history and bookmark screens on a database seeded with two history entries and three
 * bookmarks, keyed "language|word". It covers row order and labels, tap to search, the two-pane
 * preview on large screens, single and full deletion, sharing the list, and how the main screen
 * acts on what these screens return. Each test resets shared state through TestSupport and
 * installs a fresh static database and page cache on ThesaurusBase, so tests do not see each
 * other's data.
 */
package miterel.thesaurus;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	private static final String PAGE = "<a href=\"th:glad\">glad</a>";
	private UserDatabase db;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// The screens read ThesaurusBase.database, so the entries added below are all they see.
		db = ThesaurusBase.database = new UserDatabase(RuntimeEnvironment.getApplication());
		ThesaurusBase.pageCache = new ConcurrentHashMap<>();
		// History lists the entry added with 2 above the one added with 1, as
		// historyListsNewestFirstWithLanguage expects.
		db.addHistory("en|happy", 1);
		db.addHistory("it|casa", 2);
		db.addBookmark("en|happy", 1);
		// The mixed case is deliberate: Zoo sorts after happy only when case is ignored.
		db.addBookmark("en|Zoo", 2);
		db.addBookmark("it|casa", 3);
	}

	private static Activity open(Class<? extends Activity> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	private static ListView list(Activity a) {
		return a.findViewById(android.R.id.list);
	}

	private static List<String> rows(Activity a) {
		ListAdapter adapter = list(a).getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add((String) adapter.getItem(i));
		}
		return rows;
	}

	private static void tap(Activity a, int position) {
		shadowOf(list(a)).performItemClick(position);
		// Runs posted main-thread work, so the click's effects are in place before the assertions.
		shadowOf(getMainLooper()).idle();
	}

	private static void deleteRow(Activity a, int position) {
		ListView lv = list(a);
		// Builds the row view for that position afresh and clicks its delete icon, as a user would
		// on the shown row.
		lv.getAdapter().getView(position, null, lv).findViewById(R.id.delete_icon).performClick();
	}

	private static String language(Activity a) {
		return PreferenceManager.getDefaultSharedPreferences(a).getString("thesaurus_language", null);
	}

	@Test
	public void historyListsNewestFirstWithLanguage() {
		assertEquals(List.of("casa [Italian]", "happy [English]"), rows(open(SelectHistory.class)));
	}

	@Test
	public void bookmarksListSortedByWordIgnoringCase() {
		// A case-sensitive sort would put "Zoo" before "casa" and "happy", but here it must come
		// last.
		assertEquals(List.of("casa [Italian]", "happy [English]", "Zoo [English]"), rows(open(SelectBookmarks.class)));
	}

	private void tapSearchesAndReloadsOnReturn(Class<? extends Activity> screen) {
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
		Activity a = controller.get();
		// With checkActivities on, starting an intent that nothing resolves throws, so the search
		// intent must resolve.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(a, 0);
		// Row 0 is casa on both screens, so the search must carry the word and language split out
		// of "it|casa" and the flag asking the search screen to finish on up.
		Intent search = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(a.getPackageName(), search.getPackage());
		assertEquals("casa", search.getStringExtra(SearchManager.QUERY));
		assertEquals("it", search.getStringExtra("language"));
		assertTrue(search.getBooleanExtra("up_finish", false));
		db.addHistory("fr|maison", 3);
		db.addBookmark("fr|maison", 4);
		// Leaving and coming back runs the restart path. Seeing the new fr|maison entry shows the
		// list is reloaded then, not only on create.
		controller.pause().stop().restart().start().resume();
		assertTrue(rows(a).contains("maison [French]"));
	}

	@Test
	public void historyTapSearchesWordAndReloadsOnReturn() {
		tapSearchesAndReloadsOnReturn(SelectHistory.class);
	}

	@Test
	public void bookmarkTapSearchesWordAndReloadsOnReturn() {
		tapSearchesAndReloadsOnReturn(SelectBookmarks.class);
	}

	private static void twoPaneShowsPageThenLinkReturnsUrl(Class<? extends Activity> screen) {
		// Only a cached page lets a tap preview in place. With an empty cache, the tap searches
		// instead, as twoPaneNeedsCachedPages shows.
		ThesaurusBase.pageCache.put("it|casa", PAGE);
		Activity a = open(screen);
		tap(a, 0);
		WebView wv = a.findViewById(R.id.fwebview);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains(PAGE));
		// Result code 2 with the key tells the caller which entry is shown, while the screen stays
		// open.
		assertEquals(2, shadowOf(a).getResultCode());
		assertEquals("it|casa", shadowOf(a).getResultIntent().getStringExtra("key"));
		assertFalse(a.isFinishing());

		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "th:glad"));
		// A link tapped in the preview ends the screen with result code 3 and the url, and saves
		// the shown entry's language as the preference.
		assertEquals(3, shadowOf(a).getResultCode());
		assertEquals("th:glad", shadowOf(a).getResultIntent().getStringExtra("url"));
		assertEquals("it", language(a));
		assertTrue(a.isFinishing());
	}

	@Test
	@Config(qualifiers = "large")
	public void historyTwoPaneShowsPageThenLinkReturnsUrl() {
		twoPaneShowsPageThenLinkReturnsUrl(SelectHistory.class);
	}

	@Test
	@Config(qualifiers = "large")
	public void bookmarksTwoPaneShowsPageThenLinkReturnsUrl() {
		twoPaneShowsPageThenLinkReturnsUrl(SelectBookmarks.class);
	}

	@Test
	@Config(qualifiers = "large")
	public void twoPaneNeedsCachedPages() {
		for (Class<? extends Activity> screen : List.of(SelectHistory.class, SelectBookmarks.class)) {
			// With an empty cache, a tap falls back to a search intent instead of a preview.
			ThesaurusBase.pageCache.clear();
			Activity a = open(screen);
			tap(a, 0);
			assertEquals(Intent.ACTION_SEARCH, shadowOf(a).getNextStartedActivity().getAction());

			// With a page in the cache, tapping row 0 ends the screen. The loop checks both
			// screens the same way.
			ThesaurusBase.pageCache.put("en|happy", PAGE);
			a = open(screen);
			tap(a, 0);
			assertTrue(screen.getSimpleName(), a.isFinishing());
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void historyTwoPaneKeepsChoiceAfterEarlierDeleteAndRotation() {
		ThesaurusBase.pageCache.put("it|casa", PAGE);
		ThesaurusBase.pageCache.put("en|happy", "happy page");
		ActivityController<SelectHistory> controller = Robolectric.buildActivity(SelectHistory.class).setup();
		// Selects row 1 (happy) and then deletes row 0 (casa) above it. After recreation the
		// choice must still be en|happy, so it has to follow the entry and not its old position.
		tap(controller.get(), 1);
		deleteRow(controller.get(), 0);
		Activity a = controller.recreate().get();
		// Idles after recreation, so the restored preview has loaded before it is checked.
		shadowOf(getMainLooper()).idle();
		assertFalse(a.isFinishing());
		assertEquals("en|happy", shadowOf(a).getResultIntent().getStringExtra("key"));
		WebView wv = a.findViewById(R.id.fwebview);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("happy page"));
	}

	private static void deleteIconRemovesEntry(Class<? extends Activity> screen, List<String> rows, List<String> keys,
			Supplier<List<String>> stored) {
		Activity a = open(screen);
		// Deleting row 1 (happy) must drop it from both the rows and the stored keys, keeping the
		// rest in order.
		deleteRow(a, 1);
		assertEquals(rows, rows(a));
		assertEquals(keys, stored.get());
		assertFalse(a.isFinishing());
		// Deletes until no rows remain. The store must then be empty and the screen closed.
		while (!rows(a).isEmpty()) {
			deleteRow(a, 0);
		}
		assertTrue(stored.get().isEmpty());
		assertTrue(a.isFinishing());
	}

	@Test
	public void historyDeleteIconRemovesEntryAndLastClosesScreen() {
		deleteIconRemovesEntry(SelectHistory.class, List.of("casa [Italian]"), List.of("it|casa"), db::getHistory);
	}

	@Test
	public void bookmarkDeleteIconRemovesEntryAndLastClosesScreen() {
		// getSortedBookmarks is wrapped with List.of to be compared as a list.
		deleteIconRemovesEntry(SelectBookmarks.class, List.of("casa [Italian]", "Zoo [English]"),
				List.of("it|casa", "en|Zoo"), () -> List.of(db.getSortedBookmarks()));
	}

	private static void shareSendsList(Class<? extends Activity> screen, String text) {
		Activity a = open(screen);
		shadowOf(a).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is each row label followed by a newline, in the order shown.
		assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void historyShareSendsTheList() {
		shareSendsList(SelectHistory.class, "casa [Italian]\nhappy [English]\n");
	}

	@Test
	public void bookmarksShareSendsTheList() {
		shareSendsList(SelectBookmarks.class, "casa [Italian]\nhappy [English]\nZoo [English]\n");
	}

	private static void deleteAllAsksFirst(Class<? extends Activity> screen, int question, Supplier<Integer> count) {
		Activity a = open(screen);
		int before = count.get();
		// Answering No first must leave the count and the screen unchanged. Yes then empties the
		// store, sets RESULT_OK and closes.
		answer(a, question, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(before, (int) count.get());
		assertFalse(a.isFinishing());
		answer(a, question, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, (int) count.get());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	private static void answer(Activity a, int question, int button) {
		shadowOf(a).clickMenuItem(R.id.menu_delete);
		shadowOf(getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks that each screen asks its own question: history and bookmarks use different
		// strings.
		assertEquals(a.getString(question), shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void historyDeleteAllAsksThenClears() {
		deleteAllAsksFirst(SelectHistory.class, R.string.history_clear_question, db::getHistoryCount);
	}

	@Test
	public void bookmarksDeleteAllAsksThenClears() {
		deleteAllAsksFirst(SelectBookmarks.class, R.string.clear_all_question, db::getBookmarkCount);
	}

	private static ThesaurusView returnFromList(int menuItem, Class<?> screen, int resultCode, Intent result) throws Exception {
		ActivityController<ThesaurusView> controller = Robolectric.buildActivity(ThesaurusView.class).setup();
		ThesaurusView main = controller.get();
		shadowOf(main).clickMenuItem(menuItem);
		// The main screen must open the list screen for a result. The test then feeds back a
		// made-up result without running that screen.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		// Pausing before receiveResult and resuming after follows the order in which Android
		// delivers a result to an activity.
		controller.pause();
		shadowOf(main).receiveResult(started.intent, resultCode, result);
		controller.resume();
		TestSupport.awaitPage(main);
		return main;
	}

	private static String word(ThesaurusView main) {
		return ((TextView) main.findViewById(R.id.aword)).getText().toString();
	}

	@Test
	public void mainScreenLooksUpWordChosenInHistoryInItsLanguage() throws Exception {
		// Result code 2 with the key "it|casa" makes the main screen look up casa and switch to
		// Italian.
		ThesaurusView main = returnFromList(R.id.menu_history, SelectHistory.class, 2, new Intent().putExtra("key", "it|casa"));
		assertEquals("casa", word(main));
		assertEquals("it", language(main));
	}

	@Test
	public void mainScreenFollowsLinkReturnedFromBookmarks() throws Exception {
		// Result code 3 with a url makes the main screen follow the link, looking up the word
		// after "th:".
		ThesaurusView main = returnFromList(R.id.menu_bookmarks, SelectBookmarks.class, 3, new Intent().putExtra("url", "th:glad"));
		assertEquals("glad", word(main));
	}

	@Test
	public void mainScreenMenusWithEmptyListsOnlyToast() {
		db.clearHistory();
		db.clearBookmarks();
		ThesaurusView main = Robolectric.buildActivity(ThesaurusView.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_history);
		assertEquals("No History", ShadowToast.getTextOfLatestToast());
		shadowOf(main).clickMenuItem(R.id.menu_bookmarks);
		assertEquals("No Bookmarks", ShadowToast.getTextOfLatestToast());
		// With empty lists the menus only show a toast and start no list screen.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
