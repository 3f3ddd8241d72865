/*
 * Builds an AndroidClientPolicy and an AndroidPackPolicy from the JSON texts CLIENT and PACK, and
 * enforces them with requests made in the test. Refusals go to the policy store's violation
 * handler. Its effects are seen in two places: the obligations.json the local EnterpriseServer
 * writes into its data copy, and WARN log events tagged ObligationEvent.TAG, which the handler
 * added in setup collects. received waits for such a warning and then reads the single obligation
 * the server got.
 */
package com.quadaza.mowbly.android.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quadaza.mowbly.android.AppRunner;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.StandIn;
import com.quadaza.mowbly.log.Level;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.AccountsPolicyRequest;
import com.quadaza.mowbly.policy.ClientLogsPolicyRequest;
import com.quadaza.mowbly.policy.EnforceablePolicy;
import com.quadaza.mowbly.policy.HttpPolicy;
import com.quadaza.mowbly.policy.HttpPolicyRequest;
import com.quadaza.mowbly.policy.ObligationEvent;
import com.quadaza.mowbly.policy.PolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.quadaza.mowbly.policy.SystemManagerPolicyRequest;
import com.quadaza.mowbly.stub.EnterpriseServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client and pack policies built from JSON as the server sends them, their refusals handed to the
 * app's violation handler, whose obligations 0 (send to the server) and 2 (log) then run.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {

	/**
	 * Client sections carrying one min, one max and one equal rule, with only max_accounts holding
	 * obligations; the single quotes are replaced before build.
	 */
	private static final String CLIENT = "{'System Manager': {'update-frequency': {'operator': 'min', 'value': 3600000, 'obligations': []}},"
			+ " 'Accounts': {'max_accounts': {'operator': 'max', 'value': 2, 'obligations': [0, 2]}},"
			+ " 'Policy Manager': {}, 'Analytics': {}, 'File': {},"
			+ " 'Logs': {'synchronization-frequency': {'operator': 'equal', 'value': 600000, 'obligations': []}}}";
	/**
	 * A pack policy with one whitelisted host under features, plus the _modifiedon value
	 * getModifiedOn must return.
	 */
	private static final String PACK = "{'_modifiedon': 5, 'features': {'Http': {'whitelisted_urls':"
			+ " {'operator': 'in', 'value': ['example.com'], 'obligations': [0, 2]}}}}";

	private EnterpriseServer server;
	private File data;
	/**
	 * The violation handler works in the background, so this list is filled from another thread
	 * while the test thread reads it.
	 */
	private final List<String> warnings = new CopyOnWriteArrayList<>();

	@Before
	public void pointTheAppAtTheServer() throws Exception {
		// A fresh data copy per test means obligations.json holds only what this test sent.
		data = EnterpriseServer.copyOf(new File("stubs/server/data"));
		server = StandIn.serve(data);
		Logger.addHandler(e -> {
			if (ObligationEvent.TAG.equals(e.getTag()) && e.getLevel() == Level.WARN) {
				warnings.add(e.getMessage());
			}
		});
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void clientPolicyAllowsTheSecondAccountRefusesTheThirdAndRunsTheObligations() throws Exception {
		AndroidClientPolicy policy = new AndroidClientPolicy(RuntimeEnvironment.getApplication());
		policy.build(CLIENT.replace('\'', '"'));
		EnforceablePolicy accounts = policy.getAccountsPolicy();
		// One current account passes; with two, the message reports 3 greater than 2, so the count
		// checked includes the account being added.
		assertNull(refusal(accounts, accounts(1)));
		PolicyViolationException pve = refusal(accounts, accounts(2));
		assertTrue(pve.getMessage().endsWith("Enforcing constraint max_accounts failed. Reason - 3 is greater than 2"));

		// No pack is given, and the report must name the policy, the constraint and the message,
		// while the warning quotes the refusal text after its Description prefix.
		EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(accounts, pve);
		JsonObject sent = received();
		assertEquals("AccountsPolicy", sent.get("policy").getAsString());
		assertEquals("max_accounts", sent.get("constraint").getAsString());
		assertEquals("Enforcing AccountsPolicy failed", sent.get("message").getAsString());
		assertTrue(warnings.toString(), warnings.contains("Message - Enforcing AccountsPolicy failed; Description - " + pve.getMessage()));
	}

	@Test
	public void packPolicyAllowsAWhitelistedHostRefusesAnotherAndRunsTheObligations() throws Exception {
		AndroidPackPolicy policy = new AndroidPackPolicy(PACK.replace('\'', '"'));
		assertEquals(5, policy.getModifiedOn());
		HttpPolicy http = policy.getHttpPolicy();
		// Only example.com passes, compared with the bare host getUrl returns.
		assertNull(refusal(http, http("example.com")));
		PolicyViolationException pve = refusal(http, http("other.org"));

		Pack pack = new Pack();
		pack.setPackId(7);
		pack.setName("passbook");
		pack.setPolicy(policy);
		// With null where the account goes, the report must carry EnterpriseMowbly.AnonymousName
		// together with the pack's id, 7.
		EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(null, pack, http, pve);
		JsonObject sent = received();
		assertEquals("whitelisted_urls", sent.get("constraint").getAsString());
		assertEquals(7, sent.get("packId").getAsLong());
		assertEquals(EnterpriseMowbly.AnonymousName, sent.get("account").getAsString());
		assertTrue(warnings.toString(), warnings.get(0).startsWith("Message - Enforcing HttpPolicy for "));
		assertTrue(warnings.get(0).endsWith("other.org is not present in the list of supported ones"));
	}

	@Test
	public void minAndEqualBoundTheValuesAsMaxDoesAbove() throws Exception {
		AndroidClientPolicy policy = new AndroidClientPolicy(RuntimeEnvironment.getApplication());
		policy.build(CLIENT.replace('\'', '"'));
		EnforceablePolicy update = policy.getSystemManagerPolicy(), logs = policy.getClientLogsPolicy();
		// The min bound 3600000 accepts an equal value and refuses 3599999; the equal bound 600000
		// refuses 600001, and each message names the bound.
		assertNull(refusal(update, (SystemManagerPolicyRequest) () -> 3600000L));
		assertTrue(refusal(update, (SystemManagerPolicyRequest) () -> 3599999L).getMessage().endsWith("3599999 is less than 3600000"));
		assertNull(refusal(logs, (ClientLogsPolicyRequest) () -> 600000L));
		assertTrue(refusal(logs, (ClientLogsPolicyRequest) () -> 600001L).getMessage().endsWith("600001 is not equal to 600000"));
	}

	private static PolicyViolationException refusal(EnforceablePolicy policy, PolicyRequest request) {
		// Gives null when the policy allows the request and the refusal otherwise, so a test can
		// assert either outcome.
		try {
			policy.enforce(request);
			return null;
		} catch (PolicyViolationException e) {
			return e;
		}
	}

	private static AccountsPolicyRequest accounts(final int count) {
		return new AccountsPolicyRequest() {
			public int getCurrentAccountsCount() {
				return count;
			}

			public long getClearDataAfterLogout() {
				return System.currentTimeMillis();
			}
		};
	}

	private static HttpPolicyRequest http(final String host) {
		return new HttpPolicyRequest() {
			public int getNetworkType() {
				return 1;
			}

			public int getProtocol() {
				return 1;
			}

			public String getUrl() {
				return host;
			}
		};
	}

	/**
	 * The obligation the app sent to the server. The handler runs in the background, obligation 0
	 * (send) before 2 (log), so its warning tells that both have run.
	 */
	private JsonObject received() throws Exception {
		// Polls for up to ten seconds, idling the app between checks; after a timeout the file
		// check below fails with its own message.
		for (long end = System.currentTimeMillis() + 10000; warnings.isEmpty() && System.currentTimeMillis() < end;) {
			AppRunner.idle();
		}
		File file = new File(data, "received/obligations.json");
		assertTrue("no obligation reached the server", file.isFile());
		JsonArray list = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), "UTF-8")).getAsJsonArray();
		// Exactly one obligation must have arrived; its data object holds the fields the tests
		// check.
		assertEquals(1, list.size());
		return list.get(0).getAsJsonObject().getAsJsonObject("data");
	}
}
