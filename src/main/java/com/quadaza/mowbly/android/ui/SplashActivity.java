/*
 * Shows the app label full screen while a subclass's InstallationTask works in the background. The
 * label is replaced by each progress message. When the task ends, the activity sets its result for
 * PageActivity and finishes.
 */
package com.quadaza.mowbly.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;


/**
 * Shows the splash while its installation task runs, then answers the page activity: RESULT_OK
 * when the task succeeded, with whether the app must restart.
 */
public abstract class SplashActivity extends Activity {

	public static final String SHOULD_RESTART = "shouldRestart";

	/**
	 * A subclass sets this through setShouldRestart, and the result intent carries it.
	 */
	private boolean shouldRestart = false;
	private TextView messageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageView = new TextView(this);
		messageView.setGravity(Gravity.CENTER);
		// The app label shows until the task reports its first progress message.
		messageView.setText(getApplicationInfo().loadLabel(getPackageManager()));
		setContentView(messageView);
		// The task starts on every onCreate, including when the activity is recreated.
		createInstallationTask().execute();
	}

	protected abstract InstallationTask createInstallationTask();

	protected void setShouldRestart(boolean shouldRestart) {
		this.shouldRestart = shouldRestart;
	}

	protected class InstallationTask extends AsyncTask<Void, String, Boolean> {

		public InstallationTask() {
			super();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the UI thread, and subclasses put their work in doOperation.
			return doOperation(params);
		}

		protected boolean doOperation(Void... params) {
			return true;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Only the first value of each publishProgress call is shown and logged.
			messageView.setText(values[0]);
			Log.i("Splash", values[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A null result counts as a failure. The restart extra is always present, so
			// PageActivity can read it directly.
			setResult(Boolean.TRUE.equals(result) ? RESULT_OK : RESULT_CANCELED,
					new Intent().putExtra(SHOULD_RESTART, shouldRestart));
			finish();
		}
	}
}
