package com.quadaza.mowbly.android.feature;

import static com.quadaza.mowbly.android.AppHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.AppRunner;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The page, preferences, framework, policy-manager and ui features, called as a page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class PageBridgeTest {

	static String json(String text) {
		return text.replace('\'', '"');
	}

	@Test
	public void pageOpensAChildWhoseResultReachesTheParentOnClose() {
		AppRunner app = new AppRunner();
		PageFragment login = app.activity().getActiveFragment();
		call(app, "page", "open", json("{'name':'child','url':'/system/home.html','data':'hi','configuration':{}}"));
		Page child = app.activity().getActiveFragment().getPage();
		assertEquals("child", child.getName());
		assertEquals(login.getPage().getName(), child.getParentPage().getName());
		call(app, "page", "setResult", json("{'result':'done'}"));
		call(app, "page", "close", json("{'destroy':true}"));
		assertEquals(login, app.activity().getActiveFragment());
		assertFalse(app.activity().getPageViewsCache().containsKey("child"));
		List<String> scripts = AppHost.Scripts.run;
		String reopened = scripts.get(scripts.size() - 1);
		assertTrue(reopened, reopened.contains("\"data\":\"'done'\",\"waitingForResult\":true"));
	}

	@Test
	public void preferencesCommitTakesTheOverloadOfTheNamesSent() {
		AppRunner app = new AppRunner();
		call(app, "preferences", "commit", json("{'preferences':{'a':1},'packPreferences':{'b':1},'appPreferences':{'c':1}}"));
		assertEquals(json("{'a':1}|{'b':1}|{'c':1}"), preferences(app));
		call(app, "preferences", "commit", json("{'preferences':{'a':2}}"));
		assertEquals(json("{'a':2}|{'b':1}|{'c':1}"), preferences(app));
		call(app, "preferences", "commit", json("{'preferences':{'a':3},'packPreferences':{'b':3}}"));
		assertEquals(json("{'a':3}|{'b':3}|{}"), preferences(app));
	}

	@Test
	public void frameworkReadsTheClientSettingsAndTheirDefaults() {
		AppRunner app = new AppRunner();
		eps().setClientSettings(json("{'service_url':'http://localhost:1','company_identifier':'c','space':'test'}"));
		assertTrue(call(app, "framework", "getClientSettings", "{}")[1].contains(json("'result':{'service_url':'http://localhost:1'")));
		assertTrue(call(app, "framework", "getDefaultClientSettings", "{}")[1].contains(json("'result':{'service_url':'http://localhost:8095'")));
	}

	@Test
	public void settingTheClientSettingsRestartsTheApp() {
		AppRunner app = new AppRunner();
		int splashes = app.started.size();
		call(app, "framework", "setClientSettings", json("{'settings':{'service_url':'http://localhost:1','company_identifier':'c','space':'test'}}"));
		assertEquals("test", eps().getClientSpace());
		assertTrue(app.started.toString(), app.started.size() > splashes);
		assertEquals("/system/login.html", app.activity().getActiveFragment().getPage().getUrl());
	}

	@Test
	public void resettingTheClientSettingsRestartsTheAppWithTheDefaults() {
		AppRunner app = new AppRunner();
		eps().setClientSettings(json("{'service_url':'http://localhost:1','company_identifier':'c','space':'test'}"));
		int splashes = app.started.size();
		call(app, "framework", "resetClientSettings", "{}");
		assertEquals(eps().getDefaultClientSettings(), eps().getClientSettings());
		assertTrue(app.started.toString(), app.started.size() > splashes);
		assertEquals("/system/login.html", app.activity().getActiveFragment().getPage().getUrl());
	}

	@Test
	public void frameworkTellsTheVersions() {
		String info = call(new AppRunner(), "framework", "getVersionInfo", "{}")[1];
		assertTrue(info, info.contains(json("'systemVersion':'1.0'")) && info.contains(json("'appName':'Baramati Passbook'")));
	}

	@Test
	public void uiHidesItsProgress() {
		AppRunner app = new AppRunner();
		call(app, "ui", "showProgress", json("{'title':'t','message':'m'}"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		call(app, "ui", "hideProgress", "{}");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static EnterprisePreferenceService eps() {
		return (EnterprisePreferenceService) Mowbly.getPreferenceService();
	}

	private static String preferences(AppRunner app) {
		JsonObject context = app.activity().getActiveFragment().getPageContext();
		return context.get("preferences") + "|" + context.get("packPreferences") + "|" + context.get("appPreferences");
	}
}
