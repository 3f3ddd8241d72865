/*
 * Lets pages query, subscribe to, schedule, run, cancel and stop background JavaScript tasks,
 * looked up by name through static methods on BackgroundJSTask. Most methods return code 1 when
 * the named task exists, and otherwise code 0 with a "not found" error. isActive and isRunning
 * carry their yes or no answer in the code itself. schedule and run build a fresh task from the
 * page's JSON with the shared Gson instance instead of looking one up. stop acts through a bound
 * background service rather than the task object, and the mBackgroundJSService field is set only
 * once that binding connects.
 */
package com.quadaza.mowbly.android.feature;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.background.BackgroundJSService;
import com.quadaza.mowbly.android.background.BackgroundJSTask;
import com.quadaza.mowbly.android.background.BackgroundJSTaskListener;
import com.quadaza.mowbly.android.event.EventListener;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonObject;

import java.util.Iterator;

public class BackgroundJSFeature extends BaseFeature {
	
	public static final String NAME = "backgroundjs";
	public static final String TAG = "BackgroundJSFeature";
	private static final Logger logger = Logger.getLogger();
	/**
	 * Null until a stop call's connection callback runs; from then on it holds the service from
	 * the latest connection.
	 */
	private BackgroundJSService mBackgroundJSService;

	public BackgroundJSFeature() {
		super(NAME);
	}
	
	@Method(args = {
			@Argument(name = "taskName", type = String.class)}, async=true)
	public Response isActive(String taskName){
		Response response = new Response();
		// Check whether the task with the task name is active.
		response.setCode(BackgroundJSTask.isBackgroundJSTaskActive(taskName) ? 1: 0);
		return response;
	}
	
	@Method(args = {
			@Argument(name = "taskName", type = String.class)}, async=true)
	public Response isRunning(String taskName){
		Response response = new Response();
		// Check whether the task with the task name is running.
		response.setCode(BackgroundJSTask.isBackgroundJSTaskRunning(taskName) ? 1: 0);
		return response;
	}
	
	@Method(args = {
			@Argument(name = "taskName", type = String.class)}, async=true)
	public Response getStatus(String taskName){
		Response response = new Response();
		// Retrieve the task associated with the task name. 
		BackgroundJSTask task = BackgroundJSTask.getTask(taskName);
		if (task == null) {
			response.setCode(0);
			response.setError("Task "+taskName+" not found.");
		} 
		else {
			response.setCode(1);
			// The status is fetched by a second static lookup by name, not read from the task
			// object just found.
			response.setResult(BackgroundJSTask.getStatus(taskName));
		}
		return response;
	}

	@Method(args = {
			@Argument(name = "taskName", type = String.class),
			@Argument(name = "pageName", type = String.class) }, async=true)
	public Response subscribe(String taskName,String pageName){
		Response response = new Response();
		// Retrieve the task associated with the task name. 
		BackgroundJSTask task = BackgroundJSTask.getTask(taskName);
		if (task == null) {
			response.setCode(0);
			response.setError("Task "+taskName+" not found.");
		} else {
			response.setCode(1);
			// Each call creates a new listener bound to both the task and the page name;
			// unsubscribe later finds it by that page name.
			task.attachListener(new BackgroundJSTaskListener(task,pageName));
		}
		return response;
	}

	@Method(args = {
			@Argument(name = "taskName", type = String.class),
			@Argument(name = "pageName", type = String.class) }, async=true)
	public Response unsubscribe(String taskName,String pageName){
		Response response = new Response();
		// Retrieve the task associated with the task name. 
		BackgroundJSTask task = BackgroundJSTask.getTask(taskName);
		if (task != null) {
			response.setCode(1);
			BackgroundJSTaskListener listener;
			// Each attached listener is cast to BackgroundJSTaskListener. Only the first one whose
			// page name matches is detached, and the loop stops right after. Code 1 is returned
			// even when nothing matched.
			Iterator<EventListener> listenersIterator = task.getAttachedListeners().iterator();
			while (listenersIterator.hasNext()) {
				listener = (BackgroundJSTaskListener) listenersIterator.next();
				if (listener.getPageName().equals(pageName)) {
					task.detachListener(listener);
					break;
				}
			}
		} else{
			response.setCode(0);
			response.setError("Task "+taskName+" not found.");
		}
		return response;
	}

