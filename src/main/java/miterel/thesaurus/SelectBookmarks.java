/*
 * Lists the user's bookmarks and lets the user open, share or delete them, reporting choices back
 * to the caller through result codes. Each stored bookmark is a "language|word" string.
 * TitlesFragment shows each one as "word [Language]" and, on a tap, either shows the cached page
 * in a DetailsFragment beside the list, returns the entry with result code 2, or starts a search
 * in this app. A tapped link in a details page returns its URL with code 3, and clearing all
 * bookmarks returns RESULT_OK. All parts share ThesaurusBase.database and ThesaurusBase.pageCache.
 */
package miterel.thesaurus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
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
import java.util.List;
import java.util.Locale;

public class SelectBookmarks extends android.support.v7.app.AppCompatActivity {

	/**
	 * titles holds the raw entries in the same order as the adapter's display rows, so a list
	 * position picks its raw entry straight from titles.
	 */
	public static class TitlesFragment extends ListFragment {
		boolean dualPane;
		/**
		 * -1 means nothing is selected; the value is saved across recreation under "curChoice".
		 */
		int selectedIndex=-1;
		String[] titles;
		/**
		 * Set when a search activity is started, so the list is rebuilt from the database on
		 * return.
		 */
		boolean searchPending;
		
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			View detailsFrame = getActivity().findViewById(R.id.details);
			dualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
			setListAdapter(createAdapter());

			if (savedInstanceState != null) {
				// A bundle without the key gives 0, which selects the first bookmark in dual-pane
				// mode.
				selectedIndex = savedInstanceState.getInt("curChoice", 0);
			}

			if (dualPane) {
				getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				if (selectedIndex != -1) {
					String bkId = null;
					// A saved index past the end, say 5 after the list shrank to 3, leaves bkId
					// null, and loadContent then finishes the activity.
					if (selectedIndex<titles.length) {
						bkId = titles[selectedIndex];
						returnResult(bkId);
					}
					showDetails(bkId);
				}
			}
		}
		
