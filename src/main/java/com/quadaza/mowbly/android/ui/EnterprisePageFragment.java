/*
 * Builds and describes a web page that belongs to an enterprise pack. It resolves the page's URL
 * and pack id in onCreate, and reports pack usage to analytics in onCreateView. It also fills the
 * page context with space, account and preference data, and forwards push notifications to the
 * page's script. Because onCreateView calls getPack, which reads the page and packId, onCreate has
 * to run first. For system pages packId stays at the anonymous id, so getPack returns null for
 * them.
 */
package com.quadaza.mowbly.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.push.InboxMessage;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackManager;
import com.quadaza.mowbly.pack.PackMap;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class EnterprisePageFragment extends PageFragment {
	/**
	 * Holds the anonymous id until onCreate resolves a real id for a non-system page; getPack
	 * treats that value as "no pack".
	 */
	private long packId;

	public EnterprisePageFragment() {
		super();
		packId = EnterpriseMowbly.AnonymousId;
	}

	/**
	 * Resolves this page's Pack. With no active account it searches the anonymous packs by id,
	 * matching through Pack equality on a probe that carries only the id; if no pack matches, that
	 * bare probe is returned. With an account it looks the id up in the pack map under the page's
	 * space. The result is null when the id is anonymous, there is no page, no pack manager or no
	 * map.
	 */
	public Pack getPack() {
		if (packId ==  EnterpriseMowbly.AnonymousId
				|| page == null) {
			return null;
		}

		PackManager packManager = EnterpriseMowbly.getPackManager();
		if (packManager == null) {
			return null;
		}

		Pack currentPack = new Pack();
		currentPack.setPackId(packId);
		Pack pack = null;
		if (EnterpriseMowbly.getUserAccountManager().getActiveAccount() == null) {
			ArrayList<Pack> packs = packManager.getAnonymousPacks();
			int index = packs.indexOf(currentPack);
			if (index != -1) {
				pack = packs.get(index);
			} else {
				return currentPack;
			}
		} else {
			PackMap map = packManager.getPacks();
			if (map == null) {
				return null;
			}
			pack = map.get(packId, ((EnterprisePage) page).getSpace());
		}

		return pack;
	}

	@Override
	protected JsonObject getPreferences() {
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		return ((EnterprisePreferenceService)preferenceService).getAccountPagePreferences(account, this);
	}

	@Override
	public JsonObject getPageContext() {
		EnterprisePage ePage = (EnterprisePage) page;
		EnterprisePreferenceService eps = (EnterprisePreferenceService) preferenceService;
		// The base context is extended in place, so its keys stay and the enterprise keys are
		// added to them.
		JsonObject context = super.getPageContext();
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		context.addProperty("space", ePage.getSpace());
		context.addProperty("parentSpace", ePage.getParentSpace());
		context.addProperty("packName", ePage.getPackName());
		context.add("preferences", eps.getAccountGlobalPreferences(account, this));
		context.add("packPreferences", eps.getAccountPagePreferences(account, this));
		context.add("appPreferences", eps.getAppPreferences(this));
		context.addProperty("isOpenedFromNotification", eps.isOpenedFromNotification());
		// Stays empty when no one is signed in, so the page always receives a userName key.
		String username = "";
		if(account != null) {
			username = account.getUsername();
			// The page gets the account without its password.
			JsonObject userAccount = EnterpriseMowbly.getGson().toJsonTree(account).getAsJsonObject();
			userAccount.remove("password");
			// The account goes in as a JSON string, not as a nested object, so the page's script
			// has to parse it.
			context.addProperty("userAccount", EnterpriseMowbly.getGson().toJson(userAccount));
		}
		context.addProperty("userName", username);
		return context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The page must be passed in the arguments under "page"; a missing entry fails on the next
		// line.
		page = (Page) getArguments().getParcelable("page");
		String url = page.getUrl();

		// System pages keep their URL as given. Other pages are prefixed with user and space: for
		// username "u", space "s" and URL "/index.html", finalUrl is "/u/s/index.html".
		if (!isSystemPage(url)) {
			UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
			String username = null;
			if(account != null) {
				username = account.getUsername();
			} else {
				// Without an account the anonymous name takes the place of the username, both in
				// the path and in the pack id lookup.
				username =  EnterpriseMowbly.AnonymousName;
			}
			String space = ((EnterprisePage) page).getSpace();
			finalUrl = "/" + username + "/" + space + url;
			packId = ((EnterprisePreferenceService) preferenceService).getAccountPagePackId(username, (EnterprisePage) page);
		} else {
			finalUrl = url;
		}

		// Assign packId to page
		((EnterprisePage)page).setPackId(packId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Pack pack = getPack();
		// A launch is counted when the page is its pack's home URL, or when there is no pack at
		// all, as with system pages.
		boolean trackPackLaunch = false;
		if(pack != null) {
			// For a pack named "p" with home URL "home.html", only a page URL of exactly
			// "/p/home.html" counts as a launch.
			String packHomeUrl = "/" + pack.getName() + "/" + pack.getHomeUrl();
			if(page.getUrl().equals(packHomeUrl)) {
				trackPackLaunch = true;
			}
		} else {
			EnterpriseMowbly.getSystemPack();
			trackPackLaunch = true;
		}
		UserAccount account = EnterpriseMowbly.getUserAccountManager().getActiveAccount();
		EnterprisePage ePage = (EnterprisePage) page;
		EnterpriseMowbly.getAnalyticsTracker().trackPackUsage(account, ePage, (EnterprisePage)ePage.getParentPage(), trackPackLaunch);
		return pageView;
	}

	public void onPushNotificationReceived(InboxMessage message, boolean isHome) {
		String notificationStr = EnterpriseMowbly.getGson().toJson(message);
		// The message is serialized to JSON and inlined as the argument of the script call.
		pageView.loadJavascript("__mowbly__.Shell.PushNotificationManager.onNotificationReceived(" + notificationStr + ");");
	}

	/**
	 * Matches by prefix: the URL is a system page when it starts with any name in the
	 * application's system-level pack list. With an empty list nothing is a system page.
	 */
	public boolean isSystemPage(String url) {
		EnterpriseMowbly em = (EnterpriseMowbly)activity.getApplicationContext();
		ArrayList<String> packs = em.getSystemLevelPacks();
		for (int i =0; i < packs.size();i++) {
			String currentPackName = packs.get(i);
			if(url.startsWith(currentPackName)) {
				return true;
			}
		}
		return false;
	}
}
