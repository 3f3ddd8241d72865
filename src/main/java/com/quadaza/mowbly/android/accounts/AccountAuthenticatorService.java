/*
 * A bound service whose only work is returning the authenticator's binder.
 */
package com.quadaza.mowbly.android.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account authenticator to the system's AccountManager.
 */
public class AccountAuthenticatorService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind creates a fresh AccountAuthenticator tied to this service.
		return new AccountAuthenticator(this).getIBinder();
	}
}
