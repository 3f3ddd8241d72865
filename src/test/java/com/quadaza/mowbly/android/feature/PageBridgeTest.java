/*
 * Drives the page, accountmanager, preferences, framework, policymanager and ui features through
 * AppHost.call, the way a page calls them. Each test then checks the activity's fragments, the
 * page context, the scripts the app ran, or the preference service. Every test begins from
 * AppHost.newProcess. Arguments are written with single quotes and turned into JSON by json, and a
 * call's answer is read from the second element of the array it returns.
 */
package com.quadaza.mowbly.android.feature;

import static com.quadaza.mowbly.android.AppHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.quadaza.mowbly.android.AppHost;
import com.quadaza.mowbly.android.AppRunner;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.stub.EnterpriseServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The page, preferences, framework, policy-manager and ui features, called as a page does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.Scripts.class)
public class PageBridgeTest {

	/**
	 * Runs before every test so that each AppRunner starts on the process state AppHost.newProcess
	 * sets up, not on what an earlier test left.
	 */
	@Before
	public void newProcess() throws ReflectiveOperationException {
		AppHost.newProcess();
	}

	/**
	 * Every single quote becomes a double quote, so JSON fits in Java strings without escapes, but
	 * a value can never hold a literal apostrophe; a backslash before a quote survives, so \'
	 * becomes the JSON escape \" and nested JSON text can be sent as a string value.
	 */
	static String json(String text) {
		return text.replace('\'', '"');
	}

	@Test
	public void pageOpensAChildWhoseResultReachesTheParentOnClose() {
		AppRunner app = new AppRunner();
		PageFragment login = app.activity().getActiveFragment();
		// Opens a child over the login page with an empty configuration object, which
		// aLocalPageOpensWithoutAConfiguration leaves out.
		call(app, "page", "open", json("{'name':'child','url':'/system/home.html','data':'hi','configuration':{}}"));
		Page child = app.activity().getActiveFragment().getPage();
		assertEquals("child", child.getName());
		assertEquals(login.getPage().getName(), child.getParentPage().getName());
		// The result is set before the close, and the close carries it to the parent; destroy true
		// is why the child's view must be gone from the page views cache afterwards.
		call(app, "page", "setResult", json("{'result':'done'}"));
		call(app, "page", "close", json("{'destroy':true}"));
		assertEquals(login, app.activity().getActiveFragment());
		assertFalse(app.activity().getPageViewsCache().containsKey("child"));
		// The parent's reopening is the last script the app ran, and its data must be the result
		// string, kept in its single quotes, with waitingForResult true.
		List<String> scripts = AppHost.Scripts.run;
		String reopened = scripts.get(scripts.size() - 1);
		assertTrue(reopened, reopened.contains("\"data\":\"'done'\",\"waitingForResult\":true"));
	}

	@Test
	public void pageContextNamesTheActiveAccountWithoutItsPassword() {
		AppRunner app = new AppRunner();
		// The account is added with a password, and after the switch the page context must name it
		// while no part of its text holds that password.
		call(app, "accountmanager", "addAccount", json("{'account':{'username':'asha','password':'asha123'}}"));
		call(app, "accountmanager", "switchAccount", json("{'username':'asha'}"));
		JsonObject context = app.activity().getActiveFragment().getPageContext();
		assertEquals("asha", context.get("userName").getAsString());
		assertTrue(context.toString(), context.get("userAccount").getAsString().contains(json("'username':'asha'")));
		assertFalse(context.toString(), context.toString().contains("asha123"));
	}

	@Test
	public void aParcelledPageKeepsItsSpace() {
		// Writes the active page to a parcel and reads it back through CREATOR; setDataPosition(0)
		// rewinds so the read starts where the write began, and the space must survive as prod.
		EnterprisePage page = (EnterprisePage) new AppRunner().activity().getActiveFragment().getPage();
		Parcel parcel = Parcel.obtain();
		page.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertEquals("prod", EnterprisePage.CREATOR.createFromParcel(parcel).getSpace());
	}

