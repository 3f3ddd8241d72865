/*
 * A WebView for in-app browsing that runs script, allows zoom and DOM storage, and takes focus on
 * touch. Every constructor calls init to configure it. It saves downloads to the public Downloads
 * folder and opens each finished file in a viewer chosen by its extension. It reports each page
 * start to the InAppBrowserFragment set as its event handler, which must be set before any load.
 */
package com.quadaza.mowbly.android.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
public class InAppBrowserView extends WebView{
	
	private InAppBrowserFragment eventHandler = null;
	private Context mContext = null;

	public InAppBrowserView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public InAppBrowserView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public InAppBrowserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}
	
	/**
	 * Configures clients, settings, touch focus and download handling
	 */
	public void init(){
		//WebViewClient setup for listening
	    this.setWebChromeClient(new WebChromeClient());
	    this.setWebViewClient(new InAppBrowserViewClient()); 
	    
	    // Settings
	    this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	    this.setScrollbarFadingEnabled(true);
	    this.setupHardwareAcceleration();
	    this.getSettings().setJavaScriptEnabled(true);
	    this.getSettings().setNeedInitialFocus(true);
	    this.getSettings().setUserAgentString(PageActivity.userAgent);
	    this.getSettings().setDomStorageEnabled(true);
	    this.getSettings().setUseWideViewPort(true);
	    this.getSettings().setSupportZoom(true);

	    this.getSettings().setBuiltInZoomControls(true);
	    this.getSettings().setDisplayZoomControls(false);
	    
	    this.requestFocus(View.FOCUS_DOWN);
	    
	    // Asks for focus on press and release so that fields in the page can take keyboard input.
	    // Returning false lets the WebView still handle the touch.
	    setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;// dont consume the event
			}
		});
	    
	    
	    // add download listener
		this.setDownloadListener(new DownloadListener(){
	
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// The file name is guessed from URL, Content-Disposition and MIME type. The MIME
				// type used to open the file is then taken from that name's extension, not from
				// the server's type.
				String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
				final String mimeType = getMimeFromFileName(filename);
				
				//for file path
				String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
				File file = new File(filePath, filename);
				final String sFilePath = file.getAbsolutePath();
				
				//if already downloaded, delete first to support re-download
				if(file.exists()){
					file.delete();
				}
				
				// A one-element array, because the receiver is an inner class and can't assign a
				// local; the id is filled in once enqueue returns.
				final long[] downloadId = new long[1];
				// Listens for any download completion system-wide. It opens the file with
				// ACTION_VIEW and then unregisters itself, so it fires only once, for its own id.
				BroadcastReceiver onDownload= new BroadcastReceiver() {
					@Override
					public void onReceive(Context ctxt, Intent i) {	
						// Another download's completion is not this one's.
						if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId[0]) {
							return;
						}
		    			Intent intent = new Intent(Intent.ACTION_VIEW);
		    			intent.setDataAndType(Uri.parse("file://" + sFilePath), mimeType);

		    			mContext.startActivity(intent);
		    			mContext.unregisterReceiver(this);
					}
				};
				
				// Registered before enqueue, so the completion broadcast for this download can't
				// arrive before the receiver exists.
				mContext.registerReceiver(onDownload,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));			
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
				request.allowScanningByMediaScanner();
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
				DownloadManager dm = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
				downloadId[0] = dm.enqueue(request); 
				
				Toast.makeText(mContext, "Downloading File", //To notify the Client that the file is being downloaded
	            Toast.LENGTH_LONG).show();
			}
		});
	    
	    RelativeLayout.LayoutParams layoutParams = new 
	    		RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    this.setLayoutParams(layoutParams);
	}

	private String getMimeFromFileName(String fileName){
		MimeTypeMap map = MimeTypeMap.getSingleton();
    	// Takes the text after the last dot: "report.pdf" gives "pdf". With no dot, lastIndexOf
    	// returns -1 and the whole name is used as the extension.
    	String ext = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());    	    	
		String mimetype = map.getMimeTypeFromExtension(ext);
		if(mimetype == null || mimetype.equals("")){
			// An unknown extension falls back to the wildcard type, so the viewer intent still has
			// a type.
			mimetype = "*/*";
		}    	
		return mimetype;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupHardwareAcceleration() {
		// Below Honeycomb the layer type is left as is. Above it, accelerated views get no extra
		// layer and others get a software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (isHardwareAccelerated()) {
				setLayerType(View.LAYER_TYPE_NONE, null);
			} else {
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
	}
	
	/**
	 * Set parent handle here
	 */
	public void setEventHandler(InAppBrowserFragment h){
		eventHandler = h;
	}
	
	/**
	 * Get parent handle here 
	 */
	public InAppBrowserFragment getEventHandler(){
		return eventHandler;
	}
	
	private class InAppBrowserViewClient extends WebViewClient{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Calls the fragment first, so a null handler here throws before the default handling
			// runs.
			eventHandler.onPageStarted(view, url);
			super.onPageStarted(view, url, favicon);
		}
	}
}
