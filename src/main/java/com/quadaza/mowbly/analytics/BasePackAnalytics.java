package com.quadaza.mowbly.analytics;

import com.quadaza.mowbly.pack.Pack;

import org.json.JSONObject;

public class BasePackAnalytics implements PackAnalytics {

	protected Pack mPack;
	protected JSONObject mPackLaunches;
	protected long mPackTotalDocumentsSize;

	public BasePackAnalytics(Pack pack) {
		mPack = pack;
	}

	public void setPackUsage(JSONObject packUsage) {
		mPackLaunches = packUsage;
	}

	public void setPackTotalDocumentsSize(long totalDocumentsSize) {
		mPackTotalDocumentsSize = totalDocumentsSize;
	}

	public Pack getPack() {
		return mPack;
	}

	public JSONObject getPackUsage() {
		return mPackLaunches;
	}

	public long getPackTotalDocumentsSize() {
		return mPackTotalDocumentsSize;
	}

	/**
	 * Reads "no_of_launches" from the usage set by setPackUsage. Gives 0 when no usage was set,
	 * the key is missing, or the value cannot be read as an int.
	 */
	public int getPackLaunches() {
		if(mPackLaunches != null) {
			return mPackLaunches.optInt("no_of_launches", 0);
		}
		return 0;
	}

	/**
	 * Null both when no usage was set and when the usage has no "pages" object.
	 */
	public JSONObject getPageLaunches() {
		if(mPackLaunches != null) {
			return mPackLaunches.optJSONObject("pages");
		}
		return null;
	}

}
