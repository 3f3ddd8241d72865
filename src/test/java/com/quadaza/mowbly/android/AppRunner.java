/*
 * Runs the app inside a Robolectric test the way a device would start it. The constructor sets the
 * battery state, drives the page activity through setup, and then plays every activity it started
 * for a result. Each child runs until it finishes, its result goes back to the page, and the loop
 * repeats until none is pending. Helpers read back what happened, and Quiet holds each test's end
 * until the app's own threads go idle.
 */
package com.quadaza.mowbly.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Log;

import com.quadaza.mowbly.android.ui.CustomEnterprisePageActivity;
import com.quadaza.mowbly.android.ui.PageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the app under Robolectric the way Android does: the launcher activity through its life
 * cycle, and each activity of the app it starts for a result (the splashes) run to its end and
 * answered.
 */
public class AppRunner {

	/**
	 * Drives the launcher page activity; tests pause, stop and destroy it to end one start before
	 * the next.
	 */
	public final ActivityController<CustomEnterprisePageActivity> controller;
	/**
	 * Class names of the app activities run for a result, in start order; StartTest compares this
	 * list against the expected splashes.
	 */
	public final List<String> started = new ArrayList<>();

	public AppRunner() {
		// The device's battery state, which the client analytics read.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// The sticky battery broadcast goes out first, so a registerReceiver with a null receiver
		// during start already returns level 80 of scale 100. setup() then runs create, start,
		// postCreate, resume and visible.
		controller = Robolectric.buildActivity(CustomEnterprisePageActivity.class).setup();
		runStartedActivities();
	}

	public CustomEnterprisePageActivity activity() {
		return controller.get();
	}

	/** Runs the activities the page activity (or the one it was created again as) started for a result. */
	public void runStartedActivities() {
		ShadowActivity.IntentForResult next;
		// Idling first lets posted work run, so requests the page makes from its looper are queued
		// before the check.
		idle();
		// getNextStartedActivityForResult removes the entry it returns, so the loop ends once
		// every request is answered, including requests made while answering earlier ones.
		while ((next = shadowOf(activity()).getNextStartedActivityForResult()) != null) {
			ShadowActivity page = shadowOf(activity());
			Intent intent = next.intent;
			// An implicit intent has no component to build an activity from.
			if (intent.getComponent() == null) {
				// Another app's activity, which no app here answers: the person backs out of it.
				System.out.println("started: " + intent);
				// RESULT_CANCELED with no data, as a back press would give.
				page.receiveResult(intent, Activity.RESULT_CANCELED, null);
				continue;
			}
			started.add(intent.getComponent().getClassName());
			// The page is paused while the child is in front, as Android does when an activity
			// starts over it.
			controller.pause();
			// Built with the requesting intent, so the child reads the same extras.
			ActivityController<? extends Activity> child = Robolectric.buildActivity(activityClass(intent), intent).setup();
			// Waits at most 30 s; a child that never finishes still has whatever result it set
			// delivered below.
			long end = System.currentTimeMillis() + 30000;
			while (!child.get().isFinishing() && System.currentTimeMillis() < end) {
				idle();
			}
			ShadowActivity shadow = shadowOf(child.get());
			// Delivers to the page's onActivityResult with the request's intent, the code the
			// child set and its result data.
			page.receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
			// The child is destroyed before the page resumes.
			child.pause().stop().destroy();
			controller.resume();
			// Idles so the page can act on the result, which may queue the next request for this
			// same loop.
			idle();
		}
	}

	/** Lets the main looper and the background tasks run for a moment. */
	public static void idle() {
		// Five rounds of a looper idle and a 20 ms sleep, about 100 ms in all, so background
		// threads get time to post work that the next round then runs.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends idling early; catching the exception clears the thread's
				// interrupt flag.
				return;
			}
		}
	}

	/** The url each page view loaded, with whether its file is there. */
	public List<String> loadedPages() {
		List<String> pages = new ArrayList<>();
		// One entry per cached page view, in the map's iteration order.
		for (PageView view : activity().getPageViewsCache().values()) {
			String url = shadowOf(view).getLastLoadedUrl();
			boolean there = url != null && url.startsWith("file://") && new File(url.substring(7).split("\\?")[0]).isFile();
			// A view that never loaded gives "null (no such file)".
			pages.add(url + (there ? " (file is there)" : " (no such file)"));
		}
		return pages;
	}

	public static List<String> splashMessages() {
		List<String> messages = new ArrayList<>();
		// Every Splash-tagged entry logged so far through android.util.Log, in order, so repeated
		// calls return the earlier messages again.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Splash")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// An unknown class becomes an IllegalStateException, which fails the run instead of
			// skipping the activity.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Ends each test only once the app's background work (tasks, feature calls, server requests)
	 * is done, so that none of it reaches the next test's app. Set as surefire's run listener.
	 */
	public static class Quiet extends RunListener {
		@Override
		public void testFinished(Description description) throws InterruptedException {
			// Polls every 50 ms for up to 15 s; after that the next test starts regardless.
			long end = System.currentTimeMillis() + 15000;
			while (busy() && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
		}

		private static boolean busy() {
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
				// Only RUNNABLE threads count. A parked, waiting or sleeping thread is idle, so
				// pools waiting for work don't hold the test.
				if (thread.getKey() != Thread.currentThread() && thread.getKey().getState() == Thread.State.RUNNABLE) {
					for (StackTraceElement frame : thread.getValue()) {
						// A thread is busy when a frame from the com.quadaza packages is on its
						// stack; threads running only library or JDK code are ignored.
						if (frame.getClassName().startsWith("com.quadaza.")) {
							return true;
						}
					}
				}
			}
			return false;
		}
	}
}
