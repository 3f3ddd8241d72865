/*
 * Turns pack manager events into script calls on the current page. Each event wraps its data in a
 * Response, with the pack or pack list as result and the exception message as error. It serializes
 * that Response with Gson and calls the matching __mowbly__.Shell.PackManager function. All page
 * work is posted through runOnUiThread, so the WebView is touched on the UI thread whichever
 * thread raises the event.
 */
package com.quadaza.mowbly.android.ui;

import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackEventListener;

import java.util.Vector;

public class JavascriptPackEventListener implements PackEventListener{
	private PageActivity mPageActivity;
	
	public JavascriptPackEventListener(PageActivity activity){
		mPageActivity = activity;
	}
	
	/**
	 * The script is run on whatever page is current when the runnable executes.
	 */
	private void executeJavascript(final String javascript) {
		mPageActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPageActivity.loadJavascriptOnCurrentPage(javascript);
			}
		});
	}
	
	private void clearCache() {
		mPageActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPageActivity.clearPageViewsCache();
			}
		});
	}
	
	private String toJsonString(Response response) {
		return Mowbly.getGson().toJson(response);
	}
	
	@Override
	public void onFetchUpdatesFailed(Throwable e) {
		// Authentication failures pass their own code through; every other failure reports code 0.
		int code = 0;
		if(e instanceof AuthenticationException) {
			AuthenticationException ae = (AuthenticationException) e;
			code = ae.getCode();
		}
		
		Response response = new Response();
		response.setCode(code);
		response.setError(new com.quadaza.mowbly.feature.Error(e.getMessage()));
		
		executeJavascript("__mowbly__.Shell.PackManager.onFetchUpdatesFailed("+ toJsonString(response) +");");
	}

	@Override
	public void onPackDownloadFailed(Pack pack, Throwable e) {
		int code = 0;
		if(e instanceof AuthenticationException) {
			AuthenticationException ae = (AuthenticationException) e;
			code = ae.getCode();
		}
		
		Response response = new Response();
		response.setCode(code);
		response.setError(new com.quadaza.mowbly.feature.Error(e.getMessage()));
		// The error response also carries the pack, so the script can tell which download failed.
		response.setResult(pack);
		
		executeJavascript("__mowbly__.Shell.PackManager.onPackDownloadFailed("+ toJsonString(response) +");");
	}

	@Override
	public void onPackDownloaded(Pack pack) {
		Response response = new Response();
		response.setResult(pack);
		
		executeJavascript("__mowbly__.Shell.PackManager.onPackDownloaded("+ toJsonString(response) +");");
	}

	@Override
	public void onPackInstallFailed(Pack pack, Throwable e) {
		Response response = new Response();
		response.setError(new com.quadaza.mowbly.feature.Error(e.getMessage()));
		response.setResult(pack);
		
		executeJavascript("__mowbly__.Shell.PackManager.onPackInstallFailed("+ toJsonString(response) +");");		
	}

	@Override
	public void onPackInstalled(Pack pack) {
		Response response = new Response();
		response.setResult(pack);
		
		executeJavascript("__mowbly__.Shell.PackManager.onPackInstalled("+ toJsonString(response) +");");
	}

	@Override
	public void onPackRevokeFailed(Pack pack, Throwable e) {
		Response response = new Response();
		response.setError(new com.quadaza.mowbly.feature.Error(e.getMessage()));
		response.setResult(pack);
		
		executeJavascript("__mowbly__.Shell.PackManager.onPackRevokeFailed("+ toJsonString(response) +");");
	}

	@Override
	public void onPackRevoked(Pack pack) {
		Response response = new Response();
		response.setResult(pack);
		
		executeJavascript("__mowbly__.Shell.PackManager.onPackRevoked("+ toJsonString(response) +");");
	}

	@Override
	public void onPackUninstallFailed(Pack pack, Throwable e) {
		Response response = new Response();
		response.setError(new com.quadaza.mowbly.feature.Error(e.getMessage()));
		response.setResult(pack);
		
		executeJavascript("__mowbly__.Shell.PackManager.onPackUninstallFailed("+ toJsonString(response) +");");
	}

	@Override
	public void onPackUninstalled(Pack pack) {
		Response response = new Response();
		response.setResult(pack);
		
		executeJavascript("__mowbly__.Shell.PackManager.onPackUninstalled("+ toJsonString(response) +");");
	}

	@Override
	public void onPackUpdateFailed(Pack pack, Throwable e) {
		Response response = new Response();
		response.setError(new com.quadaza.mowbly.feature.Error(e.getMessage()));
		response.setResult(pack);
		
		executeJavascript("__mowbly__.Shell.PackManager.onPackUpdateFailed("+ toJsonString(response) +");");
	}

	@Override
	public void onPackUpdated(Pack pack) {
		//WebView cache needs to be cleared for WebView to load 
		//any page  with the newly downloaded webView
		clearCache();
		Response response = new Response();
		response.setResult(pack);
		
		executeJavascript("__mowbly__.Shell.PackManager.onPackUpdated("+ toJsonString(response) +");");
	}

	@Override
	public void onUpdatesInstallFailed(Throwable e) {
		Response response = new Response();
		response.setError(new com.quadaza.mowbly.feature.Error(e.getMessage()));
		
		executeJavascript("__mowbly__.Shell.PackManager.onUpdatesInstallFailed("+ toJsonString(response) +");");
	}

	@Override
	public void onUpdatesInstalled() {
		Response response = new Response();
		
		executeJavascript("__mowbly__.Shell.PackManager.onUpdatesInstalled("+ toJsonString(response) +");");
	}

	@Override
	public void onUpdatesMetadataAvailable(Vector packs) {
		Response response = new Response();
		// The raw Vector is passed through as the result and serialized by Gson as a JSON array.
		response.setResult(packs);
		
		executeJavascript("__mowbly__.Shell.PackManager.onUpdatesMetadataAvailable("+ toJsonString(response) +");");
	}
}
