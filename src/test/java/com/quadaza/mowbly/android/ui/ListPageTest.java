/*
 * Builds a small SQLite table of names, opens a page with a mowbly_list configuration over it, and
 * reads back what the rows and side index show. It then drives the list through framework calls
 * and a touch on the index. AppHost.newProcess runs before each test. texts walks the list adapter
 * or the index layout to give a comparable string, and framework pumps the main looper so
 * asynchronous list work finishes before the next assertion.
 */
package com.quadaza.mowbly.android.ui;

import static com.quadaza.mowbly.android.AppHost.call;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.AppRunner;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.enterprise.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The list page a page opens with a "mowbly_list" configuration, driven through the framework feature. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class ListPageTest {

	@Before
	public void newProcess() throws ReflectiveOperationException {
		AppHost.newProcess();
	}

	@Test
	public void listPageShowsTheQueryRowsBySectionWithIndexAndSearch() {
		AppRunner app = new AppRunner();
		File db = new File(app.activity().getFilesDir(), "fruits.db");
		SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
		d.execSQL("create table fruit (name text, note text)");
		// "7up" starts with a digit, so it lands in the # section. The mixed case checks that the
		// nocase query keeps a and A in one section.
		for (String name : new String[] {"7up", "apple", "Avocado", "banana", "Cherry", "cranberry"}) {
			d.execSQL("insert into fruit values (?, 'n')", new Object[] {name});
		}
		d.close();
		// The JSON is written with single quotes, which are replaced by double quotes before the
		// call.
		call(app, "page", "open", ("{'name':'fruits','url':'/system/home.html','configuration':{'type':'mowbly_list','list_config':"
				+ "{'dbPath':'" + db + "','dbQuery':'select * from fruit order by name collate nocase','leftImage':'',"
				+ "'titles':['name'],'subtitles':['note']}}}").replace('\'', '"'));
		MowblyListFragment list = (MowblyListFragment) app.activity().getActiveFragment();
		View root = list.getView();
		framework(app, "refreshList");
		ListView rows = root.findViewById(R.id.clist);
		// Ten rows: four section headers and six items, ordered #, A, B, C.
		assertEquals("[#, 7up, A, apple, Avocado, B, banana, C, Cherry, cranberry]", texts(rows));

		// A touch on the index's last letter selects its section.
		View index = root.findViewById(R.id.sideIndex);
		assertEquals("[#, A, B, C]", texts(index));
		// y = height - 1 is the index's bottom edge, which is the last letter, C. Counting #0,
		// 7up1, A2, apple3, Avocado4, B5, banana6 puts C's header at row 7.
		index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, index.getHeight() - 1, 0));
		assertEquals(7, rows.getSelectedItemPosition());

		framework(app, "toggleSearch");
		EditText search = root.findViewById(R.id.searchEditText);
		assertEquals(View.VISIBLE, search.getVisibility());
		// While searching, the side index is hidden.
		assertEquals(View.GONE, index.getVisibility());
		search.setText("cra");
		// Filtering finishes later, so the loop idles up to 50 times until one row is left.
		for (int i = 0; i < 50 && rows.getAdapter().getCount() != 1; i++) {
			AppRunner.idle();
		}
		assertEquals("[cranberry]", texts(rows));
		framework(app, "toggleSearch");
		assertEquals(View.GONE, search.getVisibility());
		// Closing the search restores all ten rows.
		assertEquals(10, rows.getAdapter().getCount());
	}

	/** Calls the framework feature as the page does; these calls answer nothing. */
	private static void framework(AppRunner app, String method) {
		// No callback id is passed, and the page name fruits chooses which page the call belongs
		// to.
		Mowbly.getFeatureBinder().invoke("framework", method, "{}", null, "fruits");
		// Ten rounds of idling and 50 ms of main-looper time let the posted list work run.
		for (int i = 0; i < 10; i++) {
			AppRunner.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** What each row shows (a section's letter, an item's title) or each index label. */
	private static String texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				// An item row is a ViewGroup whose second child's first child holds the title. A
				// section header is a plain TextView and is read directly.
				if (row instanceof ViewGroup) {
					row = ((ViewGroup) ((ViewGroup) row).getChildAt(1)).getChildAt(0);
				}
				texts.add(((TextView) row).getText().toString());
			}
		} else {
			// The side index is a ViewGroup of one TextView per letter.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.add(((TextView) ((ViewGroup) view).getChildAt(i)).getText().toString());
			}
		}
		return texts.toString();
	}
}
