/*
 * Holds the registry and settings of background script tasks and drives their lifecycle. Tasks are
 * created or fetched by name through forName into a static map, configured through chained
 * setters, and then scheduled with AlarmManager or run at once. run sends an INVOKE intent to
 * BackgroundJSService, whose handler uses getBackgroundJSInvoker to load the task's scripts.
 * Status changes notify the attached listeners. stop either drops the task from the map or, for a
 * long-running task, returns it to SCHEDULED. The whole map is written to bgtasks.json on
 * schedule, run and stop, and deserializeFromFile reads it back, replacing the map.
 */
package com.quadaza.mowbly.android.background;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.event.EventListener;
import com.quadaza.mowbly.android.event.EventListenerAttachable;
import com.quadaza.mowbly.android.service.FileService;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * This class contains the background task properties.
 * 
 */
public class BackgroundJSTask extends EventListenerAttachable {

	public static String TAG = "BackgroundJS";

	/**
	 * Counter for the next request code; each new task takes the current value and bumps it, so
	 * each task's PendingIntent is distinct, e.g. the first task gets 0 and the second gets 1.
	 */
	public static int RequestCode = 0;

	/**
	 * The registry shared by the service, invoker and feature binder, keyed by task name; only
	 * serializeToFile and deserializeFromFile are synchronized.
	 */
	private static HashMap<String, BackgroundJSTask> mTasksMap = new HashMap<String, BackgroundJSTask>();

	/**
	 * States in which a Background JS task could be in.
	 * 
	 */
	public static enum Status {
		/**
		 * fromInt maps unknown numbers to NEW, e.g. fromInt(5) returns NEW.
		 */
		NOT_CREATED(-2), CANCELLED(-1), NEW(0), RUNNING(1), SCHEDULED(2);

		private final int value;

		@SuppressLint("UseSparseArrays")
		private static final Map<Integer, Status> intToTypeMap = new HashMap<Integer, Status>();

		static {
			for (Status type : Status.values()) {
				intToTypeMap.put(type.value, type);
			}
		}

		private Status(int value) {
			this.value = value;
		}

		public static Status fromInt(int i) {
			Status type = intToTypeMap.get(Integer.valueOf(i));
			if (type == null) {
				return NEW;
			}
			return type;
		}

		public int getValue() {
			return this.value;
		}
	}

	/**
	 * Specifies the privilege level of the task to be executed.
	 */
	public static enum Level {
		/**
		 * fromInt maps unknown numbers to CLIENT.
		 */
		CLIENT(0), PACK(1);
		protected final int value;
		@SuppressLint("UseSparseArrays")
		private static final Map<Integer, Level> intToTypeMap = new HashMap<Integer, Level>();
		static {
			for (Level type : Level.values()) {
				intToTypeMap.put(type.value, type);
			}
		}
		private Level(int value) {
			this.value = value;
		}

		public static Level fromInt(int i) {
			Level type = intToTypeMap.get(Integer.valueOf(i));
			if (type == null) {
				return CLIENT;
			}
			return type;
		}
	}
	
	/**
	 * Extra keys; PROPERTY_NAME is what the service and the feature binder use to look the task up
	 * again.
	 */
	public static String PROPERTY_NAME = "name";
	public static String PROPERTY_TASK = "task";
	public static String PROPERTY_INTERVAL = "interval";
	public static String PROPERTY_SYSTEM_SCRIPTS = "systemscripts";
	public static String PROPERTY_PACK_SCRIPTS = "packscripts";
	public static String PROPERTY_RUN_IN_BACKGROUND = "runinbackground";
	public static String PROPERTY_LEVEL = "level";
	public static String PROPERTY_IS_LONG_RUNNING = "islongrunning";
	public static String PROPERTY_REQUEST_CODE = "requestCode";
	public static String PROPERTY_LAST_EXECUTED = "lastexecuted";
	
	protected static String FILE = "bgtasks.json";

	/**
	 * Interval at which this will executed in milli seconds.
	 */
	protected long mInterval = 0L;

	/**
	 * JS files to be loaded.
	 */
	protected ArrayList<String> mSystemScripts = new ArrayList<String>();
	protected ArrayList<String> mPackScripts = new ArrayList<String>();

