package com.quadaza.mowbly.android.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * Authenticator for the app's account type. Whenever user input is needed, it does not show any
 * screen itself. Instead it returns an Intent for the app's page activity under KEY_INTENT, and
 * AccountManager launches that activity.
 */
class AccountAuthenticator extends AbstractAccountAuthenticator
{
	static Logger logger = Logger.getLogger();
	static String TAG = "AccountAuthenticator";
	
	public final static String PARAM_USERNAME = "username";
	public final static String PARAM_PASSWORD = "password";
	public final static String PARAM_AUTHTOKEN_TYPE = "authtokenType";
	public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";
	
	private ApiService apiService;
	private Context context;
	public AccountAuthenticator(Context c) 
	{
	    super(c);
	    this.context = c;
	    this.apiService = Mowbly.getService(ApiService.class);  
	}
	
	/**
	 * Called when we need to add a new account, goes to the page activity
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,	
			String accountType, String authTokenType, String[] requiredFeatures,
			Bundle options) throws NetworkErrorException {
		
		logger.info(TAG, TAG + " - addAccount");
		
		// No authentication happens here. The page activity receives the response object and has
		// to complete the request itself.
		Intent intent = new Intent(context, 
				((Mowbly)context.getApplicationContext()).getPageActivityClass());
		
		// We need to pass the credentials type the dialog is expecting
		intent.putExtra(PARAM_AUTHTOKEN_TYPE, authTokenType);
		
	    // We need to pass the account authenticator response in order to set the
	    // necessary handlers at our dialog level
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, 
				response);
	    
		Bundle reply = new Bundle();
		reply.putParcelable(AccountManager.KEY_INTENT, intent);
		
		return reply;
		
	}
	
	/**
	 * In case the account was updated like password changed outside the mowbly based
	 * dialog, we need to confirm that the account add time typed password is valid
	 */

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options)
	{
		logger.info(TAG, TAG + " - confirmCredentials");
	    
	    // Check if password passed else need to ask the user
	    if(options != null && options.containsKey(AccountManager.KEY_PASSWORD))
	    {
	    	String password = options.getString(AccountManager.KEY_PASSWORD);
	    	// A password passed in the options is checked online. The boolean result is true only
	    	// when the server check yields an account.
	    	UserAccount confirmedAccount = onlineConfirmPassword(account.name, password);
	    	Bundle result = new Bundle();
	    	result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, confirmedAccount != null);
	    	
	    	// Need to update the user account data
	    	UserAccountManager userAccountManager = EnterpriseMowbly.getUserAccountManager();
	    	if(confirmedAccount != null)
	    	{
	    		// Stored account data is overwritten only after a successful check. A failed check
	    		// leaves it as it was.
	    		userAccountManager.updateAccount(confirmedAccount);
	    	}
	    	
	    	return result;
	    }
	    else
	    {
			// With no password in the options, the activity is opened with the username and the
			// confirmCredentials flag, so it can run in confirm mode.
			Intent intent = new Intent(context, 
					((Mowbly)context.getApplicationContext()).getPageActivityClass());
			intent.putExtra(PARAM_USERNAME, account.name);
			intent.putExtra(PARAM_CONFIRMCREDENTIALS, true);
			intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, 
					response);
			
			Bundle reply = new Bundle();
	    	reply.putParcelable(AccountManager.KEY_INTENT, intent);
			return reply;
	    }
	}
	
	/**
	 * Called when user tries account -> settings -> mowbly preference page
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) 
	{
		logger.info(TAG, TAG + " - editProperties");
		
	    // Callers always get UnsupportedOperationException here.
	    throw new UnsupportedOperationException();
	}

	/**
	 * Used to fetch the authentication token. Returns the token when the stored password is confirmed
	 * online, otherwise an intent to ask the user for credentials.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException 
	{
		final Bundle result = new Bundle();
		Resources resources = context.getResources();
		logger.info(TAG, TAG + " - getAuthToken");
		
		// Check if token type is supported
	    if(!authTokenType.equals(resources.getString(R.string.auth_token_type)))
	    {
	        // Only the type from R.string.auth_token_type is served. Any other type gets an error
	        // message and no intent. authTokenType must be non-null, because equals is called on
	        // it.
	        result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
	        return result;
	    }
	    
	    // If we have the password locally, then getting authtoken is simple as authtoken == password
	    AccountManager am = AccountManager.get(context);
	    
	    // we have the account user's encrypted password which needs to be decrypted
	    String encryptedPassword = am.getPassword(account);
	    // The stored password is encrypted with a device-based key. The token returned below is
	    // the decrypted password itself. A null here skips straight to the prompt.
	    String password = EnterpriseMowbly.getCryptoUtils().deviceBasedDecrypt(encryptedPassword);
	    
	    if(password != null)
	    {
	    	// A locally stored password is still confirmed online on every call. A network failure
	    	// makes this null, so the user is prompted rather than getting a token.
	    	UserAccount confirmedAccount = onlineConfirmPassword(account.name, password);
	    	if(confirmedAccount != null)
	    	{
	    		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		        result.putString(AccountManager.KEY_ACCOUNT_TYPE, resources.getString(R.string.account_type));
		        result.putString(AccountManager.KEY_AUTHTOKEN, password);
		        
		        // We also need to pass the updated account information with the updated password
		        UserAccountManager userAccountManager = EnterpriseMowbly.getUserAccountManager();
		        userAccountManager.setAccountData(confirmedAccount, account);
		        
		        return result;
	    	}
	    }
	    
	    // If we fall here, no password was stored or the api authentication failed, so show the dialog
		Intent intent = new Intent(context, 
				((Mowbly)context.getApplicationContext()).getPageActivityClass());
		// Username and token type are passed so the activity can prefill the name and answer for
		// the requested type.
		intent.putExtra(PARAM_USERNAME, account.name);
		intent.putExtra(PARAM_AUTHTOKEN_TYPE, authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		result.putParcelable(AccountManager.KEY_INTENT, intent);

		return result;
	}
	
	/**
	 * Returns the supported token type as its label, null for any other type
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType) 
	{
		logger.info(TAG, TAG + " - getAuthTokenLabel");
	    
	    // null means we don't support multiple authToken types
	    Resources resources = context.getResources();
	    // Only the supported type gets a label, and the label is the type string itself.
	    return authTokenType.equals(resources.getString(R.string.auth_token_type)) ? authTokenType : null;
	}
	
	/**
	 * This method is called when we need to fetch the features supported by this account type
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException 
	{
		logger.info(TAG, TAG + " - hasFeatures");
	    
	    // This call is used to query whether the Authenticator supports specific features. 
	    // We don't expect to get called, so we always return false (no) for any queries.
	    final Bundle result = new Bundle();
	    // Every feature query is answered false, whatever features are asked for.
	    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
	    return result;
	}
	
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) 
	{
		logger.info(TAG, TAG + " - updateCredentials");
		Intent intent = new Intent(context, 
				((Mowbly)context.getApplicationContext()).getPageActivityClass());
		intent.putExtra(PARAM_AUTHTOKEN_TYPE, authTokenType);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, 
				response);
		
		// The username is passed only when it is non-empty. Otherwise the activity is left to ask
		// for it.
		if(!TextUtils.isEmpty(account.name))
		{
			intent.putExtra(PARAM_USERNAME, account.name);
		}

		
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		
		return bundle;
	}
	
	/**
	 * Authenticates against the server; returns the matching account on success, else null
	 */
	private UserAccount onlineConfirmPassword(String username, String password){
		logger.info(TAG, TAG + " - onlineConfirmPassword");
		try {
			JsonObject userDetails =  apiService.authenticate(username, password);
			// A null reply from authenticate counts as a failed login.
			if(userDetails == null) return null;
			// Only response code 103 counts as success. Any other code returns null.
			int code = userDetails.get("code").getAsInt();
			if(code == 103){
				UserAccountManager userAccountManager = EnterpriseMowbly.getUserAccountManager();
				// An account already stored locally wins over the server data and is returned as
				// stored, with the confirmed password. The server details are used only to build a
				// new account.
				UserAccount account = userAccountManager.getAccountByName(username);
				if(account == null) {
					// Account not stored locally yet, build it from the server data
					account = new UserAccount(username, password,userDetails.get("data").getAsJsonObject());
				} else {
					account.setPassword(EnterpriseMowbly.getCryptoUtils().deviceBasedEncrypt(password));
				}
				return account;
			}else{
				return null;
			}
		} catch (IOException e) {
			// An IOException is reported as a failed login, not as a NetworkErrorException.
			return null;
		}
	}

}
