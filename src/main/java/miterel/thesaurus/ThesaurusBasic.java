package miterel.thesaurus;

import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.os.Bundle;

public class ThesaurusBasic extends ThesaurusView {

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		Bundle extras = getIntent().getExtras();
		// Without extras the id falls back to the invalid id, so the lookup below uses that key.
		int mAppWidgetId = extras != null ? extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID)
				: AppWidgetManager.INVALID_APPWIDGET_ID;
		// language stored for the widget with this id, if any
		SharedPreferences pref = getSharedPreferences(BasicWidget.PREF_FILE, 0);
		String lang = pref.getString("thesaurus_language_" + mAppWidgetId, null);
		// The widget language is read before super.onCreate but written after it, since prefs is
		// only usable once the base setup has run.
		super.onCreate(savedInstanceState);
		if (lang != null) {
		    // use the widget's language as the thesaurus language
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString("thesaurus_language", lang);
		    editor.apply();
		}
	}
}
