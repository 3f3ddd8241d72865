package com.quadaza.mowbly.android.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

/**
 * Receives the boot completed message from the system and initializes the alarm
 * manager in order to start pending background tasks and add new schedules.
 */
public class BootCompletedReceiver extends BroadcastReceiver
{
	private static final String TAG = "BootCompletedReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d(TAG, "Received boot completed event");

		// This must run before getAllTasks so the map holds the saved tasks.
		BackgroundJSTask.deserializeFromFile();
		HashMap<String, BackgroundJSTask> tasksMap = BackgroundJSTask.getAllTasks();

		Collection<BackgroundJSTask> tasks = tasksMap.values();
		for (BackgroundJSTask task : tasks) {
			// Next run = last run + interval. For example, last=1000, now=4000, interval=5000:
			// since=3000, run at 4000+5000-3000=6000. Overdue tasks are passed 0L.
			Long currentTime = Calendar.getInstance().getTimeInMillis();
			Long lastExecutedAt = task.getLastExecutedAt();
			Long timeSinceLast = currentTime - lastExecutedAt;
			Long interval = task.getInterval();
			if (timeSinceLast < interval) {
				task.schedule(currentTime + interval - timeSinceLast);
			} else {
				task.schedule(0L);
			}
		}
	}

}