	/**
	 * Privilege level at which the task should be run.
	 */
	protected Level mLevel = Level.CLIENT;

	/**
	 * Based on this flag the task will be executed or suspended if the app is
	 * in foreground.
	 */
	protected boolean mRunOnlyInBackground = true;

	/**
	 * Indicates whether the task is going to run for long or not.
	 */
	protected boolean mIsLongRunning = false;

	/**
	 * Indicates when the task was executed last.
	 */
	protected long mLastExecutedAt = 0L;

	/**
	 * Name of the task that is serving as its tag.
	 */
	private String mName;
	private int mRequestCode;
	
	/**
	 * Current status of the task
	 */
	private Status mStatus = Status.NEW;
	
	/**
	 * Created lazily by getBackgroundJSInvoker and shut down by stop.
	 */
	private BackgroundJSInvoker mBackgroundJSInvoker;
	
	private BackgroundJSTask(final String name) {
		mName = name;

		// get next request code.
		mRequestCode = RequestCode++;
	}

	/**
	 * Gets a handle to the background JS invoker that is associated with this
	 * task.
	 */
	public BackgroundJSInvoker getBackgroundJSInvoker() {
		// taskName is set before setContext because setContext builds the feature binder and
		// copies taskName into it.
		if (mBackgroundJSInvoker == null) {
			mBackgroundJSInvoker = new BackgroundJSInvoker();
			mBackgroundJSInvoker.taskName = mName;
			mBackgroundJSInvoker.setContext(Mowbly.applicationContext);
		}

		return mBackgroundJSInvoker;
	}

	public static BackgroundJSTask getTask(final String taskName) {
		// Returns null for an unknown name, including a task that stop has removed.
		return mTasksMap.get(taskName);
	}

	public static synchronized void serializeToFile() {
		// Gson writes every task under its name, and append false replaces the whole file each
		// time.
		String tasksList = Mowbly.getGson().toJson(mTasksMap).toString();
		FileService fs = Mowbly.getFileService();
		File f = new File(fs.getAppDir().getAbsolutePath() + "/" + FILE);
		try {
			fs.write(f.getAbsolutePath(), tasksList, false);
		} catch (IOException e) {
			Log.w(TAG, "Error serializing tasks - " + e.getLocalizedMessage());
		}
	}

