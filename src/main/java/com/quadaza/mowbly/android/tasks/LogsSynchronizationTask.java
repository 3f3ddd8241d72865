/*
 * Pushes logs through the given LogsPusher on a background thread. An IOException is caught and
 * dropped, so a failed push just ends the task.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.android.log.LogsPusher;

import java.io.IOException;

public class LogsSynchronizationTask extends AsyncTask<Void, Void, Void> {

	protected LogsPusher mLogsPusher; 

	public LogsSynchronizationTask(LogsPusher logsPusher){
		mLogsPusher = logsPusher;
	}

	protected void pushLogs() throws IOException{
		mLogsPusher.push();
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			pushLogs();
		} catch (IOException ex) {}
		return null;
	}	


}
