/*
 * Exposes page-level operations to web pages through the feature bridge: opening and closing
 * pages, returning results, preloading, printing, capturing a drawn signature, and rendering HTML
 * to a PDF file. Every method reaches the hosting PageActivity through the binder. UI work is
 * posted with runOnUiThread, so callers on other threads never touch views directly. Methods
 * marked async with a callback return null and deliver a Response later through
 * onAsyncMethodResult with the callbackId. The signature dialog shares the static stroke settings
 * and the mSignature field with its inner view, and PDF export chains PrintRequest and PrintView
 * so that each loaded page triggers the next.
 */
package com.quadaza.mowbly.android.feature;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.tasks.PagesPreloadTask;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.ui.PageView;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class PageFeature extends BaseFeature
{

	public static final String NAME = "page";

	protected static final String TAG = "Page";

	protected static final Logger logger = Logger.getLogger();
	
	/**
	 * Static stroke settings shared by every signature view. captureSignature overwrites them
	 * before it creates the view, and the view's constructor and touch handling read them, so a
	 * new config affects all later drawing.
	 */
	private static String mStrokeColor = "#0000ff";
	private static float mStrokeWidth = 6.0f; 

	public PageFeature()
	{
		super(NAME);
	}

	@Method(args =
	{
			@Argument(name = "name", type = String.class),
			@Argument(name = "url", type = String.class), @Argument(name = "data", type = String.class),
			@Argument(name = "configuration", type = JsonObject.class) }, async = false)
	public Response open(final String name, final String url, final String data, final JsonObject configuration)
	{
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		if (url.startsWith("/") || (url.startsWith("file") && url.endsWith("html")))
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					activity.open(name, url, data, configuration == null ? null : configuration.toString());
				}
			});
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(url);
			// An optional configuration "type" sets the MIME type so the system can pick a viewer
			// by content; without it only the URI is matched.
			if(configuration != null && configuration.get("type") != null) {
				String type = configuration.get("type").getAsString();
				intent.setDataAndType(uri, type);
				
			} else {
				intent.setData(uri);
			}
			// Checking for a resolving activity first avoids the exception startActivity throws
			// when nothing can handle the intent, and turns that case into a code 0 error
			// response.
			if(activity.getPackageManager().
					       resolveActivity(intent, 0) == null) {
				Response response = new Response();
				response.setCode(0);
				response.setError("No application found to open "+url);
				return response;
			}
			activity.startActivity(intent);
		}
		// The success Response is returned before the posted in-app open has run, so it does not
		// confirm that the page opened.
		return new Response();
	}

	@Method(args =
	{
			@Argument(name = "name", type = String.class),
			@Argument(name = "url", type = String.class),
			@Argument(name = "configuration", type = JsonObject.class) }, async = true, callback = true)
	public Response openChildBrowser(final String name, final String url, final JsonObject configuration, final String callbackId)
	{
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		// The callbackId is passed to the activity together with the request, and this method
		// returns null instead of a Response.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				activity.openChildBrowser(name, url, configuration, callbackId);
			}
		});

		return null;
	}

	@Method(args =
	{ @Argument(name = "pages", type = JsonArray.class) }, async = false)
	public Response preloadPages(final JsonArray aPages)
	{
		PageActivity activity = ((FeatureBinder) binder).getActivity();
		PagesPreloadTask task = new PagesPreloadTask(activity);
		// The task is started and the method returns at once, so the Response does not reflect
		// whether preloading succeeded.
		task.execute(aPages);
		return new Response();
	}

	@Method(args =
	{ @Argument(name = "destroy", type = boolean.class) }, async = false)
	public Response close(final boolean destroy)
	{
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		// close and setResult both post to the UI thread and return success immediately; the
		// activity call runs later.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				activity.close(destroy);
			}
		});

		return new Response();
	}

	@Method(args =
	{ @Argument(name = "result", type = String.class) }, async = false)
	public Response setResult(final String result)
	{
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				activity.setPageResult(result);
			}
		});

		return new Response();
	}

	@Method(args =
	{ @Argument(name = "options", type = JsonObject.class),
			@Argument(name = "data", type = JsonArray.class) }, async = true, callback = true)
	public Response saveAsPdf(final JsonObject options, final JsonArray data, final String callbackId)
	{
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		// The output path is resolved from options on the calling thread, before the UI work is
		// posted.
		final String absPath = getFileForOptions(options).getAbsolutePath();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// PdfDocument and the print classes need KitKat, so older systems get a code 0
				// "Unsupported" result through the callback instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				{
					Response r = new Response();
					r.setCode(0);
					r.setError("Unsupported");
					((FeatureBinder)binder).onAsyncMethodResult(callbackId, r, getCallingPageName());
				}
				else
				{
					PageFeature.PrintRequest pr = new PageFeature.PrintRequest(callbackId, data, activity, absPath);
					// step starts the chain: each page load in the PrintView calls back into
					// addPage, which calls step again until every entry of data is rendered.
					pr.step();
				}
			}
		});
		return null;
	}

	protected File getFileForOptions(JsonObject options)
	{
		return Mowbly.getMowblyFileServiceUtil().getFileForOptions(options);
	}

	@Method(args =
	{ @Argument(name = "jobName", type = String.class) }, async = true, callback = true)
	public Response print(final String jobName, final String callbackId)
	{
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Response r = new Response();
				PageFragment pf = ((FeatureBinder)binder).getPageFragment();
				// Code 1 only means the job was handed to the print service; it does not report
				// whether printing completed.
				if(print(jobName, pf)) {
					r.setCode(1);
				}
				else {
					r.setCode(0);
				}
				((FeatureBinder)binder).onAsyncMethodResult(callbackId, r, getCallingPageName());
			}
			
			
		});
		return null;
	}
	
	
	@Method(args =
	{ @Argument(name = "config", type = JsonObject.class)}, async = true, callback = true)
	public Response captureSignature(final JsonObject config, final String callbackId ) {
		
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		JsonElement oImg = config.get("img");
		JsonElement t = config.get("title");
		JsonElement c = config.get("strokeColor"), w = config.get("strokeWidth");
		// Optional keys strokeColor, strokeWidth, img and title fall back to "#0000ff", 6.0, no
		// image and "Signature". The stroke values must be set before the view is constructed,
		// because its constructor copies them into its Paint.
		mStrokeColor = c != null ? c.getAsString() : "#0000ff";
		mStrokeWidth = w != null ? w.getAsFloat() : 6.0f;
		String oldimg=null,title="Signature";
		if(oImg != null) {
			oldimg = config.get("img").getAsString();
		}
		if(t != null){
			title = config.get("title").getAsString();
		}
		// Save renders the signature and reports it. Cancel reports an empty string, which
		// onSignatureResult turns into a cancelled response with code -1.
		DialogInterface.OnClickListener listener = new  DialogInterface.OnClickListener() {
		         @Override
		         public void onClick(DialogInterface dialog, int which){
		             if(which ==  DialogInterface.BUTTON_POSITIVE){
		            	 mSignature.save();		            	 
		             }else {
		            	 onSignatureResult(callbackId, "");
		             }
		         }
		     };
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setCancelable(false);
		LinearLayout ll = new LinearLayout(activity);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int height = displaymetrics.heightPixels;
		// The drawing area is half the screen height tall and only as wide as its content.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			    LinearLayout.LayoutParams.WRAP_CONTENT,
			    2*height/4);
		// mSignature is kept in a field so the dialog listeners, created before the view, can
		// reach it; each call replaces it.
		mSignature = new signature(activity, null,ll, callbackId);
		lp.bottomMargin=5;
		lp.leftMargin=5;
		lp.rightMargin=5;
		lp.topMargin=25;
		mSignature.setLayoutParams(lp);
		ll.addView(mSignature);
		builder.setView(ll);
		if(oldimg != null) {
			// A previous signature arrives as Base64 image bytes and is shown as the view's
			// background, so Save captures it together with any new strokes.
			byte[] decodedByte = Base64.decode(oldimg, Base64.DEFAULT);
			Bitmap map = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
			Drawable d = new BitmapDrawable(activity.getResources(), map);
			mSignature.setBackgroundDrawable(d);
		}
		builder.setPositiveButton("Save",listener);
		builder.setNegativeButton("Clear", null);
		builder.setNeutralButton("Cancel", listener);
		activity.runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
		
					 // The dialog is created and shown on the UI thread; the Clear button can only
					 // be looked up after show() has created the dialog's buttons.
					 final Dialog dialog = builder.create();	 
			 		 dialog.show();
					 View buttonClear = dialog.findViewById(android.R.id.button2);
					 // Replacing the button's click listener after show() stops the dialog's own
					 // handler from running, so Clear erases the strokes and the old background
					 // without dismissing the dialog.
					 buttonClear.setOnClickListener(new View.OnClickListener() {
						 @Override
			             public void onClick(View v)
			             {
			            	mSignature.clear();	
			            	mSignature.setBackgroundDrawable(null);
			             }
			         });
			}
		});
		 		return null;
	}
	
    @SuppressLint("NewApi")
	public boolean print(String jobName, PageFragment pf) {
    	boolean result=false;
    	// Returns false on systems before KitKat, where the print framework is unavailable.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return false;
		PageView pageView = pf.getPageView();        
    	PrintAttributes pAttributes = new PrintAttributes.Builder()
		.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
		.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
		.build();
       
   	// The page's own adapter renders the live page content; the attributes only preset A4 with no
   	// margins in the system print dialog.
   	PrintDocumentAdapter printAdapter = pageView.createPrintDocumentAdapter();
       
   	PrintManager printManager = 
           (PrintManager) pf.getActivity().getSystemService(Context.PRINT_SERVICE);
		printManager.print(jobName, printAdapter, pAttributes);
		result = true;
        return result;
    }


    
    private signature mSignature;
    /**
     * Freehand drawing view: touch events extend one Path that onDraw strokes with the configured
     * Paint, and save() renders the enclosing layout to a PNG for the callback.
     */
    public class signature extends View        
    {
       

		private LinearLayout mContent;
		private String callbackid;
    	            public signature(Context context, AttributeSet attrs, LinearLayout mContent2, String callbackId) 
    	            {
    	                super(context, attrs);
    	                paint = new Paint();
                      paint.setAntiAlias(true);
                      paint.setColor(Color.parseColor(mStrokeColor));
                      paint.setStyle(Paint.Style.STROKE);
                      paint.setStrokeJoin(Paint.Join.ROUND);
                      paint.setStrokeWidth(mStrokeWidth);
                      // mContent is the layout that holds this view; save() draws that whole
                      // layout rather than this view alone.
                      mContent = mContent2;
                      this.callbackid = callbackId;
    	            }

    	     public void clear() 
    		    	        {
    		    	        	path.reset();
    		    	        	invalidate();
    		    	        }
    	     /**
    	      * Renders the layout at its current size onto a bitmap, filling it white first when
    	      * the layout has no background. It then sends the Base64 PNG through
    	      * onSignatureResult, which reports code 1 for any non-empty image.
    	      */
    	     public void save() 
    		    	        {
    		    	        	 Bitmap  returnedBitmap = Bitmap.createBitmap(mContent.getWidth(), 
    		                            mContent.getHeight(), Bitmap.Config.ARGB_8888);
    	  
								 Canvas canvas = new Canvas(returnedBitmap); 
								 // Get the background of the content view
								 Drawable bgDrawable =mContent.getBackground();
								 if (bgDrawable!=null) 
								     //has background drawable, then draw it on the canvas
								     bgDrawable.draw(canvas);
								 else 
								     canvas.drawColor(Color.WHITE);
								 mContent.draw(canvas);
								 ByteArrayOutputStream bs = new ByteArrayOutputStream();
    		                     returnedBitmap.compress(Bitmap.CompressFormat.PNG, 50, bs);
    		                     // Base64.DEFAULT output includes line breaks, and the callback
    		                     // receives the text as is.
    		                     String imageEncoded =  Base64.encodeToString(bs.toByteArray(),Base64.DEFAULT);
								 onSignatureResult(callbackid, imageEncoded);
    		    	        }
    	   
    	            
    	            @Override
    	    	    protected void onDraw(Canvas canvas)
    	    		{
    	    		    canvas.drawPath(path, paint);
    	    	    }
    	    	    private Paint paint;
    	    	    private Path path = new Path();
    	    	    
    	    	    @Override
    	        public boolean onTouchEvent(MotionEvent event)
    	        {
		    		float eventX = event.getX();
						float eventY = event.getY();
		
				    	    // A down event only starts a new subpath. Move and up events fall
				    	    // through into the default branch so that their segment is redrawn.
				    	    switch (event.getAction())
				        {
					        	case MotionEvent.ACTION_DOWN:
									path.moveTo(eventX, eventY);
									this.lastTouchX = eventX;
									this.lastTouchY = eventY;
									
					            	break;
								case MotionEvent.ACTION_MOVE:
								case MotionEvent.ACTION_UP:
									resetDirtyRect(eventX, eventY);
									// Batched historical points are appended first, so fast
									// strokes keep their intermediate positions.
									int historySize = event.getHistorySize();
									for (int i = 0; i < historySize; i++)
									{
										float historicalX = event.getHistoricalX(i);
										float historicalY = event.getHistoricalY(i);
										path.lineTo(historicalX, historicalY);
									}
									path.lineTo(eventX, eventY);
					        	default:
									// The dirty rect spans the last and current points, widened by
									// half the stroke width so the line's edges are repainted. For
									// example, a move from (10,20) to (30,5) with width 6
									// invalidates the area from (7,2) to (33,23).
									float half_width = mStrokeWidth / 2.0f;
									invalidate((int)(this.dirtyRect.left - half_width), (int)(this.dirtyRect.top - half_width),
										(int)(this.dirtyRect.right + half_width), (int)(this.dirtyRect.bottom + half_width));
										// Remembering the point here makes the next move event's
										// dirty rect start where this segment ended.
										this.lastTouchX = eventX;
										this.lastTouchY = eventY;
				        }
				        return true;
					} 
					
			    	
    	
			    	final RectF dirtyRect = new RectF();
			    	float lastTouchX;
			    	float lastTouchY;
			    	/**
			    	 * Builds the bounding box of the segment from the last touch point to the
			    	 * current one, whichever direction it runs.
			    	 */
			    	private void resetDirtyRect(float eventX, float eventY)
		   		    {
		   		        this.dirtyRect.left = Math.min(this.lastTouchX, eventX);
		   		        this.dirtyRect.right = Math.max(this.lastTouchX, eventX);
		   		        this.dirtyRect.top = Math.min(this.lastTouchY, eventY);
		   		        this.dirtyRect.bottom = Math.max(this.lastTouchY, eventY);
		   		    }
    	 }
    private void onSignatureResult(String callbackId, String image)
    {
    	Response response = new Response();
    	
    	// An empty image means the user cancelled; it is reported with code -1 rather than as a
    	// code 0 error.
    	if (!TextUtils.isEmpty(image))
	    {
		    response.setCode(1);
		    response.setResult(image);
    	}
	    else
    	{
       		logger.info(TAG, "Signature cancelled");
       		response.setCode(-1);
       		response.setError("Activity cancelled");
        }
        ((FeatureBinder)binder).onAsyncMethodResult(callbackId, response, getCallingPageName());
   }
        	 
    /**
     * Off-screen WebView used only for PDF export; finishing each page load hands control back to
     * its PrintRequest.
     */
    public class PrintView extends WebView
    {	
    	PrintRequest printRequest;
		
		public PrintView(Context context) {
			super(context);
			init();
		}
		
		public void setPrintRequest(PrintRequest printRequest) {
			this.printRequest = printRequest;
		}
		
		@SuppressLint("SetJavaScriptEnabled")
		public void init()
		{
			setWebChromeClient(new WebChromeClient());
			// The client keeps every navigation inside this view and calls addPage once the loaded
			// HTML has finished, which is what advances the export.
			setWebViewClient(new PrintViewClient());
			setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			setScrollbarFadingEnabled(true);
			getSettings().setJavaScriptEnabled(true);
			getSettings().setNeedInitialFocus(true);
			getSettings().setUserAgentString(PageActivity.userAgent);
			getSettings().setDomStorageEnabled(true);
		}
		
		public class PrintViewClient extends WebViewClient
    	{
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url) 
    		{
    			return false;
    		}

    		@Override
    		public void onPageFinished(WebView view, String url) 
    		{
    			super.onPageFinished(view, url);
    			// printRequest must be set before any load, since each finished load draws the
    			// view into the PDF and requests the next page.
    			printRequest.addPage();
    		}
    	}
    }
    
    /**
     * Renders each HTML string in data as one PDF page by loading it into printView, drawing it
     * once loaded and moving on. With two entries, step loads data[0] and addPage writes page 1;
     * step then loads data[1] and addPage writes page 2; the next step finds pageNo 3 beyond the
     * size and calls onFinish.
     */
    @SuppressLint("NewApi")
	public class PrintRequest
    {
    	public PrintView printView;
    	// The 1-based number of the next page; the entry it draws is data[pageNo - 1].
    	int pageNo=1;
    	public String callbackId;
    	public JsonArray data;
    	PdfDocument document;
    	String absPath;
    	
    	public PrintRequest(String callbackId, JsonArray data, PageActivity activity, String absPath)
    	{
    		this.callbackId = callbackId;
    		this.data = data;
    		this.printView = new PrintView(activity);
    		this.printView.setPrintRequest(this);
    		this.absPath = absPath;
    	}
    	
		public void addPage()
		{
			// The page takes the measured size set in onStart. pageNo is post-incremented, so this
			// page keeps the current number before step looks at the next entry.
			PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(this.printView.getMeasuredWidth(), 
			this.printView.getMeasuredHeight(), pageNo++).create();
			PdfDocument.Page p = document.startPage(pageInfo);
			this.printView.draw(p.getCanvas());
			document.finishPage(p);
			step();
		}
		
		public void step() 
		{
			// Checked before loading, so the chain stops once every entry has been drawn.
			if(pageNo > data.size()) {
				onFinish();
				return;
			}
			// The document and the view size are set up only before the first page.
			if(pageNo == 1) {
				onStart();
			}
			String printData = data.get(pageNo - 1).getAsString();
			// The entry is loaded as HTML, and the page is drawn later from onPageFinished, not by
			// this call.
			printView.loadData(printData, "text/html", "UTF-8");
		}

		public void onStart() 
		{
			PrintAttributes pAttributes = new PrintAttributes.Builder()
			.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
			.setMinMargins(PrintAttributes.Margins.NO_MARGINS)
			.build();
			PrintedPdfDocument pdf =
			new PrintedPdfDocument(((FeatureBinder)binder).getActivity().getApplicationContext(), pAttributes);
			// The off-screen view is never laid out, so it is sized to the page here; a 0 size
			// would make PageInfo.Builder throw in addPage.
			int w = pdf.getPageWidth(), h = pdf.getPageHeight();
			printView.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			printView.layout(0, 0, w, h);
			document = pdf;
		}

		public void onFinish() 
		{
			Response r = new Response();
			try
			{
				// The success code and path are set first. They are overwritten with code 0 and
				// the message if opening, writing or closing the file throws.
				r.setCode(1);
				r.setResult(absPath);
				FileOutputStream outputStream = new FileOutputStream(absPath);
				try
				{
					document.writeTo(outputStream);
				}
				finally
				{
					outputStream.close();
					document.close();
				}
			} 
			catch(Exception e)
			{
				String message = e.getLocalizedMessage();
				logger.error(TAG, "Error saving as PDF - "+message);
				r.setCode(0);
				r.setError(message);
			}
			((FeatureBinder)binder).onAsyncMethodResult(callbackId, r, getCallingPageName());
		}
    }
}
