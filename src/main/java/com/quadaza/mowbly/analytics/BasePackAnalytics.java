/*
 * Pairs a pack with its usage JSON and the total size of its documents, both set after
 * construction. The launch count and page data are read from the usage object, so before
 * setPackUsage runs they are 0 and null.
 */
package com.quadaza.mowbly.analytics;

import com.quadaza.mowbly.pack.Pack;

import org.json.JSONObject;

public class BasePackAnalytics implements PackAnalytics {

	protected Pack mPack;
	protected JSONObject mPackUsage;
	protected long mPackTotalDocumentsSize;

	public BasePackAnalytics(Pack pack) {
		mPack = pack;
	}

	public void setPackUsage(JSONObject packUsage) {
		mPackUsage = packUsage;
	}

	public void setPackTotalDocumentsSize(long totalDocumentsSize) {
		mPackTotalDocumentsSize = totalDocumentsSize;
	}

	public Pack getPack() {
		return mPack;
	}

	public JSONObject getPackUsage() {
		return mPackUsage;
	}

	public long getPackTotalDocumentsSize() {
		return mPackTotalDocumentsSize;
	}

	public int getPackLaunches() {
		if(mPackUsage != null) {
			// optInt also returns 0 when the key is missing or cannot be read as a number.
			return mPackUsage.optInt("no_of_launches", 0);
		}
		return 0;
	}

	public JSONObject getPageLaunches() {
		if(mPackUsage != null) {
			// optJSONObject returns null when "pages" is absent or is not an object.
			return mPackUsage.optJSONObject("pages");
		}
		return null;
	}

}
