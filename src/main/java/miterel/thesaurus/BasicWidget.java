package miterel.thesaurus;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.util.Locale;

/**
 * Home-screen widget that shows a language name for each instance and opens ThesaurusBasic when
 * tapped. Each instance's language code is stored under PREF_PFX plus its widget id.
 */
public class BasicWidget extends AppWidgetProvider {
    // widgets use remote views, not local activities
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, 0);
        String s;
        for (int wid: appWidgetIds) {
            // An instance with no stored code falls back to the default language resource, so
            // updateWidget never gets a null lang from here.
            s = prefs.getString(PREF_PFX + wid, context.getString(R.string.default_language_code));
            updateWidget(context, appWidgetManager, wid, s);
        }
    }

    /**
     * Accepts "ll" or "ll_CC". For example "en_GB" gives language "en" and country "GB".
     * Everything after the first underscore becomes the country.
     */
    private static Locale parseLocale(String langStr) {
        Locale locale;
        int ix = langStr.indexOf( '_' );
        if(ix != -1)
            locale = new Locale( langStr.substring( 0, ix ), langStr.substring( ix + 1 ) );
        else
            locale = new Locale( langStr );
        return locale;
    }

    /**
     * The widget id is also the PendingIntent request code. With FLAG_UPDATE_CURRENT and a shared
     * code, every widget would carry the id of the last one updated.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, String lang) {
        // create an Intent to open ThesaurusBasic, this is basically 
        // similar to starting the Activity, but wrapped in PendingIntent
        Intent intent = new Intent(context, ThesaurusBasic.class);
        // add the widget id to this Intent as extra data
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // build a PendingIntent with basically the same action as 
        // when starting ThesaurusBasic activity, one per widget id
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // set the widget layout from widget_layout.xml and
        // launch ThesaurusBasic when the widget button gets clicked
        RemoteViews widgetView = new RemoteViews(context.getPackageName(),
            R.layout.widget_layout);
        widgetView.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

        // A null lang keeps the layout's own title text.
        if (lang != null) {
            Locale locale = parseLocale(lang);
            String langDisp = locale.getDisplayLanguage();
            widgetView.setTextViewText(R.id.widget_title, langDisp);
        }

        // push the updated views to the widget
        appWidgetManager.updateAppWidget(widgetId, widgetView);
    }

    /**
     * Drops the stored language of each deleted widget. Nothing is written when the array is
     * empty.
     */
    @Override
	public void onDeleted(Context context, int[] wids) {
        final int N = wids.length;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, 0);
        SharedPreferences.Editor editor = prefs.edit();
        boolean commit = false;
        for (int i=0; i<N; i++) {
            editor.remove(PREF_PFX + wids[i]);
            commit = true;
        }
        if (commit) {
            editor.apply();
        }
    }

	static final String PREF_FILE = "example.thesaurus.basicwidget";
	private static final String PREF_PFX = "thesaurus_language_";
}
