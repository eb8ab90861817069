/*
 * Abstract thesaurus activity that takes a query from the search box, an intent, a voice or OCR
 * result, a link tap or a Back press and shows the matching page in a WebView. Each lookup first
 * checks a static in-memory page cache keyed "language|word"; on a miss it starts SearchTask,
 * which fetches the page from a remote service and hands it back to the main thread. Shown words
 * go into the database history, a navigation stack that Back walks, and the cache. Every page body
 * is wrapped with a CSS string built from the theme presets and colour preferences. onPause trims
 * the cache and serializes it to a private file, which loadCache reads back on creation. Backups
 * round-trip bookmarks and primitive preferences as JSON, and subclasses supply getLanguage, which
 * prefixes every key.
 */
package miterel.thesaurus;

import common.BaseActivity;
import app.crashreport.CrashReporter;
import common.HttpClient;
import common.HttpResponse;

import colorpicker.ColorPickerDialog;
import colorpicker.ColorSwatch;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Html.TagHandler;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

/** Thesaurus Base Class
 * 
 */
public abstract class ThesaurusBase extends BaseActivity implements SensorEventListener {
	/**
	 * Theme names whose positions match the rows of themePresets; themeIndex turns the "theme"
	 * preference into a row index, with 0 as the fallback.
	 */
	static final String[] themeNames = {"white", "ltgray", "dkgray", "black"};
	/**
	 * Each row holds ARGB values for background, text, hyperlink and generic (hr) colour, in that
	 * order. Only the background always comes from here; the other three are defaults that the
	 * colour preferences override.
	 */
	static final int[][] themePresets = {{0xffffffff, 0xff000000, 0xff0000ff, 0xff008080}, {0xffcccccc, 0xff000000, 0xff0000ff, 0xff008080},
		{0xff444444, 0xffffffff, 0xffffff00, 0xff00ffff}, {0xff000000, 0xffffffff, 0xffffff00, 0xff00ffff}};
	/**
	 * Gives BaseActivity the relative data directory, "example" joined with "thesaurus" by the
	 * platform file separator.
	 */
	@Override
	public String dataDirName() {
		return dataDir;
	}

	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Body HTML of the page on screen, without the wrapper. onResume re-wraps and reloads it
	 * whenever the CSS changes.
	 */
	private String currentHtml;
	/**
	 * Starts empty, so the first onResume always sees a changed CSS and reloads currentHtml with
	 * real theme colours.
	 */
	private String css = "";
	/**
	 * Its tag holds the "language|word" key of the shown page, or null. The share and bookmark
	 * buttons and isSearchEmpty read that tag.
	 */
	LinearLayout shareBox;
	SearchView searchView;
	/**
	 * Set by ACTION_VIEW intents; when true, Back closes the activity instead of walking the
	 * navigation stack.
	 */
	private boolean openedFromLink;
	private Sensor shakeSensor;
	/**
	 * Created only by the "stress" command in lookupWord; onPause removes randomRunner from it.
	 */
	private Handler handler;
	private final Runnable randomRunner = new Runnable() {
		public void run() {
			lookupWord("@random@");
			handler.postDelayed(this, 1000);
		}
	};

	/**
	 * Static query waiting to be shown. Intents and activity results set it; onResume looks it up
	 * and clears it.
	 */
	static String pendingQuery;
	/**
	 * Link from an activity result (result code 3); onResume passes it to handleLink and clears
	 * it. It takes precedence over pendingQuery.
	 */
	String pendingUrl;
	protected SharedPreferences prefs;
	protected boolean openSearchFlag = false;

	private Spinner languageSpinner;

	/**
	 * Shared by every instance of the activity. onCreate creates it only when still null, and the
	 * static helpers below depend on it.
	 */
	static UserDatabase database;
	/**
	 * Maps "language|word" to the page body HTML. onPause prunes and serializes it; loadCache
	 * restores it.
	 */
	static ConcurrentHashMap<String, String> pageCache;
	/**
	 * Most recent entry first. Entries are "language|word" keys, or "" for the home page, which
	 * resetToHome and handleIntent push.
	 */
	private LinkedList<String> navStack;
	static final String dataDir = "example" + File.separator + "thesaurus";
	/**
	 * Accepts a bookmark backup entry of letters or underscores, '|', any text, '|', then digits,
	 * for example "en_US|cat|42".
	 */
	private static final Pattern backupBookmarkPattern = Pattern.compile("[\\p{L}_]+\\|.+?\\|[\\p{N}]+");

	/**
	 * Incremented for each request; showResult drops a response whose requestId differs, so only
	 * the newest search is displayed.
	 */
	private int requestCount;
	private String userAgent;
	/**
	 * Milliseconds of the last request that returned status 200, sent as "qt" with the next
	 * request. -1 means nothing to report.
	 */
	private long queryTime = -1L;

	/**
	 * Produces year-month-day without zero padding. Calendar.MONTH counts from 0, hence the +1:
	 * month index 2 with day 7 ends in "-3-7".
	 */
	private String todayDate() {
		Calendar cal = Calendar.getInstance();
		int y = cal.get(Calendar.YEAR), m = cal.get(Calendar.MONTH)+1, d = cal.get(Calendar.DAY_OF_MONTH);
		return Integer.toString(y) + '-' + Integer.toString(m) + '-' + Integer.toString(d);
	}

