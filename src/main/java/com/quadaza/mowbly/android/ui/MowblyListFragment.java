/*
 * Shows the rows of a SQLite query as an alphabetically sectioned list under a page view, with a
 * side letter index and a search bar. doRefreshDatasource runs dbQuery against dbPath and turns
 * each result row into a JSON object for the adapter. resetAdapter then groups those objects by
 * the first character of the first title key, and updateIndex draws one label per group. Touches
 * and scrolls on the index map a y position to a group and scroll the list to it. Typing three or
 * more characters filters rows by substring, and onCreateView must run first because every other
 * method reads rootView and adapter.
 */
package com.quadaza.mowbly.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.DatabaseFeature;
import com.quadaza.mowbly.android.util.GsonUtils;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("ClickableViewAccessibility")
public class MowblyListFragment extends EnterprisePageFragment {

	protected final static Logger logger = Logger.getLogger();
	protected final static String TAG = "MowblyList";

	/**
	 * Path handed to DatabaseFeature.DatabaseHelper and query run with no bind arguments; both
	 * must be set before doRefreshDatasource.
	 */
	private String dbPath = null;
	private String dbQuery = null;
	/**
	 * Only titles[0] is read here, as the JSON key whose first character decides each row's
	 * section.
	 */
	private String[] titles = null;
	private String[] subtitles = null;
	private String leftImage = null;
	private String rightImage = null;
	private boolean rightAction = false;
	private Typeface typeface = null;
	private boolean showIndex = true;
	private int sideIndexHeight;
	/**
	 * Static, so the last index touch position is shared by every instance of this fragment; the
	 * gesture listener moves it by scroll distances.
	 */
	private static float sideIndexX;
	private static float sideIndexY;
	private MowblyListAdapter adapter;
	private View rootView;
	/**
	 * Number of letter groups from the last updateIndex; displayListItem divides the index height
	 * by it, not by the number of labels drawn.
	 */
	private int indexListSize;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The notify argument is not forwarded: the delayed call always passes true.
	 */
	public void refreshDatasource(boolean notify) {

		EditText searchBar = (EditText) rootView
				.findViewById(R.id.searchEditText);
		MowblyTextWatcher tw = (MowblyTextWatcher) searchBar.getTag();
		// A non-null prev means a filter is active, so clearing the text would make the watcher
		// call resetAdapter on old data; preventReset makes it skip that single reset.
		if (tw.prev != null) {
			tw.preventReset = true;
		}
		searchBar.setText(MowblyListAdapter.EMPTY);

		// The reload runs 130 ms later on the calling thread's looper, after the cleared search
		// text has been handled.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				doRefreshDatasource(true);
			}
		}, 130);
	}

	/**
	 * When the query throws SQLException, data stays null and the adapter keeps its previous data,
	 * but the rows and the index are still rebuilt from it.
	 */
	public void doRefreshDatasource(boolean notify) {

		DatabaseFeature.DatabaseHelper dbHelper = new DatabaseFeature.DatabaseHelper(getActivity(),
				dbPath, 1);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		JsonArray data = null;
		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(dbQuery, new String[] {});
			data = getCursorAsJson(cursor);
			if (cursor != null) {
				cursor.close();
			}
		} catch (SQLException sqe) {
			logger.error(TAG, "Error loading MowblyList - " + sqe.getLocalizedMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
			dbHelper.close();
		}

		if (data != null) {
			adapter.setData(data);
		}
		adapter.setClfrag(this);
		resetAdapter(notify);
		updateIndex();
	}

	/**
	 * Assumes data is sorted by titles[0]: a letter that appears in two separate runs gets two
	 * headers, and sections keeps only the later one. Every item needs a non-empty string under
	 * that key.
	 */
	public void resetAdapter(boolean notify) {
		// Create Rows

		// Use only the first title key for sections
		String titleKey = titles[0];

		JsonArray data = adapter.getData();

		int num = data.size();
		List<Object[]> alphabets = new ArrayList<Object[]>();
		HashMap<String, Integer> sections = new HashMap<String, Integer>();
		int start = 0;
		String previousLetter = null;
		Pattern numberPattern = Pattern.compile("[0-9]");
		List<MowblyListAdapter.Row> rows = new ArrayList<MowblyListAdapter.Row>();

		Object[] tmpIndexItem = null;

		// Trace for "Apple", "Avocado", "Banana": rows become [A, Apple, Avocado, B, Banana],
		// alphabets [["A",0,2],["B",3,4]], sections {A:0, B:3}. Each range starts at its header
		// row and includes the last item.
		for (int i = 0; i < num; i++) {
			JsonObject item = data.get(i).getAsJsonObject();
			String title = item.get(titleKey).getAsString();
			// Upper-cased, so "a" and "A" share one group and the index letters find their sections.
			String firstLetter = title.substring(0, 1).toUpperCase(Locale.UK);

			// Only a leading digit is folded into "#". Any other character keeps its own group.
			if (numberPattern.matcher(firstLetter).matches()) {
				firstLetter = "#";
			}

			// Group the rows alphabetically
			if (previousLetter != null && !firstLetter.equals(previousLetter)) {
				int end = rows.size() - 1;
				tmpIndexItem = new Object[3];
				tmpIndexItem[0] = previousLetter.toUpperCase(Locale.UK);
				tmpIndexItem[1] = start;
				tmpIndexItem[2] = end;
				alphabets.add(tmpIndexItem);
				start = end + 1;
			}

			if (!firstLetter.equals(previousLetter)) {
				rows.add(new MowblyListAdapter.Section(firstLetter));
				// Maps the letter to its header's row index, which displayListItem passes to
				// setSelection.
				sections.put(firstLetter, start);
			}

			rows.add(new MowblyListAdapter.Item(item));
			previousLetter = firstLetter;
		}

		// The last group is never closed inside the loop, so it is added here; with no data,
		// alphabets stays empty.
		if (previousLetter != null) {
			tmpIndexItem = new Object[3];
			tmpIndexItem[0] = previousLetter.toUpperCase(Locale.UK);
			tmpIndexItem[1] = start;
			tmpIndexItem[2] = rows.size() - 1;
			alphabets.add(tmpIndexItem);
		}

		adapter.setRows(rows);
		adapter.setAlphabets(alphabets);
		adapter.setSections(sections);
		if (notify) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each result row becomes one JSON object keyed by column name, so a duplicated column name
	 * keeps the later column's value. An empty result gives an empty array.
	 */
	private JsonArray getCursorAsJson(Cursor cursor) {
		String[] names = cursor.getColumnNames();
		GsonUtils gsonUtils = Mowbly.getGsonUtils();
		JsonArray rows = new JsonArray();
		JsonObject row = null;
		int j = 0;
		int i = 0;
		boolean hasItem = cursor.moveToFirst();
		while (hasItem) {
			row = new JsonObject();
			j = cursor.getColumnCount();
			for (i = 0; i < j; i++) {
				row.add(names[i],
						gsonUtils.getJsonElement(getValueByType(cursor, i)));
			}
			rows.add(row);
			hasItem = cursor.moveToNext();
		}
		return rows;
	}

	/**
	 * Reads the storage type of the current cell from the SQLiteCursor's window, so the cursor
	 * must be a SQLiteCursor. Integers become Long, reals Double, blobs byte arrays, SQL NULL
	 * null, and any other type a String.
	 */
	private Object getValueByType(Cursor cursor, int i) {
		SQLiteCursor sqLiteCursor = (SQLiteCursor) cursor;
		CursorWindow cursorWindow = sqLiteCursor.getWindow();
		int pos = cursor.getPosition();
		return (cursorWindow.isNull(pos, i)) ? null : (cursorWindow
				.isLong(pos, i)) ? cursor.getLong(i)
				: (cursorWindow.isFloat(pos, i)) ? cursor.getDouble(i)
						: (cursorWindow.isString(pos, i)) ? cursor.getString(i)
								: (cursorWindow.isBlob(pos, i)) ? cursor
										.getBlob(i) : cursor.getString(i);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		EnterprisePageActivity epa = (EnterprisePageActivity) getActivity();
		String pageName = page.getName();

		// Check if rootView is cached during forward/backward navigation
		rootView = epa.getMowblyListViewFromCache(pageName);
		adapter = epa.getMowblyListAdapterFromCache(pageName);

		if (adapter == null) {
			adapter = new MowblyListAdapter();
			adapter.setClfrag(this);
			epa.putMowblyListAdapterInCache(pageName, adapter);
		} else if (adapter.getRows().size() != adapter.getData().size()) {
			//TODO: Reset adapter if mapping is changed
		}

		if (rootView != null) {
			// Remove root view from its existing parent
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}

			// Remove existing child from root view and add PageView as child
			LinearLayout r = (LinearLayout) rootView
					.findViewById(R.id.listweb);
			r.removeAllViews();
			// The page view is recreated on every call, while the list around it is reused.
			PageView p = (PageView) super.onCreateView(inflater, container,
					savedInstanceState);
			r.addView(p);
		} else {
			rootView = inflater.inflate(R.layout.list_alphabet, container,
					false);

			((PageActivity) this.getActivity())
					.setmGestureDetector(new GestureDetector(this.getActivity(),
							new SideIndexGestureListener()));

			ListView listView = (ListView) rootView.findViewById(R.id.clist);

			listView.setAdapter(adapter);

			EditText searchBar = (EditText) rootView
					.findViewById(R.id.searchEditText);
			searchBar.setVisibility(View.GONE);
			searchBar
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (!hasFocus) {
								hideSoftKeyboard();
							}
						}
					});
			MowblyTextWatcher tw = new MowblyTextWatcher();
			searchBar.addTextChangedListener(tw);
			// Stored as the tag so refreshDatasource can reach this watcher's prev and
			// preventReset.
			searchBar.setTag(tw);

			LinearLayout r = (LinearLayout) rootView
					.findViewById(R.id.listweb);
			PageView p = (PageView) super.onCreateView(inflater, container,
					savedInstanceState);
			r.addView(p);

			// Called before layout, when the index height is usually 0, so all letters are drawn
			// at first.
			updateIndex();
			epa.putMowblyListViewInCache(pageName, rootView);
		}

		LinearLayout sideIndex = (LinearLayout) rootView
				.findViewById(R.id.sideIndex);

		if (!showIndex) {
			sideIndex.setVisibility(View.GONE);
		} else {
			sideIndex.setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	/**
	 * Needs rootView and adapter from onCreateView. The touch listener is only installed when at
	 * least one group exists.
	 */
	public void updateIndex() {
		LinearLayout sideIndex = (LinearLayout) rootView
				.findViewById(R.id.sideIndex);
		sideIndex.removeAllViews();

		List<Object[]> alphabets = adapter.getAlphabets();
		indexListSize = alphabets.size();
		if (indexListSize >= 1) {
			// Allows about 20 pixels per label. The group count is halved until it fits, and delta
			// is the integer stride between shown letters. Example: 26 groups and a 300 px index
			// give max 15, then 26 becomes 13, so delta is 2 and labels 1, 3, …, 25 appear. At
			// height 0, 26 halves down to 0 and delta falls back to 1.
			int indexMaxSize = (int) Math.floor(sideIndex.getHeight() / 20);
			double delta;
			int tmpIndexListSize = indexListSize;
			while (tmpIndexListSize > indexMaxSize) {
				tmpIndexListSize = tmpIndexListSize / 2;
			}
			if (tmpIndexListSize > 0) {
				delta = indexListSize / tmpIndexListSize;
			} else {
				delta = 1;
			}

			for (double i = 1; i <= indexListSize; i = i + delta) {
				Object[] tmpIndexItem = alphabets.get((int) i - 1);
				String tmpLetter = tmpIndexItem[0].toString();

				TextView tmpTV = new TextView(this.getActivity());
				tmpTV.setText(tmpLetter);
				tmpTV.setGravity(Gravity.CENTER);
				tmpTV.setTextSize(10);
				tmpTV.setTypeface(typeface);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				tmpTV.setLayoutParams(params);
				tmpTV.setTextColor(Color.rgb(43, 90, 84));
				sideIndex.addView(tmpTV);
			}

			sideIndexHeight = sideIndex.getHeight();

			sideIndex.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					sideIndexX = event.getX();
					sideIndexY = event.getY();
					displayListItem();
					// Returning false lets the touch reach other listeners, which may feed the
					// gesture detector.
					return false;
				}
			});
		}
	}

	/**
	 * The stored y is mapped proportionally over all groups, even the ones with no label shown.
	 * Example: height 260 with 26 groups gives 10 px each, so y = 35 selects group 3, the fourth.
	 * With zero groups the per-item size is infinite, the position is 0, and the size check skips
	 * the scroll.
	 */
	public void displayListItem() {
		LinearLayout sideIndex = (LinearLayout) rootView
				.findViewById(R.id.sideIndex);
		sideIndexHeight = sideIndex.getHeight();
		// Scroll list items
		double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;
		int itemPosition = (int) (sideIndexY / pixelPerIndexItem);

		List<Object[]> alphabets = adapter.getAlphabets();
		HashMap<String, Integer> sections = adapter.getSections();

		if (itemPosition < alphabets.size()) {
			int subitemPosition = sections
					.get(alphabets.get(itemPosition)[0]);

			ListView listView = (ListView) rootView.findViewById(R.id.clist);
			listView.setSelection(subitemPosition);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public void toggleSearch() {
		int v = rootView.findViewById(R.id.searchEditText).getVisibility();
		EditText searchBar = (EditText) rootView
				.findViewById(R.id.searchEditText);
		View sideIndex = rootView.findViewById(R.id.sideIndex);

		// Opening clears any old query and hides the index while searching. Closing restores the
		// index only if showIndex, and rebuilds the grouped rows when a query had been typed.
		if (v == View.GONE) {
			searchBar.setText(MowblyListAdapter.EMPTY);

			sideIndex.setVisibility(View.GONE);
			searchBar.setVisibility(View.VISIBLE);
			searchBar.requestFocus(View.FOCUS_DOWN);

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
		} else {
			hideSoftKeyboard();
			searchBar.setVisibility(View.GONE);
			if (showIndex) {
				sideIndex.setVisibility(View.VISIBLE);
			}
			if (!TextUtils.isEmpty(searchBar.getText())) {
				resetAdapter(true);
				searchBar.setText(MowblyListAdapter.EMPTY);
			}
		}
	}

	public void hideSoftKeyboard() {
		// activity is a field outside this class; the keyboard is left alone once that activity is
		// null or finishing.
		if (activity != null && !activity.isFinishing()) {
			EditText searchBar = (EditText) rootView
					.findViewById(R.id.searchEditText);
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
		}
	}

	public String getDbPath() {
		return dbPath;
	}

	public void setDbPath(String dbPath) {
		this.dbPath = dbPath;
	}

	public String getDbQuery() {
		return dbQuery;
	}

	public void setDbQuery(String dbQuery) {
		this.dbQuery = dbQuery;
	}

	public String[] getTitles() {
		return titles;
	}

	public void setTitles(String[] titles) {
		this.titles = titles;
	}

	public String[] getSubtitles() {
		return subtitles;
	}

	public void setSubtitles(String[] subtitles) {
		this.subtitles = subtitles;
	}

	public String getLeftImage() {
		return leftImage;
	}

	public void setLeftImage(String leftImage) {
		this.leftImage = leftImage;
	}

	public String getRightImage() {
		return rightImage;
	}

	public void setRightImage(String rightImage) {
		this.rightImage = rightImage;
	}

	public boolean isRightAction() {
		return rightAction;
	}

	public void setRightAction(boolean rightAction) {
		this.rightAction = rightAction;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	public boolean isShowIndex() {
		return showIndex;
	}

	public void setShowIndex(boolean showIndex) {
		this.showIndex = showIndex;
	}

	public class SideIndexGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {

			// The scroll distance is the previous point minus the current one, so subtracting it
			// moves the stored point to the finger's new position. Negative coordinates do not
			// scroll.
			sideIndexX = sideIndexX - distanceX;
			sideIndexY = sideIndexY - distanceY;

			if (sideIndexX >= 0 && sideIndexY >= 0) {
				displayListItem();
			}

			return super.onScroll(e1, e2, distanceX, distanceY);
		}
	}

	public class MowblyTextWatcher implements TextWatcher {

		/**
		 * Last query that triggered filtering, or null when the full grouped list is showing.
		 */
		protected String prev = null;
		protected boolean preventReset = false;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String q = s.toString();
			// Example: typing "app" filters, deleting to "ap" restores the full list once, and
			// deleting on to "a" does nothing more because prev is already null.
			if (q.length() >= 3) {
				prev = q;
				adapter.getFilter().filter(q);
			} else if (prev != null) {
				prev = null;
				if (!preventReset) {
					resetAdapter(true);
				} else {
					// Skip only the reset triggered by a datasource refresh
					preventReset = false;
				}
			}
		}
	}

	@SuppressLint("DefaultLocale")
	public class MowblyListFilter extends Filter {

		@Override
		protected void publishResults(CharSequence constraint, FilterResults filteredResults) {

			// Filtered results hold only Item rows with no section headers, so alphabets and
			// sections still describe the unfiltered rows.
			if (filteredResults.count == 0) {
				adapter.setRows(new ArrayList<MowblyListAdapter.Row>());
				adapter.notifyDataSetChanged();
			} else {
				@SuppressWarnings("unchecked")
				List<MowblyListAdapter.Row> values = (List<MowblyListAdapter.Row>) filteredResults.values;
				adapter.setRows(values);
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

			FilterResults results = new FilterResults();
			List<MowblyListAdapter.Row> rows = new ArrayList<MowblyListAdapter.Row>();
			
			// Matches against the row's whole JSON text, keys and quotes included, so a query that
			// occurs in a column name matches every row.
			String s = constraint.toString().toLowerCase();
			JsonArray data = adapter.getData();
			for (int i = 0; i < data.size(); i++) {
				JsonElement item = data.get(i);
				String itemString = item.toString();
				if(itemString.toLowerCase().contains(s)) {
					rows.add(new MowblyListAdapter.Item(item.getAsJsonObject()));
				}
			}
			results.count = rows.size();
			results.values = rows;
			return results;
		}

	}

	/**
	 * Returns a new filter each call, and each one works on this fragment's current adapter.
	 */
	public Filter getListFilter() {
		return new MowblyListFilter();
	}
}
