/*
 * Exposes enterprise bridge methods to pages: reading and changing client settings held by the
 * enterprise preference service, loading text resources from the active account's copy of the
 * current pack, reporting version details, and driving the pin page and list fragment of the
 * hosting activity. Each method builds a Response whose code is 1 on success, or 0 with an error
 * message on failure. The methods that write settings instead restart the app and return null. UI
 * work is always posted to the activity's UI thread, so a caller gets its Response before that
 * work runs.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.EnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.ui.MowblyListFragment;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.feature.Response;
import com.quadaza.mowbly.pack.Pack;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

public class EnterpriseFrameworkFeature extends FrameworkFeature {
	/**
	 * Fetched once when the feature is constructed and cast to the enterprise type, so the
	 * preference service must already be an EnterprisePreferenceService at that point.
	 */
	protected EnterprisePreferenceService eps =
		(EnterprisePreferenceService) com.quadaza.mowbly.android.EnterpriseMowbly.getPreferenceService();

	@Method(args = {}, async = true)
	public Response getClientSettings() {
		JsonObject clientSettings = eps.getClientSettings();
		
		Response response = new Response();

		response.setCode(1);
		response.setResult(clientSettings);

		return response;
	}
	
	@Method(args = {}, async = true)
	public Response getDefaultClientSettings() {
		JsonObject clientSettings = eps.getDefaultClientSettings();
		
		Response response = new Response();

		response.setCode(1);
		response.setResult(clientSettings);

		return response;
	}	
	
	@Method(args = {@Argument(name = "settings", type = JsonObject.class)}, async = true)
	public Response setClientSettings(JsonObject clientSettings) {
		// The settings are stored before the restart, then the app is restarted from the binder's
		// activity, and no Response is returned.
		eps.setClientSettings( clientSettings );
		
		PageActivity activity = ((EnterpriseFeatureBinder) binder).getActivity();
		com.quadaza.mowbly.android.EnterpriseMowbly.restart(activity);

		return null;
	}	
	
	@Method(args = {}, async = true)
	public Response resetClientSettings() {
		// The cast selects the String overload, since a bare null would be ambiguous between it
		// and the JsonObject overload used by setClientSettings.
		eps.setClientSettings((String) null);
		
		PageActivity activity = ((EnterpriseFeatureBinder) binder).getActivity();
		com.quadaza.mowbly.android.EnterpriseMowbly.restart(activity);
		
		return null;
	}
	
	@Method(args = {@Argument(name = "name", type = String.class)}, async = true)
	public Response loadResource(String resourceName) {
		Response response = new Response();
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		Pack pack = ((EnterpriseFeatureBinder)binder).getPack();
		
		EnterpriseFileService fileService = (EnterpriseFileService) EnterpriseMowbly.getFileService();
		// Resources live in a "resources" folder inside the active account's pack directory, so
		// the same name can give different files for different accounts.
		File packDir = fileService.getAccountPackDir(account, pack);
		File resDir = new File(packDir, "resources");
		
		if (!resDir.exists()) {
			response.setCode(0);
			response.setError("Resource not found");
		} else {
			File resFile = new File(resDir, resourceName);
			
			// A missing file and a name that resolves outside resDir both give the same "Resource
			// not found" error. For example, with resDir /d/resources, the name "../other.txt"
			// resolves to /d/other.txt and fails the containment check.
			if (!resFile.exists() || !isWithinDir(resDir, resFile)) {
				response.setCode(0);
				response.setError("Resource not found");
			} else {
				try {
					// The content is returned as a string. Any IOException while reading becomes
					// code 0 with a generic message, and the exception itself is dropped.
					String content = fileService.read(resFile.getAbsolutePath());
					response.setCode(1);
					response.setResult(content);
				} catch (IOException e) {
					response.setCode(0);
					response.setError("Error occurred while loading resource");
				}
				
				
			}
		}
		
		return response;
	}
	
	/**
	 * Compares canonical paths, which resolve "..", "." and symbolic links, and treats any failure
	 * to resolve them as outside.
	 */
	private static boolean isWithinDir(File dir, File file) {
		try {
			// The trailing separator stops a sibling sharing the prefix from passing:
			// /d/resources2/x does not start with /d/resources/. For the same reason resDir itself
			// never counts as inside.
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Method(args = {}, async = true)
	public Response getVersionInfo(){
		JsonObject info = new JsonObject();
		PageActivity activity = ((FeatureBinder) binder).getActivity(); 
		// Combines system details from the system manager, app name and version from static
		// PageActivity fields, and framework and contact details from the activity's string
		// resources.
		com.quadaza.mowbly.system.System system = EnterpriseMowbly.getSystemManager().getSystem();
		info.addProperty("systemVersion", system.getVersion());
		info.addProperty("systemUpdatedOn", system.getUpdatedOn());
		info.addProperty("appName", PageActivity.applicationName);
		info.addProperty("appVersion", PageActivity.versionName);
		info.addProperty("systemBuild", system.getBuild());
		info.addProperty("frameworkName", activity.getString(R.string.framework_name));
		info.addProperty("frameworkVersion", activity.getString(R.string.framework_version));
		info.addProperty("appEmail", activity.getString(R.string.support_email));
		info.addProperty("errorEmail", activity.getString(R.string.error_email));
		info.addProperty("appDescription", activity.getString(R.string.app_description));
		info.addProperty("systemInstalledOn", system.getInstalledOn());
		
		Response response = new Response();
		response.setCode(1);
		response.setResult(info);
		
		return response;
	}
	
	@Method(args = {@Argument(name = "json", type = JsonObject.class)}, async = true)
	public Response openPinPage(final JsonObject config) {
		Response response = new Response();
		final EnterprisePageActivity pageActivity = 
				(EnterprisePageActivity) ((FeatureBinder) binder).getActivity();
		
		// Opening the page is posted to the UI thread rather than run on the thread that called
		// the bridge method.
		pageActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pageActivity.openPinPage(config);	
			}
		});
		
		// Code 1 is set without waiting, so it only means that opening the pin page was posted,
		// not that it opened.
		response.setCode(1);
		return response;
	}
	
	@Method(args = {}, async = true)
	public Response closePinPage() {
		Response response = new Response();
		final EnterprisePageActivity pageActivity = 
				(EnterprisePageActivity) ((FeatureBinder) binder).getActivity();
		
		pageActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				pageActivity.closePinPage();
			}
		});
		
		response.setCode(1);
		return response;
	}
	
	/**
	 * Returns nothing to the caller, and quietly ignores any active fragment that is not a list
	 * fragment.
	 */
	@Method(args = {}, async = true)
	public void toggleSearch() {
		EnterprisePageActivity pageActivity = 
				(EnterprisePageActivity) ((FeatureBinder) binder).getActivity();
		// The active fragment is read on the calling thread and captured, so the runnable acts on
		// that fragment even if another one becomes active before it runs.
		final PageFragment fragment = pageActivity.getActiveFragment();
		if (fragment instanceof MowblyListFragment) {//toggling search works only for list fragment
			pageActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MowblyListFragment listFragment = (MowblyListFragment)fragment;
					listFragment.toggleSearch();	
				}
			});
		}
	}
	
	@Method(args = {}, async = true)
	public void refreshList() {
		EnterprisePageActivity pageActivity = 
				(EnterprisePageActivity) ((FeatureBinder) binder).getActivity();
		final PageFragment fragment = pageActivity.getActiveFragment();
		if (fragment instanceof MowblyListFragment) {//refreshing works only for list fragment
			pageActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MowblyListFragment listFragment = (MowblyListFragment)fragment;
					listFragment.refreshDatasource(true);	
				}
			});
		}
	}
}
