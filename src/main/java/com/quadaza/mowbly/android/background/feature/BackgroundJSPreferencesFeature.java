/*
 * Saves preferences sent from a background script and pushes them to whichever pages of the app's
 * activity are showing. commit stores the string through the preference service.
 * notifyPreferencesUpdated then passes it to the active page and the two hamburger pages as a
 * JavaScript callback.
 */
package com.quadaza.mowbly.android.background.feature;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.Argument;
import com.quadaza.mowbly.android.feature.Method;
import com.quadaza.mowbly.android.feature.PreferencesFeature;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.feature.Response;

public class BackgroundJSPreferencesFeature extends PreferencesFeature
{

	@Override
	@Method(args = { @Argument(name = "preferences", type = String.class) }, async = false)
	public Response commit(final String preferences)
	{
		PreferenceService preferenceService = Mowbly.getPreferenceService();
	    preferenceService.setMowblyPreferences(preferences);
	    notifyPreferencesUpdated(preferences);
	    return new Response();
	}

	/**
	 * The background binder has no activity: the pages are those of the app's activity, if it is
	 * open.
	 */
	@Override
	protected void notifyPreferencesUpdated(final String preferences) {
		final PageActivity pageActivity = Mowbly.getPageActivity();
		if (pageActivity == null) {
			return;
		}

		// Notify the active page and the left / right hamburger pages.
		pageActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This runs on the activity's UI thread. Each of the three fragments is checked
				// for null on its own, so a missing one does not stop the others from being
				// notified.
				PageFragment pageFragment = pageActivity.getActiveFragment();
				if (pageFragment != null) {
					// preferences is inserted as-is into the call, so it must be a valid
					// JavaScript expression such as a JSON object string.
					pageFragment.getPageView().loadJavascript("__mowbly__._onPreferencesUpdate(" + preferences + ")");
				}

				pageFragment = pageActivity.getLeftHamburgerFragment();
				if (pageFragment != null) {
					pageFragment.getPageView().loadJavascript("__mowbly__._onPreferencesUpdate(" + preferences + ")");
				}

				pageFragment = pageActivity.getRightHamburgerFragment();
				if (pageFragment != null) {
					pageFragment.getPageView().loadJavascript("__mowbly__._onPreferencesUpdate(" + preferences + ")");
				}
			}
		});
	}

}
