/*
 * Robolectric tests for the settings screen, the colour screen and its picker. They check language
 * summaries, the result code that tells the main screen to redraw, the FAB action list as it
 * depends on the cameras present, theme switching and reset, and the colour palette the picker
 * gets. Tests write the app's default SharedPreferences directly and then run the main looper, so
 * listeners in open activities react before the asserts.
 */
package miterel.thesaurus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import colorpicker.ColorPickerDialog;
import colorpicker.ColorSwatch;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The app's default preferences, the same store the activities read, so edits made here reach
	 * their change listeners.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Runs every task queued on the main looper, such as preference callbacks and dialog work, so
	 * their effects are visible to the next assert.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The settings activity hosts its PreferenceFragment in the content frame.
	 */
	private static PreferenceFragment fragment(Activity settings) {
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void settingsOpenWithUpArrowThatCloses() {
		PreferencesFragXML settings = Robolectric.buildActivity(PreferencesFragXML.class).setup().get();
		// The action bar must show the home-as-up arrow; clicking android.R.id.home should then
		// finish the activity.
		assertTrue((settings.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void languageChangeUpdatesSummaryAndLookChangeSetsResultOk() {
		prefs.edit().putString("thesaurus_language", "fr").commit();
		PreferencesFragXML settings = Robolectric.buildActivity(PreferencesFragXML.class).setup().get();
		Preference language = fragment(settings).findPreference("thesaurus_language");
		assertEquals("[French]", language.getSummary().toString());
		// Each language is written while settings is open, and the summary changes only after the
		// looper runs the listener.
		for (String[] change : new String[][] {{"it", "[Italian]"}, {"pt_BR", "[Portuguese]"}}) {
			prefs.edit().putString("thesaurus_language", change[0]).commit();
			idle();
			assertEquals(change[1], language.getSummary().toString());
		}
		// Language changes leave the result CANCELED; only a colour change such as text_color
		// switches it to RESULT_OK.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		prefs.edit().putInt("text_color", 0xff123456).commit();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
	}

	/**
	 * Adds a camera at the next free index and returns the entry values that a new SelectFABAction
	 * builds. Cameras pile up within one test: the front camera goes to index 0, then the back
	 * camera to index 1, so the second list is built with both present.
	 */
	private static String fabCodes(int facing) {
		Camera.CameraInfo camera = new Camera.CameraInfo();
		camera.facing = facing;
		ShadowCamera.addCameraInfo(Camera.getNumberOfCameras(), camera);
		ListPreference fab = new SelectFABAction(RuntimeEnvironment.getApplication());
		assertEquals(fab.getEntries().length, fab.getEntryValues().length);
		return Arrays.toString(fab.getEntryValues());
	}

	@Test
	public void fabActionsOfferCameraOnlyWithBackCamera() {
		PreferencesFragXML settings = Robolectric.buildActivity(PreferencesFragXML.class).setup().get();
		// With no camera registered, the list on the settings screen has no camera action.
		CharSequence[] codes = ((ListPreference) fragment(settings).findPreference("mainfab_action")).getEntryValues();
		assertEquals("[null, vocalsearch]", Arrays.toString(codes));
		assertEquals("[null, vocalsearch]", fabCodes(Camera.CameraInfo.CAMERA_FACING_FRONT));
		assertEquals("[null, vocalsearch, camera]", fabCodes(Camera.CameraInfo.CAMERA_FACING_BACK));
	}

	@Test
	public void mainScreenRecreatedWithNewColoursAfterSettings() throws Exception {
		// Starts the main screen, sends an Italian search for "casa" through newIntent, then
		// cycles pause and resume before waiting for the page.
		ActivityController<ThesaurusView> controller = Robolectric.buildActivity(ThesaurusView.class, new Intent(Intent.ACTION_MAIN)).setup();
		ThesaurusView main = controller.get();
		idle();
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "casa").putExtra("language", "it"));
		controller.pause().resume();
		TestSupport.awaitPage(main);
		shadowOf(main).clickMenuItem(R.id.menu_preferences);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PreferencesFragXML.class.getName(), started.intent.getComponent().getClassName());
		// Settings is started for a result with request code 1, which receiveResult answers below.
		assertEquals(1, started.requestCode);
		// The colour is stored before RESULT_OK is delivered, so the recreated screen can read it.
		prefs.edit().putInt("text_color", 0xff123456).commit();
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		// After a short run of the looper the controller holds a new instance, which is why the
		// page is read from controller.get() and not from main.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		assertNotSame(main, controller.get());
		String page = TestSupport.page(controller.get());
		// 0xff123456 appears in the page as #123456, without the alpha byte, and the search word
		// survives the recreate.
		assertTrue(page, page.contains("color:#123456"));
		assertTrue(page, page.contains("casa"));
	}

	private static SelectColors colors() {
		return Robolectric.buildActivity(SelectColors.class).setup().get();
	}

	/**
	 * Reads the colour of the item_color view in the first row of the colour list.
	 */
	private static int rowColor(SelectColors activity) {
		View row = ((ListView) activity.findViewById(R.id.itemlist)).getChildAt(0);
		return ((ColorDrawable) row.findViewById(R.id.item_color).getBackground()).getColor();
	}

	@Test
	public void colourRowOpensPickerAndSwatchStoresColour() {
		SelectColors activity = colors();
		ListView list = activity.findViewById(R.id.itemlist);
		// Clicking row 0 opens the picker as a dialog fragment under the tag "colorpicker".
		list.performItemClick(list.getChildAt(0), 0, 0);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("colorpicker"));
		// Swatches sit in a grid inside the dialog's custom frame; the first swatch in the first
		// row is taken.
		ViewGroup grid = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		ColorSwatch swatch = (ColorSwatch) ((ViewGroup) grid.getChildAt(0)).getChildAt(0);
		int color = ((ColorDrawable) swatch.getBackground()).getColor();
		// The swatch colour must differ from the row at first, so the asserts below prove that a
		// change happened.
		assertNotEquals(color, rowColor(activity));
		swatch.performClick();
		idle();
		assertEquals(color, prefs.getInt("text_color", 0));
		assertEquals(color, rowColor(activity));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void themeSwitchAcrossGroupsInvertsStoredColours() {
		// generic_color is set to theme 0's preset, so the test can show a preset value is swapped
		// for the new theme's preset, not inverted.
		prefs.edit().putString("theme", "white").putInt("text_color", 0xff102030)
			.putInt("generic_color", ThesaurusBase.themePresets[0][3]).commit();
		Spinner spinner = colors().findViewById(R.id.themes);
		// Index 3 stores "black" and inverts the RGB bits of text_color: 0xff102030 becomes
		// 0xffefdfcf. hyperlink_color was never stored, so it stays absent.
		spinner.setSelection(3);
		idle();
		assertEquals("black", prefs.getString("theme", null));
		assertEquals(0xffefdfcf, prefs.getInt("text_color", 0));
		assertEquals(ThesaurusBase.themePresets[3][3], prefs.getInt("generic_color", 0));
		assertFalse(prefs.contains("hyperlink_color"));
		// Index 2 stores "dkgray" and leaves text_color as it was.
		spinner.setSelection(2);
		idle();
		assertEquals("dkgray", prefs.getString("theme", null));
		assertEquals(0xffefdfcf, prefs.getInt("text_color", 0));
	}

	@Test
	public void resetStoresThemePresets() {
		prefs.edit().putString("theme", "dkgray").putInt("text_color", 0xff102030).commit();
		SelectColors activity = colors();
		activity.findViewById(R.id.reset_colors).performClick();
		idle();
		// Preset row 2 goes with "dkgray"; by these asserts, element 1 is the text colour and
		// element 3 the generic colour.
		int[] presets = ThesaurusBase.themePresets[2];
		assertEquals("dkgray", prefs.getString("theme", null));
		assertEquals(presets[1], prefs.getInt("text_color", 0));
		assertEquals(presets[3], prefs.getInt("generic_color", 0));
		assertEquals(presets[1], rowColor(activity));
	}

	/**
	 * Sets the theme, builds the picker for one preset index, and returns its "colors" argument,
	 * or null when no picker is made.
	 */
	private int[] palette(String theme, int presetIdx) {
		prefs.edit().putString("theme", theme).commit();
		Context app = RuntimeEnvironment.getApplication();
		ColorPickerDialog picker = ThesaurusBase.createColorPicker(new ListView(app), presetIdx, new View(app), null, app.getResources());
		return picker == null ? null : picker.getArguments().getIntArray("colors");
	}

	@Test
	public void pickerPaletteInvertedOnLightBackground() {
		int[] dark = palette("black", 2);
		int[] light = palette("white", 2);
		assertEquals(dark.length, light.length);
		for (int i = 0; i < dark.length; i++) {
			// XOR of each pair, with the alpha byte forced on, must be all ones, so each light
			// colour is the RGB complement of the dark one: 0xff000000 would pair with 0xffffffff.
			assertEquals(0xffffffff, dark[i] ^ light[i] | 0xff000000);
		}
		// Under "white", preset index 0 gets no picker.
		assertNull(palette("white", 0));
		// With theme "purple", the palette equals white's and themeIndex gives 0.
		assertArrayEquals(light, palette("purple", 2));
		assertEquals(0, ThesaurusBase.themeIndex(prefs));
	}
}
