/*
 * An Android service that carries background-task work to each task's invoker. It is started with
 * an intent whose "a" extra is INVOKE, RESULT or STOP. onStartCommand passes the intent's extras
 * as a message to BackgroundJSHandler, which finds the task by PROPERTY_NAME, marks it RUNNING,
 * and then loads its scripts, hands a feature result to its invoker, or stops it. Bound clients
 * reach the service through BackgroundJSBinder and call handleMessage directly. After a stop
 * message, the service stops itself once no task is left RUNNING.
 */
package com.quadaza.mowbly.android.background;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 
 * This service is used to invoke background javascript procedures.
 * 
 */
public class BackgroundJSService extends Service {

	public static String LogTag = "BackgroundJSService";

	private BackgroundJSTask mBackgroundJSTask;

	/**
	 * The handler keeps only a weak reference back to the service.
	 */
	private BackgroundJSHandler mBackgroundJSHandler = new BackgroundJSHandler(this);

	private final IBinder mBackgroundJSBinder = new BackgroundJSBinder();

	public static final int INVOKE = 0;
	public static final int RESULT = 1;
	public static final int STOP = -1;

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		super.onStartCommand(intent, flags, startId);

		// get the task (the last one started; each message names its own).
		final String taskName = intent
				.getStringExtra(BackgroundJSTask.PROPERTY_NAME);
		// Each start overwrites this field, so getBackgroundJSTask returns the task of the latest
		// start; the handler looks up its own task from each message.
		mBackgroundJSTask = BackgroundJSTask.getTask(taskName);

		// invoke task.
		final Message msg = new Message();
		msg.setData(intent.getExtras());
		// Runs the handler synchronously on the caller's thread instead of posting; a missing "a"
		// extra reads as 0, which is INVOKE.
		mBackgroundJSHandler.handleMessage(msg);
		// START_NOT_STICKY: the system does not restart the service with a null intent after
		// killing it.
		return android.app.Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBackgroundJSBinder;
	}

	public class BackgroundJSBinder extends Binder {
		public BackgroundJSService getService() {
			return BackgroundJSService.this;
		}
	}

	/**
	 * Retrieve the associated background js task.
	 */
	public BackgroundJSTask getBackgroundJSTask() {
		return mBackgroundJSTask;
	}

	public void handleMessage(final Message msg) {
		mBackgroundJSHandler.handleMessage(msg);
	}

	public static class BackgroundJSHandler extends Handler {

		private WeakReference<BackgroundJSService> backgroundJSService = null;

		public BackgroundJSHandler(final BackgroundJSService sjs) {
			backgroundJSService = new WeakReference<BackgroundJSService>(sjs);
		}

		@Override
		public void handleMessage(final Message msg) {
			final Bundle data = msg.getData();
			final BackgroundJSTask task = BackgroundJSTask.getTask(data.getString(BackgroundJSTask.PROPERTY_NAME));
			if (task == null) {
				// the task was stopped before this message came.
				return;
			}
			task.setStatus(BackgroundJSTask.Status.RUNNING);

			// Any code other than INVOKE or RESULT, STOP included, takes the stop branch below.
			if (data.getInt("a") == INVOKE) {
				// load external js files.
				task.getBackgroundJSInvoker().loadSystemScripts(
						task.getSystemScripts());
				task.getBackgroundJSInvoker().loadPackScripts(
						task.getPackScripts());
			} else if (data.getInt("a") == RESULT) {
				final String response = data.getString("response");
				String callbackId = data.getString("callbackId");
				task.getBackgroundJSInvoker().onResponse(response, callbackId);
			} else {
				final boolean destroy = data.getBoolean("destroy");
				task.stop(destroy);
				// the service runs on while another task runs.
				for (BackgroundJSTask other : BackgroundJSTask.getAllTasks().values()) {
					if (other.getStatus() == BackgroundJSTask.Status.RUNNING) {
						return;
					}
				}
				backgroundJSService.get().stopSelf();
			}
		}
	}
}
