/*
 * Checks what a launch does on a first start, a repeated start and a start after a version change.
 * Each test judges by the splash activities AppRunner ran, the page the active fragment shows, the
 * installed files and the Splash log. The later starts in a test run in the same Application as
 * the first, after the first activity has been destroyed.
 */
package com.quadaza.mowbly.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quadaza.mowbly.android.ui.CustomEnterpriseSplashActivity;
import com.quadaza.mowbly.android.ui.DefaultSplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Class names in the form AppRunner.started records them.
	 */
	private static final String INSTALL = CustomEnterpriseSplashActivity.class.getName();
	private static final String DEFAULT = DefaultSplashActivity.class.getName();

	@Test
	public void firstStartInstallsTheSystemAndOpensTheAddAccountPage() {
		AppRunner app = new AppRunner();
		// On a first start, the install splash runs before the default splash.
		assertEquals(Arrays.asList(INSTALL, DEFAULT), app.started);
		assertEquals("/system/login.html", app.activity().getActiveFragment().getPage().getUrl());
		// The page must exist as a file under the app directory, not only be named by the
		// fragment.
		assertTrue(new File(Mowbly.getFileService().getAppDir(), "system/login.html").isFile());
		// The message argument prints every loaded page if the first one doesn't end as expected.
		assertTrue(app.loadedPages().toString(), app.loadedPages().get(0).endsWith("system/login.html (file is there)"));
		assertTrue(AppRunner.splashMessages().contains("Installation completed"));
	}

	@Test
	public void secondStartSkipsTheInstallSplash() {
		// The first app's activity is ended before the second starts, so only one page activity is
		// live.
		new AppRunner().controller.pause().stop().destroy();
		AppRunner second = new AppRunner();
		// Only the default splash is expected: the second start must find the first start's
		// install.
		assertEquals(Collections.singletonList(DEFAULT), second.started);
		assertEquals("/system/login.html", second.activity().getActiveFragment().getPage().getUrl());
	}

	@Test
	public void versionChangeForcesAReinstall() {
		new AppRunner().controller.pause().stop().destroy();
		// commit writes synchronously, so the value is in place before the next start reads it;
		// with the stored version set to 0, the install splash must run again.
		RuntimeEnvironment.getApplication().getSharedPreferences("__mowbly_version", Context.MODE_PRIVATE)
				.edit().putInt("version", 0).commit();
		assertEquals(Arrays.asList(INSTALL, DEFAULT), new AppRunner().started);
	}
}
