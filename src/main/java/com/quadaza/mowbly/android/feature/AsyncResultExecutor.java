package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.feature.Feature;
import com.quadaza.mowbly.feature.Response;

/**
 * Generic wrapper class that can be used by native or "async" feature methods
 * that take an additional "callbackId" parameter so as to pass back result from
 * running on a background thread / asynchronously.
 * 
 */
public class AsyncResultExecutor {

	FeatureBinder binder;
	String callbackId;
	Feature feature;

	public AsyncResultExecutor(FeatureBinder binder, String callbackId,
			Feature feature) {
		this.binder = binder;
		this.callbackId = callbackId;
		this.feature = feature;
	}

	/**
	 * The result is delivered on the UI thread. The binder's activity must be an
	 * EnterprisePageActivity, and the calling page name is read only when the Runnable runs.
	 */
	public void executeResult(final Response r) {
		EnterprisePageActivity pageActivity = (EnterprisePageActivity) binder
				.getActivity();
		pageActivity.runOnUiThread(new Runnable() {
			public void run() {
				binder.onAsyncMethodResult(callbackId, r,
						feature.getCallingPageName());
			}
		});
	}
}
