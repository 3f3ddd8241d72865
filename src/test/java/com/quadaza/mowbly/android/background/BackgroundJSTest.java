/*
 * Tests background JavaScript tasks from the page's side. Each test registers a task whose pack
 * script is served by a local HttpServer and calls the backgroundjs feature through AppHost.
 * Because Robolectric only records service starts, runServiceUntil delivers them to
 * BackgroundJSService itself. Results are seen in the preferences the scripts commit, the alarms
 * in ShadowAlarmManager, the scripts AppHost.Scripts recorded and the BackgroundJSTask registry. A
 * new process or a reboot is imitated by clearing the static task list and RequestCode and
 * consuming scheduled alarms, before BOOT_COMPLETED is broadcast.
 */
package com.quadaza.mowbly.android.background;

import static com.quadaza.mowbly.android.AppHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.AppRunner;
import com.quadaza.mowbly.android.Mowbly;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Background JS tasks as a page drives them through "backgroundjs", their scripts run in Rhino by
 * BackgroundJSService, and the boot and alarm receivers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class BackgroundJSTest {

	private AppRunner app;
	private Application ctx;
	private HttpServer scripts;
	/**
	 * Null until runServiceUntil sees the first INVOKE start, or until a test builds the service
	 * itself.
	 */
	private ServiceController<BackgroundJSService> service;
	/**
	 * The last start id handed to startCommand, which also tells a test how many starts were
	 * delivered.
	 */
	private int starts;

	@Before
	public void start() throws Exception {
		// AppHost.newProcess runs before the new AppRunner is built, so the app starts as in a
		// fresh process.
		AppHost.newProcess();
		// a static too
		BackgroundJSTask.getAllTasks().clear();
		app = new AppRunner();
		ctx = RuntimeEnvironment.getApplication();
		// Port 0 picks a free port; scripts are served from localhost for the length of one test.
		scripts = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		scripts.start();
	}

	@After
	public void stop() {
		scripts.stop(0);
	}

	/** The page's task argument, whose pack script, served over http, is the given script. */
	private String task(String name, long interval, boolean runInBackground, String script) {
		byte[] body = script.getBytes(StandardCharsets.UTF_8);
		// One context per task name at /name.js; HttpServer rejects a second context on the same
		// path, so a name can be used only once per test.
		scripts.createContext("/" + name + ".js", ex -> {
			// Sends the exact body length, so the client knows where the script ends.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		JsonObject task = new JsonObject();
		task.addProperty("name", name);
		task.addProperty("interval", interval);
		task.addProperty("runinbackground", runInBackground);
		JsonArray packScripts = new JsonArray();
		// Built from the port the server actually bound.
		packScripts.add("http://localhost:" + scripts.getAddress().getPort() + "/" + name + ".js");
		task.add("packscripts", packScripts);
		JsonObject args = new JsonObject();
		args.add("task", task);
		return args.toString();
	}

	/** The page's call, answered by its callback. */
	private String backgroundjs(String method, String args) {
		// Index 1 is the callback script; tests match substrings of its JSON.
		return call(app, "backgroundjs", method, args.replace('\'', '"'))[1];
	}

	/**
	 * Runs the started BackgroundJSService as Android does: every start reaches one instance, and
	 * so do the binds (set as the bound service of its component), until done or five seconds.
	 * Robolectric lists the bind intents with the started ones; only run() starts (a=INVOKE).
	 */
	private void runServiceUntil(BooleanSupplier done) {
		// A five-second wall-clock deadline, checked together with the condition on every pass.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Intent intent;
			// Drains every intent recorded since the last pass before idling.
			while ((intent = shadowOf(ctx).getNextStartedService()) != null) {
				// Bind intents share this list, and their "a" extra is not INVOKE, so they are
				// skipped.
				if (intent.getIntExtra("a", -1) != BackgroundJSService.INVOKE) {
					continue;
				}
				// The first INVOKE creates the single instance and registers its binder, so later
				// binds reach the same service that the starts reach.
				if (service == null) {
					service = Robolectric.buildService(BackgroundJSService.class, intent).create();
					shadowOf(ctx).setComponentNameAndServiceForBindService(intent.getComponent(),
							service.get().onBind(intent));
				}
				// Every start goes to that one instance with a new start id, as Android would
				// deliver it.
				service.withIntent(intent).startCommand(0, ++starts);
			}
			// Lets main-looper work, such as callbacks and scripts posted by the service, proceed
			// between passes.
			AppRunner.idle();
		}
	}

	private static String preferences() {
		// The whole preferences object as JSON, so exact-equality checks show that nothing else
		// was committed.
		return Mowbly.getPreferenceService().getMowblyPreferences().toString();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void scheduleWithNoIntervalRunsTheTaskAtOnce() {
		// An interval of 0 asks for the task to run at once rather than on an alarm.
		backgroundjs("schedule", task("now", 0, false, "__mowbly__.invoke('preferences', 'commit', {preferences: {ran: 'now'}});"));
		runServiceUntil(() -> preferences().contains("now"));
		assertEquals("{\"ran\":\"now\"}", preferences());
		// The status stays RUNNING after the script has run, since the script never calls finish.
		assertTrue(backgroundjs("getStatus", "{'taskName':'now'}").contains("\"result\":\"RUNNING\""));
		assertTrue(backgroundjs("isRunning", "{'taskName':'now'}").contains("\"code\":1"));
		// An immediate task sets no alarm.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void scheduleWithAnIntervalSetsARepeatingAlarmToTheReceiver() {
		backgroundjs("schedule", task("later", AlarmManager.INTERVAL_FIFTEEN_MINUTES, false, ""));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
		// The alarm's PendingIntent targets BackgroundTaskAlarmReceiver rather than the service.
		assertEquals(BackgroundTaskAlarmReceiver.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// A scheduled task starts no service until its alarm fires.
		assertNull(shadowOf(ctx).getNextStartedService());
		assertTrue(backgroundjs("getStatus", "{'taskName':'later'}").contains("\"result\":\"SCHEDULED\""));
		assertTrue(backgroundjs("isActive", "{'taskName':'later'}").contains("\"code\":1"));
		// Scheduled but not running: isActive gives code 1 and isRunning gives code 0.
		assertTrue(backgroundjs("isRunning", "{'taskName':'later'}").contains("\"code\":0"));
	}

	@Test
	public void scheduleWithNoIntervalRunsANewBackgroundTaskEvenWhileTheAppIsOpen() {
		backgroundjs("schedule", task("soon", 0, true, "__mowbly__.invoke('preferences', 'commit', {preferences: {ran: 'soon'}});"));
		runServiceUntil(() -> preferences().contains("soon"));
		assertEquals("{\"ran\":\"soon\"}", preferences());
	}

	@Test
	public void runRunsANewTaskEvenWhileTheAppIsOpen() {
		backgroundjs("run", task("once", 0, true, "__mowbly__.invoke('preferences', 'commit', {preferences: {ran: 'once'}});"));
		runServiceUntil(() -> preferences().contains("once"));
		assertEquals("{\"ran\":\"once\"}", preferences());
	}

	@Test
	public void cancelDropsTheTaskAndItsAlarm() {
		backgroundjs("schedule", task("daily", AlarmManager.INTERVAL_DAY, true, ""));
		// cancel removes the alarm as well as the task, so isActive then gives code 0.
		assertTrue(backgroundjs("cancel", "{'taskName':'daily'}").contains("\"code\":1"));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(backgroundjs("isActive", "{'taskName':'daily'}").contains("\"code\":0"));
	}

	@Test
	public void theTaskScriptCallsFeaturesGetsTheirAnswersAndFinishes() {
		// The first invoke has no callback and its value comes back directly into sync; the second
		// answers through its callback, which commits both codes and then finishes the task.
		backgroundjs("run", task("sync", 0, false, "var sync = __mowbly__.invoke('preferences', 'commit', {preferences: {step: 1}});\n"
				+ "__mowbly__.invoke('backgroundjs', 'isRunning', {taskName: 'sync'}, function (answer) {\n"
				+ "  __mowbly__.invoke('preferences', 'commit', {preferences: {step: 2, sync: sync.code, running: answer.code}});\n"
				+ "  new BackgroundTask('sync').finish();\n"
				+ "});"));
		// finish removes the task from the registry, which is what ends the wait.
		runServiceUntil(() -> BackgroundJSTask.getTask("sync") == null);
		// sync is 1 from the direct return, and running is 1 because the task was still running
		// when isRunning answered.
		assertEquals("{\"step\":2,\"sync\":1,\"running\":1}", preferences());
		// Once its only task has finished, the service stops itself.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void twoTasksInOneServiceEachGetTheirOwnAnswers() {
		backgroundjs("run", task("first", 0, false, "__mowbly__.invoke('backgroundjs', 'isRunning', {taskName: 'first'}, function (answer) {\n"
				+ "  __mowbly__.invoke('preferences', 'commit', {preferences: {first: answer.code}});\n"
				+ "});"));
		// Both tasks reach the same service instance, and the first still gets its own answer.
		backgroundjs("run", task("second", 0, false, ""));
		runServiceUntil(() -> preferences().contains("first"));
		assertEquals("{\"first\":1}", preferences());
		// No bind connection is left open after the page's calls.
		assertTrue(shadowOf(ctx).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void stopStopsTheNamedTaskAndTheServiceRunsOnForTheOther() {
		backgroundjs("run", task("first", 0, false, ""));
		backgroundjs("run", task("second", 0, false, ""));
		// Waits until both tasks' starts have been delivered to the service.
		runServiceUntil(() -> starts == 2);
		assertTrue(backgroundjs("stop", "{'taskName':'first'}").contains("\"code\":1"));
		// Lets the stop request reach the service before the registry is checked.
		AppRunner.idle();
		assertNull(BackgroundJSTask.getTask("first"));
		assertNotNull(BackgroundJSTask.getTask("second"));
		// The service keeps running because the second task is still registered.
		assertFalse(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(shadowOf(ctx).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void stopReachesTheServiceWhenNoTaskStartedIt() {
		backgroundjs("schedule", task("hourly", AlarmManager.INTERVAL_HOUR, true, ""));
		// the bind creates the service
		service = Robolectric.buildService(BackgroundJSService.class).create();
		shadowOf(ctx).setComponentNameAndServiceForBindService(new ComponentName(ctx, BackgroundJSService.class),
				service.get().onBind(null));
		backgroundjs("stop", "{'taskName':'hourly'}");
		AppRunner.idle();
		assertNull(BackgroundJSTask.getTask("hourly"));
	}

	@Test
	public void anInvokedScriptsValueReachesItsCallback() {
		BackgroundJSInvoker invoker = new BackgroundJSInvoker();
		invoker.setContext(ctx);
		// The script installs onreceive and ends with the expression 'done'; that value reaches
		// onreceive together with the callback id cb1.
		invoker.invoke("__mowbly__.__CallbackClient.onreceive = function (id, value) {\n"
				+ "  __mowbly__.invoke('preferences', 'commit', {preferences: {id: id, value: value}});\n"
				+ "};\n'done';", null, null, "cb1");
		invoker.shutDown();
		// Checked only after shutDown has returned.
		assertEquals("{\"id\":\"cb1\",\"value\":\"done\"}", preferences());
	}

	@Test
	public void aSubscribedPageHearsTheProgressAndStatusOfTheTask() {
		// The active page's name, used to subscribe it to the task.
		String page = app.activity().getActiveFragment().getPage().getName();
		backgroundjs("run", task("watched", 0, false, "new BackgroundTask('watched').publishProgress({done: 1});"));
		backgroundjs("subscribe", "{'taskName':'watched','pageName':'" + page + "'}");
		assertTrue(backgroundjs("getTasks", "{'pageName':'" + page + "'}").contains("\"result\":[\"watched\"]"));
		// The progress object is passed on to the page as JSON, together with the task name.
		String progress = "__mowbly__._onBackgroundJSTaskProgressChange(\"watched\",{\"done\":1});";
		runServiceUntil(() -> AppHost.Scripts.run.contains(progress));
		assertTrue(AppHost.Scripts.run.contains(progress));
		// The page also hears a status change to 1 for the task.
		assertTrue(AppHost.Scripts.run.contains("__mowbly__._onBackgroundJSTaskStatusChange(\"watched\",1);"));
		backgroundjs("unsubscribe", "{'taskName':'watched','pageName':'" + page + "'}");
		// After unsubscribe the page lists no tasks.
		assertTrue(backgroundjs("getTasks", "{'pageName':'" + page + "'}").contains("\"result\":[]"));
	}

	@Test
	public void afterABootTheSavedTasksAreScheduledAgain() {
		backgroundjs("schedule", task("hourly", AlarmManager.INTERVAL_HOUR, true, ""));
		// the reboot ends the process and drops its alarms
		alarms().getNextScheduledAlarm();
		BackgroundJSTask.getAllTasks().clear();
		// The boot receiver rebuilds the saved tasks and sets their alarms again.
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRunner.idle();
		assertEquals(AlarmManager.INTERVAL_HOUR, alarms().peekNextScheduledAlarm().interval);
		assertTrue(backgroundjs("getStatus", "{'taskName':'hourly'}").contains("\"result\":\"SCHEDULED\""));
	}

	@Test
	public void aNewTaskAfterABootLeavesTheSavedTasksAlarms() {
		backgroundjs("schedule", task("first", AlarmManager.INTERVAL_HOUR, true, ""));
		backgroundjs("schedule", task("second", AlarmManager.INTERVAL_HALF_DAY, true, ""));
		backgroundjs("schedule", task("third", AlarmManager.INTERVAL_DAY, true, ""));
		backgroundjs("cancel", "{'taskName':'first'}");
		// the reboot ends the process and drops its alarms
		while (alarms().getNextScheduledAlarm() != null) {
		}
		BackgroundJSTask.getAllTasks().clear();
		// Reset as a new process would reset it. A count of 3 (second, third, fourth) shows the
		// new task got an alarm of its own rather than taking a saved task's.
		BackgroundJSTask.RequestCode = 0;
		ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRunner.idle();
		backgroundjs("schedule", task("fourth", AlarmManager.INTERVAL_FIFTEEN_MINUTES, true, ""));
		assertEquals(3, alarms().getScheduledAlarms().size());
	}

	@Test
	public void theAlarmRunsItsTaskWhileTheAppIsInTheBackground() {
		backgroundjs("schedule", task("tick", AlarmManager.INTERVAL_HALF_HOUR, true,
				"__mowbly__.invoke('preferences', 'commit', {preferences: {ran: 'tick'}});"));
		// The app goes to the background before the alarm fires.
		app.controller.pause().stop();
		// Firing delivers the saved intent to BackgroundTaskAlarmReceiver, which starts the
		// service that runServiceUntil then runs.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		runServiceUntil(() -> preferences().contains("tick"));
		assertEquals("{\"ran\":\"tick\"}", preferences());
	}

	@Test
	public void aTaskRebuiltByItsAlarmInANewProcessCancelsThatAlarm() {
		backgroundjs("schedule", task("first", AlarmManager.INTERVAL_HOUR, true, ""));
		backgroundjs("schedule", task("second", AlarmManager.INTERVAL_DAY, true, ""));
		// Clearing the tasks and RequestCode imitates a new process with the alarms still set.
		BackgroundJSTask.getAllTasks().clear();
		BackgroundJSTask.RequestCode = 0;
		app.controller.pause().stop();
		// Fires the daily alarm, the one belonging to second, which rebuilds that task.
		alarms().fireAlarm(alarms().getScheduledAlarms().stream().filter(a -> a.interval == AlarmManager.INTERVAL_DAY).findFirst().get());
		AppRunner.idle();
		backgroundjs("cancel", "{'taskName':'second'}");
		// Only the hourly alarm of first remains, so cancelling the rebuilt task removed the alarm
		// that had rebuilt it.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(AlarmManager.INTERVAL_HOUR, alarms().peekNextScheduledAlarm().interval);
	}

	@Test
	public void aScriptErrorIsLoggedAndTheTaskStaysRunning() {
		backgroundjs("run", task("broken", 0, false,
				"__mowbly__.invoke('preferences', 'commit', {preferences: {ran: 'broken'}});\nnoSuchFunction();"));
		runServiceUntil(() -> preferences().contains("broken"));
		// The BackgroundJS log names both the script's URL and the undefined function.
		assertTrue(ShadowLog.getLogsForTag("BackgroundJS").stream()
				.anyMatch(log -> log.msg.contains("/broken.js") && log.msg.contains("noSuchFunction")));
		// The failure does not end the task, which still reports running.
		assertTrue(backgroundjs("isRunning", "{'taskName':'broken'}").contains("\"code\":1"));
	}

	@Test
	public void anUnknownTaskNameIsNotFound() {
		// An unknown name gets code 0 with a not-found message from getStatus and stop, while
		// isActive answers with a bare code 0.
		String notFound = "{\"code\":0,\"error\":{\"message\":\"Task nobody not found.\"}}";
		assertTrue(backgroundjs("getStatus", "{'taskName':'nobody'}").contains(notFound));
		assertTrue(backgroundjs("stop", "{'taskName':'nobody'}").contains(notFound));
		assertTrue(backgroundjs("isActive", "{'taskName':'nobody'}").contains("{\"code\":0}"));
	}
}
