/*
 * Drives the main thesaurus screen through searches from intents, shared links, in-page links and
 * menus, and the back stack across languages. It also covers the language spinner, the share and
 * bookmark buttons, shake, voice and camera actions, backup and restore, and how the search task
 * turns replies into pages. A test waits through TestSupport.awaitPage after each lookup before
 * checking the page or word. setUp resets shared state through TestSupport.
 */
package miterel.thesaurus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import common.HttpResponse;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static ThesaurusView start(Intent intent) throws Exception {
		// setup() runs create, start and resume, so the lookup named by the intent has begun.
		// awaitPage then waits for its page.
		ThesaurusView activity = Robolectric.buildActivity(ThesaurusView.class, intent).setup().get();
		TestSupport.awaitPage(activity);
		return activity;
	}

	private static Intent search(String word) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word);
	}

	private static String word(Activity activity) {
		return ((TextView) activity.findViewById(R.id.aword)).getText().toString();
	}

	private static Intent chosen(ThesaurusView activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void searchShowsTheWordPageAndRecordsIt() throws Exception {
		// The language extra both picks the lookup language and is saved as the preference.
		ThesaurusView activity = start(search("casa").putExtra("language", "it"));
		assertEquals("casa", word(activity));
		assertEquals("it", prefs.getString("thesaurus_language", null));
		String page = TestSupport.page(activity);
		// The page shows the fetched body with related words as th: links. It lacks the word span,
		// whose word appears in the word field.
		assertTrue(page, page.contains("<body><p>") && page.contains("href=\"th:"));
		assertFalse(page.contains("class=\"word\""));
		assertEquals(Arrays.asList("it|casa"), ThesaurusBase.database.getHistory());
		// The cache keeps the fetched body under the key "it|casa".
		assertTrue(ThesaurusBase.pageCache.get("it|casa").startsWith("<p>"));
	}

	@Test
	public void searchErrorsShowTheirPages() throws Exception {
		// A word the server does not know shows an error page naming it. Nothing is added to
		// history and the word field stays empty.
		ThesaurusView activity = start(search("qwxzzy"));
		assertTrue(TestSupport.page(activity).contains("qwxzzy"));
		assertTrue(TestSupport.page(activity).contains("margin-right:32px} hr"));
		assertEquals("", word(activity));
		assertTrue(ThesaurusBase.database.getHistory().isEmpty());

		// A blank query starts no lookup, so the progress bar stays hidden.
		activity.lookupWord("  ");
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressbar).getVisibility());

		// With no active network, the lookup shows the connection message instead of a fetched
		// page.
		shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		activity.lookupWord("happy");
		TestSupport.awaitPage(activity);
		assertTrue(TestSupport.page(activity).contains(context.getString(R.string.msg_connection_problem)));
	}

	@Test
	public void sharedLinkSwitchesLanguageAndLooksUp() throws Exception {
		// The shared link's path gives the language, then "sinonimi", then the word. A segment
		// after the word overrides the language, as the second link shows. A path without
		// "sinonimi" is ignored and leaves the earlier language in place.
		ThesaurusView activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/de/sinonimi/haus")));
		assertEquals("haus", word(activity));
		assertEquals("de", prefs.getString("thesaurus_language", null));
		// Back from a screen opened by a link with one word finishes it.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/xx/sinonimi/casa/it")));
		assertEquals("it", prefs.getString("thesaurus_language", null));
		assertEquals("casa", word(activity));

		activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://share.example/fr/other/maison")));
		assertEquals("", word(activity));
		assertEquals("it", prefs.getString("thesaurus_language", null));
	}

	@Test
	public void linkInPageLooksUpItsWord() throws Exception {
		ThesaurusView activity = start(search("happy"));
		WebView webView = activity.findViewById(R.id.webview);
		// Returning true means the WebView does not load the th: link itself; the app looks up
		// glad instead.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "th:glad"));
		TestSupport.awaitPage(activity);
		assertEquals("glad", word(activity));
		// A th: link ending in a slash is not looked up, so the word stays glad.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "th:some/");
		assertEquals("glad", word(activity));
	}

	@Test
	public void backWalksTheWordsAcrossLanguagesThenHome() throws Exception {
		ActivityController<ThesaurusView> controller = Robolectric.buildActivity(ThesaurusView.class).setup();
		ThesaurusView activity = controller.get();
		activity.lookupWord("happy");
		TestSupport.awaitPage(activity);
		// The second word arrives as a new intent while the activity lives, so both words share
		// one back stack.
		controller.pause().newIntent(search("casa").putExtra("language", "it")).resume();
		TestSupport.awaitPage(activity);
		assertEquals("casa", word(activity));

		// Back restores the previous word and its language. One more back shows the empty home
		// page instead of closing.
		activity.onBackPressed();
		assertEquals("happy", word(activity));
		assertEquals("en", prefs.getString("thesaurus_language", null));
		activity.onBackPressed();
		assertEquals("", word(activity));
		assertFalse(activity.isFinishing());

		activity.lookupWord("glad");
		TestSupport.awaitPage(activity);
		// The home button clears to the empty page at once, so the next back finishes.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals("", word(activity));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void spinnerPicksTheLanguage() throws Exception {
		ThesaurusView activity = start(new Intent(Intent.ACTION_MAIN));
		Spinner spinner = activity.findViewById(R.id.spinner_toolbar);
		// Position 2 of the spinner is French, and the choice is saved only once the main looper
		// runs.
		spinner.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("fr", prefs.getString("thesaurus_language", null));
	}

	@Test
	public void shareAndBookmarkTheCurrentWord() throws Exception {
		ThesaurusView activity = start(search("happy"));
		activity.findViewById(R.id.sharebutton).performClick();
		Intent send = chosen(activity);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("happy", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text ends with two newlines and the share link for the word in its language.
		assertTrue(text, text.contains("glad") && text.endsWith("\n\nhttp://share.example/en/sinonimi/happy"));

		View bookmark = activity.findViewById(R.id.bookmarkbutton);
		bookmark.performClick();
		assertTrue(ThesaurusBase.database.isBookmarked("en|happy"));
		// The bookmark button toggles, so a second click removes the bookmark.
		bookmark.performClick();
		assertFalse(ThesaurusBase.database.isBookmarked("en|happy"));
	}

	@Test
	public void randomWordFromMenuAndShake() throws Exception {
		SensorManager sensors = context.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		// With the shake action set to random, a shake loads a random word like the shuffle menu
		// does.
		prefs.edit().putString("shake_action", "random").commit();
		ThesaurusView activity = start(new Intent(Intent.ACTION_MAIN));
		shadowOf(activity).clickMenuItem(R.id.menu_shuffle);
		TestSupport.awaitPage(activity);
		assertFalse(word(activity).isEmpty());
		assertEquals(1, ThesaurusBase.database.getHistoryCount());

		// x readings swing between +30 and -30 after one at rest. This triggers the shake action,
		// which adds a second history entry.
		for (float value : new float[] {0, 30, -30, 30, -30}) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {value, 0, 0}).build());
		}
		TestSupport.awaitPage(activity);
		assertEquals(2, ThesaurusBase.database.getHistoryCount());
	}

	@Test
	public void voiceSearchButtonSearchesWhatWasSaid() throws Exception {
		prefs.edit().putString("mainfab_action", "vocalsearch").commit();
		ThesaurusView activity = start(new Intent(Intent.ACTION_MAIN));
		activity.findViewById(R.id.mainfab).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// Voice recognition uses request code 100. Its first result, glad, is sent on as a search
		// intent.
		assertEquals(100, asked.requestCode);
		ArrayList<String> said = new ArrayList<>(Arrays.asList("glad", "clad"));
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK,
			new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, next.getAction());
		assertEquals("glad", next.getStringExtra(SearchManager.QUERY));
	}

	@Test
	public void cameraButtonNeedsABackCameraAndThePlugin() throws Exception {
		prefs.edit().putString("mainfab_action", "camera").commit();
		ThesaurusView activity = start(new Intent(Intent.ACTION_MAIN));
		View fab = activity.findViewById(R.id.mainfab);
		fab.performClick();
		// Without a back camera, the button only shows a toast.
		assertEquals(context.getString(R.string.msg_no_back_camera_available), ShadowToast.getTextOfLatestToast());

		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// With checkActivities on, the plugin intent cannot resolve, so the app offers to download
		// the plugin.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		fab.performClick();
		assertEquals(context.getString(R.string.download_ocr_plugin),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Turning the check off lets the plugin start for a result with request code 101.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		fab.performClick();
		ShadowActivity.IntentForResult ocr = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("example.plugin.ocr", ocr.intent.getPackage());
		assertEquals(101, ocr.requestCode);
		shadowOf(activity).receiveResult(ocr.intent, Activity.RESULT_CANCELED, new Intent().putExtra("reason", "too dark"));
		// A cancelled result shows its reason as a toast, while an OK result's text becomes a
		// search.
		assertEquals("too dark", ShadowToast.getTextOfLatestToast());
		fab.performClick();
		ocr = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(activity).receiveResult(ocr.intent, Activity.RESULT_OK, new Intent().putExtra("text", "prairie"));
		assertEquals("prairie", shadowOf(activity).getNextStartedActivity().getStringExtra(SearchManager.QUERY));
	}

	private static Menu menu(Activity activity) {
		return ((android.widget.Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
	}

	@Test
	public void cameraMenuItemOnlyWithThePlugin() throws Exception {
		Menu menu = menu(start(new Intent(Intent.ACTION_MAIN)));
		// Without the plugin, the camera item is absent. Once it is installed, a newly started
		// screen adds the item.
		assertNull(menu.findItem(R.id.menu_camera));
		assertNotNull(menu.findItem(R.id.menu_search).getActionView());
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "example.plugin.ocr";
		shadowOf(context.getPackageManager()).installPackage(plugin);
		menu = menu(start(new Intent(Intent.ACTION_MAIN)));
		assertNotNull(menu.findItem(R.id.menu_camera));
	}

	@Test
	public void backupThenRestoreBringsBackBookmarksAndPreferences() throws Exception {
		ThesaurusView activity = start(search("happy"));
		activity.findViewById(R.id.bookmarkbutton).performClick();
		// Bookmarks happy and stores two preferences, so the backup must carry both the bookmark
		// and the preferences.
		prefs.edit().putInt("text_color", 0xff112233).putBoolean("flag", true).commit();
		shadowOf(activity).clickMenuItem(R.id.menu_backup);
		Uri shared = chosen(activity).getParcelableExtra(Intent.EXTRA_STREAM);
		String backup;
		try (InputStream in = context.getContentResolver().openInputStream(shared)) {
			backup = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		// The shared copy is read back through its content URI and holds the bookmark as
		// "en|happy|" followed by a number. The same data is also written to the fixed external
		// backup file.
		assertTrue(backup, backup.contains("\"en|happy|"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "example/thesaurus/backup/backup.z").exists());

		ThesaurusBase.database.clearBookmarks();
		prefs.edit().clear().commit();
		shadowOf(activity).clickMenuItem(R.id.menu_restore);
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// Restore asks for a file with request code 4.
		assertEquals(4, pick.requestCode);
		// Runs LocalRestore on the pick intent; it answers OK, and that answer is fed back to the
		// main screen.
		Activity picker = Robolectric.buildActivity(LocalRestore.class, new Intent(pick.intent)).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		// Reading the file needs the storage permission, asked with request code 3. Granting it
		// makes BaseActivity restore pendingUri.
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
			new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(ThesaurusBase.database.isBookmarked("en|happy"));
		assertEquals(0xff112233, prefs.getInt("text_color", 0));
		assertTrue(prefs.getBoolean("flag", false));
	}

	@Test
	public void decodeBackupRules() throws Exception {
		ThesaurusView activity = start(new Intent(Intent.ACTION_MAIN));
		ThesaurusBase.database.addBookmark("en|old", 1);
		// A backup naming another app is refused and leaves the bookmarks untouched.
		assertFalse(activity.decodeBackup("{\"name\":\"other.app\",\"bookmarks\":[]}"));
		assertTrue(ThesaurusBase.database.isBookmarked("en|old"));

		assertTrue(activity.decodeBackup("{\"name\":\"miterel.thesaurus\",\"bookmarks\":[\"en|glad|5\",\"bad|7\",\"it|casa|x\"],"
			+ "\"prefs\":{\"s\":\"v\",\"b\":true,\"i\":7,\"l\":12345678901,\"d\":1.5}}"));
		// Entries without three parts or with a non-numeric last part are skipped, so only en|glad
		// remains. The old bookmark en|old is replaced, not kept.
		assertEquals(Arrays.asList("en|glad"), ThesaurusBase.database.getBookmarks(false));
		assertEquals("v", prefs.getString("s", null));
		assertTrue(prefs.getBoolean("b", false));
		assertEquals(7, prefs.getInt("i", 0));
		assertEquals(12345678901L, prefs.getLong("l", 0));
		// Strings, booleans, ints and longs are restored, but a double is dropped. 12345678901
		// exceeds the int range, so it comes back as a long.
		assertFalse(prefs.contains("d"));

		assertTrue(activity.decodeBackup("{\"name\":\"miterel.thesaurus\",\"bookmarks\":[]}"));
		// An empty bookmarks list clears all bookmarks.
		assertEquals(0, ThesaurusBase.database.getBookmarkCount());
	}

	@Test
	public void aboutDialogAndExit() throws Exception {
		ThesaurusView activity = start(new Intent(Intent.ACTION_MAIN));
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The about title shows the app name and its version.
		assertEquals("Thesaurus 3.5.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		TextView credits = about.findViewById(R.id.about_credits);
		assertEquals(context.getString(R.string.app_credits), credits.getText().toString());
		shadowOf(activity).clickMenuItem(R.id.menu_exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pageCacheOutlivesTheActivity() throws Exception {
		ActivityController<ThesaurusView> controller = Robolectric.buildActivity(ThesaurusView.class, search("happy")).setup();
		TestSupport.awaitPage(controller.get());
		controller.pause().stop().destroy();
		// Drops the static cache and cuts the network. The page still appears, so it must come
		// from neither the network nor that map.
		ThesaurusBase.pageCache = null;
		shadowOf(context.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		ThesaurusView activity = start(search("happy"));
		assertEquals("happy", word(activity));
		assertTrue(TestSupport.page(activity).contains("th:glad"));
	}

	@Test
	public void showResultDropsStaleRepliesAndReportsBadOnes() throws Exception {
		ThesaurusView activity = start(new Intent(Intent.ACTION_MAIN));
		// SearchTask is private to ThesaurusBase, so it is built, and its showResult called,
		// through reflection with hand-made replies.
		Class<?> type = Class.forName("miterel.thesaurus.ThesaurusBase$SearchTask");
		Constructor<?> constructor = type.getDeclaredConstructor(ThesaurusBase.class);
		constructor.setAccessible(true);
		Method showResult = type.getDeclaredMethod("showResult", HttpResponse.class);
		showResult.setAccessible(true);
		Object task = constructor.newInstance(activity);
		String home = TestSupport.page(activity);

		showResult.invoke(task, reply(1, 200, "text/html", "<!--YhCrAnA--><span class=\"word\">w</span><hr>meaning<!--yHcRaNa-->"));
		// A reply with request id 1 does not match the current request and is dropped, leaving the
		// home page. Replies with id 0 are taken as current.
		assertEquals(home, TestSupport.page(activity));
		showResult.invoke(task, reply(0, 200, "text/html", "<!--YhCrAnA--><span class=\"word\">w</span><hr>meaning"));
		// A 200 body without the closing marker is shown as a connection problem.
		assertTrue(TestSupport.page(activity).contains(context.getString(R.string.msg_connection_problem)));
		showResult.invoke(task, reply(0, 404, "text/plain", "gone"));
		// A 404 shows the not-found message whether the body is plain text or missing.
		assertTrue(TestSupport.page(activity).contains(context.getString(R.string.msg_not_found)));
		showResult.invoke(task, reply(0, 404, "text/html", null));
		assertTrue(TestSupport.page(activity).contains(context.getString(R.string.msg_not_found)));
		showResult.invoke(task, reply(0, 503, "text/html", "busy"));
		// Other error statuses show their code and status message.
		assertTrue(TestSupport.page(activity).contains(" 503 Unavailable"));
		showResult.invoke(task, reply(0, 200, "text/html", "<!--YhCrAnA--><span class=\"word\">w</span><hr>meaning<!--yHcRaNa-->"));
		assertEquals("w", word(activity));
		// A complete reply sets the word from the word span and shows only what follows the hr as
		// the body.
		assertTrue(TestSupport.page(activity).contains("<body>meaning</body>"));
	}

	private static HttpResponse reply(int requestId, int status, String type, String body) {
		HttpResponse hr = new HttpResponse();
		hr.requestId = requestId;
		hr.statusCode = status;
		// Every reply shares this message, which the 503 case expects to find in the page.
		hr.statusMessage = "Unavailable";
		hr.contentType = type;
		hr.encoding = "utf-8";
		hr.body = body == null ? null : new StringBuilder(body);
		return hr;
	}
}
