/*
 * Page-callable feature named "ui" that shows and hides one modal progress dialog over the page's
 * activity. Both methods are synchronous and return an empty Response at once. The dialog work is
 * posted to the UI thread, so it may happen after the call has returned. The progressDialog field
 * is the only shared state: showProgress replaces the dialog it holds and hideProgress clears it.
 */
package com.quadaza.mowbly.android.feature;

import android.app.ProgressDialog;

import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;

public class UIFeature extends BaseFeature
{
	public static final String NAME = "ui";

	/** The progress dialog on screen, touched only on the UI thread. */
	private ProgressDialog progressDialog;

	public UIFeature()
	{
		super(NAME);
	}

	@Method(args =
	{ @Argument(name = "title", type = String.class), @Argument(name = "message", type = String.class) }, async = false)
	public Response showProgress(final String title, final String message)
	{
		// Casts binder to FeatureBinder, so this feature works only when bound through one.
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Dismissing first stops a second showProgress from stacking a new dialog over one
				// that nothing holds any more.
				dismiss();
				// The last argument makes the dialog indeterminate, a spinner with no percentage.
				progressDialog = ProgressDialog.show(activity, title, message, true);
			}
		});
		return new Response();
	}

	/** Dismisses the progress dialog, if any; callable from any thread. */
	@Method(args = {}, async = false)
	public Response hideProgress()
	{
		PageActivity activity = ((FeatureBinder) binder).getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					dismiss();
				}
			});
		}
		return new Response();
	}

	private void dismiss()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			// Clearing the field makes a later dismiss do nothing and drops the reference to the
			// closed dialog.
			progressDialog = null;
		}
	}
}
