/*
 * Read-only usage figures for one pack: its launch count, its per-page launches and the total size
 * of its documents.
 */
package com.quadaza.mowbly.analytics;

import com.quadaza.mowbly.pack.Pack;

import org.json.JSONObject;

public interface PackAnalytics {
	public Pack getPack();
	public int getPackLaunches();
	/**
	 * @return the launches of each page, or null.
	 */
	public JSONObject getPageLaunches();
	public long getPackTotalDocumentsSize();
}
