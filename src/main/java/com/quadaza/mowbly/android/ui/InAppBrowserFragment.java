/*
 * Hosts an in-app browser page and watches each navigation for one of the page's URL patterns.
 * When one matches, it sends the matched pattern, URL and browsing history to the parent page's
 * callback, then leaves the browser after the page's delay. The page comes from the fragment
 * arguments in onCreate. InAppBrowserView calls back into onPageStarted through its view client.
 */
package com.quadaza.mowbly.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.quadaza.mowbly.android.page.InAppPage;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

@SuppressLint("DefaultLocale")
public class InAppBrowserFragment extends Fragment{

    protected InAppPage page;
    protected PageActivity activity;
    protected InAppBrowserView browserView;
    protected LinearLayout top;

	public InAppBrowserFragment(){
		super();
	}

	public InAppPage getPage() {
		return page;
	}

	public void setPage(InAppPage p) {
		this.page = p;
	}

	public PageActivity getPageActivity() {
		return activity;
	}


	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (PageActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);          
        // The arguments must hold an InAppPage under "page"; onCreateView and onPageStarted read
        // it without a null check.
        page = (InAppPage) getArguments().getParcelable("page");
    }
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    // A new WebView is built on each view creation, and onDestroyView destroys it. The event
	    // handler is set before loadUrl so that the first navigation already reaches
	    // onPageStarted.
	    browserView = new InAppBrowserView(getActivity());
		browserView.setEventHandler(this);

		if(page.isClearCache()){
			browserView.clearCache(true);
		}

		// Detach the browser view from any previous parent
		ViewGroup parent = (ViewGroup) browserView.getParent();
		if(parent != null) {
			parent.removeView(browserView);
		}

		//Load the url
		browserView.loadUrl(page.getUrl());

	    return browserView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		if (fragmentManager != null && browserView != null) {
			// Stores this fragment in the activity's fragment bundle under the page name; it is
			// skipped until a browser view exists.
			fragmentManager.putFragment(activity.fragmentsBundle, page.getName(), this);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		browserView.destroy();
	}

	public boolean onPageStarted(WebView view, String url){
	    String pattern = null;
	    int delay = page.getDelay();

	    JsonArray patterns = page.getPatterns();
	    for(int i = 0; i < patterns.size(); ++i){
	    	String p = patterns.get(i).getAsString();
	    	if(url.toLowerCase().contains(p.toLowerCase())){
	    		pattern = p;
	    		break;
	    	}
	    }

	    if(pattern != null){
	    	//Match found

	    	//Capture history and send to the Pageview
	    	PageFragment pf = activity.getFragmentByName(page.getParent());

	    	Response result = new Response();
	    	result.setCode(1);
	    	
	    	JsonArray aHistory = new JsonArray();
	    	// History is a snapshot of all back/forward entries, from oldest to newest.
	    	WebBackForwardList history = view.copyBackForwardList();
	    	for(int i = 0; i < history.getSize(); ++i){
	    		WebHistoryItem item = history.getItemAtIndex(i);
	    		aHistory.add(new JsonPrimitive(item.getUrl()));
	    	}
	    	
	    	JsonObject matched = new JsonObject();
	    	matched.addProperty("pattern", pattern);
	    	matched.addProperty("url", url);
	    	matched.add("history", aHistory);
	    	result.setResult(matched);
	    	
	    	Handler handler = new Handler();
	    	handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					activity.goBack();
				}
			}, delay);
	    	
	    	pf.onCallbackReceive(page.getCallbackId(), activity.getBinder().getResponseString(result), false);
	    }

	    return false;
	  }

}
