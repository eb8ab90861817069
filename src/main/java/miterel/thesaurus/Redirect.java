/*
 * Shows an HTML-formatted message about a corrupt file, with a button that opens a market search
 * URI in whichever app handles it. When no app can handle the link, the click does nothing.
 */
package miterel.thesaurus;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class Redirect extends FragmentActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Html.fromHtml turns the markup in the string resource into styled text for the TextView.
		Spanned styledText = Html.fromHtml(getResources().getString(R.string.msg_corrupt_file));
		setContentView(R.layout.redirect);
		((TextView)findViewById(R.id.redir_info)).setText(styledText);
		((ImageButton)findViewById(R.id.marketbutton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example")));
				} catch (ActivityNotFoundException e) {
					// no app can handle the market link
				}
			}
		});
	}
}
