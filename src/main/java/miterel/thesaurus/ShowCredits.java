/*
 * Shows the credits string as HTML in a scrolling TextView built in code, with web URLs turned
 * into clickable links. A double tap on the text replaces it with ThesaurusBase's debug
 * information, one item per line.
 */
package miterel.thesaurus;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/** Displays credits information */
public class ShowCredits extends android.support.v7.app.AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ScrollView scroller = new ScrollView(this);
		final TextView credits = new TextView(this);
		credits.setPadding(8, 8, 8, 8);
		credits.setTextAppearance(this, android.R.style.TextAppearance_Medium);
		credits.setAutoLinkMask(Linkify.WEB_URLS);
		credits.setMovementMethod(LinkMovementMethod.getInstance());
		credits.setText(Html.fromHtml(getString(R.string.credits_text)));
		scroller.addView(credits);
		setContentView(scroller);
		ActionBar actionBar = getSupportActionBar();	
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {

		    @Override
		    public boolean onDoubleTap(MotionEvent e) {
		    	// The auto-link mask is applied when setText runs, so it is cleared first to keep
		    	// the debug text free of links.
		    	credits.setAutoLinkMask(0); //to avoid future url clicks
		    	credits.setText( ThesaurusBase.buildDebugInfo(ShowCredits.this, "\n"));
		        return true;
		    }
		});
		credits.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			 // The gesture detector sees every touch, but returning false lets the TextView keep
			 // handling link taps and scrolling.
			 gestureDetector.onTouchEvent(event);
		    return false;//true avoids url clicks
			}
		});
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result;
        switch (item.getItemId()) {

            // The up arrow enabled above just closes this screen.
            case android.R.id.home:
				finish();
				result = true;
				break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
