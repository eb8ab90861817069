/*
 * Configuration screen for a newly placed widget that lets the user pick its thesaurus language.
 * On save, the choice is stored in BasicWidget.PREF_FILE under "thesaurus_language_" plus the
 * widget id, the key ThesaurusBasic reads. The widget is then updated and RESULT_OK is returned
 * with the id. Until then the result stays RESULT_CANCELED, and a missing id closes the screen at
 * once.
 */
package miterel.thesaurus;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Spinner;

public class WidgetConfigure extends FragmentActivity {
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private String[] languages;
    private Spinner languageSpinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Set early so that leaving without saving reports cancellation.
    	setResult(RESULT_CANCELED); // Operation canceled by default.
        setContentView(R.layout.widgetconfigure);
        findViewById(R.id.save_button).setOnClickListener(saveListener);
        languageSpinner = (Spinner)findViewById(R.id.thesaurus_language);
        languages = getResources().getStringArray(R.array.entryvalues_list_preference);
        // The default language code is preselected; if it is not in the list, the spinner keeps
        // its initial selection.
        for(int i=0; i<languages.length; i++) {
            if(getString(R.string.default_language_code).equals(languages[i])) {
                languageSpinner.setSelection(i);
                break;
            }
        }
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }
	
    private final View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// save language preference
			Context context = WidgetConfigure.this;
			// The selected item id is used directly as an index into languages.
			int language = (int)languageSpinner.getSelectedItemId();
			// With no selection nothing is saved or updated, yet the result below still reports
			// RESULT_OK.
			if (language != Spinner.INVALID_ROW_ID) {
			    SharedPreferences.Editor pref = getSharedPreferences(BasicWidget.PREF_FILE, 0).edit();  
			    pref.putString("thesaurus_language_" + widgetId, languages[language]);
			    pref.apply();
	
			    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			    BasicWidget.updateWidget(context, appWidgetManager, widgetId, languages[language]);
			}
			// Make sure we pass back the original appWidgetId
			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			setResult(RESULT_OK, resultValue);
			finish();
		}
	};
}
