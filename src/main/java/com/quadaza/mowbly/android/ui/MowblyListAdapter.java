/*
 * Turns the fragment's rows into list views, where each position holds a Section or an Item. A
 * Section is drawn as a grey, bold letter header. An Item is drawn as a left image, a column with
 * title and subtitle, and a right image. The columns used, the typeface, the filter and the
 * right-image tap all come from the MowblyListFragment given to setClfrag, which must be set
 * before the list draws or filters. The setters replace each collection whole, and only rows
 * decide what is shown here.
 */
package com.quadaza.mowbly.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of a MowblyListFragment: section headers by first letter and data items. An item
 * shows its titles and subtitles, the values of those columns joined with a space. An image is
 * the file named by the column of that name, or by the configured value itself when the row has
 * no such column.
 */
public class MowblyListAdapter extends BaseAdapter implements Filterable {

	public static final String EMPTY = "";

	private MowblyListFragment clfrag;
	/**
	 * getCount, getItem and getView all index this one list, so a position means the same row in
	 * each.
	 */
	private List<Row> rows = new ArrayList<Row>();
	private JsonArray data = new JsonArray();
	private List<Object[]> alphabets = new ArrayList<Object[]>();
	private HashMap<String, Integer> sections = new HashMap<String, Integer>();

	public MowblyListAdapter() {
		super();
	}

	public static abstract class Row {
	}

	public static class Section extends Row {
		public final String letter;

		public Section(String letter) {
			this.letter = letter;
		}
	}

	public static class Item extends Row {
		public final JsonObject item;

		public Item(JsonObject item) {
			this.item = item;
		}
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// There are two view types, 0 for a Section and 1 for an Item. Because of this, a recycled
		// convertView is always of the row's own kind, and the casts in getView hold.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return rows.get(position) instanceof Section ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Row row = rows.get(position);
		Context context = parent.getContext();
		// This dereferences clfrag, which is why setClfrag must come before the first draw.
		Typeface typeface = clfrag.getTypeface();
		if (row instanceof Section) {
			TextView header = (TextView) convertView;
			if (header == null) {
				header = new TextView(context);
				// Sizes are in dp. At density 2.0 the header gets 20 px of padding left and right
				// and 4 px top and bottom.
				header.setPadding(dp(context, 10), dp(context, 2), dp(context, 10), dp(context, 2));
				header.setBackgroundColor(Color.LTGRAY);
				header.setTypeface(typeface, Typeface.BOLD);
			}
			header.setText(((Section) row).letter);
			return header;
		}

		LinearLayout view = (LinearLayout) convertView;
		if (view == null) {
			view = createItemView(context, typeface);
		}
		JsonObject item = ((Item) row).item;
		// createItemView fixes the child order: 0 is the left image, 1 is the text column with the
		// title and then the subtitle, and 2 is the right image.
		LinearLayout texts = (LinearLayout) view.getChildAt(1);
		((TextView) texts.getChildAt(0)).setText(join(item, clfrag.getTitles()));
		((TextView) texts.getChildAt(1)).setText(join(item, clfrag.getSubtitles()));
		setImage((ImageView) view.getChildAt(0), item, clfrag.getLeftImage());
		ImageView right = (ImageView) view.getChildAt(2);
		setImage(right, item, clfrag.getRightImage());
		// The click listener reads this tag at tap time, so a recycled view always sends the item
		// it shows now.
		right.setTag(item);
		return view;
	}

	private LinearLayout createItemView(Context context, Typeface typeface) {
		int size = dp(context, 40);
		int pad = dp(context, 6);
		LinearLayout view = new LinearLayout(context);
		view.setOrientation(LinearLayout.HORIZONTAL);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setPadding(pad, pad, pad, pad);

		// The left image is a fixed square, 40 dp on each side, added first so that getChildAt(0)
		// finds it.
		view.addView(new ImageView(context), new LinearLayout.LayoutParams(size, size));

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setPadding(pad, 0, pad, 0);
		TextView title = new TextView(context);
		title.setTextSize(16);
		title.setTypeface(typeface);
		TextView subtitle = new TextView(context);
		subtitle.setTextSize(13);
		subtitle.setTypeface(typeface);
		texts.addView(title);
		texts.addView(subtitle);
		// A zero width with weight 1 lets the text column take all the space left between the two
		// images.
		view.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		ImageView right = new ImageView(context);
		// The listener is attached only when the view is built, so the right-action setting is
		// read once for each view, not for each row bound to it.
		if (clfrag.isRightAction()) {
			// The page hears the tap as __mowbly__.on("rightAction", function (row) {...}).
			right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag's toString is the item's JSON text, which becomes the argument
					// literal of the fired event.
					clfrag.getPageView().loadJavascript("__mowbly__.fire('rightAction', " + v.getTag() + ");");
				}
			});
		}
		view.addView(right, new LinearLayout.LayoutParams(size, size));
		return view;
	}

	private static void setImage(ImageView image, JsonObject item, String key) {
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(key)) {
			// For example, key "icon" with item {"icon":"/x/a.png"} decodes /x/a.png. For an item
			// without an icon column, the path "icon" itself is decoded.
			bitmap = BitmapFactory.decodeFile(item.has(key) ? value(item, key) : key);
		}
		image.setImageBitmap(bitmap);
		// decodeFile answers null for a missing or unreadable file, so an unset or failed image is
		// hidden and takes no space.
		image.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
	}

	private static String join(JsonObject item, String[] keys) {
		List<String> values = new ArrayList<String>();
		for (String key : keys) {
			values.add(value(item, key));
		}
		// Only the ends are trimmed. With keys a, b, c and item {"a":"x","c":"z"}, the values are
		// "x", "" and "z", and the result is "x  z" with two spaces.
		return TextUtils.join(" ", values).trim();
	}

	/** A missing column or an SQL NULL reads as empty text. */
	private static String value(JsonObject item, String key) {
		JsonElement e = item.get(key);
		// A number comes back as its text, so 3 becomes "3".
		return e == null || e.isJsonNull() ? EMPTY : e.getAsString();
	}

	private static int dp(Context context, int dp) {
		// The result is truncated toward zero. For example, 40 dp at density 1.5 gives 60 px, and
		// 6 dp at 1.33 gives 7 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public Filter getFilter() {
		// Filtering is left wholly to the fragment.
		return clfrag.getListFilter();
	}

	public void setClfrag(MowblyListFragment clfrag) {
		this.clfrag = clfrag;
	}

	public List<Row> getRows() {
		return rows;
	}

	public void setRows(List<Row> rows) {
		this.rows = rows;
	}

	public JsonArray getData() {
		return data;
	}

	public void setData(JsonArray data) {
		this.data = data;
	}

	public List<Object[]> getAlphabets() {
		return alphabets;
	}

	public void setAlphabets(List<Object[]> alphabets) {
		this.alphabets = alphabets;
	}

	public HashMap<String, Integer> getSections() {
		return sections;
	}

	public void setSections(HashMap<String, Integer> sections) {
		this.sections = sections;
	}
}
