/*
 * Shows the search history as a list (TitlesFragment) and, in a two-pane layout, the cached page
 * for the chosen entry in a WebView (HistoryContentFragment). Each history entry is a string with
 * a locale code before '|' and the word after it, and the same string is the key into
 * ThesaurusBase.pageCache. Results go back to the caller through setResult: code 2 with "key" for
 * a chosen entry, code 3 with "url" for a tapped link, and RESULT_OK after the whole history is
 * cleared. On Lollipop and later, single-pane taps start a search instead, and the list reloads
 * when the fragment resumes.
 */
package miterel.thesaurus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SelectHistory extends android.support.v7.app.AppCompatActivity {
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The theme has to be set before super.onCreate and setContentView for the inflated views
		// to use it.
		if (intent.getBooleanExtra("light_theme",false))
			setTheme(R.style.ThemeLightHiContrast); 
		else
			setTheme(R.style.ThemeHiContrast);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frg_history);
		// The cache is loaded when needed, because loadContent reads it without a null check.
		if (ThesaurusBase.pageCache==null)
		{
			ThesaurusBase.loadCache(this);
		}
		// Hiding the details frame when the cache is empty makes TitlesFragment's visibility test
		// set twoPane false, so the list works in single-pane mode.
		if (ThesaurusBase.pageCache.size()==0) {
			if (findViewById(R.id.details)!=null)
				findViewById(R.id.details).setVisibility(View.INVISIBLE);
		}
		ActionBar actionBar = getSupportActionBar();	
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode) {
		// The hardware menu key opens the options menu; all other keys go to the default handling.
		case KeyEvent.KEYCODE_MENU:
			openOptionsMenu();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.histmenu, menu);
		// Share is always shown in the action bar; delete only when there is room.
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_share), MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_delete), MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		TitlesFragment titlesFragment;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		case R.id.menu_share:
			// Share works on the history the list fragment has loaded; if no such fragment is
			// found, the item is still consumed.
			titlesFragment = (TitlesFragment) getSupportFragmentManager().findFragmentById(R.id.titles);
			if (titlesFragment != null)
				titlesFragment.shareHistory();
			result = true;
			break;
		case R.id.menu_delete:
			DialogFragment newFragment = new DeleteAllDialogFragment();
			newFragment.show(getSupportFragmentManager(), "deleteall");
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public static class TitlesFragment extends ListFragment {
		/**
		 * currentChoice is an index into history, and -1 means no choice. history is reloaded by
		 * createAdapter and by each delete, and the click, share and delete code all read it.
		 */
		boolean twoPane;
		int currentChoice=-1;
		List<String> history;
		boolean searchPending;


		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Check if this is a two pane layout
			View detailsFrame = getActivity().findViewById(R.id.details);
			twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
			setListAdapter(createAdapter());
			// A saved state without the key gives choice 0.
			if (savedInstanceState != null) 
				// Restore current choice
				currentChoice = savedInstanceState.getInt("curChoice", 0);
			if (twoPane) {
				// in two pane mode list selection is single
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				// restore the current choice showing details
				if (currentChoice != -1) {
					// The restored choice is an index into the freshly loaded history; deletes keep
					// it in step.
					showDetails(currentChoice);
					setResultKey(history.get(currentChoice));
				}
			}
		}

		/**
		 * Splits at the first '_' into language and country, so "en_US" gives Locale("en", "US")
		 * and "de" gives Locale("de").
		 */
		public Locale parseLocale(String str) {
			int i;
			if ((i=str.indexOf('_'))!=-1)
				return new Locale(str.substring(0, i),str.substring(i+1));
			else
				return new Locale(str);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("curChoice", currentChoice);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {

			currentChoice = position;
			String str;
			Activity activity;
			activity = getActivity();
			if (activity != null) {
				// Guards against a click beyond the loaded history; currentChoice has already been
				// set before this check.
				if (position < history.size()) {
					str = history.get(position);
					if (twoPane) {
						// mark this as a choice
						setResultKey(str);
						showDetails(position);
					} else {
						// Before Android 5.0 the entry is returned as result code 2 and the
						// activity closes; from 5.0 on, a search is started within this app
						// instead.
						if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {	//5.0
							setResultKey(str);
							activity.finish();
						} else {
							Intent searchIntent = new Intent(Intent.ACTION_SEARCH);
							int i;
							// For "fr|maison" the extras are language "fr" and query "maison"; an
							// entry without '|' is sent whole as the query.
							if ((i=str.indexOf('|'))!=-1) { //Locale
								searchIntent.putExtra("language", str.substring(0, i));
								str=str.substring(i+1);
							}
							searchIntent.putExtra("query", str);
							searchIntent.putExtra("up_finish", true);
							searchIntent.setPackage(getActivity().getPackageName()); //restricts the intent to this application
							// Set before startActivity so onResume, which runs after the search
							// activity closes, reloads the history.
							searchPending = true;
							startActivity(searchIntent);
						}
					}
				}
			} else
				Log.w("SelectHistory", "Parent activity null!");
		}

		@Override
		public void onResume() {
			super.onResume();
			if (searchPending) {
				setListAdapter(createAdapter()); //updates history list
				searchPending = false;
			}
		}

		void setResultKey(String str) {
			Intent intent = new Intent();
			intent.putExtra("key", str);
			// Result code 2 carries the full entry, locale prefix included, under "key".
			getActivity().setResult(2, intent);
		}

		void showDetails( int index ) {
			// Can we use the 'details' fragment?
			if (twoPane) {
				// Check what fragment currently shown
				HistoryContentFragment details = (HistoryContentFragment) getFragmentManager().findFragmentById(
						R.id.details);
				// An existing details view is reused by loading the new index into its WebView;
				// otherwise a new fragment replaces the frame's contents.
				if (details != null && details.getView() != null) {
					WebView wv = (WebView)details.getView().findViewById(R.id.fwebview);
					HistoryContentFragment.loadContent(getActivity(), wv, index);
				} else {
					// Make new fragment to show this selection.
					details = HistoryContentFragment.newInstance(index);
					// Execute a transaction placing it inside the details frame.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.details, details);
					ft.commit();
				}

			}
		}

		ArrayAdapter<String> createAdapter() {
			if (ThesaurusBase.database==null) {
				ThesaurusBase.database = new UserDatabase(getActivity());
			} 
			// The history is stored in a field so clicks, deletes and sharing use the same index
			// order as the titles.
			history = ThesaurusBase.database.getHistory();
			List<String> titles = new ArrayList<>(history.size());
			for (int i=0;i<history.size();i++) {
				String[] split=history.get(i).split("\\|");
				// Each title is the word followed by the locale's display language, so
				// "en_US|house" shows as "house [English]" in an English locale.
				titles.add(i, split[1]+ " ["+ parseLocale(split[0]).getDisplayLanguage()+ ']');
			}
	        return new HistoryAdapter(getActivity(), R.layout.listitem_delete, R.id.item_name, titles);
		}
		
		class HistoryAdapter extends ArrayAdapter<String> {
			List<String> items;
			HistoryAdapter(Context context, int resource, int textViewResourceId, List<String> items) {
				super(context, resource, textViewResourceId, items);
				this.items = items;
			}

			@Override
	        public View getView(final int position, View convertView, ViewGroup parent) {
	            // The row and its name text come from ArrayAdapter; only the delete icon's click
	            // handler is added here.
	            final View row = super.getView(position, convertView, parent);
	            ImageView imageView = row.findViewById(R.id.delete_icon);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The entry is taken by row position from the history, which shares its
						// order with the titles list.
						String entry = history.get(position);
						ThesaurusBase.database.removeHistory(entry);
						history = ThesaurusBase.database.getHistory();
						// The history is reloaded from the database, but the titles list is edited
						// in place, because the adapter was built on that list.
						items.remove(position);
						// The current choice, and the details pane's index, follow their entry or are
						// dropped with it.
						if (position < currentChoice) currentChoice--;
						else if (position == currentChoice) currentChoice = -1;
						Fragment details = getFragmentManager().findFragmentById(R.id.details);
						// The details fragment's "pos" argument gets the adjusted choice, so a
						// view it recreates later loads the same entry.
						if (details != null) details.getArguments().putInt("pos", currentChoice);
						notifyDataSetChanged();
						// Deleting the last entry closes the activity.
						if (items.size()==0) {
							Activity activity = getActivity();
							if (activity != null)
								activity.finish();
						}
					}
				});
	              return row;
	        }
		}
		
		public void shareHistory() {
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Each entry becomes one line in the form "word [Language]".
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.history_label));
				String[] split;
				StringBuilder buf = new StringBuilder();
				for (String item: history) {
					split=item.split("\\|");
					buf.append(split[1]).append(" [").append(parseLocale(split[0]).getDisplayLanguage()).append("]\n");
				}
				intent.putExtra(Intent.EXTRA_TEXT, buf.toString());
				startActivity(Intent.createChooser(intent, getString(R.string.menu_share_label)));
			} catch( ActivityNotFoundException e ) {
				Log.d("SelectHistory", "ActivityNotFoundException: "+ e.getMessage());
			}
		}
	}
	
	public static class HistoryContentFragment extends Fragment {

		/**
		 * The index goes in the fragment's arguments, so it is still there when the fragment is
		 * recreated and can be updated in place by the delete handler.
		 */
		public static HistoryContentFragment newInstance(int index) {
			HistoryContentFragment f = new HistoryContentFragment();
			// Supply index input as an argument.
			Bundle args = new Bundle();
			args.putInt("pos", index);
			f.setArguments(args);
			return f;
		}

		@Override
		@SuppressLint("SetJavaScriptEnabled")
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Without a container there is nowhere to show the page, so no view is created.
			if (container == null) {
				// Currently in a layout without a container, so no
				// reason to create our view.
				return null;
			}
			View view = inflater.inflate(R.layout.frg_content, container, false);
			WebView wv = (WebView)view.findViewById(R.id.fwebview);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setWebViewClient(new HistoryWebViewClient());
			// The WebView is already set up by this point, because loadContent may finish the
			// activity instead of loading a page.
			loadContent(getActivity(), wv, getArguments().getInt("pos"));
			return view;
		}

		public static void loadContent(Activity activity, WebView wv, int pos) {
			if (wv != null) {
				Iterator<String> iter = ThesaurusBase.database.getHistory().iterator();
				String str;
				String html;
				int count = 0;

				while (iter.hasNext() && count <= pos) {
					str=iter.next();
					if (count==pos) { //the wanted item in the list
						html = ThesaurusBase.pageCache.get(str);
						if (html != null) {
							int i;
							if ((i=str.indexOf('|'))!=-1) { 	//Locale
								// The locale part is stored as the WebView's tag; the link handler
								// later saves it as the thesaurus language.
								wv.setTag(str.substring(0, i));
								str=str.substring(i+1);
							}
							wv.loadDataWithBaseURL("file:///android_asset/", ThesaurusBase.wrapHtml(html, activity), "text/html", "utf-8", null);
							return;
						} else {
							Log.i("SelectHistory", "updateContent.cache miss for key: "+ str);
							break;
						}
					}
					count++;
				}

				//the wanted item could not be shown
				activity.finish();
			} else
				Log.w("SelectHistory", "WebView in fragment is null!");
		}

		private class HistoryWebViewClient extends WebViewClient {

			/**
			 * Every link navigation is taken over: the page's locale tag is saved, the URL is
			 * returned as result code 3, and the activity closes. Returning true stops the WebView
			 * from loading the URL itself.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Activity activity = getActivity();
				if (activity!=null) {
					String tag;
					if ((tag=(String)view.getTag())!=null) {
						SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(activity);
						SharedPreferences.Editor edit=sp.edit();
						edit.putString("thesaurus_language", tag);
						edit.apply();
					}
					
					Intent intent = new Intent();
					intent.putExtra("url", url);
					activity.setResult(3, intent);
					activity.finish();
				} else 
					Log.w("SelectHistory", "Parent activity null!");
				return true;
			}
		}
	}


	public static class DeleteAllDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setMessage(getString(R.string.history_clear_question)) 
			.setCancelable(false) 
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Activity activity = getActivity();
					if (activity!=null) {
						// The database may not exist yet if the list was never built, so it is
						// created here before clearing.
						if (ThesaurusBase.database==null) {
							ThesaurusBase.database = new UserDatabase(getActivity());
						}
						ThesaurusBase.database.clearHistory();
						// RESULT_OK is used only by this path, which lets the caller tell a full
						// clear apart from codes 2 and 3.
						activity.setResult(RESULT_OK); //signal that the entire history is deleted
						activity.finish();
					} else 
						Log.i("SelectHistory","AskDeleteAll_DF.onClick: null getActivity()");
				} 
			}) 
			.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}); 
			return builder.create();
		}
	}
}
