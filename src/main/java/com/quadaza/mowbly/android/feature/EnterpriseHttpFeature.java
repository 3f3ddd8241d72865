/*
 * Extends the HTTP bridge feature in two ways: every request URL is checked against the pack's
 * HTTP policy, and the active account's username and password can optionally be substituted
 * wherever the two placeholder tokens appear in the URL, chosen headers or the body. request reads
 * the substitution flags from the options into fields and loads the credentials, then hands over
 * to the base request, which calls back into the overridden hooks that read those fields. The
 * fields belong to the instance and carry across calls, so a flag left out of a later request
 * keeps its earlier value.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.http.Request;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFileServiceUtil;
import com.quadaza.mowbly.android.service.NetworkService;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.HttpPolicy;
import com.quadaza.mowbly.policy.HttpPolicyRequest;
import com.quadaza.mowbly.policy.PolicyViolationException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.entity.mime.content.StringBody;

public class EnterpriseHttpFeature extends HttpFeature {
	public static final String USERNAME_PLACEHOLDER = "$m__username__$m";
	
	public static final String PASSWORD_PLACEHOLDER = "$m__password__$m";
	
	boolean withCredentials = false;
	
	boolean replaceInUrl = false;

	boolean replaceInBody = false;
	
	boolean verifiedReplaceInBody = false; 

	JsonArray replaceInHeaders = new JsonArray(); 
	
	@Override
	protected String getPathForFileOptions(JsonObject options) {
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		EnterprisePage page = (EnterprisePage) ((EnterpriseFeatureBinder) binder).getPage();
		EnterpriseMowblyFileServiceUtil fileServiceUtil = (EnterpriseMowblyFileServiceUtil) EnterpriseMowbly.getMowblyFileServiceUtil();
		
		return fileServiceUtil.getPathForFileOptions(options, account, page);
	}
	
	/**
	 * String.replace swaps every literal occurrence, so the dollar signs are not treated as regex.
	 * For example, "u=$m__username__$m" with username "ann" gives "u=ann". A null username or
	 * password makes replace throw NullPointerException.
	 */
	protected String replacePlaceHolders(String str, String username, String password){
		String replacedString = str.replace(USERNAME_PLACEHOLDER, username);
		replacedString = replacedString.replace(PASSWORD_PLACEHOLDER, password);
		return replacedString;
	}
	
	@Override
	@Method(args = @Argument(name = "options", type = JsonObject.class), async = true)
	public Response request(JsonObject options) {
		UserAccount currentAccount = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		if(options.get("withCredentials")!= null){
			withCredentials = options.get("withCredentials").getAsBoolean(); 
		}
		if(options.get("replaceInUrl")!= null){
			replaceInUrl = options.get("replaceInUrl").getAsBoolean(); 
			// These fields, and verifiedReplaceInBody, change only when the options also hold
			// replaceInUrl.
			replaceInBody = options.get("replaceInBody") != null && options.get("replaceInBody").getAsBoolean(); 
			replaceInHeaders = options.get("replaceInHeaders") != null ? options.get("replaceInHeaders").getAsJsonArray() : new JsonArray(); 
			// Body substitution needs both flags, and it uses withCredentials as it stands at this
			// point.
			verifiedReplaceInBody = withCredentials && replaceInBody;
		}
		// Without an active account, uname and pwd keep whatever values they already had.
		if(currentAccount != null){
			uname = currentAccount.getUsername();
			pwd = currentAccount.getPassword();
		}
		return super.request(options);
	}
	
	@Override
	protected String getUrlFromOptions(JsonObject options) {
		String url = super.getUrlFromOptions(options);
		try{
			// The policy sees the URL before placeholder substitution, so credentials are never
			// part of the policy check.
			checkPolicy(url);
		} catch (PolicyViolationException pve) {
			// By this point checkPolicy has already told the violation handler, and null is handed
			// back to the base request in place of the URL.
			return null;
		}
		
		if(withCredentials && replaceInUrl){
			url = replacePlaceHolders(url, uname, pwd);
		}
		return url;
	}
	
	@Override
	protected void addHeadersFromOptions(Request request, JsonObject options) {
		if (options.get("headers") != null) {
			JsonObject headerMap = options.get("headers").getAsJsonObject();
			// Header substitution depends on withCredentials alone, not on replaceInUrl. Only
			// header names listed in replaceInHeaders are touched, and listed names missing from
			// the headers are skipped.
			if(withCredentials){
				for(int i =0; i< replaceInHeaders.size(); i++){
					String key = replaceInHeaders.get(i).getAsString();
					if(headerMap.get(key) == null){
						continue;
					}
					String value = headerMap.get(key).getAsString();
					// Writes back into the options' own headers object, which
					// super.addHeadersFromOptions then reads.
					headerMap.addProperty(key, replacePlaceHolders(value, uname, pwd));
				}
			}
		}	
		super.addHeadersFromOptions(request, options);
	}
	
	@Override
	protected StringBody getStringBody(String data, String contentType) throws UnsupportedEncodingException {
		data = verifiedReplaceInBody? replacePlaceHolders(data, uname, pwd): data;
		return super.getStringBody(data, contentType);
	}
	
	@Override
	protected String getValueForParam(final Map.Entry<String, JsonElement> entry) {
		String v = super.getValueForParam(entry);
		if(v==null){
			return null;
		}
		if(verifiedReplaceInBody){
			v =replacePlaceHolders(v, uname, pwd);
		}
		return v;
	}
	
	@Override
	protected String getDataFromOptions(JsonObject options) {
		// The data option must be present, because its value is read here without a null check.
		String paramVal = options.get("data").getAsString();
		if(verifiedReplaceInBody){
			paramVal = replacePlaceHolders(paramVal, uname, pwd);
		}
		return paramVal;
	}
	
	/**
	 * Does nothing when there is no pack or the pack has no policy. Otherwise it asks the pack's
	 * HTTP policy about protocol, host and network type, and on a violation notifies the violation
	 * handler before rethrowing.
	 */
	private void checkPolicy(String url) throws PolicyViolationException {
		EnterpriseFeatureBinder binder = (EnterpriseFeatureBinder) this.binder;
		Pack pack = binder.getPack();
		if (pack == null || pack.getPolicy() == null) {
			return;
		}
		
		Account account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		HttpPolicy policy = pack.getPolicy().getHttpPolicy();
		
		String schemeAndHost[] = getSchemeAndHost(url);
		
		String scheme = schemeAndHost[0];
		final String host = schemeAndHost[1];
		
		// Protocol ids: 0 = http, 1 = https, 2 = other
		int tp = 2;
		if (scheme.equals("https")) {
			tp = 1;
		} else if (scheme.equals("http")) {
			tp = 0;
		}
		
		final int protocol = tp;
		final int networkType = getNetworkTypeForPolicy();
		
		try {
			policy.enforce(new HttpPolicyRequest() {
				
				@Override
				public int getProtocol() {
					return protocol;
				}
				
				@Override
				public String getUrl() {
					// Only the host part is given to the policy, not the whole URL.
					return host;
				}
				
				@Override
				public int getNetworkType() {
					return networkType;
				}
			});
		} catch (PolicyViolationException pve) {
			EnterpriseMowbly.getPolicyStore().getPolicyViolationHandler().handle(account, pack, policy, pve);
			throw pve;
		}
	}
	
	private String[] getSchemeAndHost(String url) {
		String scheme = "http";
		String host = url;
		
		try {
			
			
			URI uri = new URI(url);
			scheme = uri.getScheme();
			// The authority is used as the host, with a trailing slash or a leading double slash
			// removed.
			host = uri.getAuthority();
			
			if (host.endsWith("/")) {
				host = host.substring(0, host.length() - 1);
			}
			
			if (host.startsWith("//")) {
				host = host.substring(2);
			}
					
		} catch (URISyntaxException e1) {
			if (host.startsWith("https://")) {
				host = host.substring("https://".length());
			} else if (host.startsWith("http://")) {
				host = host.substring("http://".length());
			}
			
			int pos = host.indexOf("/");
			if (pos != -1) {
				host = host.substring(0, pos);
			}
		}
		

		return (new String[] {scheme, host});
	}
	
	private int getNetworkTypeForPolicy() {
		NetworkService ns = EnterpriseMowbly.getNetworkService();
		int activeNetwork = ns.getActiveNetwork();
		boolean isRoaming = ns.isRoaming();
		
		// Maps the active network to the policy network type; 2 = mobile, 3 = roaming, 4 = other
		int networkType;
		switch (activeNetwork) {
			case NetworkService.NETWORK_NONE:
				networkType = 0;
				break;
				
			case NetworkService.NETWORK_WIFI:
				networkType = 1;
				break;
				
			case NetworkService.NETWORK_MOBILE:
				networkType = 2;
				break;
				
			case NetworkService.NETWORK_MOBILE_OTHER:
				networkType = 2;
				break;
				
			default:
				networkType = 4;
				break;
		}
		
		// Only a mobile network becomes roaming; Wi-Fi while roaming stays 1.
		if (networkType == 2 && isRoaming) {
			networkType = 3;
		}
		
		return networkType;
	}
}
