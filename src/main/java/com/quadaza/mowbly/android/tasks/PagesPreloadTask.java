/*
 * Preloads page views from a JSON array of objects that each hold "url" and "name" strings. The
 * background thread only reads the array and posts one runnable per page to the UI thread. There a
 * view is created, loaded, bound to the activity's feature binder and cached under the page name.
 * Paths starting with / resolve to file URLs under the app directory, and
 * PreloadedPageEventHandler answers the loaded page's events by injecting JavaScript calls.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.page.PageEventHandler;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.ui.PageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class PagesPreloadTask extends AsyncTask<JsonArray, Void, Void> {

	private PageActivity mActivity;
	public PagesPreloadTask(PageActivity activity){
		mActivity = activity;
	}

	@Override
	protected Void doInBackground(JsonArray... pages) {
		// Only the first array passed to execute is read; an empty array preloads nothing.
		int count = pages[0].size();
		if(count > 0){
			final FeatureBinder binder = mActivity.getBinder();
			final String basePagePath =  Mowbly.getBasePagePath();


			for(int i = 0; i < count; i++){

				JsonObject oPage = pages[0].get(i).getAsJsonObject();
				// Both keys must be present as strings in every entry. url and name are final so
				// the UI-thread runnable can capture them.
				final String url = oPage.get("url").getAsString();
				final String name = oPage.get("name").getAsString();

				//create pages
				mActivity.runOnUiThread(new Runnable(){
					public void run(){

						String pageUrl = getAbsoluteUrl(basePagePath + url);
						PageView pv = Mowbly.createPageView();
						pv.setEventHandler(new PreloadedPageEventHandler(name, pv));
						pv.load(pageUrl);
						pv.addJavascriptInterface(binder, binder.getName());
						mActivity.getPageViewsCache().put(name, pv);
					}
				});
			}
		}
		return null;
	}

	public String getAbsoluteUrl(String url){

		if(url.startsWith("/")) {
			String appDir = Mowbly.getFileService().getAppDir().getAbsolutePath();
			url = "file://" + appDir + url;

		}
		return url;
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
			// A page popped back from the stack gets its result, otherwise its opening data. The
			// value is cleared on the page once it is read.
			if (poppedFromStack) {
				data = page.getResult();
				page.setResult(null);
			} else {
				data = page.getData();
				page.setData(null);
			}

			// Null becomes {}, and a value that does not start with { is wrapped in single quotes,
			// so hello becomes 'hello'.
			if (data == null) {
				data = "{}";
			} else if (!data.startsWith("{")) {
				data = "'" + data + "'";
			}
			pageView.loadJavascript("__mowbly__._pageOpened(" + getPageContextForReOpen(poppedFromStack, data).toString() + ");");

		}

		@Override
		public void onCallbackReceive(String callbackId, String result, boolean bContinueListening) {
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
			pageView.loadUrl(String.format(pageView.getPNFUrl()+"&code="+errorCode+"&desc="+description, appDir,failedPageUrl));

		}

		private JsonObject getPageContext(boolean isPageLoad){
			JsonObject pageContext;
			// On page load a fresh context is built. Otherwise the active fragment's own context
			// object is returned, and getPageContextForReOpen then adds data and waitingForResult
			// to it.
			if(isPageLoad) {
				pageContext = new JsonObject();
				pageContext.addProperty("pageName", pageName);
				pageContext.add("preferences", Mowbly.getPreferenceService().getMowblyPreferences());
				pageContext.addProperty("network", Mowbly.getNetworkService().isConnected());
				pageContext.addProperty("pageParent", "com.quadaza.home");
			} else {
				PageFragment fragment = Mowbly.getPageActivity().getActiveFragment();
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
