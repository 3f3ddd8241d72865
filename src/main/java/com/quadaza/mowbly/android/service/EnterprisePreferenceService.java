/*
 * Persists the enterprise client's state as strings, mostly JSON, in Android SharedPreferences.
 * This covers the downloaded System, the active account, per-user pack lists, global and per-pack
 * preferences, the page-to-pack URL index, client policy, analytics, client settings and PIN
 * flags. Most getters return an empty object or a default when the key is absent. Page preferences
 * are resolved in steps: the page URL is matched against the pages index to find a pack id, the
 * pack is looked up in the account's pack list, and that id keys the pack preferences. Storage
 * goes through the protected helpers at the end, which map onto the inherited application
 * preferences and setOrRemovePreference.
 */
package com.quadaza.mowbly.android.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.policy.AndroidClientPolicy;
import com.quadaza.mowbly.android.ui.EnterprisePageFragment;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.ClientPolicy;
import com.quadaza.mowbly.policy.ClientPolicyMetadata;
import com.quadaza.mowbly.policy.PolicyBuildException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterprisePreferenceService extends PreferenceService {

	/**
	 * Static, yet set on each constructor call, so every instance shares the logger from the most
	 * recent construction.
	 */
	private static Logger logger = null;

	private final static String TAG = "PreferenceService";
	/**
	 * Kept in the user-based store and read back by getPinPolicyTimeStamp as epoch milliseconds.
	 */
	private static final String KEY_PIN_POLICY_TIMESTAMP 		= "pin_policy_timestamp";
	private static final String KEY_OFFLINE_BLOCK_STATUS 		= "offline_block_status";

	// System Related
	public static final String KEY_SYSTEM 						= "__mowbly_system";

    public static final String KEY_CLIENT_POLICY                = "client_policy";
	public static final String KEY_CLIENT_SETTINGS				= "__mowbly_client_settings";
	public static final String KEY_OPEN_NOTIFICATION			= "__mowbly_openfromnotification";

	// Account Related
	public static final String KEY_ACTIVE_ACCOUNT				= "__mowbly_active_account";
	public static final String KEY_PACKS						= "__mowbly_packs";
	public static final String KEY_DELETABLE_ACCOUNTS			= "delete_accounts";

    public static final String KEY_ANALYTICS                     = "analytics";

	// SPACES
	private static final String SPACE_DEV						= "dev";
	private static final String SPACE_TEST						= "test";
	private static final String SPACE_PROD						= "prod";

	@Inject
	public EnterprisePreferenceService(@Named("Application") Context context) {
		super(context);
		logger = Logger.getLogger();
	}

	// System Related

	public com.quadaza.mowbly.system.System getSystem() {
		// An absent key yields a fresh System rather than null, so callers can read its version
		// and build without a null check.
		String jsonSystem = getDeviceBasedAppPrefs(KEY_SYSTEM);
		com.quadaza.mowbly.system.System system = null;
		if(jsonSystem != null)
			system = Mowbly.getGson().fromJson(jsonSystem, com.quadaza.mowbly.system.System.class);
		else
			system = new com.quadaza.mowbly.system.System();

		return system;
	}

	@SuppressLint("CommitPrefEdits")
	public void setSystem(com.quadaza.mowbly.system.System system) {
		SharedPreferences.Editor editor = this.getApplicationPreferences().edit();
		// A null System is passed on as a null value rather than serialized to JSON.
		String jsonSystem = system != null ? Mowbly.getGson().toJson(system) : null;
		setOrRemoveDeviceBasedPreferencesWithEditor(editor, KEY_SYSTEM, jsonSystem);
	}

	public boolean isOpenedFromNotification() {
		// Read-and-clear flag. Boolean.parseBoolean gives false for a missing key or any text but
		// "true", and a true read is reset to "false", so only the first call after
		// setOpenedFromNotification reports it.
		boolean openedFromNotification = Boolean.parseBoolean(getDeviceBasedAppPrefs(KEY_OPEN_NOTIFICATION));
		if(openedFromNotification) {
			setOrRemoveDeviceBasedPreferences(KEY_OPEN_NOTIFICATION, String.valueOf(false));
		}
		return openedFromNotification;
	}

	public void setOpenedFromNotification() {
		setOrRemoveDeviceBasedPreferences(KEY_OPEN_NOTIFICATION, String.valueOf(true));
	}

	// Account Related

	public String getActiveAccount() {
		// Returns the stored username, or null when none is set; no account lookup happens here.
		return getDeviceBasedAppPrefs(KEY_ACTIVE_ACCOUNT);
	}

	public void setActiveAccount(String username) {
		setOrRemoveDeviceBasedPreferences(KEY_ACTIVE_ACCOUNT, username);
	}

	public void setActiveAccount(UserAccount account) {
		// A null account stores null as the active username.
		setActiveAccount(account == null ? null : account.getUsername());
	}

	private String getAccountPacksKey(String username) {
		// Example: username "u1" gives "u1_packs". A null username concatenates to "null_packs",
		// unlike the "-1" fallback used by the global and page keys.
		return username + "_packs";
	}

	public Vector<Pack> getAccountPacks(String username) {
		String key = getAccountPacksKey(username);
		String json = getUserBasedAppPrefs(key);
		Vector<Pack> packs = null;
		if(json != null) {
			// The anonymous TypeToken subclass captures the generic Vector<Pack> type, so Gson
			// builds Pack elements instead of maps.
			Type type = new TypeToken<Vector<Pack>>(){}.getType();
			packs = Mowbly.getGson().fromJson(json, type);
		} else {
			packs = new Vector<Pack>();
		}
		return packs;
	}
	
	public ArrayList<Pack> getAnonymousPacks() {
		// Reads the same key getAccountPacks uses for the anonymous name, only decoding into an
		// ArrayList, so setAnonymousPacks and setAccountPacks for the anonymous user overwrite one
		// list.
		String key = getAccountPacksKey(EnterpriseMowbly.AnonymousName);
		String json = getUserBasedAppPrefs(key);
		ArrayList<Pack> packs = null;
		if(json != null) {
			Type type = new TypeToken<ArrayList<Pack>>(){}.getType();
			packs = Mowbly.getGson().fromJson(json, type);
		} else {
			packs = new ArrayList<Pack>();
		}
		return packs;
	}

	public Vector<Pack> getAccountPacks(UserAccount account) {
		// A null account falls back to the anonymous user's pack list.
		return getAccountPacks(account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
	}

	public void setAccountPacks(String username, Vector<Pack> packs) {
		String key = this.getAccountPacksKey(username);
		// A null list is handed on as a null value instead of the JSON text "null";
		// clearAccountPacks relies on this.
		String json = packs != null ? Mowbly.getGson().toJson(packs) : null;
		setOrRemoveUserBasedPreferences(key, json);
	}
	
	public void setAnonymousPacks(ArrayList<Pack> packs) {
		String key = this.getAccountPacksKey(EnterpriseMowbly.AnonymousName);
		String json = packs != null ? Mowbly.getGson().toJson(packs) : null;
		setOrRemoveUserBasedPreferences(key, json);
	}

	public void setAccountPacks(UserAccount account, Vector<Pack> packs) {
		setAccountPacks(account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName, packs);
	}

	private void clearAccountPacks(String accountName) {
		setAccountPacks(accountName, null);
	}

	// Global Preferences

	private static String getAccountGlobalPreferencesKey(String username, String space) {
		// Example: ("u1", "test") gives "u1_test_global_preferences". A null username becomes "-1"
		// and a null space defaults to prod, so ("u1", null) gives "u1_prod_global_preferences".
		return (username == null ? "-1" : username) + "_" + (space == null ? SPACE_PROD : space) + "_global_preferences";
	}

	/**
	 * Reads what setAppPreferences writes: the anonymous user's global preferences for the page's
	 * space, under the "app_" key.
	 */
	public JsonObject getAppPreferences(EnterprisePageFragment fragment) {
		// The cast requires the fragment's page to be an EnterprisePage.
		String space = ((EnterprisePage) fragment.getPage()).getSpace();
		// Always uses the anonymous name, whatever the active account, matching setAppPreferences,
		// which passes a null account.
		String jsonStr = getDeviceBasedAppPrefs("app_" + getAccountGlobalPreferencesKey(EnterpriseMowbly.AnonymousName, space));
		// A stored value that is not a JSON object makes getAsJsonObject throw
		// IllegalStateException.
		return jsonStr != null ? new JsonParser().parse(jsonStr).getAsJsonObject() : new JsonObject();
	}

	private JsonObject getAccountGlobalPreferences(String username, String space) {
		String key = getAccountGlobalPreferencesKey(username, space);
		String jsonStr = getDeviceBasedAppPrefs(key);
		JsonObject preferences = null;
		if(jsonStr != null) {
			JsonParser parser = new JsonParser();
			preferences = parser.parse(jsonStr).getAsJsonObject();
		} else {
			preferences = new JsonObject();
		}
		return preferences;

	}

	public JsonObject getAccountGlobalPreferences(UserAccount account, EnterprisePageFragment fragment) {
		String username = (account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
		EnterprisePage page = (EnterprisePage) fragment.getPage();
		// The space comes from the page itself, whereas pack preferences use
		// EnterpriseMowbly.getClientSpace().
		String space = page.getSpace();
		if(fragment.isSystemPage(page.getUrl())) {
		}
		return getAccountGlobalPreferences(username, space);
	}

	private void setAccountGlobalPreferences(String username, String space,
			String jsonStr, boolean isApp) {

		String key = getAccountGlobalPreferencesKey(username, space);
		if(isApp) {
			// App-level values sit beside the account values under the same key with an "app_"
			// prefix, e.g. "app_u1_dev_global_preferences".
			key = "app_" + key;
		}

		setOrRemoveDeviceBasedPreferences(key, jsonStr);
	}

	public void setAppPreferences(boolean isApp, EnterprisePageFragment fragment, String preferences){
		// The null account resolves to the anonymous name, so app preferences are shared by all
		// users. With isApp false, this writes the anonymous user's ordinary global preferences.
		setAccountGlobalPreferences(null, fragment, preferences, isApp);
	}

	public void setAccountGlobalPreferences(UserAccount account, EnterprisePageFragment fragment, 
			String jsonStr, boolean isApp) {

		String username = (account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
		EnterprisePage page = (EnterprisePage) fragment.getPage();
		String space = page.getSpace();
		if(fragment.isSystemPage(page.getUrl())) {

		}

		setAccountGlobalPreferences(username, space, jsonStr, isApp);
	}

	private void clearAccountGlobalPreferences(String username, String space, boolean isApp) {
		setAccountGlobalPreferences(username, space, null, isApp);
	}

	public void clearAccountGlobalPreferences(final String username) {
		// Clears the dev, test and prod entries only; the "app_" variants and any other space name
		// a page might carry are left as they are.
		clearAccountGlobalPreferences(username, SPACE_DEV, false);
		clearAccountGlobalPreferences(username, SPACE_TEST, false);
		clearAccountGlobalPreferences(username, SPACE_PROD, false);
	}

	// Pack Preferences

	private static String getAccountPackPreferencesKey(String username, String space, long packId) {
		// Unlike the global key there is no null substitution: ("u1", "dev", 42) gives
		// "u1_dev_42_preferences", and a null part becomes the text "null".
		return username + "_" + space + "_" + packId + "_preferences";
	}

	public JsonObject getAccountPackPreferences(String username, String space, long packId) {
		String key = getAccountPackPreferencesKey(username, space, packId);
		String jsonStr = getDeviceBasedAppPrefs(key);
		JsonObject preferences = null;
		if(jsonStr != null) {
			JsonParser parser = new JsonParser();
			preferences = parser.parse(jsonStr).getAsJsonObject();
		} else {
			preferences = new JsonObject();
		}
		return preferences;
	}

	public JsonObject getAccountPackPreferences(UserAccount account, Pack pack) {
		String username = (account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
		// The space comes from the client settings, not from the pack, so preferences are scoped
		// to the current client space.
		String space = EnterpriseMowbly.getClientSpace();
		// A null pack maps to AnonymousId, the same id used for system pages and pages without a
		// known pack.
		return getAccountPackPreferences(username, space, pack != null ? pack.getPackId() : EnterpriseMowbly.AnonymousId);
	}

	public void setAccountPackPreferences(String username, String space, long packId, String jsonStr) {
		String key = getAccountPackPreferencesKey(username, space, packId);
		setOrRemoveDeviceBasedPreferences(key, jsonStr);
	}

	public void setAccountPackPreferences(UserAccount account, Pack pack, String jsonStr) {
		String username = (account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
		String space = EnterpriseMowbly.getClientSpace();
		setAccountPackPreferences(username, space, pack != null ? pack.getPackId() : EnterpriseMowbly.AnonymousId, jsonStr);
	}

	public void clearAccountPackPreferences(UserAccount account, Pack pack) {
		// Passing null clears the key for the current client space only.
		setAccountPackPreferences(account, pack, null);
	}


	// Page Related

	private String getAccountPagesPreferenceKey(String username) {
		// Gives "-1_pages" when username is null.
		return (username == null ? "-1" : username) + "_" + "pages";
	}

	/**
	 * The pages index is a JSON object keyed by pack id as a decimal string. Each value is an
	 * array of "/space/packName/fileName" URLs written by updateAccountPackPages.
	 */
	private JsonObject getAccountPages(String username) {
		String key = getAccountPagesPreferenceKey(username);
		String jsonStr = getUserBasedAppPrefs(key);
		JsonObject pages = null;
		if(jsonStr != null) {
			JsonParser parser = new JsonParser();
			pages = parser.parse(jsonStr).getAsJsonObject();
		} else {
			pages = new JsonObject();
		}
		return pages;
	}

	private void setAccountPages(String username, String jsonStr) {
		String key = getAccountPagesPreferenceKey(username);
		setOrRemoveUserBasedPreferences(key, jsonStr);
	}

	private void setAccountPages(String username, JsonObject object) {
		// Always writes the serialized object, so an emptied index is stored as "{}" rather than
		// removed.
		setAccountPages(username, object.toString());
	}

	private void clearAccountPages(String username) {
		// The cast is needed to choose between the two overloads. The String one passes null on,
		// while the JsonObject one would call toString on it.
		setAccountPages(username, (String) null);
	}

	public void clearAccountPackPages(String username, long packId) {
		// Read-modify-write of the whole index. Removing an id that is not present leaves the
		// object unchanged but still rewrites it.
		JsonObject packPages = getAccountPages(username);
		packPages.remove(String.valueOf(packId));
		setAccountPages(username, packPages);
	}

	public void clearAccountPackPages(UserAccount account, Pack pack) {
		// pack must be non-null here; only the account falls back to the anonymous name.
		clearAccountPackPages(account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName, pack.getPackId());
	}

	public void updateAccountPackPages(UserAccount account, Pack pack, JsonArray packUrls) {
		String username = (account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
		// The old entry is removed and saved first, so a null packUrls just drops the pack's
		// pages.
		clearAccountPackPages(username, pack.getPackId());
		if(packUrls != null) {
			long packId = pack.getPackId();
			String packName = pack.getName();
			String space = pack.getSpace();
			JsonArray urls = new JsonArray();
			for(JsonElement ele: packUrls) {
				String fileName = ele.getAsString();
				// Example: space "dev", pack name "p" and file "index.html" give
				// "/dev/p/index.html", the form getAccountPagePackId rebuilds from a page.
				urls.add(new JsonPrimitive("/" + space + "/" + packName + "/" + fileName));
			}
			// Re-read after the clear above has written the index, so the new entry is added to
			// the stored state without the removed one.
			JsonObject packPages = getAccountPages(username);
			packPages.add(String.valueOf(packId), urls);
			setAccountPages(username, packPages);
		}
	}

	public long getAccountPagePackId(String username, EnterprisePage page) {
		JsonObject packPages = getAccountPages(username);
		String url = page.getUrl();
		// Normalises to the stored form: url "p/index.html" in space "dev" becomes
		// "/p/index.html", then "/dev/p/index.html".
		if(!url.startsWith("/")) {
			url = ("/" + url);
		}
		url = "/" + page.getSpace() + url;
		// Linear scan over every pack's URLs; if two packs list the same URL, the first in the
		// object's iteration order wins. Keys parse with Long.parseLong because they were written
		// from String.valueOf(long).
		for(Map.Entry<String, JsonElement> entry: packPages.entrySet()) {
			long packId = Long.parseLong(entry.getKey());
			JsonArray urls = entry.getValue().getAsJsonArray();
			for(JsonElement ele: urls) {
				String str = ele.getAsString();
				if(str.equals(url)) {
					return packId;
				}
			}
		}
		// No match means the page is not in any recorded pack.
		return EnterpriseMowbly.AnonymousId;
	}

	public Pack getAccountPagePack(String username, EnterprisePage page) {
		long packId = getAccountPagePackId(username, page);
		Vector<Pack> packs = getAccountPacks(username);
		Enumeration<Pack> packEnum = packs.elements();
		while(packEnum.hasMoreElements()) {
			Pack pack = packEnum.nextElement();
			// The id alone is not enough; the pack must also be in the page's space. The method
			// returns null when nothing matches, including when the id is AnonymousId and no
			// listed pack carries it.
			if(pack.getPackId() == packId && pack.getSpace().equals(page.getSpace())) {
				return pack;
			}
		}
		return null;
	}

	public Pack getAccountPagePack(UserAccount account, EnterprisePage page) {
		String username = (account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
		return getAccountPagePack(username, page);
	}

	public JsonObject getAccountPagePreferences(String username, EnterprisePageFragment fragment) {
		long packId = EnterpriseMowbly.AnonymousId;
		EnterprisePage page = (EnterprisePage) fragment.getPage();
		// System pages always use AnonymousId and skip the pack lookup.
		if(fragment.isSystemPage(page.getUrl())) {
			packId = EnterpriseMowbly.AnonymousId;
		} else {
			Pack pack = getAccountPagePack(username, page);
			packId = pack != null ? pack.getPackId() : EnterpriseMowbly.AnonymousId;			
		}

		// The pack was matched by the page's space, but the preference key uses the client space
		// from EnterpriseMowbly.
		String space = EnterpriseMowbly.getClientSpace();
		return getAccountPackPreferences(username, space, packId);
	}

	public JsonObject getAccountPagePreferences(UserAccount account, EnterprisePageFragment fragment) {
		String username = (account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
		return getAccountPagePreferences(username, fragment);
	}

	public void setAccountPagePreferences(String username, EnterprisePageFragment fragment, String preferences) {
		// Resolves the pack id exactly as getAccountPagePreferences does, so a value written here
		// is read back there for the same page and client space.
		long packId = EnterpriseMowbly.AnonymousId;
		EnterprisePage page = (EnterprisePage) fragment.getPage();
		if(fragment.isSystemPage(page.getUrl())) {
			packId = EnterpriseMowbly.AnonymousId;
		} else {
			Pack pack = getAccountPagePack(username, page);
			packId = pack != null ? pack.getPackId() : EnterpriseMowbly.AnonymousId;			
		}

		String space = EnterpriseMowbly.getClientSpace();
		setAccountPackPreferences(username, space, packId, preferences);
	}

	public void setAccountPagePreferences(UserAccount account, EnterprisePageFragment fragment, String preferences) {
		String username = (account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
		setAccountPagePreferences(username, fragment, preferences);
	}


	// Housekeeping

	public void cleanupAccount(UserAccount account) {
		// Removes global preferences for dev, test and prod, the pages index and the pack list.
		// Per-pack preferences and "app_" global preferences stay in place.
		String username = (account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
		clearAccountGlobalPreferences(username);
		clearAccountPages(username);
		clearAccountPacks(username);
	}


    /** Policy Related **/

    public ClientPolicy getClientPolicy(Context context){
        // A fresh policy is returned even when nothing is stored; isPolicyNull tells whether one
        // was saved.
        ClientPolicy newPolicy = new AndroidClientPolicy(context);
        String jsonStr = getDeviceBasedAppPrefs(KEY_CLIENT_POLICY);
        if(jsonStr != null) {
            JsonObject jsonObject = new JsonParser().parse(jsonStr).getAsJsonObject();
            // The stored record is {"data": ..., "metadata": ...} as written by setClientPolicy,
            // with metadata nested as a JSON string. JsonNull there means no metadata was given,
            // and Gson's fromJson returns null for a null string.
            String clientPolicyMetadatastr = jsonObject.get("metadata").isJsonNull() ? null : jsonObject.get("metadata").getAsString();
            ClientPolicyMetadata clientPolicyMetadata = Mowbly.getGson().fromJson(clientPolicyMetadatastr, ClientPolicyMetadata.class);
            newPolicy.setMetadata(clientPolicyMetadata);
            String clientPolicyData = jsonObject.get("data").getAsString();

            // A PolicyBuildException is caught here, and the policy is returned with the metadata
            // already set.
            try {
                newPolicy.build(clientPolicyData);
            } catch (PolicyBuildException e) {
            }
        }
        return newPolicy;
    }

    public boolean isPolicyNull(){
        String jsonStr = getDeviceBasedAppPrefs(KEY_CLIENT_POLICY);
        if(jsonStr == null){
            return true;
        }
        return false;
    }

	@SuppressLint("CommitPrefEdits")
	public void setClientPolicy(String policyData, ClientPolicyMetadata policyMetadata) {
		SharedPreferences.Editor editor = this.getApplicationPreferences().edit();
		// Metadata is serialized to a string and stored as a string property, so it is
		// double-encoded. addProperty with a null string stores JsonNull, which getClientPolicy
		// checks for.
		String metadata = policyMetadata != null ? Mowbly.getGson().toJson(policyMetadata) : null;
        JsonObject policyjsonObject = new JsonObject();
        policyjsonObject.addProperty("data", policyData);
        policyjsonObject.addProperty("metadata", metadata);
		setOrRemoveDeviceBasedPreferencesWithEditor(editor, KEY_CLIENT_POLICY, policyjsonObject.toString());
	}

    private static final String APP_ATTRIBUTES = "policy_attributes";

    public JSONObject getPolicyAttributes() {
        String jsonStr = getDeviceBasedAppPrefs(APP_ATTRIBUTES);
        JSONObject attribs = null;
        if(jsonStr != null) {
            // Malformed stored JSON is replaced by an empty object rather than raised, the same as
            // in getAnalytics.
            try {
                attribs = new JSONObject(jsonStr);
            } catch (JSONException e) {
                attribs = new JSONObject();
            }
        } else {
            attribs = new JSONObject();
        }
        return attribs;
    }

    public void setPolicyAttributes(JSONObject attributes) {
        String jsonStr = attributes != null ? attributes.toString() : null;
        setOrRemoveDeviceBasedPreferences(APP_ATTRIBUTES, jsonStr);
    }

    public JSONObject getAnalytics() {
        String jsonStr = getDeviceBasedAppPrefs(KEY_ANALYTICS);
        JSONObject attribs = null;
        if(jsonStr != null) {
            try {
                attribs = new JSONObject(jsonStr);
            } catch (JSONException e) {
                attribs = new JSONObject();
            }
        } else {
            attribs = new JSONObject();
        }
        return attribs;
    }

    public void setAnalytics(JSONObject attributes) {
        String jsonStr = attributes != null ? attributes.toString() : null;
        setOrRemoveDeviceBasedPreferences(KEY_ANALYTICS, jsonStr);
    }

    public Vector<Account> getToRemoveAccounts(){
        String jsonStr = getDeviceBasedAppPrefs(KEY_DELETABLE_ACCOUNTS);
        Vector<Account> accounts = null;
        if(jsonStr != null) {
            Type type = new TypeToken<Vector<Account>>(){}.getType();
            accounts = Mowbly.getGson().fromJson(jsonStr, type);
        } else {
            accounts = new Vector<Account>();
        }
        return accounts;
    }

    public void setToRemoveAccounts(Vector<Account> accounts){
        // The explicit type makes Gson serialize by the declared element type, matching the
        // TypeToken used when reading.
        Type type = new TypeToken<Vector<Account>>(){}.getType();
        String accountsString = accounts != null ? Mowbly.getGson().toJson(accounts, type) : null;
        setOrRemoveDeviceBasedPreferences(KEY_DELETABLE_ACCOUNTS, accountsString);
    }

	public JsonObject getClientSettings() {
		// Client settings are read from getFrameworkPreferences, not from the application
		// preferences the other keys use.
		SharedPreferences sharedPreferences = this.getFrameworkPreferences();
		String jsonStr = getDeviceBasedFrameworkPrefs(sharedPreferences, KEY_CLIENT_SETTINGS);
		JsonObject clientSettings = null;
		if(jsonStr == null) {
			// Defaults are built from resources on each call and are not saved, so a stored value
			// appears only after setClientSettings.
			clientSettings = getDefaultClientSettings();
		} else {
			JsonParser parser = new JsonParser();
			clientSettings = parser.parse(jsonStr).getAsJsonObject();
		}
		return clientSettings;
	}

	public JsonObject getDefaultClientSettings() {
		JsonObject clientSettings = new JsonObject();
		String url = context.getResources().getString(R.string.service_url);
		String company = context.getResources().getString(R.string.company_identifier);
		String space = context.getResources().getString(R.string.space);
		clientSettings.addProperty("service_url", url);
		clientSettings.addProperty("company_identifier", company);
		clientSettings.addProperty("space", space);
		return clientSettings;
	}

	public void setClientSettings(String clientSettings) {
		SharedPreferences sharedPreferences = this.getFrameworkPreferences();
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Null removes the key. Either way the change is written with commit, which blocks until
		// it is on disk.
		if(clientSettings != null){
			setOrRemoveDeviceBasedFrameworkPreferencesWithEditor(editor, KEY_CLIENT_SETTINGS, clientSettings);
		} else {
			editor.remove(KEY_CLIENT_SETTINGS);
		}
		editor.commit();
	}

	public void setClientSettings(JsonObject clientSettings) {
		setClientSettings(clientSettings != null ? clientSettings.toString() : null);
	}


    /** Restart Related **/

    public void clearApplicationPreferences() {
        SharedPreferences.Editor editor = this.getApplicationPreferences().edit();
        // commit writes synchronously, so the cleared state is on disk before restart goes on.
        editor.clear().commit();
    }

    public void clearGcmPreferences() {
        // A separate preferences file named "gcm-prefs", outside this service's application
        // preferences.
        SharedPreferences sharedPreferences = context.getSharedPreferences("gcm-prefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().commit();
    }

    public void restart() {
        clearApplicationPreferences();
        clearGcmPreferences();
    }


	/** PIN BLOCKING RELATED **/

	public void setPinPolicyTimeStamp()
	{
		// Wall-clock milliseconds since the epoch, stored as decimal text.
		String timeStamp = String.valueOf(System.currentTimeMillis());
		setOrRemoveUserBasedPreferences(KEY_PIN_POLICY_TIMESTAMP, timeStamp);
	}

	public long getPinPolicyTimeStamp()
	{
		String timeStamp = getUserBasedAppPrefs(KEY_PIN_POLICY_TIMESTAMP);
		long timeStampValue;
		// A literal "null" string is treated like a missing value, and both give 0. Any other
		// non-numeric text makes Long.parseLong throw.
		if(timeStamp !=null && !timeStamp.equals("null"))
		{
			timeStampValue = Long.parseLong(timeStamp);
		}
		else
		{
			timeStampValue = 0;
			logger.info(TAG, "PinPolicy timeStamp is null");
		}
		return timeStampValue;
	}

	public void setOfflinePinBlockStatus(boolean status)
	{
		setOrRemoveUserBasedPreferences(KEY_OFFLINE_BLOCK_STATUS, String.valueOf(status));
	}

	public boolean getOfflinePinBlockStatus()
	{
		String status = getUserBasedAppPrefs(KEY_OFFLINE_BLOCK_STATUS);
		// A missing key parses as false.
		return Boolean.parseBoolean(status);
	}

	/** Convenience Methods **/

	public String getClientSpace() {
		// Throws if the settings object has no "space" entry; the defaults always carry all three
		// keys.
		return this.getClientSettings().get("space").getAsString();
	}

	public String getServiceUrl() {
		String url = this.getClientSettings().get("service_url").getAsString();
		// Only one trailing slash is removed: "a/b/" becomes "a/b", but "a/b//" becomes "a/b/".
		if(url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	public String getCompanyIdentifier() {
		return this.getClientSettings().get("company_identifier").getAsString();
	}

	/** Framework Specific **/

	protected String getUserBasedAppPrefs(String key) {
		// User-based and device-based reads both hit the same application store with a null
		// default; they are separate protected methods a subclass can override.
		return getApplicationPreferences().getString(key, null);
	}

	protected void setOrRemoveUserBasedPreferences(String key, String value) {
		setOrRemovePreference(key, value);
	}

	protected String getDeviceBasedAppPrefs(String key) {
		return getApplicationPreferences().getString(key, null);
	}

	protected void setOrRemoveDeviceBasedPreferences(String key, String value) {
		setOrRemovePreference(key, value);
	}

	protected String getDeviceBasedFrameworkPrefs(SharedPreferences preferences, String key) {
		return preferences.getString(key, null);
	}

	protected void setOrRemoveDeviceBasedFrameworkPreferencesWithEditor(SharedPreferences.Editor editor, String key, String value) {
		// Only puts the value; setClientSettings handles null by removing the key and then commits
		// the editor itself.
		editor.putString(key, value);
	}

	protected void setOrRemoveDeviceBasedPreferencesWithEditor(SharedPreferences.Editor editor, String key, String value) {
		setOrRemovePreference(editor, key, value);
	}

}
