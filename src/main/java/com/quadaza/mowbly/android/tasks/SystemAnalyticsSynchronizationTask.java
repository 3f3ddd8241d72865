/*
 * Background task that pushes the collected analytics through the tracker and ignores any
 * IOException.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.analytics.AnalyticsTracker;

import java.io.IOException;

public class SystemAnalyticsSynchronizationTask extends AsyncTask<Void, Void, Void> {

	protected AnalyticsTracker mAnalyticsTracker;
	
	public SystemAnalyticsSynchronizationTask(AnalyticsTracker analyticsTracker) {
		mAnalyticsTracker = analyticsTracker;
	}
	
	/**
	 * Subclasses call this directly so they can react to the IOException that doInBackground
	 * swallows.
	 */
	protected void pushAnalytics() throws IOException {
		mAnalyticsTracker.pushAnalytics();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			pushAnalytics();
		} catch (IOException ex) {
		}

		return null;
	}
}
