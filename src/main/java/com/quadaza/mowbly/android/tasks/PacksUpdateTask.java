/*
 * Runs the given PackManager's update on a background thread and returns no result.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.pack.PackManager;

public class PacksUpdateTask extends AsyncTask<Void, Void, Void> {

	protected PackManager mPackManager;

	public PacksUpdateTask(PackManager packManager){
		mPackManager = packManager;
	}

	@Override
	protected Void doInBackground(Void... params) {
		mPackManager.update();
		return null;
	}
}
