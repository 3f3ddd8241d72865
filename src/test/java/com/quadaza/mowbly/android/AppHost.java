package com.quadaza.mowbly.android;

import com.quadaza.mowbly.stub.EnterpriseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's host: starts the enterprise server stand-in and then the app, under Robolectric, and
 * prints what a person would see. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		EnterpriseServer server = new EnterpriseServer(EnterpriseServer.copyOf(new File("stubs/server/data"))).start();
		try {
			AppRunner app = new AppRunner();
			for (String message : AppRunner.splashMessages()) {
				System.out.println("splash: " + message);
			}
			for (String page : app.loadedPages()) {
				System.out.println("page: " + page);
			}
		} finally {
			server.stop();
		}
	}
}
