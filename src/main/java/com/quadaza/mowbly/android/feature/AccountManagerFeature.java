/*
 * Exposes account and PIN operations to pages as asynchronous feature methods, each building a
 * Response whose code, result and error report the outcome. Account methods read and change
 * accounts through the shared user account manager. validateAccount and verifyUser first check the
 * accounts policy against the current account count, then call the server's authenticate API. PIN
 * methods work on the active account and read pin policy constraints, choosing between server
 * calls and a local comparison based on use_pin_offline and network state. An offline block flag
 * in the preference service links verifyPin, which sets it, and pinStatus, which clears it after
 * syncing the PIN.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.accounts.UserAccountManager;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.AccountsPolicy;
import com.quadaza.mowbly.policy.AccountsPolicyRequest;
import com.quadaza.mowbly.policy.PolicyStore;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Vector;

public class AccountManagerFeature extends BaseFeature {
	public static final String NAME = "accountmanager";
	public static final String TAG = "AccountManagerFeature";
	/**
	 * Error text set when authenticate, changePassword or resetPin throws IOException, or when
	 * authenticate, changePassword or synchronizeUser returns null.
	 */
	private static final String AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE = "Could not connect to the server";
	private static final Logger logger = Logger.getLogger();
	/**
	 * Holds the offline PIN block flag, which verifyPin sets after too many local failures and
	 * pinStatus clears once the PIN has been synchronized.
	 */
	protected EnterprisePreferenceService preferenceService;

	
	public AccountManagerFeature() {
		super(NAME);
		// The cast to the enterprise type is needed because the offline PIN block flag accessors
		// used below are declared on that type.
		preferenceService = ((EnterprisePreferenceService) EnterpriseMowbly
				.getPreferenceService());
	
	}

	@Method(args = {}, async=true)
	public Response getAccounts() {
		Response response = new Response();
		UserAccountManager manager = EnterpriseMowbly.getUserAccountManager();
		// Code 1 reports success, and the result is whatever collection the manager returns,
		// unfiltered.
		response.setCode(1);
		response.setResult(manager.getAccounts());
		return response;
	}

	@Method(args = @Argument(name = "account", type = JsonObject.class),async=true)
	public Response addAccount(JsonObject account) {
		Response response = new Response();
		String username = account.get("username").getAsString();
		String password = account.get("password").getAsString();
		UserAccountManager manager = EnterpriseMowbly.getUserAccountManager();
		// Lookup is by username alone, so an account whose name already exists is refused with
		// code 0 whatever its password.
		UserAccount acc = manager.getAccountByName(username);
		if (acc != null) {
			response.setCode(0);
			response.setError("Account already exists");
		} else {
			UserAccount newAccount = new UserAccount(username, password,
					true);
			manager.addAccount(newAccount);
			response.setCode(1);
		}
		return response;
	}

	@Method(args = {
			@Argument(name = "username", type = String.class),
			@Argument(name = "password", type = String.class) },async=true)
	public Response validateAccount(String username, String password) {
		Response response = new Response();
		UserAccountManager manager = EnterpriseMowbly.getUserAccountManager();
		PolicyStore store = EnterpriseMowbly.getPolicyStore();
		AccountsPolicy accountsPolicy = store.getAccountsPolicy();
		// Counted before enforce and held in a final local so the anonymous request can return it;
		// the same request answers 0 for the clear-data setting.
		final int accountsCount = manager.getAccounts().size();
		// Check whether account count has been exceeded. If so, return error message immediately.
		try {
			accountsPolicy.enforce(new AccountsPolicyRequest() {
				public int getCurrentAccountsCount() {
					return accountsCount;
				}

				public long getClearDataAfterLogout() {
					return 0;
				}
			});
		} catch (PolicyViolationException e) {
			// On a violation the response carries only the policy's message; no code is set and
			// the server is never contacted.
			response.setError(e.getMessage());
			return response;
		}

		// The account can be added. So go ahead and authenticate with the
		// server.
		try {
			// Result starts as false, so the null and IOException paths also report false; only
			// code 103 turns it true with code 200. Nothing is stored locally here, even on
			// success.
			response.setResult(false);
			JsonObject result =  EnterpriseMowbly.getApiService().authenticate(username,
					password);
			if (result != null) {
				int code = result.get("code").getAsInt();
				// Code 103 is treated as success; any other code and the reply's msg field are
				// passed straight back to the page.
				if (code == 103) {
					response.setCode(200);
					response.setResult(true);
				} else {
					response.setCode(code);
					response.setError(result.get("msg").getAsString());
				}
			} else {
				logger.error(TAG, "Authentication failed for " + username);
				response.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);
			}
		} catch (IOException e) {
			logger.error(TAG, "Authentication failed for " + username + ";Reason - " +e.getMessage());
			response.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);
		}

		return response;
	}

	@Method(args = @Argument(name = "username", type = String.class),async=true)
	public Response switchAccount(String username) {
		Response response = new Response();
		UserAccountManager manager = EnterpriseMowbly.getUserAccountManager();
		UserAccount account = manager.getAccountByName(username);
		if (account == null) {
			response.setCode(0);
			response.setError("No account found by username " + username);
		} else {
			logger.info(TAG, "Switching to "
					+ account);
			// The pack update check below is started only after the new account has been made
			// active.
			manager.setActiveAccount(account);
			//Kick off update pack process on account switch
			EnterprisePageActivity activity = (EnterprisePageActivity) EnterpriseMowbly
					.getPageActivity();
			activity.checkForPackUpdates();
			// No response is returned on a successful switch.
			response = null;
		}
		return response;
	}

	@Method(args = @Argument(name = "username", type = String.class),async=true,callback=true)
	public Response deleteAccount(String username,String callbackId) {
		Response response = new Response();
		UserAccountManager manager = EnterpriseMowbly.getUserAccountManager();
		UserAccount account = manager.getAccountByName(username);
		if (account == null) {
			response.setCode(0);
			response.setError("No account found by username " + username);
		} else {
			// Deletion completes later through the executor, which posts its Response to the page
			// on the UI thread under callbackId, so this method returns null instead of a
			// Response.
			manager.deleteAccount(account,new AsyncResultExecutor((FeatureBinder) binder,callbackId,this));
			response = null;
		}
		return response;
	}

	@Method(args = @Argument(name = "account", type = JsonObject.class),async=true)
	public Response updateAccount(JsonObject account) {
		Response response = new Response();
		String username = account.get("username").getAsString();
		String password = account.get("password").getAsString();
		UserAccountManager manager = EnterpriseMowbly.getUserAccountManager();
		// Built only to obtain the encrypted form of the new password; the existing record keeps
		// its other fields and receives just that value.
		UserAccount acc = new UserAccount(username, password, true);
		UserAccount userAccount = manager
				.getAccountByName(username);
		if (userAccount == null) {
			response.setCode(0);
			response.setError("No account found by username " + username);
		} else {
			logger.info(TAG, "Updating " + userAccount);
			userAccount.setPassword(acc.getEncryptedPassword());
			manager.updateAccount(userAccount);
			response.setCode(1);
		}
		return response;
	}
	
	@Method(args = {
			@Argument(name = "oldAccount", type = JsonObject.class),
			@Argument(name = "newAccount", type = JsonObject.class)},async=true)
	public Response postAccount(JsonObject oldAccount,JsonObject newAccount) {
		Response response = new Response();
		// The username comes from oldAccount; from newAccount only the password is read.
		String username = oldAccount.get("username").getAsString();
		String oldPassword = oldAccount.get("password").getAsString();
		String newPassword = newAccount.get("password").getAsString();
		UserAccountManager manager = EnterpriseMowbly.getUserAccountManager();
		UserAccount account = manager.getAccountByName(username);
		if (account == null) {
			response.setCode(0);
			response.setError("No account found by username " + username);
		} else {
			// The account exists. So go ahead and change the password on the
			// server.
			try {
				// As in validateAccount, the result stays false unless the server answers 103,
				// which also sets code 200.
				response.setResult(false);
				JsonObject result =  EnterpriseMowbly.getApiService().changePassword(username,
						oldPassword,newPassword);
				if (result != null) {
					int code = result.get("code").getAsInt();
					if (code == 103) {
						response.setCode(200);
						response.setResult(true);
					} else {
						response.setCode(code);
						response.setError(result.get("msg").getAsString());
					}
				} else {
					logger.error(TAG, "Authentication failed for " + username);
					response.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);
				}
			} catch (IOException e) {
				logger.error(TAG, "Authentication failed for " + username + ";Reason - " +e.getMessage());
				response.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);
			}
		}
		return response;
	}
	
	
	@Method(args = {},async=true)
	public Response getPackInfo() {
		Response response = new Response();
		// Returns the values of the pack manager's pack map, so every pack it knows about goes to
		// the page.
		Vector<Pack> pm  = EnterpriseMowbly.getPackManager().getPacks().values();
		response.setCode(1);
		response.setResult(pm);
		return response;
	}
	
	@Method(args = @Argument(name = "pin", type = String.class),async=true)
	public Response verifyPin(String pin) throws IOException {
		Response response = new Response();
		final EnterprisePageActivity pageActivity = ((EnterprisePageActivity) ((FeatureBinder) binder).getActivity());
		UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		String userName = userAccount.getUsername();
		String pwd = userAccount.getPassword();
		// Counts this attempt in advance: with 2 failures stored, the server receives 3. The
		// stored count changes only through updatePinAttempts or resetPinAttempts below.
		int  attempts = userAccount.getPinAttempts()+1;
		boolean offlineCheckRequired = false;
		boolean usePasswordAsPin=(Boolean) EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().getConstraint("use_password_as_pin").getCloudValue();
		boolean usePinOffline=(Boolean) EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().getConstraint("use_pin_offline").getCloudValue();
		// The server is skipped when policy forces offline PIN use or there is no connection;
		// either case goes straight to the local comparison.
		if(usePinOffline || !Mowbly.getNetworkService().isConnected()){
			offlineCheckRequired = true;
		}else {
		response.setResult(false);
		JsonObject result =null;
		// When the password doubles as PIN, the PIN is checked by authenticating with it as the
		// password. Otherwise the verifyPin API gets the stored password, the PIN and the attempt
		// count. An IOException from either call propagates out of this method.
		if(usePasswordAsPin){
			 result =  EnterpriseMowbly.getApiService().authenticate(userName, pin);
		}else{
			result =  EnterpriseMowbly.getApiService().verifyPin(userName, pwd, pin, attempts);
		}
		if (result != null) {
			int code = result.get("code").getAsInt();
			if (code == 103) {
				userAccount.resetPinAttempts();
				userAccount.setStatus(false);
				// A match clears the attempt count and sets the account status to false; the PIN
				// page is then closed through runOnUiThread so the activity handles it on its UI
				// thread.
				pageActivity.runOnUiThread(new Runnable(){
					public void run(){
						pageActivity.closePinPage();
					}
				});
				response.setCode(200);
				response.setResult(true);
			} else if (code == 529) {
				userAccount.updatePinAttempts();
				response.setCode(code);
				response.setError(result.get("msg").getAsString());
			} else {
				userAccount.updatePinAttempts();
				response.setCode(code);
				response.setError(result.get("msg").getAsString());
			}
		} else{
			// A null server reply is not reported as an error; it falls back to the local
			// comparison below.
			offlineCheckRequired = true;
		}
		}
		if(offlineCheckRequired){
		// The block flag is cleared on every local check and set again only if this attempt fails
		// and reaches the limit.
		preferenceService.setOfflinePinBlockStatus(false);
		String comparisonValue;
		if(usePasswordAsPin){
		    comparisonValue = pwd;	
		}
		else{
			comparisonValue = userAccount.getPinValue();
		}
		if (pin.equals(comparisonValue)) {
			userAccount.resetPinAttempts();
			userAccount.setStatus(false);
			pageActivity.runOnUiThread(new Runnable(){
				public void run(){
					pageActivity.closePinPage();
				}
			});
			response.setCode(200);
			response.setResult(true);
		} else {
			userAccount.updatePinAttempts();
			// Blocks once stored failures reach max_attempts, which is read from policy as text
			// and parsed. With a limit of 3 and 2 earlier failures, this third wrong PIN sets the
			// flag.
			if(userAccount.getPinAttempts()>=Integer.parseInt(String.valueOf(EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().getConstraint("max_attempts").getCloudValue()))){
				preferenceService.setOfflinePinBlockStatus(true);
			}
			// Local failures report code 0 with a fixed message rather than a server code.
			response.setCode(0);
			response.setError("Invalid Pin");
			
		}
		}
		return response;
		
		
	}
	
	@Method(args = @Argument(name = "pinValue", type = String.class),async=true)
	public Response createPin(String pinValue) {
		Response response = new Response();
		// Code starts at 0, so the null-reply and IOException paths report 0; only a non-103
		// server answer replaces it with the server's own code.
		boolean usePinOffline=(Boolean) EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().getConstraint("use_pin_offline").getCloudValue();
		response.setCode(0);
		UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		String username = userAccount.getUsername();
		String password = userAccount.getPassword();
		// Compares against the literal text "null"; only then is pin info seeded, holding the new
		// value with zero attempts and both status fields set to 1.
		if (EnterpriseMowbly.getUserAccountManager().getActiveAccount().getPinInfoString().equals("null"))
		 {
			JsonObject pinObject=new JsonObject();
			pinObject.addProperty("value",pinValue);
			pinObject.addProperty("attempts",0);
			pinObject.addProperty("pinStatus",1);
			pinObject.addProperty("status",1);
			userAccount.setPinInfo(pinObject);
		}
		// With online PIN use, the PIN is saved locally only after resetPin answers 103. Offline,
		// it is saved and the attempts reset at once without contacting the server.
		if(!usePinOffline){
		try {
			JsonObject serviceResponse = EnterpriseMowbly.getApiService().resetPin(pinValue,username, password);
			if (serviceResponse != null) {
				int code = serviceResponse.get("code").getAsInt();
				if (code == 103) {
					userAccount.setPinValue(pinValue);
					userAccount.resetPinAttempts();
					response.setCode(1);
					response.setResult(true);
				} else {
					response.setCode(code);
					response.setError(serviceResponse.get("msg").getAsString());
				}
			} else {
				response.setError("User operation failed - Response is null");
			}
		} catch (IOException e) {
			logger.error(TAG, "create pin failed for " + username + ";Reason - " +e.getMessage());
			response.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);
		}
		}else{
			userAccount.setPinValue(pinValue);
			userAccount.resetPinAttempts();
			response.setCode(1);
			response.setResult(true);
		}
		return response;
	}
	
	
	@Method(args = {},async=true)
	public Response pinStatus() throws IOException {
		Response response = new Response();
		UserAccount userAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		String username = userAccount.getUsername();
		String password = userAccount.getPassword();
		String pin=userAccount.getPinValue();
		int attempts = userAccount.getPinAttempts();
		boolean usePinOffline=(Boolean) EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().getConstraint("use_pin_offline").getCloudValue();
		String max_attempts=String.valueOf(EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().getConstraint("max_attempts").getCloudValue());
		// Remaining tries: a limit of 5 with 2 stored failures gives 3. This number, not a status
		// code, is the result returned to the page.
		int result =  Integer.parseInt(max_attempts) - attempts;
		// A block recorded during an offline check is pushed to the server with the stored PIN,
		// and the flag is then cleared, but only when PIN use is online and a connection exists.
		// IOExceptions from these server calls propagate.
		if(!usePinOffline && preferenceService.getOfflinePinBlockStatus() && Mowbly.getNetworkService().isConnected()){
			EnterpriseMowbly.getApiService().synchronizePin(username, password,pin);
			preferenceService.setOfflinePinBlockStatus(false);
		}
		// With no tries left, the server is asked for the user's state. If it answers 103 with pin
		// status 1, the local count is reset and the full limit is returned, so 0 becomes 5 in the
		// example above.
		if(result ==0 && !usePinOffline && Mowbly.getNetworkService().isConnected() ){
			JsonObject verifiedResult = EnterpriseMowbly.getApiService().synchronizeUser(username,password);
			if (verifiedResult != null) {
				if(verifiedResult.get("code").getAsInt() == 103){
		    	 if(verifiedResult.get("data").getAsJsonObject().get("pin").getAsJsonObject().get("status").getAsInt()==1){
		    	   userAccount.resetPinAttempts();
		    	   result = Integer.parseInt(max_attempts);
		    	 }
				}
			}else {
				logger.error(TAG, "Authentication failed for " + username);
				response.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);
			}
		}
		// Code is always 1, even when a null synchronizeUser reply has set an error.
		response.setCode(1);
		response.setResult(result);
		return response;
	}
	
	@Method(args = {
			@Argument(name = "username", type = String.class),
			@Argument(name = "password", type = String.class) },async=true)
	public Response verifyUser(String username, String password) {
		Response response = new Response();
		UserAccountManager manager = EnterpriseMowbly.getUserAccountManager();
		PolicyStore store = EnterpriseMowbly.getPolicyStore();
		AccountsPolicy accountsPolicy = store.getAccountsPolicy();
		// Same account-count policy check as validateAccount, returning only the policy's message
		// on a violation.
		final int accountsCount = manager.getAccounts().size();
		// Check whether account count has been exceeded. If so, return error message immediately.
		try {
			accountsPolicy.enforce(new AccountsPolicyRequest() {
				public int getCurrentAccountsCount() {
					return accountsCount;
				}

				public long getClearDataAfterLogout() {
					return 0;
				}
			});
		} catch (PolicyViolationException e) {
			response.setError(e.getMessage());
			return response;
		}

		// The account can be authenticated. So go ahead and authenticate with the
		// server.
		try {
			response.setResult(false);
			JsonObject result =  EnterpriseMowbly.getApiService().authenticate(username,
					password);
			if (result != null) {
				int code = result.get("code").getAsInt();
				if (code == 103) {
					// Unlike validateAccount, a successful login also stores the account along
					// with the server's data object. A false return from addIfNeededAccount is
					// reported as an existing account with code 0.
					boolean returnValue = manager.addIfNeededAccount(username, password,result.get("data").getAsJsonObject());
					if(returnValue){
						response.setCode(1);
					}
					else{
						response.setCode(0);
						response.setError("Account already exists");
					}
					
				} else {
					response.setCode(code);
					response.setError(result.get("msg").getAsString());
				}
			} else {
				logger.error(TAG, "Authentication failed for " + username);
				response.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);
			}
		} catch (IOException e) {
			logger.error(TAG, "Authentication failed for " + username + ";Reason - " +e.getMessage());
			response.setError(AUTHENTICATION_FAILURE_SERVER_ERROR_MESSAGE);
		}

		return response;
	}
}