		/**
		 * Only the first underscore splits, so "it_IT" becomes Locale("it","IT") and "it" becomes
		 * Locale("it").
		 */
		public Locale parseLocale(String langStr) {
			Locale locale;
			int ix = langStr.indexOf( '_' );
			if(ix != -1)
				locale = new Locale( langStr.substring( 0, ix ), langStr.substring( ix + 1 ) );
			else
				locale = new Locale( langStr );
			return locale;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putInt("curChoice", selectedIndex);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			selectedIndex = position;
			Activity activity = getActivity();
			if (activity != null) {
				if (position<titles.length) {
					String word = titles[position];
					if (dualPane) {
						returnResult(word);
						showDetails(word);
					} else {
						// Before Lollipop the entry goes back as result code 2 and this screen
						// closes; from Lollipop on, a search starts and this screen stays beneath
						// it.
						if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
							returnResult(word);
							getActivity().finish();
						} else {
							Intent intent = new Intent(Intent.ACTION_SEARCH);
							// "en|house" becomes extra language "en" and query "house"; an entry
							// with no '|' is sent whole as the query.
							int ix = word.indexOf('|');
							if (ix!=-1) {
								intent.putExtra("language", word.substring(0, ix));
								word = word.substring(ix+1); //change word removing language
							}
							intent.putExtra(SearchManager.QUERY, word);
							intent.putExtra("up_finish", true); //implement parent_activity behaviour
							intent.setPackage(getActivity().getPackageName());
							searchPending = true;
							startActivity(intent); //do search
						}
					}
				}
			} else {
				Log.w("SelectBookmarks", "Parent activity null!");
			}
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// Bookmarks may have changed during the search, so titles and the adapter are rebuilt
			// once and the flag is cleared.
			if (searchPending) {
				setListAdapter(createAdapter());
				searchPending = false;
			}
		}

		/**
		 * Returns the word to the parent Activity as result.
		 * @param word the selected word
		 */
		void returnResult(String word) {
			Intent intent = new Intent();
			intent.putExtra("key", word);
			// Only the result is set here; the screen closes elsewhere, and the caller gets the
			// raw entry in "key".
			getActivity().setResult(2, intent);
		}

		void showDetails(String key) {
			if (dualPane) {
				// We can display everything in-place with fragments.
				DetailsFragment details = (DetailsFragment)
						getFragmentManager().findFragmentById(R.id.details);
				Log.i("SelectBookmarks", "showDetails.index:"+key);
				// A details fragment whose view exists is reused by reloading its WebView;
				// otherwise a new fragment goes into the frame and loads the entry in
				// onCreateView.
				if (details != null && details.getView()!=null) {
					details.loadContent(getActivity(), (WebView)details.getView().findViewById(R.id.fwebview), key);
				} else {
					// Otherwise create a new details fragment
					// with the selected entry.
					details = DetailsFragment.newInstance(key);
	
					// Execute a transaction adding the fragment
					// inside the frame.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.details, details);
					ft.commit();
				}
			}
		}
		
		ArrayAdapter<String> createAdapter() {
			// Creates the shared database on first use if it is still null.
			if (ThesaurusBase.database==null) ThesaurusBase.database = new UserDatabase(getActivity());
			titles = ThesaurusBase.database.getSortedBookmarks();
			List<String> val = new ArrayList<String>(titles.length);
			String bk;
			for (int i=0;i<titles.length;i++) {
				// split takes a regex, so '|' is escaped; every entry needs a '|'. For example,
				// "fr|maison" is shown as "maison [French]".
				String[] k = titles[i].split("\\|");
				bk = k[1]+" ["+parseLocale(k[0]).getDisplayLanguage()+"]";
				val.add(i, bk);
			}
			return new TitleAdapter(getActivity(), R.layout.listitem_delete, R.id.item_name, val);
		}
		
		public void shareBookmarks() {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.bookmarks_label));
				StringBuilder sb = new StringBuilder();
				// One "word [Language]" line per bookmark, matching the list rows.
				for (String bk: titles) {
					String[] k = bk.split("\\|");
					sb.append(k[1]).append(" [").append(parseLocale(k[0]).getDisplayLanguage()).append("]\n");
				}
				intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
				startActivity(Intent.createChooser(intent, getString(R.string.menu_share_label)));
			} catch(ActivityNotFoundException ex) { 
				Log.d("SelectBookmarks", "ActivityNotFoundException: "+ex.getMessage());
			}
		}

		/**
		 * items is the same list object given to ArrayAdapter, so removing from it changes what
		 * the adapter shows once notifyDataSetChanged runs.
		 */
		class TitleAdapter extends ArrayAdapter<String> {
			List<String> items;
	        
	        TitleAdapter(Context context, int resource,
	        		 int textViewResourceId,
	        		 List<String> b) {
	            super(context, resource, textViewResourceId, b);
	            items = b;
	        }

			@Override
			public View getView( final int position, View convertView, ViewGroup parent ) {
				View v =  super.getView(position, convertView, parent);
	
				ImageView imgDel = (ImageView)v.findViewById(R.id.delete_icon);
				imgDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String bkEntry = TitlesFragment.this.titles[position];
						// Deletes by raw entry, then rereads the sorted list so titles still lines
						// up with the rows after items loses the same index.
						ThesaurusBase.database.removeBookmark(bkEntry);
						TitlesFragment.this.titles = ThesaurusBase.database.getSortedBookmarks();
						items.remove(position);
						notifyDataSetChanged();
						if (items.size()==0) {
							Activity activity = getActivity();
							// Deleting the last bookmark closes the screen.
							if (activity!=null) activity.finish();
						}
					}
				});
				return v;
			}
		}

	}

	/**
	 * Fragment that displays details.
	 */
	public static class DetailsFragment extends Fragment {
		/**
		 * Create a new instance of DetailsFragment, initialized to
		 * show the text of 'word'.
		 */
		public static DetailsFragment newInstance(String word) {
			DetailsFragment f = new DetailsFragment();

			// Supply word input as an argument.
			Bundle args = new Bundle();
			args.putString("word", word);
			f.setArguments(args);

			return f;
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = null;
			// With a null container there is nowhere to attach a view, so no WebView is created
			// and null is returned.
			if (container != null) {
				rootView = inflater.inflate(R.layout.frg_content, container, false);
				WebView wv = (WebView) rootView.findViewById(R.id.fwebview);
				wv.getSettings().setJavaScriptEnabled(true);
				// Intercept links and return them to the calling activity
				wv.setWebViewClient(new LinkInterceptClient());
				loadContent(getActivity(), wv, getArguments().getString("word"));
			}
			return rootView;
		}
		
		public static void loadContent( Activity activity, WebView wv, String word ) {
			if (wv == null) {
				Log.w("SelectBookmarks", "WebView in fragment is null!");
		    	return;
		    }

			if ( word != null) {
				// The bookmark entry is also the page-cache key; on a miss the method logs and
				// falls through to finish.
				String h = ThesaurusBase.pageCache.get(word);
				if (h!=null) {
					final int ix = word.indexOf('|');
					if (ix!=-1) {
						// The language part is stored as the WebView's tag for LinkInterceptClient
						// to read when a link is tapped.
						wv.setTag(word.substring(0, ix));
					}
					// The asset base URL lets relative references in the wrapped HTML resolve
					// against the app's assets.
					wv.loadDataWithBaseURL("file:///android_asset/", ThesaurusBase.wrapHtml(h, activity), "text/html", "utf-8", null);
					return;
				} else
					Log.i("SelectBookmarks", "updateContent.cache miss for key: "+word);
			}
			// no cached content to show: close the activity
			activity.finish();
		}
		
		private class LinkInterceptClient extends WebViewClient {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	Activity activity = getActivity();
				if (activity!=null) {
					String lang = (String)view.getTag(); //get language from webview
					if (lang!=null) {
				    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("thesaurus_language", lang);
			            editor.apply();
					}
					Intent intent = new Intent();
					intent.putExtra("url", url);
			    	activity.setResult(3, intent);
					activity.finish(); //REM deve essere l'ultima cosa da fare
			    } else {
			    	Log.w("SelectBookmarks", "Parent activity null!");
			    }
		        return true;
		    }
		}

	}
	
	/**
	 * Confirmation for wiping all bookmarks. The dialog cannot be cancelled by back or an outside
	 * touch; Yes clears everything and No just cancels.
	 */
	public static class ConfirmDeleteAllDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the Builder class for convenient dialog construction
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
			builder.setMessage(getString(R.string.clear_all_question))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Activity activity = getActivity();

						if (activity!=null) {
							if (ThesaurusBase.database==null)
								ThesaurusBase.database = new UserDatabase(getActivity());
					    	ThesaurusBase.database.clearBookmarks();
					    	activity.setResult(RESULT_OK);
					    	activity.finish();
					    } else {
					    	Log.i("SelectBookmarks", "AskDeleteAll_DF.onClick: null getActivity()");
					    }
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			// Build the dialog and return it
			return builder.create();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate and setContentView so the views are inflated with
		// it, and the "light_theme" extra picks the light variant.
		if (getIntent().getBooleanExtra("light_theme",false)) {
			setTheme(R.style.ThemeLightHiContrast);
		} else {
			setTheme(R.style.ThemeHiContrast);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frg_bookmarks);
		// Loads the shared page cache if it is still null.
		if (ThesaurusBase.pageCache==null) ThesaurusBase.loadCache(this);
		if (ThesaurusBase.pageCache.size()==0) {
			// With nothing cached, the pane is hidden; because dualPane requires VISIBLE,
			// TitlesFragment then works in single-pane mode.
			if (findViewById(R.id.details) != null) findViewById(R.id.details).setVisibility(View.INVISIBLE);
		}
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rc;
	    switch(keyCode)
	    {
	    case KeyEvent.KEYCODE_MENU:
	    	openOptionsMenu();
	        rc = true;
	        break;
	    default:
	    	rc = super.onKeyDown(keyCode, event);
	    	break;
	    }
	    return rc;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.bookmenu, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_share),
        		MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_delete),
        		MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc;
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			rc = true;
			break;
		case R.id.menu_share:
			{
				// Sharing uses the titles fragment because it holds the current bookmark list;
				// without that fragment the tap does nothing.
				TitlesFragment titlesFragment = (TitlesFragment)
					getSupportFragmentManager().findFragmentById(R.id.titles);

				if (titlesFragment != null) {
					titlesFragment.shareBookmarks();
				}
			}
			rc = true;
			break;
		case R.id.menu_delete:
			{
		    	DialogFragment newFragment = new ConfirmDeleteAllDialog();
			    newFragment.show(getSupportFragmentManager(), "deleteall");
			}
			rc = true;
			break;
		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}
		return rc;
	}
}