	@Method(args = {
			@Argument(name = "taskName", type = String.class),
			@Argument(name = "message", type = JsonObject.class)}, async=true)
	public Response publishProgress(String taskName,JsonObject message){
		Response response = new Response();
		// Retrieve the task associated with the task name. 
		BackgroundJSTask task = BackgroundJSTask.getTask(taskName);
		if (task == null) {
			response.setCode(0);
			response.setError("Task "+taskName+" not found.");
		} 
		else {
			response.setCode(1);
			// The JSON message is passed on in its string form.
			task.publishProgress(message.toString());
		}
		return response;
	}
	
	@Method(args = {
			@Argument(name = "task", type = JsonObject.class)
			},async=true
			)
	public Response schedule(JsonObject task){
		// The task's name is read from the raw JSON before deserialization and is used only in
		// this log line.
		logger.debug(TAG, "Background JS task schedule requested: " +
				task.get(BackgroundJSTask.PROPERTY_NAME).getAsString()
				);

		Response response = new Response();
		// Deserialized into a new task object. No lookup by name takes place, so this method has
		// no not-found error.
		BackgroundJSTask backgroundJSTask = Mowbly.getGson().fromJson(task,
				BackgroundJSTask.class);
		backgroundJSTask.schedule();
		response.setCode(1);
		return response;
	}
	
	@Method(args = {
			@Argument(name = "task", type = JsonObject.class)
			},async=true
			)
	public Response run(JsonObject task){
		logger.debug(TAG, "Background JS task run requested: " +
				task.get(BackgroundJSTask.PROPERTY_NAME).getAsString()
				);

		Response response = new Response();
		BackgroundJSTask backgroundJSTask = Mowbly.getGson().fromJson(task,
				BackgroundJSTask.class);
		// As in schedule, the task is built from the JSON, and code 1 is set after run returns.
		backgroundJSTask.run();
		response.setCode(1);
		return response;
	}

	@Method(args = {
			@Argument(name = "taskName", type = String.class)
			},async=true
			)
	public Response cancel(String taskName){
		Response response = new Response();
		// Retrieve the task associated with the task name. 
		BackgroundJSTask task = BackgroundJSTask.getTask(taskName);
		if (task == null) {
			response.setCode(0);
			response.setError("Task "+taskName+" not found.");
		} 
		else {
			response.setCode(1);
			// cancel acts on the task object directly, unlike stop, which goes through the
			// service.
			task.cancel();
		}
	    return response;
	}
	
	
	@Method(args = {
			@Argument(name = "taskName", type = String.class)
			},async=true
			)
	public Response stop(String taskName){
		Response response = new Response();
		final BackgroundJSTask task = BackgroundJSTask.getTask(taskName);
		if (task == null) {
			response.setCode(0);
			response.setError("Task "+taskName+" not found.");
		} else {
			// Code 1 is returned at once, before the service connects, so it only means the stop
			// request was issued.
			response.setCode(1);
		
			Context ctx = Mowbly.applicationContext;
			
			Intent serviceIntent = new Intent(ctx, BackgroundJSService.class);
			// The task is not stopped directly. Instead this binds to the service, auto-creating
			// it if needed, and on connect hands it a message with "a" set to STOP, "destroy" set
			// to true and the task's name, then unbinds.
			serviceIntent.putExtra("a", BackgroundJSService.STOP);
			 
			ServiceConnection conn =  new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
						Log.i(TAG, "BackgroundJS service disconnected.");
				
					}
			
					@Override
					public void onServiceConnected(ComponentName name, IBinder service) {
						Log.i(TAG, "BackgroundJS service connected.");
						// Bound to the service; cast the IBinder and ask the service to destroy the task
						BackgroundJSService.BackgroundJSBinder binder = (BackgroundJSService.BackgroundJSBinder) service;
						// The service is kept in the field, and the message below is handed to it
						// immediately on this callback.
						mBackgroundJSService = binder.getService();
						Message msg = new Message();
						Bundle data = new Bundle();
						data.putInt("a", BackgroundJSService.STOP);
						data.putBoolean("destroy", true);
						data.putString(BackgroundJSTask.PROPERTY_NAME, taskName);
						msg.setData(data);
						mBackgroundJSService.handleMessage(msg);
						// Unbinding right after the single message makes this a one-shot
						// connection.
						ctx.unbindService(this);
					}
			};
			ctx.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
		}
	    return response;
	}
	
	@Method(args = {
			@Argument(name = "pageName", type = String.class)
		},async=true
	)
	public Response getTasks(String pageName){
		Response response = new Response();
		response.setCode(1);		
		// The result is whatever BackgroundJSTask returns for the page name; code is always 1.
		response.setResult( BackgroundJSTask.getTasksForPage(pageName));
		return response;
	}
}
