/*
 * Main thesaurus screen built on ThesaurusBase. It takes its language from the
 * "thesaurus_language" preference and builds and dispatches the options menu. With a support
 * action bar, the search item's SearchView is bound to the activity's searchable configuration and
 * kept in searchView, which the search menu case checks. Without an action bar, search and shuffle
 * are removed. Menu choices go to inherited helpers such as lookupWord, backupData, restoreData
 * and startOcr, or start the history and bookmark pickers for a result.
 */
package miterel.thesaurus;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.Toast;

public class ThesaurusView extends ThesaurusBase {

    @Override
    protected String getLanguage() {
 	    // Until a language is stored, the default language code resource is used; ThesaurusBasic
 	    // writes a widget's language under this same key.
 	    return prefs.getString("thesaurus_language", getString(R.string.default_language_code));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        if (getSupportActionBar() != null) {
            MenuItem searchItem = menu.findItem(R.id.menu_search);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            final SearchView sv = (SearchView)searchItem.getActionView();
            // use the search action on the on-screen keyboard
            sv.setImeOptions(sv.getImeOptions() | EditorInfo.IME_ACTION_SEARCH);
            sv.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            // Once this is set, choosing menu_search no longer calls onSearchRequested, because
            // the action view handles searching itself.
            searchView = sv;
            // show the search view already expanded when requested
            if (openSearchFlag) {
                sv.setIconifiedByDefault(false);
                // END gravity places the expanded view at the trailing edge of the action bar.
                ActionBar.LayoutParams layout_params = new ActionBar.LayoutParams(Gravity.END);
                sv.setLayoutParams(layout_params);
                searchItem.expandActionView();
            }
            // COLLAPSE_ACTION_VIEW lets the expanded search view fold back into its icon.
            MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
            MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_shuffle), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        } else {
            // Without a support action bar there is no search view to host, so search and shuffle
            // are dropped from the menu entirely.
            menu.removeItem(R.id.menu_search);
            menu.removeItem(R.id.menu_shuffle);
        }
        // The camera item, and so startOcr, is reachable only when this package is installed.
        if (!isPackageInstalled("example.plugin.ocr", getPackageManager()))
            menu.removeItem(R.id.menu_camera);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_history), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_bookmarks), MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // An "up_finish" extra of true closes this screen; any other case, including no
            // intent, goes back to the home state through resetToHome.
            Intent intent = getIntent();
            if (intent != null && intent.getBooleanExtra("up_finish", false))
                finish();
            else
                resetToHome();
            break;
        case R.id.menu_search:
            if (searchView == null) {
                onSearchRequested();
            }
            break;
        case R.id.menu_history:
            // The picker opens only with at least one entry; with zero, a toast reads "No "
            // followed by the history label.
            if (database.getHistoryCount() > 0) {
                intent = new Intent(getBaseContext(), SelectHistory.class);
                // light_theme is true when the current preset's background colour, entry 0, is not
                // dark.
                intent.putExtra("light_theme", !isDarkColor(themePresets[themeIndex(prefs)][0])); // background color
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request codes 2 (history), 3 (bookmarks) and 4 (restore) let the returned
                // results be told apart.
                startActivityForResult(intent, 2);
            } else {
                Toast.makeText(this, "No " + getString(R.string.history_label), Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.menu_bookmarks:
            if (database.getBookmarkCount() > 0) {
                intent = new Intent(getBaseContext(), SelectBookmarks.class);
                intent.putExtra("light_theme", !isDarkColor(themePresets[themeIndex(prefs)][0])); // background color
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 3);
            } else {
                Toast.makeText(this, "No " + getString(R.string.bookmarks_label), Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.menu_shuffle:
            // The marker string goes to lookupWord in place of a typed word.
            lookupWord("@random@");
            break;
        case R.id.menu_camera:
            startOcr();
            break;
        case R.id.menu_preferences:
            openPreferences();
            break;
        case R.id.menu_backup:
            // Text is white on a dark background and black otherwise. The file name matches the
            // only name ThesFileProvider.openFile will serve.
            int text_color = isDarkColor(themePresets[themeIndex(prefs)][0])?Color.WHITE:Color.BLACK;
            backupData(text_color, "thesaurus.backup");
            break;
        case R.id.menu_restore:
            text_color = isDarkColor(themePresets[themeIndex(prefs)][0])?Color.WHITE:Color.BLACK;
            restoreData(text_color, 4);
            break;
        case R.id.menu_about:
            new AboutDialog().show(getSupportFragmentManager(), "about");
            break;
        case R.id.menu_exit:
            finish();
            break;
        default:
            // Unhandled ids go to the superclass, which decides the return value; every case
            // handled here returns true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
