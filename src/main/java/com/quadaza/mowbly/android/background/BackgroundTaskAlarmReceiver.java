/*
 * Runs a scheduled background JS task when its alarm fires. If the task is not already registered,
 * it is first rebuilt from JSON carried in the intent.
 */
package com.quadaza.mowbly.android.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quadaza.mowbly.android.Mowbly;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Broadcast receiver for background asynchronous tasks.
 */
public class BackgroundTaskAlarmReceiver extends BroadcastReceiver
{
	private static String TAG = "BackgroundJSAlarmReceiver";

	@Override
    public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG, "Alarm received");

		String taskName = intent.getStringExtra(BackgroundJSTask.PROPERTY_NAME);
		BackgroundJSTask task = BackgroundJSTask.getTask(taskName);
		
		// When the name is not found, the task is rebuilt with Gson from the intent's task extra.
		// That extra must parse to a JSON object or the cast fails.
		if (task == null) {
			Log.w(TAG, "BackgroundJS Task not found - " + taskName + ". Creating...");
			JsonObject jTask = (JsonObject) new JsonParser().parse(intent.getStringExtra(BackgroundJSTask.PROPERTY_TASK));
			task = Mowbly.getGson().fromJson(jTask, BackgroundJSTask.class);
		}
		task.run();
	}

}
