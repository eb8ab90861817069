package miterel.thesaurus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Field;

import stubs.ServerStub;

/** Fresh app state for each test, and waiting for a search to reach the page. */
final class TestSupport {
	private TestSupport() {
	}

	/** Clears the app's process-wide state, which outlives one test's data folder. */
	static void reset() throws Exception {
		// The stub server is started before any test runs a search.
		ServerStub.start();
		ThesaurusBase.database = null;
		ThesaurusBase.pageCache = null;
		ThesaurusBase.pendingQuery = null;
		ThesaurusBase.hasLastAccel = false;
		// The helper's static singleton outlives a test. It is closed and cleared so the next
		// UserDatabase opens a fresh one.
		Field helper = UserDatabase.UserDbHelper.class.getDeclaredField("instance");
		helper.setAccessible(true);
		if (helper.get(null) != null) {
			((UserDatabase.UserDbHelper) helper.get(null)).close();
		}
		helper.set(null, null);
	}

	/** Runs the main looper until the search in progress has shown its page. */
	static void awaitPage(ThesaurusBase activity) throws InterruptedException {
		View progress = activity.findViewById(R.id.progressbar);
		// Polls every 20 ms for up to 30 s of wall time. The sleep lets background work proceed,
		// and a hidden progress bar means the page is done.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (progress.getVisibility() != View.VISIBLE) {
				return;
			}
		}
		throw new AssertionError("no page after 30 s");
	}

	/** The html last given to the activity's WebView. */
	static String page(ThesaurusBase activity) {
		WebView webView = activity.findViewById(R.id.webview);
		return shadowOf(webView).getLastLoadDataWithBaseURL().data;
	}
}
