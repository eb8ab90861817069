/*
 * Stand-in for the support library's activity base with an action bar, which no registry
 * serves: a FragmentActivity whose action bar is the framework's, behind the ActionBar stand-in.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		// Makes a new wrapper on each call; the library returns the same action bar each time.
		return bar == null ? null : new ActionBar(bar);
	}

	/** Sets the toolbar as this activity's action bar. */
	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}
}
