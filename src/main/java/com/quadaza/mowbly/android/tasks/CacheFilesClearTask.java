/*
 * Asks the file service to clear cached files on a background thread, returning no result.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.android.Mowbly;

public class CacheFilesClearTask extends AsyncTask<Void,Void,Void>{
	@Override
	protected Void doInBackground(Void... params) {
		Mowbly.getFileService().clearCacheFiles();
		return null;
	}

}
