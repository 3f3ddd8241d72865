/*
 * Background task that downloads the system the manager currently reports and returns the
 * manager's Integer result from downloadSystem.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.system.SystemManager;

public class SystemUpdateTask extends AsyncTask<Void, Void, Integer> {

	protected SystemManager mSystemManager;
	
	public SystemUpdateTask(SystemManager systemManager) {
		mSystemManager = systemManager;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		return mSystemManager.downloadSystem(mSystemManager.getSystem());
	}
}
