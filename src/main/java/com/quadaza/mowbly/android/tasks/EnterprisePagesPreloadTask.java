/*
 * Preloads page views for an enterprise app from a JSON array of objects that each hold "url" and
 * "name" strings. The background thread only reads the array. Each view is built, loaded, bound to
 * the activity's feature binder and cached by name on the UI thread, and only if its file exists
 * on disk. Nothing is preloaded without an active account or when there are no packs.
 * PreloadedPageEventHandler answers the loaded page's events by injecting JavaScript.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.page.PageEventHandler;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.ui.EnterprisePageFragment;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.ui.PageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;

public class EnterprisePagesPreloadTask extends AsyncTask<JsonArray, Void, Void> {

	private EnterprisePageActivity mActivity;
	public EnterprisePagesPreloadTask(EnterprisePageActivity activity){
		mActivity = activity;	}

	@Override
	protected Void doInBackground(JsonArray... pages) {

		UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		if(userAccount == null) return null;

		if(EnterpriseMowbly.getPackManager().getPacks().isEmpty()) return null;

		// Only the first array passed to execute is read.
		int count = pages[0].size();
		if(count > 0){
			final FeatureBinder binder = mActivity.getBinder();
			final String basePagePath =  Mowbly.getBasePagePath();

			for(int i = 0; i < count; i++){

				JsonObject oPage = pages[0].get(i).getAsJsonObject();
				final String url = oPage.get("url").getAsString();
				final String name = oPage.get("name").getAsString();

				//create pages
				mActivity.runOnUiThread(new Runnable(){
					public void run(){

						String pageUrl = getAbsoluteUrl(basePagePath + url);
						PageView pv = Mowbly.createPageView();
						File pageFile = new File(pv.getAbsoluteUrl(pageUrl).replace("file://", ""));
						if(pageFile.exists()){
							pv.setEventHandler(new PreloadedPageEventHandler(name, pv));
							pv.load(pageUrl);
							pv.addJavascriptInterface(binder, binder.getName());
							mActivity.getPageViewsCache().put(name, pv);
						}
					}
				});
			}
		}

		return null;
	}

	/**
	 * With account name u and client space s, a non-system URL /p/a.html becomes /u/s/p/a.html.
	 * With no active account the anonymous name is used instead.
	 */
	private String getAbsoluteUrl(String url) {
		if (!isSystemPage(url)) {
			UserAccount account = EnterpriseMowbly.getUserAccountManager()
					.getActiveAccount();
			String accountName = (account != null) ? account.getUsername()
					: EnterpriseMowbly.AnonymousName;
			String space = EnterpriseMowbly.getClientSpace();
			url = "/" + accountName + "/" + space + url;
		}
		return url;
	}

	/**
	 * A URL is a system page when it starts with any name in the application's system-level packs;
	 * an empty list makes no URL a system page.
	 */
	private boolean isSystemPage(String url) {
		// System Page
		EnterpriseMowbly em = ((EnterpriseMowbly) mActivity.getApplicationContext());
		ArrayList<String> packs = em.getSystemLevelPacks();
		for (int i = 0; i < packs.size(); i++) {
			String currentPackName = packs.get(i);
			if (url.startsWith(currentPackName)) {
				return true;
			}
		}
		return false;
	}


	public class PreloadedPageEventHandler implements PageEventHandler {

		private PageView pageView;
		private String pageName;

		public PreloadedPageEventHandler(String name, PageView pv){
			pageName = name;
			pageView = pv;
		}

		@Override
		public void onPageLoad() {
			pageView.loadJavascript("__mowbly__._onPageLoad(" + getPageContext(true).toString() + ")");
		}

		@Override
		public void onPagePause(boolean isClosing) {
		}

		@Override
		public void onDeviceBackPressed() {
		}



		@Override
		public void onPageReopen(boolean poppedFromStack) {
			PageActivity activity = Mowbly.getPageActivity();
			FeatureBinder binder = activity.getBinder();
			PageFragment fragment = Mowbly.getPageActivity().getActiveFragment();
			binder.setFragment(fragment);
			pageView.addJavascriptInterface(binder, binder.getName());
			Page page = fragment.getPage();
			String data = null;
			// A page popped back from the stack receives its result, otherwise its opening data.
			// Either value is cleared on the page after it is read.
			if (poppedFromStack) {
				data = page.getResult();
				page.setResult(null);
			} else {
				data = page.getData();
				page.setData(null);
			}

			// Null becomes an empty object, and text that does not start with { is wrapped in
			// single quotes, so hello becomes 'hello'.
			if (data == null) {
				data = "{}";
			} else if (!data.startsWith("{")) {
				data = "'" + data + "'";
			}
			pageView.loadJavascript("__mowbly__._pageOpened(" + getPageContextForReOpen(poppedFromStack, data).toString() + ");");

		}

		@Override
		public void onCallbackReceive(String callbackId, String result, boolean bContinueListening) {
			// With no callback id, the result is run as a script as is.
			if (callbackId != null) {
				pageView.loadJavascript("__mowbly__.__CallbackClient.onreceive('" + callbackId + "', " + result + ", " + bContinueListening + ");");
			} else {
				pageView.loadJavascript(result);
			}

		}

		@Override
		public void onReceivedError(int errorCode, String description, String failingUrl) {

			int startIndex = failingUrl.lastIndexOf("/", failingUrl.lastIndexOf("/")-1);
			String failedPageUrl = failingUrl.substring(startIndex, failingUrl.length());

			String appDir = Mowbly.getFileService().getAppDir().getAbsolutePath();
			// The error code and description are appended before formatting; appDir and the failed
			// page path fill the format specifiers of the getPNFUrl string.
			pageView.loadUrl(String.format(pageView.getPNFUrl()+"&code="+errorCode+"&desc="+description, appDir,failedPageUrl));

		}

		private JsonObject getPageContext(boolean isPageLoad) {
			JsonObject pageContext;
			// A page load builds a fresh context with a fixed parent. Otherwise the active
			// fragment's context is used, so that fragment must be an EnterprisePageFragment.
			if(isPageLoad) {
				pageContext = new JsonObject();
				pageContext.addProperty("pageName", pageName);
				pageContext.add("preferences", Mowbly.getPreferenceService().getMowblyPreferences());
				pageContext.addProperty("network", Mowbly.getNetworkService().isConnected());
				pageContext.addProperty("pageParent", "com.quadaza.home");
			} else {
				EnterprisePageFragment fragment = (EnterprisePageFragment) Mowbly.getPageActivity().getActiveFragment();
				pageContext = fragment.getPageContext();
			}
			return pageContext;
		}

		protected JsonObject getPageContextForReOpen(boolean poppedFromStack, String data) {
			JsonObject pageContext = getPageContext(false);
			pageContext.addProperty("data", data);
			pageContext.addProperty("waitingForResult", poppedFromStack);
			return pageContext;
		}



	}
}
