/*
 * Ties a background JS task to one page and reports the task's status and progress to that page by
 * running JavaScript callbacks on it. toJson records only the page name, not the page view.
 */
package com.quadaza.mowbly.android.background;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.event.EventListener;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageView;
import com.google.gson.JsonObject;

public class BackgroundJSTaskListener implements EventListener
{
	private BackgroundJSTask mTask;
	private String mPageName;
	private PageView mPage;

	public BackgroundJSTaskListener(BackgroundJSTask task, String pageName)
	{
		mTask = task;
		mPageName = pageName;
		// The page view is looked up once, here. If no activity is open or the page is not cached,
		// mPage stays null and both publish methods do nothing.
		PageActivity activity = Mowbly.getPageActivity();
		if (activity != null) {
			mPage = activity.getPageViewsCache().get(pageName);
		}
	}

	public String getPageName()
	{
		return mPageName;
	}

	/**
	 * Informs the page about the status change of the task.
	 */
	public void publishStatusChange()
	{
		if (mPage != null) {
			mPage.loadJavascript("__mowbly__._onBackgroundJSTaskStatusChange(" + 
					Mowbly.getGson().toJson(mTask.getName()) + "," + mTask.getStatus().getValue() + ");");
		}
	}

	/**
	 * Publishes progress of the task.
	 * 
	 * @param message Progress message to be fired.
	 */
	public void publishProgress(String message)
	{
		if (mPage != null) {
			// Unlike the name, the message is inserted without escaping, so callers must pass a
			// JavaScript expression such as a JSON-encoded value.
			mPage.loadJavascript("__mowbly__._onBackgroundJSTaskProgressChange(" +
					Mowbly.getGson().toJson(mTask.getName()) + "," + message + ");");
		}
	}

	public JsonObject toJson()
	{
		JsonObject jListener = new JsonObject();
		jListener.addProperty("page", mPageName);
		return jListener;
	}

}
