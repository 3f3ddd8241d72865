/*
 * Background task that asks the push notification manager to sync off the UI thread and returns
 * nothing.
 */
package com.quadaza.mowbly.android.tasks;

import android.os.AsyncTask;

import com.quadaza.mowbly.android.EnterpriseMowbly;

public class SyncNotificationsTask extends AsyncTask<Void, Void, Void> {

	@Override
	protected Void doInBackground(Void... params) {
		
		EnterpriseMowbly.getPushNotificationManager().sync();
		return null;
	}
	
}
