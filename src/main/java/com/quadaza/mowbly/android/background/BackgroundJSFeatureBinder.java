/*
 * Routes the results of features that a background script called asynchronously back into the
 * script engine that called them. The invoker exposes an instance of this binder to JavaScript as
 * FeatureBinder. When a feature finishes, onAsyncMethodResult binds to BackgroundJSService and
 * builds a RESULT message holding the response text, the callback id and this binder's taskName.
 * It hands that message straight to the service and then unbinds. taskName must be set before any
 * result arrives, because the service finds the task by that name and drops the message when no
 * task matches.
 */
package com.quadaza.mowbly.android.background;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.Response;

public class BackgroundJSFeatureBinder extends FeatureBinder{
	
	public static String LogTag = "BackgroundJSFeatureBinder";
	
	/**
	 * Context used to bind to and unbind from the service and to address the service intent.
	 */
	private Context ctx;
	
	/**
	 * Filled in from the binder each time a binding connects, and used within that same callback.
	 */
	private BackgroundJSService mBackgroundJSService;
	
	boolean isBound = false;
	
	/**
	 * Name of the task whose scripts call through this binder; the service hands its results to
	 * that task.
	 */
	String taskName;
	
	public BackgroundJSFeatureBinder(final Context context) {
		ctx = context;
	}
	
	@Override
	public String invoke(final String featureName, String methodName, final String methodArgs, final String callbackId, 
			String pageName) {
		return super.invoke(featureName, methodName, methodArgs, callbackId, pageName);
	}

	@Override
	public PageActivity getActivity() {
		// Returns null because calls through this binder come from a background script, which has
		// no page activity.
		return null;
	}

	@Override
	public void onAsyncMethodResult(final String callbackId, final Response response, String pageName) {
		// The service's onBind returns the same binder whatever the intent holds, so these extras
		// are not read on this path; the Message built below carries the data.
		final Intent responseIntent = new Intent(ctx, BackgroundJSService.class);
        responseIntent.putExtra("a", BackgroundJSService.RESULT);
        responseIntent.putExtra("response", getResponseString(response));
        responseIntent.putExtra("callbackId", callbackId);
        
        ServiceConnection mConnection = new ServiceConnection() {
	        @Override
	        public void onServiceDisconnected(ComponentName name) {
	        	Log.i(LogTag, "BackgroundJS service disconnected.");
	            isBound = false;
	        }

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.i(LogTag, "BackgroundJS service connected.");
				BackgroundJSService.BackgroundJSBinder binder = (BackgroundJSService.BackgroundJSBinder) service;
                mBackgroundJSService = binder.getService();
                
                // The handler reads "a" to pick its RESULT branch, and PROPERTY_NAME to find the
                // task whose invoker receives the response and callback id.
                final Message msg = new Message();
                final Bundle extras = new Bundle();
    			extras.putInt("a", BackgroundJSService.RESULT);
    			extras.putString("response", getResponseString(response));
    			extras.putString("callbackId", callbackId);
    			extras.putString(BackgroundJSTask.PROPERTY_NAME, taskName);
                msg.setData(extras);
                // handleMessage runs the handler synchronously rather than posting to a queue, so
                // the JavaScript callback has run before the unbind below.
                mBackgroundJSService.handleMessage(msg);
                
	            isBound = true;
	            // Each result binds anew, so this binding ends with its message.
	            ctx.unbindService(this);
	            isBound = false;
			}
         };
         // BIND_AUTO_CREATE creates the service if it is not running; delivery happens later, in
         // onServiceConnected, so this method returns before the script sees the result.
         ctx.bindService(responseIntent, mConnection, Context.BIND_AUTO_CREATE);
	}
}
