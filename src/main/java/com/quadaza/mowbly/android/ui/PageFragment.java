/*
 * Runs one page inside a PageView and exposes the feature binder to its script. The view comes
 * from the activity's cache or is created and loaded. Loading ends in onPageLoad, which sends the
 * page context and then the open data. Returning to the page after a child closes goes through
 * onPageReopen(true), which delivers the child's result. Each script call goes through
 * PageView.loadJavascript.
 */
package com.quadaza.mowbly.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.page.PageEventHandler;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.google.gson.JsonObject;

/**
 * Shows a page in its PageView and passes the page's events to its script.
 */
public class PageFragment extends Fragment implements PageEventHandler {

	protected Page page;
	protected PreferenceService preferenceService;
	protected String finalUrl;
	protected PageView pageView;
	protected PageActivity activity;
	/**
	 * Becomes true after the first onCreateView, so a cached view gets its open data only on first
	 * show. Later view rebuilds rely on close to send the reopen.
	 */
	private boolean opened = false;

	public PageFragment() {
		super();
		// Taken in the constructor, so Mowbly's preference service must exist before any page
		// fragment is made.
		preferenceService = Mowbly.getPreferenceService();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast means this fragment can only attach to a PageActivity.
		this.activity = (PageActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// PageActivity.createPageFragment sets this argument, and onCreate reads it before any
		// view is made.
		page = (Page) getArguments().getParcelable("page");
		finalUrl = page.getUrl();
	}

	/**
	 * Reuses the page's cached view, or makes and loads a new one. A cached view is already
	 * loaded, so on first show the page is told it was opened.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pageView = activity.getPageViewsCache().get(page.getName());
		boolean cached = pageView != null;
		if (!cached) {
			pageView = Mowbly.createPageView();
			activity.getPageViewsCache().put(page.getName(), pageView);
		}
		ViewGroup parent = (ViewGroup) pageView.getParent();
		if (parent != null) {
			// A view can have only one parent, so a cached view still held by an earlier container
			// is detached first.
			parent.removeView(pageView);
		}
		pageView.setEventHandler(this);
		FeatureBinder binder = activity.getBinder();
		// The binder is added again on every view creation, under the binder's own name, so the
		// page script can call it.
		pageView.addJavascriptInterface(binder, binder.getName());
		if (!cached) {
			// A new view loads its url, and onPageLoad sends the data once loading finishes.
			pageView.load(finalUrl);
		} else if (!opened) {
			onPageReopen(false);
		}
		opened = true;
		return pageView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Saved under the page name, and PageActivity.close removes it.
		activity.getSupportFragmentManager().putFragment(activity.fragmentsBundle, page.getName(), this);
	}

	public Page getPage() {
		return page;
	}

	public PageView getPageView() {
		return pageView;
	}

	public JsonObject getPageContext() {
		JsonObject context = new JsonObject();
		context.addProperty("pageName", page.getName());
		context.add("preferences", getPreferences());
		context.addProperty("network", Mowbly.getNetworkService().isConnected());
		Page parent = page.getParentPage();
		// Written as JSON null when the page has no parent.
		context.addProperty("pageParent", parent == null ? null : parent.getName());
		return context;
	}

	protected JsonObject getPreferences() {
		return preferenceService.getMowblyPreferences();
	}

	@Override
	public void onPageLoad() {
		pageView.loadJavascript("__mowbly__._onPageLoad(" + getPageContext().toString() + ")");
		// The open data is sent only after the context, so _pageOpened always follows _onPageLoad.
		onPageReopen(false);
	}

	/**
	 * Hands the page its open data, or on return from a child page the child's result. Each is
	 * given once; text that is not a JSON object is quoted.
	 */
	@Override
	public void onPageReopen(boolean poppedFromStack) {
		String data;
		if (poppedFromStack) {
			data = page.getResult();
			// Cleared so that the same result is never delivered twice.
			page.setResult(null);
		} else {
			data = page.getData();
			page.setData(null);
		}
		if (data == null) {
			data = "{}";
		} else if (!data.startsWith("{")) {
			// For example, abc becomes 'abc', while {"a":1} stays as it is, and a missing value
			// becomes {}.
			data = "'" + data + "'";
		}
		JsonObject context = getPageContext();
		// addProperty stores this as a JSON string, so the page gets text such as "{}" or "'abc'"
		// and interprets it itself.
		context.addProperty("data", data);
		context.addProperty("waitingForResult", poppedFromStack);
		pageView.loadJavascript("__mowbly__._pageOpened(" + context.toString() + ");");
	}

	@Override
	public void onPagePause(boolean isFinishing) {
	}

	@Override
	public void onDeviceBackPressed() {
		activity.close(false);
	}

	@Override
	public void onCallbackReceive(String callbackId, String result, boolean keep) {
		// With no callback id, the result is itself the script to run.
		if (callbackId != null) {
			// The result is placed into the script as is, so it must already be a JSON or script
			// literal.
			pageView.loadJavascript("__mowbly__.__CallbackClient.onreceive('" + callbackId + "', " + result + ", " + keep + ");");
		} else {
			pageView.loadJavascript(result);
		}
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		int startIndex = failingUrl.lastIndexOf("/", failingUrl.lastIndexOf("/") - 1);
		String failedPageUrl = failingUrl.substring(startIndex);
		String appDir = Mowbly.getFileService().getAppDir().getAbsolutePath();
		// This fills the page-not-found url with the application folder and that path, then adds
		// &code=-2&desc=... for the error.
		pageView.loadUrl(String.format(pageView.getPNFUrl() + "&code=" + errorCode + "&desc=" + description, appDir, failedPageUrl));
	}
}