	@Test
	public void aLocalPageOpensWithoutAConfiguration() {
		AppRunner app = new AppRunner();
		call(app, "page", "open", json("{'name':'child','url':'/system/home.html','data':'hi'}"));
		assertEquals("child", app.activity().getActiveFragment().getPage().getName());
	}

	@Test
	public void preferencesCommitTakesTheOverloadOfTheNamesSent() {
		AppRunner app = new AppRunner();
		// Trace: the first commit sets all three maps; one naming only preferences leaves b:1 and
		// c:1 as they were; one naming preferences and packPreferences empties appPreferences to
		// {}, so what changes depends on the whole set of names sent.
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
		// Settings written straight to the preference service must come back from
		// getClientSettings, while getDefaultClientSettings keeps reporting its own service URL on
		// port 8095.
		eps().setClientSettings(json("{'service_url':'http://localhost:1','company_identifier':'c','space':'test'}"));
		assertTrue(call(app, "framework", "getClientSettings", "{}")[1].contains(json("'result':{'service_url':'http://localhost:1'")));
		assertTrue(call(app, "framework", "getDefaultClientSettings", "{}")[1].contains(json("'result':{'service_url':'http://localhost:8095'")));
	}

	@Test
	public void resettingTheClientSettingsRestartsTheAppWithTheDefaults() {
		AppRunner app = new AppRunner();
		eps().setClientSettings(json("{'service_url':'http://localhost:1','company_identifier':'c','space':'test'}"));
		// Counts the activities started so far, so the reset must start at least one more and
		// leave the login page active with the defaults restored.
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
		// ShadowDialog keeps the latest dialog shown, so the same progress dialog is checked as
		// showing and then as hidden.
		call(app, "ui", "showProgress", json("{'title':'t','message':'m'}"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		call(app, "ui", "hideProgress", "{}");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void frameworkLoadsAResourceOfThePagesPack() throws Exception {
		// Builds a pack on a fresh copy of the server data: a resources folder with rates.json, an
		// empty index.html, and a mowbly.cfg listing that page.
		File data = EnterpriseServer.copyOf(new File("stubs/server/data"));
		File pack = new File(data, "packs/statements");
		new File(pack, "resources").mkdirs();
		Files.write(new File(pack, "resources/rates.json").toPath(), json("{'rate':7}").getBytes());
		Files.write(new File(pack, "index.html").toPath(), new byte[0]);
		Files.write(new File(pack, "mowbly.cfg").toPath(), json("{'pages':['index.html']}").getBytes());
		// The server is given port 0, and the port it really uses is read back with getPort for
		// the service URL.
		EnterpriseServer server = new EnterpriseServer(data, 0).start();
		try {
			eps().setClientSettings(json("{'service_url':'http://localhost:" + server.getPort() + "','company_identifier':'baramati','space':'prod'}"));
			AppRunner app = new AppRunner();
			// Signs in and switches to the account, so the pack updates below are fetched for it.
			call(app, "accountmanager", "verifyUser", json("{'username':'asha','password':'asha123'}"));
			call(app, "accountmanager", "switchAccount", json("{'username':'asha'}"));
			call(app, "packmanager", "getUpdates", "{}"); // the account's first: its role packs, from the assets
			call(app, "packmanager", "getUpdates", "{}"); // the server's packs, downloaded
			// Installs pack 102 in the prod space; the install completes on its own, so the loop
			// keeps running started activities until some script mentioning onPackInstalled has
			// run or ten seconds pass.
			call(app, "packmanager", "installPack", json("{'packId':102,'space':'prod'}"));
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
					&& !String.join("", AppHost.Scripts.run).contains("onPackInstalled");) {
				app.runStartedActivities();
			}
			// The resource is looked up in the active page's pack, so the statements page must be
			// open; the escaped quotes make the expected result rates.json's text as a JSON
			// string.
			call(app, "page", "open", json("{'name':'statements','url':'/statements/index.html','data':'','configuration':{}}"));
			assertTrue(call(app, "framework", "loadResource", json("{'name':'rates.json'}"))[1].contains(json("'result':'{\\'rate\\':7}'")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void policyManagerTellsThereIsNoPolicyBeforeTheServerSentOne() {
		AppRunner app = new AppRunner();
		assertTrue(call(app, "policymanager", "getPinPolicy", "{}")[1].contains("No Pin Policy"));
		assertTrue(call(app, "policymanager", "getPasswordPolicy", "{}")[1].contains("No Password Policy"));
	}

	@Test
	public void frameworkOpensAndClosesThePinPageOfTheActiveAccount() throws Exception {
		AppRunner app = new AppRunner();
		// The policy is built before the pin page opens, so its Pinmanager max_attempts of 5 shows
		// up as attemptsLeft 5 in the page data.
		EnterpriseMowbly.getPolicyStore().getClientPolicy().build(POLICY);
		call(app, "accountmanager", "addAccount", json("{'account':{'username':'asha','password':'asha123'}}"));
		call(app, "accountmanager", "switchAccount", json("{'username':'asha'}"));
		// The page under the pin page, which closePinPage must bring back.
		String below = app.activity().getActiveFragment().getPage().getName();
		call(app, "framework", "openPinPage", json("{'json':{'reason':'resume'}}"));
		Page pin = app.activity().getActiveFragment().getPage();
		assertEquals("/system/pin.html", pin.getUrl());
		// The last _pageOpened script belongs to the pin page; 23 is the length of the
		// __mowbly__._pageOpened( prefix, and dropping the last two characters as well leaves the
		// JSON argument, whose data string must hold the attempts left and the config sent.
		String opened = AppHost.Scripts.run.stream().filter(x -> x.startsWith("__mowbly__._pageOpened(")).reduce((a, b) -> b).get();
		String data = JsonParser.parseString(opened.substring(23, opened.length() - 2)).getAsJsonObject().get("data").getAsString();
		assertTrue(data, data.contains(json("{'attemptsLeft':5, 'config':{'reason':'resume'}}")));
		call(app, "framework", "closePinPage", "{}");
		assertEquals(below, app.activity().getActiveFragment().getPage().getName());
	}

	/**
	 * Every client policy section is present and empty except Pinmanager and Passwordmanager,
	 * whose rules come from rules; json runs over the whole text, so the single quotes rules
	 * writes become double quotes too.
	 */
	private static final String POLICY = json("{'System Manager':{},'Accounts':{},'Policy Manager':{},'Analytics':{},'File':{},'Logs':{},"
			+ "'Pinmanager':" + rules("allow_user_to_change:true expiry_time:0 time_out:300000 max_attempts:5 remember_no_of_last_values:3 access_pin:true")
			+ ",'Passwordmanager':" + rules("allow_user_to_change:true expiry_time:0 min_length:6 max_attempts:5 remember_no_of_last_values:3 max_length:20 strength:2")
			+ "}");

	/** Policy rules as the server sends them, from "name:value" pairs. */
	private static String rules(String pairs) {
		// Each space-separated pair becomes one max rule with no obligations; min_length:6, for
		// example, gives 'min_length':{'operator':'max','value':6,'obligations':[]}. The first
		// rule opens the object and later ones follow a comma, and the value goes in unquoted, so
		// it must be a JSON literal such as true or 300000.
		StringBuilder rules = new StringBuilder();
		for (String pair : pairs.split(" ")) {
			String[] rule = pair.split(":");
			rules.append(rules.length() == 0 ? "{" : ",").append("'" + rule[0] + "':{'operator':'max','value':" + rule[1] + ",'obligations':[]}");
		}
		return rules + "}";
	}

	private static EnterprisePreferenceService eps() {
		// The cast gives access to the client settings calls of EnterprisePreferenceService.
		return (EnterprisePreferenceService) Mowbly.getPreferenceService();
	}

	private static String preferences(AppRunner app) {
		// Joins the three maps of the active page's context with |, for example
		// {"a":1}|{"b":1}|{"c":1}, so one assertion covers all three.
		JsonObject context = app.activity().getActiveFragment().getPageContext();
		return context.get("preferences") + "|" + context.get("packPreferences") + "|" + context.get("appPreferences");
	}
}
