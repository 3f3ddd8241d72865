/*
 * Shows a splash that only waits. Its background task sleeps for SplashTime milliseconds, which is
 * one second, and then reports success without installing or checking anything.
 */
package com.quadaza.mowbly.android.ui;

public class DefaultSplashActivity extends SplashActivity {
	//Duration of wait
    private static long SplashTime = 1000L;
    
	@Override
	protected InstallationTask createInstallationTask() {
		return new DefaultInstallationTask();
	}

	protected class DefaultInstallationTask extends InstallationTask {
		public DefaultInstallationTask() {
			super();
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				Thread.sleep(SplashTime); 
			} catch (InterruptedException e) {
				// An interruption just ends the wait early
			} 
			
			return true;
		}
	}
}
