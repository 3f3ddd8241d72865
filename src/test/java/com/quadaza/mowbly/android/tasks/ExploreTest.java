package com.quadaza.mowbly.android.tasks;

import static com.quadaza.mowbly.android.AppHost.call;

import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.AppRunner;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.stub.EnterpriseServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class ExploreTest {
	@Test
	public void explore() throws Exception {
		File data = EnterpriseServer.copyOf(new File("stubs/server/data"));
		EnterpriseServer server = new EnterpriseServer(data, 0).start();
		try {
			AppRunner app = new AppRunner();
			((EnterprisePreferenceService) Mowbly.getPreferenceService()).setClientSettings("{\"service_url\":\"http://localhost:" + server.getPort() + "\",\"company_identifier\":\"baramati\",\"space\":\"prod\"}");
			System.out.println("verify: " + java.util.Arrays.toString(call(app, "accountmanager", "verifyUser", "{\"username\":\"asha\",\"password\":\"asha123\"}")));
			System.out.println("switch: " + java.util.Arrays.toString(call(app, "accountmanager", "switchAccount", "{\"username\":\"asha\"}")));
			app.runStartedActivities();
			System.out.println("active: " + EnterpriseMowbly.getUserAccountManager().getActiveAccount());
			System.out.println("page: " + app.activity().getActiveFragment().getPage().getUrl());
			app.controller.pause();
			app.controller.resume();
			for (int i = 0; i < 50; i++) AppRunner.idle();
			for (File f : new File(data, "received").listFiles()) System.out.println(f + ": " + new String(Files.readAllBytes(f.toPath())));
			File dev = new File(data, "devices.json");
			System.out.println(new String(Files.readAllBytes(dev.toPath())));
			System.out.println("logs file: " + Mowbly.getFileService().getLogsFile() + " " + Mowbly.getFileService().getLogsFile().length());
		} finally {
			server.stop();
		}
	}
}
