package miterel.thesaurus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	private static ThesaurusView start(Intent intent) throws Exception {
		ThesaurusView activity = Robolectric.buildActivity(ThesaurusView.class, intent).setup().get();
		TestSupport.awaitPage(activity);
		return activity;
	}

	private static Intent search(String word) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, word);
	}

	@Test
	public void searchShowsTheWordPageAndRecordsIt() throws Exception {
		ThesaurusView activity = start(search("casa").putExtra("language", "it"));
		assertEquals("casa", ((TextView) activity.findViewById(R.id.aword)).getText().toString());
		assertTrue(TestSupport.page(activity).contains("th:"));
		assertEquals("it|casa", ThesaurusBase.database.getHistory().get(0));
		assertNotNull(ThesaurusBase.pageCache.get("it|casa"));
	}
}
