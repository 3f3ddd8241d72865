/*
 * Builds the web view a page runs in, with script, DOM storage and file access on. It forwards the
 * end of each load and each load error to the one PageEventHandler set on it. Scripts sent through
 * loadJavascript are queued to the view's thread.
 */
package com.quadaza.mowbly.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.page.PageEventHandler;

/**
 * The web view a page runs in. Page urls that start with "/" lie under the application folder.
 */
@SuppressLint("SetJavaScriptEnabled")
public class PageView extends WebView {

	/**
	 * Stays null until setEventHandler is called, and events that arrive before then are dropped.
	 * The last fragment to call setEventHandler receives the events.
	 */
	private PageEventHandler handler;

	public PageView(Context context) {
		super(context);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		// Reads the static value that PageActivity.onCreate sets.
		settings.setUserAgentString(PageActivity.userAgent);
		setWebChromeClient(new WebChromeClient());
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (handler != null) {
					// Fires for every finished load, including a load of the page-not-found url,
					// so onPageLoad can run more than once for a view.
					handler.onPageLoad();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (handler != null) {
					handler.onReceivedError(errorCode, description, failingUrl);
				}
			}
		});
	}

	public void setEventHandler(PageEventHandler handler) {
		this.handler = handler;
	}

	public void load(String url) {
		loadUrl(getAbsoluteUrl(url));
	}

	public String getAbsoluteUrl(String url) {
		if (url.startsWith("/")) {
			url = "file://" + Mowbly.getFileService().getAppDir().getAbsolutePath() + url;
		}
		return url;
	}

	/**
	 * Runs the script in the page on the UI thread, from whichever thread asks.
	 */
	public void loadJavascript(final String js) {
		// post queues the script for the UI thread, and the null callback drops the value the
		// script returns.
		post(new Runnable() {
			@Override
			public void run() {
				evaluateJavascript(js, null);
			}
		});
	}

	/**
	 * The page-not-found url, to be filled with the application folder and the failed page.
	 */
	public String getPNFUrl() {
		// The two %s are filled in order: the application folder, then the failed page path.
		return "file://%s/system/pnf.html?page=%s";
	}
}
