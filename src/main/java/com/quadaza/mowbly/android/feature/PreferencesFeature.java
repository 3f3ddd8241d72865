/*
 * Saves a preferences string through the preference service, then pushes it to the pages in the
 * left and right hamburger menus by calling their JavaScript handler. The store happens on the
 * calling thread while the notification is posted to the UI thread, so commit returns before the
 * pages are told.
 */
package com.quadaza.mowbly.android.feature;

import android.app.Activity;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.ui.PageView;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;

public class PreferencesFeature extends BaseFeature 
{
	public static final String NAME = "preferences";
	
	public PreferencesFeature() 
	{
		super(NAME);
	}
	
	@Method(args = {@Argument(name = "preferences", type = String.class)}, async = false)
	public Response commit(final String preferences) 
	{
		PreferenceService preferenceService = (Mowbly.getPreferenceService());
		preferenceService.setMowblyPreferences(preferences);
		notifyPreferencesUpdated(preferences);
		return new Response();
	}
	
	protected void notifyPreferencesUpdated(final String preferences)
	{
		final Activity activity = ((FeatureBinder)binder).getActivity();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Either menu may be absent or may not yet have a page view; in both cases it is
				// skipped.
				PageFragment fragment = 
					((PageActivity)activity).getLeftHamburgerFragment();
				if(fragment != null)
				{
					PageView pv = fragment.getPageView();
					if(pv != null)
					{
						// The string is inserted into the script unchanged, so it must be a valid
						// JavaScript expression: {"a":1} produces
						// __mowbly__._onPreferencesUpdate({"a":1}).
						pv.loadJavascript("__mowbly__._onPreferencesUpdate("+preferences+")");
					}
				}
				
				fragment = 
					((PageActivity)activity).getRightHamburgerFragment();
				if(fragment != null)
				{
					PageView pv = fragment.getPageView();
					if(pv != null)
					{
						pv.loadJavascript("__mowbly__._onPreferencesUpdate("+preferences+")");
					}
				}
			}
		});
	}
}