	/**
	 * Always returns true, so the WebView never navigates on its own. http: links load in the
	 * view. market: links store today as promo_date, which later requests send as "dz", and then
	 * open an external viewer. Any other link has an optional "th:" prefix removed and its last
	 * path segment URL-decoded and looked up: "th:x/big%20cat" becomes "big cat".
	 */
	private boolean handleLink(WebView view, String url) {
		if (url.startsWith("http:")) {
			view.loadUrl(url);
		} else if (url.startsWith("market:")) {
			try {
				Editor edit = prefs.edit();
				edit.putString("promo_date", todayDate());
				edit.apply();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (android.content.ActivityNotFoundException anfe) {
			}
		} else {
			if (url.startsWith("th:")) {
				url = url.substring("th:".length());
			}
			int i = url.lastIndexOf('/');
			// A link ending in '/' has an empty last segment and is ignored.
			if (i+1 != url.length()) {
				try {
					// The decoded text is copied into the search field, when that field still
					// exists, so the box matches the page being shown.
					url =  URLDecoder.decode(url.substring(i+1), "UTF-8");
					// also update EditText in searchbox if any
					EditText edit = (EditText)findViewById(R.id.searchtext);
					if (edit != null) {
						edit.setText(url);
						edit.selectAll();
					}
					lookupWord(url);
				} catch (UnsupportedEncodingException e) {}
			}
		}
		return true;
	}

	/**
	 * Routes every link tap in the WebView through handleLink.
	 */
	private class ThesaurusWebClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleLink(view, url);
		}
	}

	/**
	 * The theme has to be chosen from the preferences before super.onCreate and setContentView
	 * inflate any views: a light preset background selects the light theme. The method then checks
	 * the package name, signatures, requested permissions, receivers and services. After that it
	 * wires the toolbar, the language spinner and the share and bookmark buttons, and restores
	 * state from the bundle or from legacy files.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		PackageManager pm = getPackageManager();
		String pack = getPackageName();
		// The flag is set when the running package name differs from the expected one.
		final boolean piratedVersion = !("miterel.thesaurus".equals(pack));
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final int themeIndex = themeIndex(prefs);
		if (!isDarkColor(themePresets[themeIndex][0])) {
			setTheme(R.style.ThemeLightNoActionBar);
		} else {
			setTheme(R.style.ThemeNoActionBar);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Turns off HTTP connection reuse for the whole process.
		System.setProperty("http.keepAlive", "false");

		boolean isPirated = piratedVersion;
		// The signature check runs only below API level N.
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			if (!isGenuineInstall(this, pack)) {
				isPirated = true;
			}
		}

		try {
			PackageInfo pi = pm.getPackageInfo(pack, PackageManager.GET_PERMISSIONS | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
			if (pi.requestedPermissions != null) {
				for (String perm : pi.requestedPermissions) {
					// Each requested permission name is compared by hash against one fixed value;
					// a match sets the flag.
					switch (perm.hashCode()) {
					case -1055514278:
						isPirated = true;
						break;
					}
				}
			}
			// Any receiver or service whose class name lies outside the app's package prefix sets
			// the flag.
			if(pi.receivers != null) {
				for (ActivityInfo aInfo: pi.receivers) {
					if (!aInfo.name.startsWith("miterel.thesaurus")) {
						isPirated = true;
					}
				}
			}
			if(pi.services != null) {
				for (ServiceInfo sInfo : pi.services) {
					if (!sInfo.name.startsWith("miterel.thesaurus")) {
						isPirated = true;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		// finish() does not return from onCreate, so the rest of the setup still runs before the
		// Redirect activity starts.
		if (isPirated) {
			finish();
			Intent i = new Intent(this, Redirect.class);
			startActivity(i);
		}

		CrashReporter.installHandler(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);

		android.support.v7.app.ActionBar ab = getSupportActionBar();
		ab.setIcon(R.drawable.ab_icon);

		ImageButton ibtn;

		// Display names come from one array and stored codes from entryvalues_list_preference, so
		// both arrays must have the same length and order.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getSupportActionBar().getThemedContext(), R.array.entries_list_preference, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

		languageSpinner = (Spinner) findViewById(R.id.spinner_toolbar);
		languageSpinner.setAdapter(adapter);
		// A selection stores the matching language code in "thesaurus_language". onResume sets the
		// selection from that preference, which can fire this listener again with the same value.
		languageSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String[] language_priority_list = getResources().getStringArray(R.array.entryvalues_list_preference);
				Editor e = prefs.edit();
				e.putString("thesaurus_language", language_priority_list[position]);
				e.apply();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Must run before the saved-state branch below, which reads pageCache to redraw the last
		// page.
		loadCache(this);

		shareBox = (LinearLayout)findViewById(R.id.sharablebox);

		progressBar = (ProgressBar)findViewById(R.id.progressbar);

		ibtn = (ImageButton)findViewById(R.id.sharebutton);
		// The tag is a key such as "en_US|cat". The subject becomes "cat", and the first two
		// characters, "en", form the language part of the shared link. The text is the plain-text
		// page from htmlToText. Nothing is shared for a page that is not in the cache.
		ibtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Object tag = shareBox.getTag();
				if (tag != null && tag instanceof String) {
					String word = (String)tag;
					String raw = pageCache.get(tag);
					if (raw != null) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						String s = null;
						int i = word.indexOf('|');
						if (i!=-1) {
							 s = word.substring(0, 2);
							 word = word.substring(i+1);
						} else {
							s = getLanguage().substring(0, 2);
						}
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, word);
						try {
							shareIntent.putExtra(Intent.EXTRA_TEXT, htmlToText(raw, false) + "\n\nhttp://share.example/" + s + "/" + "sinonimi" + "/"
								+ URLEncoder.encode(word, "UTF-8"));
							try {
								startActivity(Intent.createChooser(shareIntent, getString(R.string.menu_share_label)));
							}  catch(android.content.ActivityNotFoundException e) {
							}
						} catch (UnsupportedEncodingException e) {/*impossible*/};
					}
				}
			}
		});

		ibtn = (ImageButton)findViewById(R.id.bookmarkbutton);
		// Toggles the bookmark for the shown key, stored with a timestamp in seconds. Yellow marks
		// a bookmarked word and white an unmarked one, the same colours setCurrentWord uses.
		ibtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Object tag = shareBox.getTag();
				if (tag != null && tag instanceof String) {
					ImageButton bbtn = (ImageButton)findViewById(R.id.bookmarkbutton);
					if (database.isBookmarked((String)tag)) {
						database.removeBookmark((String)tag);
						bbtn.setColorFilter(Color.WHITE);
					} else {
						database.addBookmark((String)tag, System.currentTimeMillis()/1000);
						bbtn.setColorFilter(Color.YELLOW);
					}
				}
			}
		});

		if (database == null) {
			database = new UserDatabase(this);
		}

		webView = (WebView)findViewById(R.id.webview);
		// Clears pending work left by an earlier instance; handleIntent below may set pendingQuery
		// again.
		pendingQuery = pendingUrl = null;
		navStack = new LinkedList<String>();

		String word = null;
		// Recreated instance: the page is redrawn from the cache using the word saved from the
		// search box and the current language. The navigation stack comes back from its saved
		// array.
		if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
			word = savedInstanceState.getString("word");//reads from searchbox
			if (word != null) {//restores page view
				// The key is built with the current language, so after a language change the
				// cached page may not be found and only the bare WebView state remains.
				String raw = pageCache.get(getLanguage()+'|'+word);
				if (raw != null) {
					loadPage(webView, raw, "text/html", "utf-8", getLanguage()+'|'+word);
				}
			}
			setupSearchBox(word);
			String[] items = savedInstanceState.getStringArray("navstack");
			if (items != null) {
				List<String> itemList = Arrays.asList(items);
				navStack.addAll(itemList);
			}
		} else {//when Activity is first created
			// First creation: legacy serialized history and bookmarks are moved into the database,
			// and the app name becomes the home content. onResume displays it because css still
			// differs.
			restoreHistory(this);
			restoreBookmarks(this);
			setupSearchBox(null);
			currentHtml = getString(R.string.app_name) + " 3.5.1";
			// client_version is written only once, when the preference is absent.
			if (prefs.getString("client_version", null) == null) {
				Editor edit = prefs.edit();
				edit.putString("client_version", "3.5.1");
				edit.apply();
			}
		}

		// Captured from the WebView so SearchTask requests send the same user agent string.
		userAgent = webView.getSettings().getUserAgentString();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebViewClient(new ThesaurusWebClient());

		// Treats a height gap above 150 dp as a visible keyboard. heightDiff*160 > densityDpi*150
		// means heightDiff > 150*dpi/160 px, which is 300 px at 320 dpi. The floating button is
		// hidden while the keyboard shows and comes back only if an action is configured.
		final View rootview = findViewById(R.id.rootview);
		rootview.getViewTreeObserver().addOnGlobalLayoutListener(
			new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					int heightDiff = rootview.getRootView().getHeight() - rootview.getHeight();
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					if (heightDiff * 160 > (metrics.densityDpi * 150)) { // Note, height is PIXELS!!
						// keyboard shown: hide the button
						FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.mainfab);
						if (fab != null) {
							fab.setVisibility(View.GONE);
						}
					} else {
						// keyboard hidden: show the button if an action is set
						FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.mainfab);
						String action = prefs.getString("mainfab_action", "null");
						if (fab != null && !action.equals("null")) {
							fab.setVisibility(View.VISIBLE);
						}
					}
				}
			});
		// Only a fresh creation handles the launch intent; a recreated instance relies on its
		// saved state.
		if (savedInstanceState == null) {
			handleIntent(getIntent(), true);
		}
	}

	/**
	 * Turns cached page HTML into plain text for sharing. Script, math and silence elements are
	 * removed first. The tag handler adds line breaks for list and definition tags and a separator
	 * before each li. Afterwards '*' and '|' become spaces, slash-delimited spans are removed
	 * (plus parenthesised and bracketed spans when detailed), and runs of three or more newlines
	 * shrink to two. With detailed false, "cat /kat/" becomes "cat ".
	 */
	private String htmlToText(String raw, final boolean detailed) {
		String pattern = detailed? "(\\(.+?\\))|(\\[.+?\\])|(/.+?/)":"(/.+?/)";
		final String separator = detailed? "\n":"\n- ";
		return Html.fromHtml(raw.replaceAll("<script.+?</script>", "").replaceAll("<math.+?</math>", "")
			.replaceAll("<silence.+?</silence>", ""), null,
			new TagHandler() {
			public void handleTag(boolean open, String tag, Editable output, XMLReader xmlReader) {
				if (open) {
					if (tag.equalsIgnoreCase("li")) {
						output.append(separator);
					} else if (tag.equalsIgnoreCase("dd")) {
						output.append("\n    ");
					} else if (tag.equalsIgnoreCase("hr") || tag.equalsIgnoreCase("br") || tag.equalsIgnoreCase("dt")) {
						output.append("\n");
					}
				} else {
					if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol") || tag.equalsIgnoreCase("dl") || tag.equalsIgnoreCase("dt")) {
						output.append("\n");
					}
				}
			}}
		).toString().replaceAll("[\\*\\|]", " ").replaceAll(pattern, "").replaceAll("(\\n{3,})", "\n\n");
	}

	/**
	 * The menu key opens the options menu only on devices whose Build.BRAND matches the given
	 * string; every other key goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(android.os.Build.BRAND)) {
			openOptionsMenu();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

    /**
     * Without a support action bar, the in-layout EditText and search button drive lookups. With
     * one, the search box is hidden and emptied. Later lookups of R.id.searchtext then return
     * null, which is why most callers check the field for null.
     */
    private void setupSearchBox(String word) {
		if (getSupportActionBar() == null) {
			EditText edit = (EditText)findViewById(R.id.searchtext);
			edit.setText(word);
			edit.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					// Search, Enter and D-pad centre on key-down hide the keyboard and look up the
					// text. Returning true consumes the key.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_SEARCH:
							case KeyEvent.KEYCODE_ENTER:
							case KeyEvent.KEYCODE_DPAD_CENTER:
								EditText edit = (EditText)findViewById(R.id.searchtext);
								if (edit != null) {
									hideKeyboard(edit);
									lookupWord(edit.getText().toString());
									return true;
								}
								break;
						}
					}
					return false;
				}
			});

			ImageButton ibtn = (ImageButton)findViewById(R.id.searchbutton);
			ibtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					EditText edit = (EditText)findViewById(R.id.searchtext);
					if (edit != null) {
						hideKeyboard(edit);
						lookupWord(edit.getText().toString());
					}
				}
			});
		} else {
			LinearLayout searchbox = (LinearLayout)findViewById(R.id.searchbox);
			searchbox.setVisibility(View.GONE);
			searchbox.removeAllViews();
		}
    }

	private void hideKeyboard(EditText edit) {
		if (edit != null) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
			}
		}
	}

	/**
	 * Only the background of the search box container is changed, and only while the text field
	 * exists.
	 */
	private void updateSearchBoxColor(int color, int text) {
		EditText edit = (EditText)findViewById(R.id.searchtext);
		if (edit != null) {
			LinearLayout searchbox = (LinearLayout)findViewById(R.id.searchbox);
			searchbox.setBackgroundColor(color);
		}
	}

	/**
	 * setIntent lets later getIntent calls, such as the one in lookupWord, see this intent instead
	 * of the launching one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent, false);
	}

	/**
	 * Turns an incoming intent into pendingQuery, which onResume consumes after onCreate or
	 * onNewIntent. For an http VIEW link the path is language, "sinonimi", word and an optional
	 * language that overrides the first. "/en/sinonimi/big%20cat" yields the query "big cat" and
	 * switches the language preference to the first configured code starting with "en", unless the
	 * current one already does.
	 */
	private void handleIntent(Intent intent, boolean firstStart) {
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			openedFromLink = true;
			Uri data = intent.getData();
			if (data != null && "http".equals(data.getScheme())) {
				List<String> segments = data.getPathSegments();
				if (segments.size() >= 3 && segments.get(1).equalsIgnoreCase("sinonimi")) {
					String language = prefs.getString("thesaurus_language", getString(R.string.default_language_code));
					String inputlang;
					if(segments.size()>3) {
						inputlang = segments.get(3);
					} else {
						inputlang = segments.get(0);
					}
					if (!language.startsWith(inputlang)) {
						for (String lang: getResources().getStringArray(R.array.entryvalues_list_preference)) {
							if (lang.startsWith(inputlang)) {
								Editor e = prefs.edit();
								e.putString("thesaurus_language", lang);
								e.apply();
								break;
							}
						}
					}
					try {
						pendingQuery = URLDecoder.decode(segments.get(2), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						Log.w("ThesaurusBase", "handleIntent, UnsupportedEncodingException");
					}
				} else {
					Log.w("ThesaurusBase", "handleIntent, incorrect intent uri: " + data.toString());
				}
			}
		} else if (Intent.ACTION_SEARCH.equals(action)) {
			// A search query may carry a "language" extra, which is stored as given without
			// checking it against the configured codes.
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (query != null) {
				pendingQuery = query;
				String language = intent.getStringExtra("language");
				if (language != null) {
					Editor e = prefs.edit();
					e.putString("thesaurus_language", language);
					e.apply();
				}
			}
		} else if ("example.intent.action.OPENSEARCH".equals(action)) {
			openSearchFlag = true;
		} else if (firstStart && navStack.size() == 0) {
			navStack.addFirst("");
		}
	}

	/**
	 * One-time move of a legacy history file into the database. The file is deleted only after a
	 * successful import. A missing file is silent, and a read failure is logged and leaves the
	 * file in place. database must already exist.
	 */
	public static void restoreHistory(Context context) {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput("history0.ser");
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object obj = ois.readObject();
			if (obj instanceof LinkedList<?>) {
				LinkedList<String> tmpStack = (LinkedList<String>)obj;
				database.importHistory(tmpStack);
				context.deleteFile("history0.ser");
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.d("ThesaurusBase", "Unable to unserialize history: " + e.getMessage());
		} catch (ClassNotFoundException e) {
			Log.d("ThesaurusBase", "Unable to unserialize history: " + e.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Same migration for the legacy bookmark list, passed to migrateLegacyBookmarks and then
	 * deleted.
	 */
	public static void restoreBookmarks(Context context) {
		FileInputStream fis = null;
		try {
			fis = context.openFileInput("bookmarks1.ser");
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object obj = ois.readObject();
			if (obj instanceof ArrayList<?>) {
				ArrayList<String> tmpBookmarks = (ArrayList<String>)obj;
				database.migrateLegacyBookmarks(tmpBookmarks);
				context.deleteFile("bookmarks1.ser");
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.d("ThesaurusBase", "Unable to unserialize bookmarks: " + e.getMessage());
		} catch (ClassNotFoundException e) {
			Log.d("ThesaurusBase", "Unable to unserialize bookmarks: " + e.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Clears the existing map, or creates one, and then replaces the static reference with the
	 * deserialized map when the file holds one. On a missing or unreadable file the map stays
	 * empty. Returns the map now held in pageCache.
	 */
	@SuppressWarnings("unchecked")
	public static ConcurrentHashMap<String, String> loadCache(Context context) {
		if (pageCache == null) {
			pageCache = new ConcurrentHashMap<String, String>();
		} else {
			pageCache.clear();
		}
		FileInputStream fis = null;
		try {
			fis = context.openFileInput("cache1.ser");
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object obj = ois.readObject();
			if (obj instanceof ConcurrentHashMap<?, ?>) {
				pageCache = (ConcurrentHashMap<String, String>)obj;
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.d("ThesaurusBase", "Unable to unserialize cache: " + e.getMessage());
		} catch (ClassNotFoundException e) {
			Log.d("ThesaurusBase", "Unable to unserialize cache: " + e.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
		return pageCache;
	}

	/**
	 * Posts recreate() with a 1 ms delay so it runs after the current callback, for example
	 * onActivityResult, has returned.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void recreateActivity() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				recreate();
			}
		}, 1);
	}

	/**
	 * Stops the stress loop and keeps only cache keys that appear in the history or in the
	 * bookmarks. It then writes the cache to cache1.ser and unregisters the shake listener.
	 * Clearing shakeSensor makes onResume fetch and register the sensor again.
	 */
	@Override
	protected void onPause() {
		if (handler != null) {
			handler.removeCallbacks(randomRunner);
		}
		HashSet<String> keptList = new HashSet<String>();
		keptList.addAll(database.getHistory());
		keptList.addAll(database.getBookmarks(false));
		pageCache.keySet().retainAll(keptList);
		FileOutputStream fos = null;
		try {
			fos = openFileOutput("cache1.ser", MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(pageCache);
		} catch (IOException e) {
			Log.d("ThesaurusBase", "Unable to serialize cache: " + e.getMessage());
		} catch (NullPointerException e) {
			Log.d("ThesaurusBase", "NullPointer exception: " + e.getMessage());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {}
			}
		}

		//history and bookmarks have already been updated within database
		if (shakeSensor != null) {
			SensorManager sman = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			sman.unregisterListener(this);
			shakeSensor = null;
		}
		super.onPause();
	}

	/**
	 * Rebuilds the CSS from the theme row and colour preferences and redraws the page when it
	 * changed. It then handles a pending link or query, syncs the spinner to the language
	 * preference, and configures the floating button and the shake sensor.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		setHomeButtonVisible(isSearchEmpty());
		int themeIndex = themeIndex(prefs);
		String oldcss = css;
		int background = themePresets[themeIndex][0];
		int text = prefs.getInt("text_color", themePresets[themeIndex][1]);
		int link = prefs.getInt("hyperlink_color", themePresets[themeIndex][2]);
		int search = prefs.getInt("generic_color", themePresets[themeIndex][3]);

		// The alpha byte is masked off so each colour prints as six hex digits: 0xff0000ff becomes
		// "#0000ff".
		css = String.format(" A {color: #%06x; } body {background-color:#%06x;color:#%06x;margin-right:32px} hr {background-color:#%06x;color:#%06x;height:1px;border:0px;}",
			link & 0xFFFFFF, background & 0xFFFFFF, text & 0xFFFFFF, search & 0xFFFFFF, search & 0xFFFFFF);

		if (!css.equals(oldcss)) {
			updateSearchBoxColor(background, text);
			webView.setBackgroundColor(background);
			if (currentHtml != null) {
				loadPage(webView, currentHtml, "text/html", "utf-8", (String)shareBox.getTag());
			}
		}

		// The link is checked first; when both are set, pendingQuery stays for a later onResume.
		if (pendingUrl != null) {
			EditText edit = (EditText)findViewById(R.id.searchtext);
			if (edit != null) {
				hideKeyboard(edit);
			}
			handleLink(webView, pendingUrl);
			pendingUrl = null;
		} else if (pendingQuery != null) {
			EditText edit = (EditText)findViewById(R.id.searchtext);
			if (edit != null) {
				hideKeyboard(edit);
				edit.setText(pendingQuery);
			}
			lookupWord(pendingQuery);
			pendingQuery = null;
		}

		// If the stored code is not in the array, the spinner keeps its current position.
		if (languageSpinner != null) {
			String language = prefs.getString("thesaurus_language", getString(R.string.default_language_code));
			String[] languages = getResources().getStringArray(R.array.entryvalues_list_preference);
			for (int i = 0; i < languages.length; i++) {
				if (languages[i].equals(language)) {
					languageSpinner.setSelection(i);
					break;
				}
			}
		}

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.mainfab);
		if (fab != null) {
			String action = prefs.getString("mainfab_action", "null");
			// Voice search starts speech recognition with request code 100 in the chosen language;
			// onActivityResult turns the first result into a search.
			if (action.equals("vocalsearch")) {
				fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mic_white_24dp));
				fab.setContentDescription(getString(R.string.search_label));
				fab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						// Specify free form input
						intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
						intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, prefs.getString("thesaurus_language", getString(R.string.default_language_code)));
						intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[0]);
						intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.msg_speak_now));
						try {
							startActivityForResult(intent, 100);
						} catch (android.content.ActivityNotFoundException anfe) {
							Snackbar.make(findViewById(android.R.id.content), R.string.msg_no_speech_rec, Snackbar.LENGTH_LONG).show();
							Log.w("ThesaurusBase", "speech recognition activity not found");
						}
					}
				});
				fab.setVisibility(View.VISIBLE);
			} else if (action.equals("camera")) {
				fab.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_camera_alt_white_24dp));
				fab.setContentDescription(getString(R.string.camera_label));
				fab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (hasBackCamera()) {
							startOcr();
						} else {
							Snackbar.make(findViewById(android.R.id.content), R.string.msg_no_back_camera_available, Snackbar.LENGTH_LONG).show();
						}
					}
				});
				fab.setVisibility(View.VISIBLE);
			} else {
				fab.hide();
			}
		}

		// The string "null" means shake is off. Registration here pairs with the unregister in
		// onPause.
		String shake_action = prefs.getString("shake_action", "null");
		if (!shake_action.equals("null")) {
			SensorManager sman = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			if (shakeSensor == null) {
				shakeSensor = sman.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}
			if (shakeSensor != null) {
				sman.registerListener(this, shakeSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}

	protected boolean isPackageInstalled(String packagename, PackageManager pm) {
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Sends an explicit intent to the OCR plugin package with request code 101, passing the
	 * language and characters to ignore. If no activity handles it, a dialog offers to open the
	 * plugin's store page.
	 */
	protected void startOcr() {
		Intent intent = new Intent("example.intent.action.CAPTURE");
		intent.setPackage("example.plugin.ocr");
		intent.putExtra("ignore", "special|numeric");
		intent.putExtra("language", prefs.getString("thesaurus_language", getString(R.string.default_language_code)));
		try {
			startActivityForResult(intent, 101);
		} catch (android.content.ActivityNotFoundException anfe) {
			Log.w("ThesaurusBase", "ocr plugin not found");
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=example.plugin.ocr"));
					try {
						startActivity(intent);
					} catch(android.content.ActivityNotFoundException notfound) {
						Log.d("ThesaurusBase", "ActivityNotFoundException: " + notfound.getMessage());
					}
				}
			};

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name)
				.setMessage(R.string.download_ocr_plugin)
				.setPositiveButton("Google Play", listener).show();
		}
	}

	/**
	 * Returns true as soon as any camera reports a back-facing lens; zero cameras gives false. One
	 * CameraInfo object is reused for every query.
	 */
	public static boolean hasBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		boolean has_back = false;
		for (int cameran = 0; cameran < Camera.getNumberOfCameras(); cameran++) {
			Camera.getCameraInfo(cameran, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				has_back = true;
				break;
			}
		}
		return has_back;
	}

	/**
	 * setDisplayOptions replaces all display flags with one: the home icon when true, the up arrow
	 * when false.
	 */
	@SuppressLint("NewApi")
	private void setHomeButtonVisible(boolean yes) {
		android.support.v7.app.ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayOptions(yes ? android.support.v7.app.ActionBar.DISPLAY_SHOW_HOME : android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP);
		}
	}

	/**
	 * Walks the navigation stack back one entry. The language prefix of the new top picks the
	 * first configured code starting with it, and "" returns home. Otherwise the word is looked up
	 * again; because the stack top already equals that key, cacheWord does not push a duplicate.
	 * With ["en|dog", "en|cat", ""] Back shows "cat".
	 */
	@Override
	public void onBackPressed() {
		progressBar.setVisibility(View.INVISIBLE);
		if (openedFromLink) {
			finish();
		} else if (isSearchEmpty()) {
				finish();
		} else {
			// A single remaining entry means nothing is left to go back to, so the activity
			// closes.
			if (navStack.size() > 1) {
				navStack.removeFirst();
				String word = navStack.peek();
				int i = word.indexOf('|');
				if (i != -1) {
					String language = word.substring(0, i);
					for (String lang: getResources().getStringArray(R.array.entryvalues_list_preference)) {
						if (lang.startsWith(language)) {
							Editor e = prefs.edit();
							e.putString("thesaurus_language", lang);
							e.apply();
							break;
						}
					}
					word = word.substring(i+1);
				}
				if (word.isEmpty()) {
					resetToHome();
				} else {
					EditText edit = (EditText)findViewById(R.id.searchtext);
					if (edit != null) {
						edit.setText(word);
						edit.selectAll();
					}
					lookupWord(word);
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * Leaves the stack as [""], clears the search text and shares nothing, then shows the app name
	 * as the home page.
	 */
	@SuppressLint("NewApi")
	void resetToHome() {
		setHomeButtonVisible(true);
		navStack.clear();
		navStack.addFirst("");
		EditText edit = (EditText)findViewById(R.id.searchtext);
		if (edit != null) {
			edit.getText().clear();
		}
		setCurrentWord(null);
		loadPageWithProgress(webView, getString(R.string.app_name) + " 3.5.1", false);
	}

	/**
	 * When the text field has been removed, an empty search means no word is shown, that is, a
	 * null shareBox tag.
	 */
	private boolean isSearchEmpty() {
		EditText edit = (EditText)findViewById(R.id.searchtext);
		if (edit != null) {
			return edit.getText().length() == 0;
		} else {
			return shareBox.getTag() == null;
		}
	}

	/**
	 * A SecurityException while reading network state counts as connected, so the request is still
	 * attempted.
	 */
	private boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean result;
		try {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			result = networkInfo != null && networkInfo.isConnectedOrConnecting();
		} catch (SecurityException se) {// network state not readable: assume connected
			result = true;
		}
		return result;
	}

	static void appendDbStats(StringBuilder text, String delimiter) {
		text.append("Database integrity: ").append(database.checkIntegrity());
		text.append(delimiter).append("History count: ").append(database.getHistoryCount());
		text.append(delimiter).append("Bookmarks count: ").append(database.getBookmarkCount());
	}

	/**
	 * Every entry, the first included, is preceded by the delimiter.
	 */
	static void appendPrefs(StringBuilder text, String delimiter, SharedPreferences prefs) {
		Map<String, ?> mappings = prefs.getAll();
		if (mappings != null) {
			for(Map.Entry<String, ?> entry: mappings.entrySet()) {
				text.append(delimiter).append(entry.getKey()).append("=").append(entry.getValue());
			}
		}
	}

	/**
	 * Collects package, device, display, locale, memory, installer, storage, database and sensor
	 * details into one delimited string. maxAccel is static and holds the largest shake magnitude
	 * seen since the process started.
	 */
	static StringBuilder buildDebugInfo(Context context, String delimiter) {
		Runtime rt = Runtime.getRuntime();
		Resources resources = context.getResources();
		android.util.DisplayMetrics metrics = resources.getDisplayMetrics();
		PackageManager pm = context.getPackageManager();

        StringBuilder text = new StringBuilder(32);
        text.append("miterel.thesaurus").append("-").append("3.5.1");
		text.append(delimiter).append("Device: ").append(android.os.Build.MANUFACTURER).append(" ").append(android.os.Build.MODEL);
		text.append(delimiter).append("Hardware: ").append(android.os.Build.HARDWARE);
		text.append(delimiter).append("Android sdk: ").append(android.os.Build.VERSION.SDK_INT);
		text.append(delimiter).append("width: ").append(metrics.widthPixels).append(", height: ").append(metrics.heightPixels);
		text.append(delimiter).append("Dpi: ").append(metrics.densityDpi);
		text.append(delimiter).append("tablet: ").append(resources.getBoolean(R.bool.is_tablet));
		text.append(delimiter).append("Locale: ").append(Locale.getDefault().toString());
		text.append(delimiter).append("Current heap size: ").append(rt.totalMemory()/1024).append(" KB");
		text.append(delimiter).append("Used memory: ").append((rt.totalMemory()-rt.freeMemory())/1024).append(" KB");
		text.append(delimiter).append("Installer: ").append(pm.getInstallerPackageName("miterel.thesaurus"));
		String state = Environment.getExternalStorageState();
		text.append(delimiter).append("External storage: ").append(state);
		text.append(delimiter).append("Database integrity: ").append(database.checkIntegrity());
		SensorManager sman = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sman.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		text.append(delimiter).append("Shake sensor available: ").append(sensor != null).append(", max accel: ").append(maxAccel);
		if (debugInfo != null) {
			text.append(delimiter).append("Debug info: ").append(debugInfo);
		}
		return text;
	}

    /**
     * Blank input is ignored. A word with ':' at index 5 whose six-character prefix matches one of
     * two fixed hashes runs a command instead of a search. The first set shows database stats,
     * preferences or debug info; the second shows debug info or starts the one-second random loop.
     * Otherwise a cache hit is shown at once, and a miss shows a waiting message with the spinner
     * and starts SearchTask.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	void lookupWord(String word) {
		if (word.trim().length() != 0) {
			if (word.length() > 6 && word.charAt(5) == ':'&& word.substring(0, 6).hashCode()==-1424011699) {
				int suffixHash = word.substring(6).hashCode();
				final Intent intent = getIntent();
				intent.removeExtra(SearchManager.QUERY);
				if (suffixHash==1789464955) {
					StringBuilder text = new StringBuilder(32);
					appendDbStats(text, "<br>");
					loadPage(webView, text.toString(), "text/html", "utf-8", null);
					return;
				} else if (suffixHash==1989861112) {
					StringBuilder text = new StringBuilder(32);
					appendPrefs(text, "<br>", prefs);
					loadPage(webView, text.toString(), "text/html", "utf-8", null);
					return;
				} else if (suffixHash==-892481550) {
					loadPage(webView, buildDebugInfo(this, "<br>").toString(), "text/html", "utf-8", null);
					return;
				}
			}
			if (word.length() > 6 && word.charAt(5) == ':' && word.substring(0, 6).hashCode() == -1335741369) {
				if (word.contains("status")) {
					loadPage(webView, buildDebugInfo(this, "<br>").toString(), "text/html", "utf-8", null);
					return;
				} else if (word.contains("stress")) {
					handler=new Handler();
					handler.postDelayed(randomRunner, 100);
					return;
				}
			}
			setHomeButtonVisible(false);
			// The "@random@" query is kept out of the search view so the box never shows it.
			if (searchView != null && !"@random@".equals(word)) {
				searchView.setQuery(word, false);
			}
			// A cache hit is added to history and the navigation stack but not written back to the
			// cache.
			String raw = pageCache.get(getLanguage()+'|'+word);
			if (raw != null) {
				cacheWord(word, raw, true, false);
				loadPage(webView, raw, "text/html", "utf-8", getLanguage()+'|'+word);
			} else {
				loadPageWithProgress(webView, getString(R.string.msg_please_wait), true);
				new SearchTask().execute(word);
			}
		}
	}

	/**
	 * Builds a colour picker for text (1), hyperlink (2) or generic (3) colour; any other index
	 * logs and returns null. The 24 palette colours with average brightness above 64 are kept and
	 * inverted on a light background so they stay visible. Columns are the smallest n with n² ≥
	 * count, lowered by one when (n−1)·n still fits: 20 colours give 5, then 4.
	 */
	static ColorPickerDialog createColorPicker(ListView listview, final int preset_idx, final View colorView, Spinner languageSpinner, Resources resources) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(listview.getContext());
		if (prefs != null) {
			int themeIndex = themeIndex(prefs);
			int selected = 0, title = 0;
			if (preset_idx == 1) {
				selected = prefs.getInt("text_color", themePresets[themeIndex][preset_idx]);
				title = R.string.textColor;
			} else if (preset_idx == 2) {
				selected = prefs.getInt("hyperlink_color", themePresets[themeIndex][preset_idx]);
				title = R.string.hyperlinkColor;
			} else if (preset_idx == 3) {
				selected = prefs.getInt("generic_color", themePresets[themeIndex][preset_idx]);
				title = R.string.genericColor;
			} else {
				Log.e("ThesaurusBase", "incorrect preset_idx:" + preset_idx);
				return null;
			}
			int background = themePresets[themeIndex][0];
			int[] palette = new int[24];
			int nelem = 0;
			for (int i = 0; i < 24; i++) {
				palette[i] = paletteColor(3, i);
				if (brightness(palette[i])>64) {
					nelem++;
				}
			}
			int[] presets = new int[nelem];
			int j = 0;
			for (int i = 0; i < 24; i++) {
				if (brightness(palette[i])>64) {
					if (isDarkColor(background)) {
						presets[j++] = palette[i];
					} else {
						presets[j++] = invertColor(palette[i]);
					}
				}
			}
			int cols =1;
			while(cols*cols<nelem) cols++;
			if ((cols-1)*cols>=nelem) cols--;
			ColorPickerDialog picker = ColorPickerDialog.newInstance(title, presets, selected, cols, resources.getBoolean(R.bool.is_tablet)?ColorPickerDialog.SIZE_LARGE:ColorPickerDialog.SIZE_SMALL);
			// A chosen colour goes to the matching preference and to the preview view; onResume
			// applies it through the CSS comparison.
			picker.setOnColorSelectedListener(new ColorSwatch.OnColorSelectedListener() {

				@Override
				public void onColorSelected(int color) {
					Editor e = prefs.edit();
					if (preset_idx == 1) {
						e.putInt("text_color", color);
					} else if (preset_idx == 2) {
						e.putInt("hyperlink_color", color);
					} else if (preset_idx == 3) {
						e.putInt("generic_color", color);
					}
					e.apply();
					// update the label which shows current color
					colorView.setBackgroundColor(color);
				}
			});
			return picker;
		} else {
			return null;
		}
	}

	/**
	 * The preferences screen gets the light-theme flag and request code 1; an OK result recreates
	 * this activity.
	 */
	void openPreferences() {
		Intent i = new Intent(this, PreferencesFragXML.class);
		int themeIndex = themeIndex(prefs);
		i.putExtra("light_theme", !isDarkColor(themePresets[themeIndex][0]));
		startActivityForResult(i, 1);
	}

	/**
	 * Dispatches by request code. 1 recreates after preferences. 100 and 101 send the recognised
	 * or OCR text back to this package as an ACTION_SEARCH intent. 2 and 3 carry a "language|word"
	 * key (result 2) or a link (result 3) into the pending fields. 4 restores a backup from the
	 * chosen document.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				recreateActivity();
			}
			break;
		case 100:
			if (resultCode == RESULT_OK && data != null) {
				ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// Only the first, most likely, recognition result is searched.
				String formatted = text.get(0);
				Intent intent = new Intent(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.QUERY, formatted);
				intent.setPackage(getPackageName());
				startActivity(intent);
			}
			break;
		case 101:
			if (resultCode == RESULT_OK && data != null) {
				String formatted = data.getStringExtra("text");
				Intent intent = new Intent(Intent.ACTION_SEARCH);
				intent.putExtra(SearchManager.QUERY, formatted);
				intent.setPackage(getPackageName());
				startActivity(intent);
			} else if (resultCode == RESULT_CANCELED && data != null) {
				String reason = data.getStringExtra("reason");
				if (reason != null)
					Snackbar.make(findViewById(android.R.id.content), reason, Snackbar.LENGTH_LONG).show();
			}
			return;
		case 3:
		case 2:
			if (resultCode == 2) {
				// The prefix before '|' is stored as the language preference as it stands, then
				// the remaining word becomes the pending query.
				String word = data.getStringExtra("key");
				if (word != null) {
					int i = word.indexOf('|');
					if (i!=-1) {
						String language = word.substring(0, i);
						Editor e = prefs.edit();
						e.putString("thesaurus_language", language);
						e.apply();
						word = word.substring(i+1);
					}
					pendingQuery = word;
				}
			} else if (resultCode == 3) {
				pendingUrl = data.getStringExtra("url");
			}
			break;
		case 4:
			if (resultCode == RESULT_CANCELED) {
				Log.i("ThesaurusBase", "extended restore: action cancelled");
			} else
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// From API M on, without read permission the uri is kept in pendingUri and
					// permission is asked with request code 3; otherwise the backup is restored at
					// once.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						}
						pendingUri = data.getData();
						requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
					} else {
						restoreBackup(data.getData());
					}
				} else {
					Log.i("ThesaurusBase", "extended restore: data is null");
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Shows a full HTML document returned with a 404. currentHtml keeps the part from "<body>" up
	 * to "</body>", or the whole text when there is no body tag. The theme CSS is inserted before
	 * the first "</style>". The shareBox tag is not changed and nothing is cached.
	 */
	private void loadBuilderPage(WebView webView, StringBuilder raw, String type, String encoding) {
		int i = raw.indexOf("<body>");
		if (i != -1) {
        	int j = raw.indexOf("</body>");
		    if (j != -1) {
			    currentHtml = raw.substring(i, j);
		    } else {
				currentHtml = raw.substring(i);
		    }
		} else {
			currentHtml = raw.toString();
		}
		i = raw.indexOf("</style>");
		if (i != -1) {
			raw.insert(i, css);
		}
        webView.loadDataWithBaseURL("", raw.toString(), type, encoding, null);
	}

	/**
	 * Saves the WebView, the current query from the text field or the search view, and the
	 * navigation stack as a string array.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		webView.saveState(outState);
		EditText edit = (EditText)findViewById(R.id.searchtext);
		if (edit != null) {
			outState.putString("word", edit.getText().toString());
		} else if (searchView != null) {
			outState.putString("word", searchView.getQuery().toString());
		}
		if (navStack.size() > 0) {
			outState.putStringArray("navstack", navStack.toArray(new String[navStack.size()]));
		}
	}

	/**
	 * Fetches a word from the remote service off the main thread and shows the response on it.
	 */
	private class SearchTask extends AsyncTask<String, Void, HttpResponse>	{

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		@Override
		protected HttpResponse doInBackground(String... params) {
			HttpResponse hr = null;
			if (isNetworkAvailable(ThesaurusBase.this)) {
				HttpClient httpClient = new HttpClient();
				httpClient.setUserAgent(userAgent);

				String language = getLanguage();
				String dlocale =Locale.getDefault().getLanguage();
				try {
					String query = Base64.encodeToString(params[0].getBytes(),Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);

					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(("SALT_PREFIX" + query + "SALT_SUFFIX").getBytes());
					String qchk = Base64.encodeToString(md.digest(), 0, 2, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
					String request = "https://service.example/thesaurus/v2?v=2&q=" + query + "&qc=" + qchk + "&language="
						+ language + "&s=miterel.thesaurus-3.5.1&l=" + dlocale + "&key=android&output=html&uid=" + deviceId();

					String dz = prefs.getString("promo_date", null);
					if (dz != null) {
						request +="&dz=" + dz;
					}
					if (queryTime != -1) {
						request += "&qt=" + queryTime;
					}
					// Reset before sending, so a failed request reports no timing with the next
					// one.
					queryTime = -1;

					long start = System.currentTimeMillis();
					// requestCount is bumped here on the worker thread and compared in showResult
					// on the main thread.
					hr = httpClient.get(request, ++requestCount);
					if (hr.statusCode == 200) {// time the request
						queryTime = System.currentTimeMillis() - start;
					}
				} catch (java.io.IOException ie) {
				}
				catch (NoSuchAlgorithmException e) {
					CrashReporter.sendReport(getApplicationContext(), "miterel.thesaurus-3.5.1", e);
				}
			}
			return hr;
		}

		@Override
		protected void onPostExecute(HttpResponse hr) {
			showResult(hr);
		}

		/**
		 * Hides the spinner, then drops any response that is not for the newest request. A 200
		 * body must contain both marker comments; the text between them has its word span removed,
		 * is cached with history, and is shown. A 404 with an HTML body is shown unwrapped, any
		 * other 404 shows "not found", and other codes show an error with the status.
		 */
		protected void showResult(HttpResponse hr) {
			progressBar.setVisibility(View.INVISIBLE);
			if(hr != null) {
				if (requestCount==hr.requestId) {
					if (hr.statusCode == 200) {
						int i = hr.body.indexOf("<!--YhCrAnA-->");
						int j = hr.body.indexOf("<!--yHcRaNa-->");
						if (i != -1 && j != -1) {//complete request found
							StringBuilder raw = new StringBuilder(hr.body.substring(i+"<!--YhCrAnA-->".length(), j));
							String key = extractWord(raw);
							String v = raw.toString();
							cacheWord(key, v, true, true);
							loadPage(webView, v, hr.contentType, hr.encoding, getLanguage()+'|'+key);
						} else {
							showError(webView, getString(R.string.msg_connection_problem));
						}
					} else if (hr.statusCode == 404) {
						if (hr.body != null && hr.contentType.equals("text/html")) {
							loadBuilderPage(webView, hr.body, hr.contentType, hr.encoding);//not cached
						} else {
							loadPage(webView, getString(R.string.msg_not_found), "text/html", "utf-8", null);
						}
					} else {
						showError(webView, getString(R.string.msg_error) + " " + hr.statusCode + " " + hr.statusMessage);
					}
				}
			} else {
				showError(webView, getString(R.string.msg_connection_problem));
			}
		}
	}

	/**
	 * History gets the key with a timestamp in seconds and is trimmed to 30 entries. The key is
	 * pushed onto the navigation stack unless it already sits on top. The page is cached only when
	 * update_cache is true.
	 */
	private void cacheWord(String key, String raw, boolean update_history, boolean update_cache) {
		if (update_history) {
			database.addHistory(getLanguage()+'|'+key, System.currentTimeMillis()/1000);
			database.trimHistory(30);
			//include into navigation stack
			String first = navStack.peek();
			if (first == null || !first.equals(getLanguage()+'|'+key)) {
				navStack.addFirst(getLanguage()+'|'+key);
			}
		}
		//include into cache
		if (update_cache) {
			pageCache.put(getLanguage()+'|'+key, raw);
		}
	}

	/**
	 * Takes the text between the first word span and the first "</span>", deletes that span from
	 * raw and then a leading "<hr>". "<span class=\"word\">cat</span><hr>more" returns "cat" and
	 * leaves "more". Returns null without changing raw when either tag is missing.
	 */
	private String extractWord(StringBuilder raw) {
		String ostart = "<span class=\"word\">", oend = "</span>";
		int i = raw.indexOf(ostart);
		if (i != -1) {
			int j = raw.indexOf(oend);
			if (j != -1) {
				String word = raw.substring(i + ostart.length(), j);
				raw.delete(i, j+oend.length());
				if (raw.subSequence(0, 4).equals("<hr>")) {
					raw.delete(0, 4);
				}
				return word;
			}
		}
		return null;
	}

	private void loadPageWithProgress(WebView webView, String msg, boolean spinner) {
		if (spinner) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.INVISIBLE);
		}
		loadPage(webView, msg, "text/html", "utf-8", null);
	}

	/**
	 * Static twin of the CSS built in onResume, for callers that have only a Context.
	 */
	private static String buildCss(SharedPreferences prefs) {
		String theme = prefs.getString("theme", "white");
		int themeIndex = themeNames.length;// theme name not found -> index 0
		while(--themeIndex > 0) {
			if (themeNames[themeIndex].equals(theme)) {
				break;
			}
		}
		int background = themePresets[themeIndex][0];
		int text = prefs.getInt("text_color", themePresets[themeIndex][1]);
		int link = prefs.getInt("hyperlink_color", themePresets[themeIndex][2]);
		int search = prefs.getInt("generic_color", themePresets[themeIndex][3]);
		return String.format(" A {color: #%06x; } body {background-color:#%06x;color:#%06x;margin-right:32px} hr {background-color:#%06x;color:#%06x;height:1px;border:0px;}",
			link & 0xFFFFFF, background & 0xFFFFFF, text & 0xFFFFFF, search & 0xFFFFFF, search & 0xFFFFFF);
	}

	/**
	 * Wraps a body in a full UTF-8 document with the CSS from buildCss.
	 */
	static String wrapHtml(String raw, android.content.Context context) {
		return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><style>" + buildCss(PreferenceManager.getDefaultSharedPreferences(context))
			+"</style></head><body>" + raw +"</body></html>";
	}

	private void showError(WebView webView, String msg) {
		loadPage(webView, "<img src=\"file:///android_asset/error_mark.png\" align='left' bgcolor='ff0000'>"
			+ getString(R.string.msg_error) + "<hr><i>" + msg +"</i>", "text/html", "utf-8", null);
	}

	/**
	 * Records the word and body so onResume can re-wrap the page when colours change, then loads
	 * the document with the current CSS and an empty base URL.
	 */
	private void loadPage(final WebView webView, String raw, String type, String encoding, String word) {
		setCurrentWord(word);
		currentHtml = raw;
		webView.loadDataWithBaseURL("", "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><style>" + css
			+ "</style></head><body>" + raw + "</body></html>", type, encoding, null);
	}

	/**
	 * A null word clears the label and hides the share box. Otherwise the label shows the part
	 * after '|' and the bookmark button turns yellow or white from the database state.
	 */
	private void setCurrentWord(String word) {
		shareBox.setTag(word);
		if (word == null) {
			TextView aword = (TextView)findViewById(R.id.aword);
			aword.setText("");
			shareBox.setVisibility(View.GONE);
		} else {
			// aword shows the word without its language prefix
			int i = word.indexOf('|');
			String label;
			if (i!=-1) {
				label = word.substring(i+1);
			} else {
				label = word;
			}
			TextView aword = (TextView)findViewById(R.id.aword);
			aword.setText(label);
			// update bookmark button state
			ImageButton bbtn = (ImageButton)findViewById(R.id.bookmarkbutton);
			if (database.isBookmarked(word)) {
				bbtn.setColorFilter(Color.YELLOW);
			} else {
				bbtn.setColorFilter(Color.WHITE);
			}
			shareBox.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Static low-pass estimate of gravity, shared across instances. hasLastAccel tells whether it
	 * has been seeded.
	 */
	private static float lastAccel[] = new float[]{0,0,0};
	static boolean hasLastAccel = false;
	private static double maxAccel;
	private long lastShakeMillis = 0;
	private int shakeCount = 0;

	/**
	 * Only the "random" setting does anything: it looks up a random word.
	 */
	public void onShake(long now) {
		String action = prefs.getString("shake_action", "null");
		switch(action) {
		case "random":
			lookupWord("@random@");
			break;
		}
	}

	/**
	 * The first event only seeds the filter. Later events blend 80% of the old estimate with 20%
	 * of the new reading and take the magnitude of the reading minus that estimate. Within 600 ms
	 * after a shake, events are ignored. Otherwise a magnitude above 0.8 g (about 7.85 m/s²)
	 * raises the counter and a weaker one lowers it; at 3 on tablets or 4 elsewhere onShake fires
	 * and the counter resets.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (hasLastAccel) {
				float accvalue = 0.8f;
				lastAccel[0] = lastAccel[0] * accvalue + (1.0f - accvalue) * event.values[0];
				lastAccel[1] = lastAccel[1] * accvalue + (1.0f - accvalue) * event.values[1];
				lastAccel[2] = lastAccel[2] * accvalue + (1.0f - accvalue) * event.values[2];
				float x = event.values[0] - lastAccel[0];
				float y = event.values[1] - lastAccel[1];
				float z = event.values[2] - lastAccel[2];
				double accel = Math.sqrt(x*x+y*y+z*z);
				if (maxAccel < accel) {
					maxAccel = accel;
				}
				long now = System.currentTimeMillis();
				if (now - lastShakeMillis >= 600) {
					if (accel > 0.8f * SensorManager.GRAVITY_EARTH) {
						shakeCount++;
						int shakeThreshold = getResources().getBoolean(R.bool.is_tablet)?3:4;
						if(shakeCount >= shakeThreshold) {
							lastShakeMillis = now;
							onShake(lastShakeMillis);
							shakeCount = 0;
						}
					} else if (shakeCount > 0) {
						shakeCount--;
					}
				}
			} else {
				lastAccel[0] = event.values[0];
				lastAccel[1] = event.values[1];
				lastAccel[2] = event.values[2];
				hasLastAccel = true;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Stores the backup time and origin first; apply updates the in-memory preferences at once, so
	 * both appear in the snapshot below. The JSON holds version 1, the package name, the
	 * timestamp, the bookmarks and the String, Boolean, Integer and Long preferences. config_date
	 * and client_version are left out, and other value types are skipped.
	 */
	@Override
	public String encodeBackup() throws JSONException {
		SharedPreferences.Editor e = prefs.edit();
		Calendar cal = Calendar.getInstance();

		long timestamp = cal.getTimeInMillis();
		e.putLong("backup_time", cal.getTimeInMillis());
		e.putString("backup_origin", "encodeBackup");
		e.apply();
		JSONObject payload = new JSONObject();
		payload.put("version", 1);
		payload.put("name", getPackageName());
		payload.put("timestamp", timestamp);
		ArrayList<String> list = database.getBookmarks(true);
		payload.put("bookmarks", new JSONArray(list));
		Map<String, ?> all = prefs.getAll();
		JSONObject current_prefs = new JSONObject();
		if (all != null) {
			for(Map.Entry<String, ?> entry: all.entrySet()) {
				if ((entry.getKey().equals("config_date") || entry.getKey().equals("client_version"))) {
					continue;
				}
				if (!(entry.getValue() instanceof String) && !(entry.getValue() instanceof Boolean) && !(entry.getValue() instanceof Integer)
					&& !(entry.getValue() instanceof Long)) {
					continue;
				}
				current_prefs.put(entry.getKey(), entry.getValue());
			}
			payload.put("prefs", current_prefs);
		}
		return payload.toString();
	}

	/**
	 * Returns false for a backup from another package name. A bookmarks array, even an empty one,
	 * replaces all existing bookmarks. Each entry must match backupBookmarkPattern and is split at
	 * its last '|': "en_US|cat|42" gives bookmark "en_US|cat" and time 42, and invalid entries are
	 * rejected by the filter. Preferences are written by JSON value type. The activity then
	 * restarts so they take effect.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean decodeBackup(String data) throws JSONException {
		JSONObject json = new JSONObject(data);
		Long version = json.optLong("version");
		String name = json.optString("name");
		Long timestamp = json.optLong("timestamp");

		if (!name.equals(getPackageName())) {
			return false;
		}

		JSONArray backup;
		// bookmarks import
		backup = json.optJSONArray("bookmarks");
		if (backup != null) {
			database.clearBookmarks();
			if (backup.length() > 0) {
				database.importBookmarks(backup, new StatementFilter() {
					@Override
					public boolean accept(SQLiteStatement statement, String word) {
						boolean success = true;
						if (backupBookmarkPattern.matcher(word).matches()) {
							int i = word.lastIndexOf("|");
							String bookmark = word.substring(0, i);
							Long timestamp = Long.parseLong(word.substring(i+1));
							statement.bindString(1, bookmark);
							statement.bindLong(2, timestamp);
						} else {
							Log.w("ThesaurusBase", "decodeBackup, invalid bookmark found: " + word);
							success = false;
						}
						return success;
					}
				});
			}
		}
		// preferences import
		JSONObject obj = json.optJSONObject("prefs");
		if (obj != null) {
			SharedPreferences.Editor e = prefs.edit();
			Iterator<String> i = obj.keys();
			while(i.hasNext()) {
				String key = i.next();
				Object value = obj.get(key);
				if (value instanceof Boolean) {
					e.putBoolean(key, (Boolean)value);
				} else if (value instanceof String){
					e.putString(key, (String)value);
				} else if (value instanceof Integer){
					e.putInt(key, (Integer)value);
				} else if (value instanceof Long){
					e.putLong(key, (Long)value);
				} else {
					Log.w("ThesaurusBase", "decodeBackup, unexpected pref: " + key);
				}
			}
			e.apply();
			// On API level M exactly, the activity is restarted by finishing and relaunching its
			// intent instead of recreate().
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			} else {
				recreateActivity();
			}
		}
		return true;
	}

	/**
	 * Counts down from the last index and stops at a matching name above 0. An unknown name, or
	 * "white", ends at 0. "dkgray" gives 2.
	 */
	static int themeIndex(SharedPreferences prefs) {
		String theme = prefs.getString("theme", "white");
		int index = themeNames.length;
		while(--index>0) {
			if (themeNames[index].equals(theme)) {
				break;
			}
		}//terminates either with index>0 -> found, or index==0 -> assign default value
		return index;
	}

	/**
	 * Uses red plus green only: 0xff444444 gives 136 and counts as dark, 0xffcccccc gives 408 and
	 * counts as light, and pure blue gives 0 and counts as dark.
	 */
	static boolean isDarkColor(int color) {
		return Color.green(color) + Color.red(color) < 256;
	}

	/**
	 * About dialog. Web links in the credits are linkified unless the activity that resolves a web
	 * URL belongs to one specific package. The mask is set before setText so the text is linkified
	 * as it is set.
	 */
	static public class AboutDialog extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.about, null, false);
			TextView tv = (TextView)view.findViewById(R.id.about_credits);
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://google.com"));
			ResolveInfo ri = getActivity().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (ri != null ) {
				if (!"com.htc.HtcLinkifyDispatcher".equals(ri.activityInfo.packageName)) {
					tv.setAutoLinkMask(Linkify.WEB_URLS);
				}
			}
			tv.setText(R.string.app_credits);
			tv.setTextColor(tv.getTextColors().getDefaultColor());

			return (new android.support.v7.app.AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.icon)
				.setTitle(getString(R.string.app_name) + " 3.5.1")
				.setView(view)
			).create();
		}
	}

	/**
	 * Integer average of the three channels, 0 to 255; alpha is ignored.
	 */
	private static int brightness(int color) {
		return (Color.green(color)+Color.red(color)+Color.blue(color))/3;
	}

	static private int invertColor(int color) {
		return Color.rgb(255-Color.red(color), 255-Color.green(color), 255-Color.blue(color));
	}

	/**
	 * Splits coloridx into base-levels digits, lowest first, then walks them from last to first.
	 * Each digit plus the running carry, modulo levels, is scaled to 0..255, and the carry grows
	 * by levels minus that sum. With levels 3 and index 5 the digits are [2,1,0], giving channel
	 * sums 0, 1, 1 and the colour rgb(127,127,0).
	 */
	private static int paletteColor(int levels, int coloridx) {
		int[] colors = new int[]{0,0,0};
		for(int i = 0; i<colors.length;i++) {
			colors[i] = coloridx%levels;
			coloridx/=levels;
		}
		int outcolors[] = new int[]{0,0,0};
		int carry = 0;
		for(int i = colors.length; --i>=0;) {
			int sum = (colors[i]+carry)%levels;
			outcolors[i] = sum*255/(levels-1);//scales down
			carry +=levels-sum;
		}
		return Color.rgb(outcolors[0], outcolors[1], outcolors[2]);
	}

	/**
	 * Falls back to a fixed string when the secure ANDROID_ID setting is null.
	 */
	private String deviceId() {
		String devid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		return devid == null?"emulator":devid;
	}

	/**
	 * Checks signatures except on hardware with one specific name. When signatures are present,
	 * the result is true only if one of them hashes to one of two fixed values. Null signatures or
	 * a missing package leave it true.
	 */
	private static boolean isGenuineInstall(Context context, String pack) {
		boolean valid = true;
		if (!"goldfish".equals(android.os.Build.HARDWARE)) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(pack, PackageManager.GET_SIGNATURES);
				if (info.signatures != null) {
					valid = false;
                    for (Signature signature : info.signatures) {
                        if (signature.hashCode() == 1035663527 || signature.hashCode() == 1217315661)
                            valid = true;
                    }
				}
			} catch (PackageManager.NameNotFoundException e) {}
		}
		return valid;
	}

	/**
	 * Language code used as the "language|" key prefix everywhere and as the request's language
	 * parameter.
	 */
	protected abstract String getLanguage();
}