	public static synchronized void deserializeFromFile() {
		FileService fs = Mowbly.getFileService();
		File f = new File(fs.getAppDir().getAbsolutePath() + "/" + FILE);
		if (f.exists()) {
			try {
				String tasks = fs.read(f.getAbsolutePath());
				Type collectionType = new TypeToken<HashMap<String, BackgroundJSTask>>() {
				}.getType();
				// Replaces the map wholesale, so tasks created before this call are dropped; if
				// the file is missing the map stays unchanged.
				mTasksMap = Mowbly.getGson().fromJson(tasks, collectionType);
			} catch (IOException e) {
				Log.w(TAG,
						"Error deserializing tasks - "
								+ e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Returns the registry map itself, so a caller's changes affect every lookup.
	 */
	public static HashMap<String, BackgroundJSTask> getAllTasks() {
		return mTasksMap;
	}

	public static BackgroundJSTask forName(final String name) {
		// An existing task is returned as it is; its settings are not reset.
		BackgroundJSTask task = mTasksMap.get(name);
		if (task == null) {
			task = new BackgroundJSTask(name);
			mTasksMap.put(name, task);
		}

		return task;
	}

	/**
	 * Indicates whether the task is active or not.
	 */
	public static boolean isBackgroundJSTaskActive(final String taskName) {
		// An unknown name yields NOT_CREATED, so the answer is false.
		final Status status = getStatus(taskName);
		return status == Status.RUNNING || status == Status.SCHEDULED;
	}

	/**
	 * Indicates whether the task is running or not.
	 */
	public static boolean isBackgroundJSTaskRunning(final String taskName) {
		return mTasksMap.get(taskName) != null
				&& getStatus(taskName) == Status.RUNNING;
	}

	public static Status getStatus(final String taskName) {
		Status status = Status.NOT_CREATED;
		BackgroundJSTask task = mTasksMap.get(taskName);
		if (task != null)
			status = task.mStatus;

		return status;
	}

	/**
	 * @return the mRequestCode
	 */
	public int getRequestCode() {
		return mRequestCode;
	}

	/**
	 * @param requestCode
	 *            the mRequestCode to set
	 */
	public BackgroundJSTask setRequestCode(int requestCode) {
		mRequestCode = requestCode;
		// new tasks take codes past those read back.
		RequestCode = Math.max(RequestCode, requestCode + 1);
		return this;
	}

	/**
	 * @return the mName
	 */
	public String getName() {
		return mName;
	}

	/**
	 * @return the mInterval
	 */
	public long getInterval() {
		return mInterval;
	}

	/**
	 * @param mInterval
	 *            the mInterval to set
	 */
	public BackgroundJSTask setInterval(long mInterval) {
		this.mInterval = mInterval;
		return this;
	}

	/**
	 * @return the mSystemScripts
	 */
	public ArrayList<String> getSystemScripts() {
		return mSystemScripts;
	}

	/**
	 * @param scripts
	 *            the scripts to set
	 */
	public BackgroundJSTask setSystemScripts(final ArrayList<String> scripts) {
		mSystemScripts = scripts;
		return this;
	}

	/**
	 * @return the scripts
	 */
	public ArrayList<String> getPackScripts() {
		return mPackScripts;
	}

	/**
	 * @param scripts
	 *            the scripts to set
	 */
	public BackgroundJSTask setPackScripts(final ArrayList<String> scripts) {
		mPackScripts = scripts;
		return this;
	}

	/**
	 * @return the mLevel
	 */
	public Level getLevel() {
		return mLevel;
	}

	/**
	 * @param mLevel
	 *            the mLevel to set
	 */
	public BackgroundJSTask setLevel(Level mLevel) {
		this.mLevel = mLevel;
		return this;
	}

	/**
	 * @return the mLastExecutedAt
	 */
	public long getLastExecutedAt() {
		return mLastExecutedAt;
	}

	/**
	 * @param mLastExecutedAt
	 *            the mLastExecutedAt to set
	 */
	public BackgroundJSTask setLastExecutedAt(long mLastExecutedAt) {
		this.mLastExecutedAt = mLastExecutedAt;

		return this;
	}

	/**
	 * @return the mRunOnlyInBackground
	 */
	public boolean shouldRunOnlyInBackground() {
		return mRunOnlyInBackground;
	}

	/**
	 * @param runOnlyInBackground
	 *            the mRunOnlyInBackground to set
	 */
	public BackgroundJSTask setRunOnlyInBackground(boolean runOnlyInBackground) {
		this.mRunOnlyInBackground = runOnlyInBackground;
		return this;
	}

	/**
	 * @return the mIsLongRunning
	 */
	public boolean isLongRunning() {
		return mIsLongRunning;
	}

	/**
	 * @param isLongRunning
	 *            the mIsLongRunning to set
	 */
	public BackgroundJSTask setIsLongRunning(boolean isLongRunning) {
		this.mIsLongRunning = isLongRunning;
		return this;
	}

	/**
	 * @return the mStatus
	 */
	public Status getStatus() {
		return mStatus;
	}

	/**
	 * @param status
	 *            the mStatus to set
	 */
	public void setStatus(Status status) {
		// Listeners hear only real changes; setting the same status twice publishes once.
		if (mStatus != status) {
			mStatus = status;
			publishStatusChange();
		}
	}

	public void publishStatusChange() {
		final Iterator<EventListener> listenersIterator = getAttachedListeners()
				.iterator();
		while (listenersIterator.hasNext()) {
			// Every attached listener must be a BackgroundJSTaskListener, or this cast throws
			// ClassCastException.
			final BackgroundJSTaskListener listener = (BackgroundJSTaskListener) listenersIterator
					.next();
			listener.publishStatusChange();
		}
	}

	public void publishProgress(final String value) {
		final Iterator<EventListener> listenersIterator = getAttachedListeners()
				.iterator();
		while (listenersIterator.hasNext()) {
			final BackgroundJSTaskListener listener = (BackgroundJSTaskListener) listenersIterator
					.next();
			listener.publishProgress(value);
		}
	}

	/**
	 * Returns the same live map as getAllTasks, whatever each task's status.
	 */
	public static HashMap<String, BackgroundJSTask> getActiveTasks() {
		return mTasksMap;
	}

	/**
	 * A task's name is added once for each of its listeners on that page, so the list can hold
	 * duplicates; each listener's getPageName must be non-null.
	 */
	public static ArrayList<String> getTasksForPage(final String pageName) {
		final ArrayList<String> aTasks = new ArrayList<String>();
		final Collection<BackgroundJSTask> activeTasks = mTasksMap.values();
		final Iterator<BackgroundJSTask> iterator = activeTasks.iterator();
		while (iterator.hasNext()) {
			final BackgroundJSTask task = iterator.next();
			final Iterator<EventListener> listenersIterator = task
					.getAttachedListeners().iterator();
			while (listenersIterator.hasNext()) {
				final BackgroundJSTaskListener listener = (BackgroundJSTaskListener) listenersIterator
						.next();
				if (listener.getPageName().equals(pageName)) {
					aTasks.add(task.mName);
				}
			}
		}
		return aTasks;
	}

	/**
	 * Executes a js code in this task context. This can be used much like JS
	 * eval, but within this background task.
	 */
	public void invokeScript(final String script) {
		// Silently ignored unless the task is RUNNING.
		if (mStatus == Status.RUNNING)
			getBackgroundJSInvoker().loadScript(script);
	}

	/**
	 * Schedules a task to run after the interval specified. A zero interval
	 * runs the task immediately.
	 */
	public BackgroundJSTask schedule() {
		// e.g. at time T with an interval of 3600000 the alarm first fires at T+3600000; with zero
		// interval the task runs at once instead.
		Long triggerAt = Calendar.getInstance().getTimeInMillis() + mInterval;
		return schedule(triggerAt);
	}

	/**
	 * Here, triggerAt specifies the initial execution time for tasks that run
	 * repeatedly. So, the initial time must be considered while working with
	 * AlarmManager.
	 */
	public BackgroundJSTask schedule(final long triggerAt) {

		// Schedule only tasks that aren't running.
		if (mStatus != Status.RUNNING) {
			// Calls made while the task is RUNNING leave everything unchanged.
			final Context ctx = Mowbly.applicationContext;
			// a zero interval runs now, so a new task runs as new.
			if (mInterval != 0) {
				setStatus(Status.SCHEDULED);
			}

			// create pending intent.
			final Intent intent = new Intent(ctx,
					BackgroundTaskAlarmReceiver.class);
			// The alarm receiver gets the task name and the task's Gson JSON.
			intent.putExtra(BackgroundJSTask.PROPERTY_NAME, mName);
			intent.putExtra(BackgroundJSTask.PROPERTY_TASK, Mowbly.getGson()
					.toJson(this).toString());

			final AlarmManager alarmManager = (AlarmManager) ctx
					.getSystemService(Context.ALARM_SERVICE);
			// The five AlarmManager interval constants use setInexactRepeating, which lets the
			// system batch alarms; any other interval uses setRepeating with mInterval as the
			// period. FLAG_CANCEL_CURRENT with the task's request code cancels any earlier
			// PendingIntent for that code.
			if (mInterval == 0) {
				// run immediately.
				run();
			} else if (mInterval == AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
				alarmManager.setInexactRepeating(
						AlarmManager.RTC_WAKEUP,
						triggerAt,
						AlarmManager.INTERVAL_FIFTEEN_MINUTES,
						PendingIntent.getBroadcast(ctx, mRequestCode, intent,
								PendingIntent.FLAG_CANCEL_CURRENT));
			} else if (mInterval == AlarmManager.INTERVAL_HALF_HOUR) {
				alarmManager.setInexactRepeating(
						AlarmManager.RTC_WAKEUP,
						triggerAt,
						AlarmManager.INTERVAL_HALF_HOUR,
						PendingIntent.getBroadcast(ctx, mRequestCode, intent,
								PendingIntent.FLAG_CANCEL_CURRENT));
			} else if (mInterval == AlarmManager.INTERVAL_HOUR) {
				alarmManager.setInexactRepeating(
						AlarmManager.RTC_WAKEUP,
						triggerAt,
						AlarmManager.INTERVAL_HOUR,
						PendingIntent.getBroadcast(ctx, mRequestCode, intent,
								PendingIntent.FLAG_CANCEL_CURRENT));
			} else if (mInterval == AlarmManager.INTERVAL_HALF_DAY) {
				alarmManager.setInexactRepeating(
						AlarmManager.RTC_WAKEUP,
						triggerAt,
						AlarmManager.INTERVAL_HALF_DAY,
						PendingIntent.getBroadcast(ctx, mRequestCode, intent,
								PendingIntent.FLAG_CANCEL_CURRENT));
			} else if (mInterval == AlarmManager.INTERVAL_DAY) {
				alarmManager.setInexactRepeating(
						AlarmManager.RTC_WAKEUP,
						triggerAt,
						AlarmManager.INTERVAL_DAY,
						PendingIntent.getBroadcast(ctx, mRequestCode, intent,
								PendingIntent.FLAG_CANCEL_CURRENT));
			} else {
				alarmManager.setRepeating(
						AlarmManager.RTC_WAKEUP,
						triggerAt,
						mInterval,
						PendingIntent.getBroadcast(ctx, mRequestCode, intent,
								PendingIntent.FLAG_CANCEL_CURRENT));
			}

			// kept for the boot receiver, which schedules the saved tasks again.
			serializeToFile();
		}

		return this;
	}

	/**
	 * Run this task. Pass this task through an intent to the background js
	 * service. The service will do the required JS invocations internally.
	 * 
	 */
	public BackgroundJSTask run() {

		if (mStatus != Status.RUNNING) {
			final Context ctx = Mowbly.applicationContext;
			// e.g. a SCHEDULED task with runOnlyInBackground set does not start while the app is
			// visible, whereas a NEW task always starts.
			boolean shouldRunTask = true;
			if (shouldRunOnlyInBackground()
					&& mStatus != BackgroundJSTask.Status.NEW) {
				shouldRunTask = !Mowbly.isAppVisible();
			}

			if (shouldRunTask) {
				// Set before serializing, so the saved file holds this run's time.
				mLastExecutedAt = Calendar.getInstance().getTimeInMillis();

				final Intent backgroundJSIntent = new Intent(ctx,
						BackgroundJSService.class);
				backgroundJSIntent.putExtra("a", BackgroundJSService.INVOKE);
				backgroundJSIntent.putExtra(BackgroundJSTask.PROPERTY_NAME,
						mName);
				backgroundJSIntent.putExtra(BackgroundJSTask.PROPERTY_TASK,
						Mowbly.getGson().toJson(this).toString());

				// store tasks in a file first.
				BackgroundJSTask.serializeToFile();

				// start the service.
				ctx.startService(backgroundJSIntent);
			}
		}

		return this;
	}

	public void stop(final boolean destroy) {

		// On destroy, or for a task that is not long-running, the invoker's JS context is exited
		// and the task leaves the registry; a long-running task stays with its invoker and goes
		// back to SCHEDULED.
		if (destroy || !mIsLongRunning) {
			getBackgroundJSInvoker().shutDown();

			// remove from list of all tasks.
			mTasksMap.remove(mName);
		} else {
			if (mIsLongRunning) {
				setStatus(Status.SCHEDULED);
			}
		}
		serializeToFile();
	}

	/**
	 * Cancel a background js task, and its alarm (matched by request code and receiver).
	 */
	public void cancel() {
		final Context ctx = Mowbly.applicationContext;
		((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(ctx,
				mRequestCode, new Intent(ctx, BackgroundTaskAlarmReceiver.class), 0));
		stop(false);
		// Set after stop, so listeners see CANCELLED last; a task that was not long-running is no
		// longer in the map by then.
		setStatus(Status.CANCELLED);
	}
}
