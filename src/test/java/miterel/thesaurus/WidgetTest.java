/*
 * Tests the home-screen widget and its configuration screen through Robolectric's AppWidgetManager
 * shadow. Each widget's language is stored in BasicWidget.PREF_FILE under "thesaurus_language_"
 * plus the widget id. The tests check that configuring saves it, that updates show it as the
 * title, that a click passes it on to ThesaurusBasic, and that deleting a widget removes only its
 * own key.
 */
package miterel.thesaurus;

import static android.appwidget.AppWidgetManager.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
	private Application app;
	private AppWidgetManager manager;
	/**
	 * Holds one "thesaurus_language_<id>" key per configured widget.
	 */
	private SharedPreferences widgetPrefs;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		manager = AppWidgetManager.getInstance(app);
		widgetPrefs = app.getSharedPreferences(BasicWidget.PREF_FILE, 0);
	}

	/**
	 * The shadow creates a widget of this provider with widget_layout and returns its new id.
	 */
	private int newWidget() {
		return shadowOf(manager).createWidget(BasicWidget.class, R.layout.widget_layout);
	}

	private String title(int id) {
		return ((TextView) shadowOf(manager).getViewFor(id).findViewById(R.id.widget_title)).getText().toString();
	}

	/**
	 * Sets the configure action, then creates the activity through onResume.
	 */
	private WidgetConfigure configure(Intent intent) {
		return Robolectric.buildActivity(WidgetConfigure.class, intent.setAction(ACTION_APPWIDGET_CONFIGURE)).setup().get();
	}

	/**
	 * Makes the broadcast explicit to BasicWidget and runs the looper, so onReceive has finished
	 * before the asserts.
	 */
	private void broadcast(Intent intent) {
		app.sendBroadcast(intent.setClass(app, BasicWidget.class));
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void configureSavesChosenLanguageForTheWidget() {
		int id = newWidget();
		WidgetConfigure a = configure(new Intent().putExtra(EXTRA_APPWIDGET_ID, id));
		((Spinner) a.findViewById(R.id.thesaurus_language)).setSelection(1);
		// Spinner position 1 is saved as "it", and the widget title becomes "Italian" at once.
		a.findViewById(R.id.save_button).performClick();
		assertEquals("it", widgetPrefs.getString("thesaurus_language_" + id, null));
		assertEquals("Italian", title(id));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result intent returns the same widget id, as the launcher needs to confirm the
		// widget.
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void configureCancelsUntilSavedAndClosesWithoutWidgetId() {
		// Until Save is pressed the result stays CANCELED and the screen stays open; without a
		// widget id it finishes at once.
		WidgetConfigure a = configure(new Intent().putExtra(EXTRA_APPWIDGET_ID, newWidget()));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertFalse(a.isFinishing());
		a = configure(new Intent());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void updateShowsEachWidgetsLanguageOrTheDefault() {
		int first = newWidget();
		int second = newWidget();
		widgetPrefs.edit().putString("thesaurus_language_" + second, "fr").commit();
		// The first widget has no stored key, so it shows the default English; the second shows
		// French.
		broadcast(new Intent(ACTION_APPWIDGET_UPDATE).putExtra(EXTRA_APPWIDGET_IDS, new int[] {first, second}));
		assertEquals("English", title(first));
		assertEquals("French", title(second));
	}

	@Test
	public void widgetClickOpensThesaurusInTheWidgetsLanguage() {
		int first = newWidget();
		// A second widget exists so that the started intent must carry the id of the clicked
		// widget.
		newWidget();
		widgetPrefs.edit().putString("thesaurus_language_" + first, "de").commit();
		shadowOf(manager).getViewFor(first).findViewById(R.id.widget_button).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ThesaurusBasic.class.getName(), started.getComponent().getClassName());
		assertEquals(first, started.getIntExtra(EXTRA_APPWIDGET_ID, -1));
		// ThesaurusBasic, started with that intent, copies the widget's language into the default
		// preferences.
		Activity basic = Robolectric.buildActivity(ThesaurusBasic.class, started).setup().get();
		assertEquals("de", PreferenceManager.getDefaultSharedPreferences(basic).getString("thesaurus_language", null));
	}

	@Test
	public void deletedWidgetForgetsItsLanguage() {
		widgetPrefs.edit().putString("thesaurus_language_7", "it").putString("thesaurus_language_8", "es").commit();
		// Deleting widget 7 removes only key 7; key 8 keeps "es".
		broadcast(new Intent(ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, 7));
		assertFalse(widgetPrefs.contains("thesaurus_language_7"));
		assertEquals("es", widgetPrefs.getString("thesaurus_language_8", null));
	}
}
