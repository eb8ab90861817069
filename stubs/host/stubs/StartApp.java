/*
 * The start command's host part, in place of a device: launches ThesaurusView the way Android
 * does (ACTION_SEARCH with -Dquery and -Dlanguage, the launcher intent otherwise) against the
 * stand-in servers, waits for the page, prints what the screen shows and saves a screenshot
 * (-Dscreenshot, default target/screenshot.png). Runs only when asked: mvn -q test -Dtest=StartApp
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;

import miterel.thesaurus.R;
import miterel.thesaurus.ThesaurusView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ServerStub.start();
		String query = System.getProperty("query");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (query != null) {
			intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
				.putExtra("language", System.getProperty("language"));
		}
		ThesaurusView activity = Robolectric.buildActivity(ThesaurusView.class, intent).setup().get();
		View progress = activity.findViewById(R.id.progressbar);
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (progress.getVisibility() != View.VISIBLE) {
				break;
			}
		}
		WebView webView = activity.findViewById(R.id.webview);
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data.replaceAll("(?s)<style>.*?</style>", "");
		System.out.println("Word: " + ((TextView) activity.findViewById(R.id.aword)).getText());
		System.out.println("Page: " + Html.fromHtml(page).toString().trim());

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		String file = System.getProperty("screenshot", "target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
