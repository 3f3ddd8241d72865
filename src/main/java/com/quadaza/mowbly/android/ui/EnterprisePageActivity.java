/*
 * Hosts the enterprise app's pages. onCreate wires up the account, pack, system, push and policy
 * services. On each entry the activity shows a splash, starts the account flow or replays a page
 * opening that is still pending. startApp checks the active account's native auth token and routes
 * to the home, accounts or add-account page. currentAction remembers a requested page until
 * popAllAndOpen succeeds, so enterTheDragon can try it again. Push messages reach the current page
 * on the UI thread, filtered by pack and space, and a wipe broadcast shows a dialog and then ends
 * the process. Page fragments are chosen from each page's JSON configuration.
 */
package com.quadaza.mowbly.android.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Intents;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.AccountActivityListener;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.accounts.UserAccountManager;
import com.quadaza.mowbly.android.gcm.GcmManager;
import com.quadaza.mowbly.android.gcm.PushNotificationReceiver;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.push.InboxMessage;
import com.quadaza.mowbly.android.push.PushNotificationListener;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.service.SystemService;
import com.quadaza.mowbly.android.tasks.EnterpriseApplicationBackgroundTasks;
import com.quadaza.mowbly.android.tasks.EnterpriseApplicationForegroundTasks;
import com.quadaza.mowbly.android.tasks.PolicyEnterpriseApplicationForegroundTasks;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class EnterprisePageActivity extends PageActivity implements PushNotificationListener, AccountActivityListener {
	private static final Logger logger = Logger.getLogger();
	private static final String LIST = "mowbly_list";
	/**
	 * Per-page-name caches of list views and their adapters. onStart creates them if they are
	 * absent, and clearPageViewsCache replaces them with empty maps.
	 */
	protected HashMap<String, View> listViewsCache;
	protected HashMap<String, MowblyListAdapter> mowblyListAdaptersCache;
	private UserAccountManager accountManager;
	private BroadcastReceiver pushNotificationReceiver;
	/**
	 * While true, onResume and onPause skip analytics and background tasks, and enterTheDragon
	 * does nothing. onResume sets it back to false after one skipped resume.
	 */
	public static boolean IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY=false;
	private ProgressDialog wipeDataProgressDialog;
	
	/**
	 * Page openings that can be left pending in currentAction and replayed by enterTheDragon.
	 */
	private enum Actions{
		ADDACCOUNT,ACCOUNTS,HOME
	}
	
	/**
	 * Null means no page opening is pending.
	 */
	private Actions currentAction = null;
	
	
	/**
	 * The services are assigned before super.onCreate runs. restart later compares accountManager
	 * with the one EnterpriseMowbly holds to tell whether the services have been replaced.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Load all the services 
		packService = EnterpriseMowbly.getPackManager();
		accountManager = EnterpriseMowbly.getUserAccountManager();
		accountManager.attachListener(this);
		
		packService.attachListener(new JavascriptPackEventListener(this));
		
		// These policy-aware foreground tasks are the ones enterTheDragon runs and
		// checkForPackUpdates delegates to.
		applicationForegroundTasks = new PolicyEnterpriseApplicationForegroundTasks(this);

		systemService = EnterpriseMowbly.getSystemManager();
		gcmManager = GcmManager.get(this);
		super.onCreate(savedInstanceState);
		EnterpriseMowbly.setPageActivity(this);
		
		gcmManager.setup();
		
		// The guard keeps a single receiver object per activity instance; this is the one
		// onDestroy unregisters.
		if(pushNotificationReceiver==null)
        	pushNotificationReceiver = new PushNotificationActivityReceiver();
		
		IntentFilter intentFilter = new IntentFilter(Intents.getIntentString(this, R.string.intent_PUSH_NOTIFICATION));
		
		// Priority 2 puts this receiver ahead of lower-priority receivers for the push broadcast,
		// and its onReceive aborts the broadcast, so they never see it.
		intentFilter.setPriority(2);
		// The last arguments require senders to hold the C2D message permission, and deliver on
		// the main thread because no handler is given.
		registerReceiver(pushNotificationReceiver, intentFilter,
				Intents.getIntentString(this, R.string.permission_C2D_MESSAGE), null);
		
		// Registering here makes inbox messages arrive at onReceive.
		EnterpriseMowbly.getPushNotificationManager().setPushNotificationListener(this);
		
		// Created last; onPause runs these tasks whenever the app leaves for somewhere other than
		// an internal activity.
		applicationBackgroundTasks = new EnterpriseApplicationBackgroundTasks();
	}


	/**
	 * Records pack usage for the visible page on each resume. The one exception is the resume
	 * after IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY was raised, which only lowers the flag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY ){
			if(activeFragment!=null && activeFragment.getPage()!=null){
				// The cast assumes every page shown by this activity is an EnterprisePage.
				EnterprisePage page=(EnterprisePage)activeFragment.getPage();
				EnterpriseMowbly.getAnalyticsTracker().trackPackUsage(accountManager.getActiveAccount(), page, null, false);
			}
		}
		else{
			IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY=false;
		}
	}
	
	/**
	 * A pause for an internal activity skips page-exit tracking and background tasks. The flag is
	 * left set so that the matching onResume can clear it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(!IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY ){
				if(activeFragment!=null && activeFragment.getPage()!=null){
					EnterpriseMowbly.getAnalyticsTracker().trackPageExits(accountManager.getActiveAccount(),(EnterprisePage)activeFragment.getPage())
					;
				}
			applicationBackgroundTasks.run();
		}
	}
	
	
	@Override
	protected boolean shouldOpenSplash() {
		// A splash is needed whenever the system is missing or an update is available.
		if (!systemService.isSystemInstalled() || systemService.isUpdateAvailable()) {
			return true;
		}
		
		return false;
	}

	@Override
	protected Intent getSplashIntent() {
		// Both splash intents set isDefaultSplashShown. Once any splash has been launched,
		// enterTheDragon stops starting the default one.
		isDefaultSplashShown = true;
		return new Intent(this, EnterpriseSplashActivity.class);
	}
	
	protected Intent getDefaultSplashIntent() {
		isDefaultSplashShown = true;
		return new Intent(this, DefaultSplashActivity.class);
	}
	
	private boolean isDefaultSplashShown = false;
	
	/**
	 * The first entry only starts the default splash, for a result. Later entries check Play
	 * Services, replay a pending currentAction or else run startApp, and then run the foreground
	 * tasks. Example: if openHomePage set HOME but popAllAndOpen returned false, the next entry
	 * calls openHomePage again.
	 */
	@Override
	protected void enterTheDragon() {
		
		if(!IS_APP_BACKGROUND_BY_INTERNAL_ACTIVITY){
			if(isDefaultSplashShown==false){
			startActivityForResult(getDefaultSplashIntent(),
					Intents.getRequestCode(this, R.string.action_ACTIVITY_SPLASH));
			}
			else{
				gcmManager.checkPlayServices();
				if(currentAction!=null){
					switch(currentAction){
					case ADDACCOUNT:
						openAddAccountPage();
						break;
					case ACCOUNTS:
						openAccountsPage();
						break;
					case HOME:
						openHomePage();
						break;
					}
					// Runs after the replay, so currentAction ends as null whatever the replayed
					// open returned. Each pending action is therefore replayed at most once.
					currentAction = null;
				}else{
					startApp();
				}
				
				applicationForegroundTasks.run();
			}
			
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
        Bundle data = intent.getExtras();
        if(data!=null){
            Object fromNotification = data.get(EnterpriseMowbly.fromNotification);
            // equals(true) autoboxes to Boolean.TRUE, so only a Boolean extra matches; a String
            // "true" does not.
            if(fromNotification!=null && fromNotification.equals(true)){
                // With no page view yet, the notification open is stored in preferences. Otherwise
                // the current page's script is told right away.
                if(activeFragment==null || activeFragment.getPageView()==null){
                    EnterprisePreferenceService eps = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
                    eps.setOpenedFromNotification();
                }else{
                    loadJavascriptOnCurrentPage("__mowbly__._onOpenFromNotification();");
                }
            }
        }
    }
	
	
	
	/**
	 * There are three routes. If accounts exist and one is active, its native auth token is
	 * checked in a callback. If accounts exist but none is active and no page is shown, the
	 * accounts page opens from addNativeAccount's callback. If there are no accounts and no page
	 * is shown, the add-account page opens the same way.
	 */
	public void startApp() {
		if (accountManager.getAccounts().size()>0) {
			//We have atleast one account
			final UserAccount account = accountManager.getActiveAccount();
			if (account != null) {
				//Validate authToken
				accountManager.getNativeAuthToken(account, new AccountManagerCallback<Bundle>() {
					public void run(AccountManagerFuture<Bundle> result) {
			    		try {
							Bundle bundle = result.getResult();
							// KEY_INTENT in an AccountManager result means the token needs user
							// action, so the user is sent to add the account again.
							if(bundle.containsKey(AccountManager.KEY_INTENT)) {
								//Notify auth token failure
								openAddAccountPage();
							} else {
								logger.info("AccountManager", "Authenticated "+account+" found");
								// The validated account becomes the pack service's account. Home
								// opens only when no page is shown and the active account's
								// getStatus is false.
								packService.setAccount(account);
								if (activeFragment==null && !EnterpriseMowbly.getUserAccountManager().getActiveAccount().getStatus()) {
									//Open Home page if there's no active fragment
									openHomePage();
								}
								// Pack updates are checked each time a token validates, whether or
								// not home was opened.
								applicationForegroundTasks.checkForPackUpdates();
							}
						} catch (OperationCanceledException | AuthenticatorException
								| IOException e) {
							// Cancellation, authenticator or I/O failure while getting the token
							// also leads to the add-account page.
							openAddAccountPage();
						}
				    }			
				});
			} else if(activeFragment==null) {
				//Inactive account found. Open Accounts page 
				accountManager.addNativeAccount(new AccountManagerCallback<Bundle>() {
					public void run(AccountManagerFuture<Bundle> future) {
						logger.debug("AccountManager", "No Active account found, opening accounts page");
						openAccountsPage();	
					}
				});
			}						
        } else if (activeFragment==null) {
			accountManager.addNativeAccount(new AccountManagerCallback<Bundle>() {
				public void run(AccountManagerFuture<Bundle> future) {
					logger.debug("AccountManager", "No Authenticated account found, opening add account page");
					openAddAccountPage();
				}
			});
		}
	}
	
	/**
	 * Like the other open...Page methods, this records its action before calling popAllAndOpen and
	 * clears it only when that call returns true. A page that cannot be opened now is therefore
	 * retried on the next enterTheDragon.
	 */
	@Override
	public void openHomePage() {
		String name = getResources().getString(R.string.page_home_name);
		String url = getResources().getString(R.string.page_home_url);
		String configuration = getResources().getString(R.string.page_home_configuration);
		currentAction = Actions.HOME;
		if(popAllAndOpen(name, url, null, configuration)){
			currentAction=null;
		}
	}
	
	public void openAddAccountPage() {
		String name = getResources().getString(R.string.page_add_account_name);
		String url = getResources().getString(R.string.page_add_account_url);
		String configuration = getResources().getString(R.string.page_addaccount_configuration);
		currentAction = Actions.ADDACCOUNT;
		if(popAllAndOpen(name, url, null, configuration)){
			currentAction = null;
		}
	}
	
	public void openAccountsPage() {
		String name = getResources().getString(R.string.page_accounts_name);
		String url = getResources().getString(R.string.page_accounts_url);
		String configuration = getResources().getString(R.string.page_accounts_configuration);
		currentAction = Actions.ACCOUNTS;
		if(popAllAndOpen(name, url, null, configuration)){
			currentAction = null;
		}
	}
	
	private boolean isPinPageOpen = false;
	
	/**
	 * isPinPageOpen stops a second pin page from being stacked until closePinPage clears it.
	 * Attempts left are the policy's max_attempts cloud value minus the account's pin attempts.
	 * Attempts count as 0 while the stored pin info is the text "null". Example: a maximum of 5
	 * with 2 attempts used gives attemptsLeft 3.
	 */
	public void openPinPage(JsonObject config) {
		if(!isPinPageOpen) {
			isPinPageOpen = true;
			String pageName = getResources().getString(R.string.page_pin_name);
			String pageUrl = getResources().getString(R.string.page_pin_url);
			
			int attempts = EnterpriseMowbly.getUserAccountManager().getActiveAccount().getPinInfoString().equals("null") ?
					0 : EnterpriseMowbly.getUserAccountManager().getActiveAccount().getPinAttempts();
			int max_attempts_int = 0;
			String max_attempts = String.valueOf(EnterpriseMowbly.getPolicyStore().getClientPolicy().getPinPolicy().
					getConstraint("max_attempts").getCloudValue());
			// The cloud value, once turned into text, must be a plain integer, or parseInt throws
			// NumberFormatException.
			max_attempts_int = Integer.parseInt(max_attempts);
			int attemptsLeft = max_attempts_int - attempts;
			// config is inserted through its toString, which Gson renders as JSON. A null config
			// becomes the literal null.
			String data = "{\"page\":\"Pin\", \"data\":{\"attemptsLeft\":" + attemptsLeft + ", \"config\":" + config + "},\"notifications\":[]}"; 
			
			open(pageName, pageUrl, data, null);
		}
	}
	
	/**
	 * With more than one cached page view, the pin page closes normally. When it is the only one,
	 * it is removed from the caches and the back stack by hand, and home opens in its place so the
	 * activity still shows a page.
	 */
	public void closePinPage() {
		isPinPageOpen = false;
		if(pageViewsCache.size()>1){
			close(true);			
		} else {
			pageViewsCache.remove(activeFragment.getPage().getName());
			fragmentsBundle.remove(activeFragment.getPage().getName());
			fragmentManager.popBackStack();
			activeFragment=null;
			String pageName = getResources().getString(R.string.page_home_name);
			String pageUrl = getResources().getString(R.string.page_home_url);
			String configuration = getResources().getString(R.string.page_home_configuration);
			open(pageName, pageUrl, null, configuration);
		}
	}
	
	@Override
    protected void onStart() {
    	// The list caches are created here only if absent, so their contents last across stop and
    	// start. The accessors below rely on them being non-null.
    	super.onStart();
    	// Initialize mowblyListAdaptersCache
        if (mowblyListAdaptersCache == null) {
            mowblyListAdaptersCache = new HashMap<>();
        }
        
        // Initialize listViewsCache
        if (listViewsCache == null) {
        	listViewsCache = new HashMap<>();
        }
    }
	
	@Override
    public void clearPageViewsCache() {
    	super.clearPageViewsCache();
    	
    	// Fresh maps are swapped in alongside the base page cache, so list views and adapters from
    	// before are not reused.
    	mowblyListAdaptersCache = new HashMap<>();
        listViewsCache = new HashMap<>();
    }
	
	public HashMap<String, MowblyListAdapter> getMowblyListAdaptersCache() {
        // Returns the live map rather than a copy, so a caller's changes show up in the cache.
        return mowblyListAdaptersCache;
    }
    
    public MowblyListAdapter getMowblyListAdapterFromCache(String pageName) {
        // Keyed by page name; returns null when nothing is cached for that page.
        return mowblyListAdaptersCache.get(pageName);
    }
    
    public void putMowblyListAdapterInCache(String pageName, MowblyListAdapter adapter) {
    	mowblyListAdaptersCache.put(pageName, adapter);
    }
        
    public HashMap<String, View> getMowblyListViewsCache() {
        // Also the live map, keyed by page name like the adapter cache.
        return listViewsCache;
    }
    
    public View getMowblyListViewFromCache(String pageName) {
        return listViewsCache.get(pageName);
    }
    
    public void putMowblyListViewInCache(String pageName, View view) {
    	listViewsCache.put(pageName, view);
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that onCreate registered.
		if (pushNotificationReceiver != null) {
        	unregisterReceiver(pushNotificationReceiver);
        }
	}

	/**
	 * After EnterpriseMowbly.restart the injector is new: the activity is then created again, with
	 * no pages, so that onCreate takes the new services and registers with them as on a fresh start.
	 */
	@Override
	public void restart() {
		// The same manager instance means the services were not replaced, so the base restart is
		// enough.
		if (accountManager == EnterpriseMowbly.getUserAccountManager()) {
			super.restart();
			return;
		}
		// Popping the back stack after state has been saved would throw IllegalStateException, so
		// the pop is skipped then.
		if (!fragmentManager.isStateSaved()) {
			fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		recreate();
	}

	@Override
	public void onReceive(final InboxMessage message) {
		if(activeFragment!=null){
			//When push is sent, then call is passed from some other thread and not the UI thread so we need runOnUiThread here
			runOnUiThread(new Runnable() {
				public void run() {
					// An account switch may have left no page by the time this runs.
					if(activeFragment==null) {
						return;
					}
					//if Home was to change for some reason we would need to update here 
					if(activeFragment.getPage().getName().equals(
							EnterprisePageActivity.this.getString(R.string.page_home_name))) {
						((EnterprisePageFragment)activeFragment).onPushNotificationReceived(message, true);
					} else {
						Pack pack = ((EnterprisePageFragment)activeFragment).getPack();
						if(pack!=null) {
							// Space codes: 0 is dev, 1 is test, and anything else is prod.
							// Example: a message with space 1 and pack id 42 reaches a page whose
							// pack is 42 in "test".
							int spaceVal = message.getSpace();
							String space = "prod";
							long packId = message.getPackId();
							if(spaceVal==0) {
								space = "dev";
							} else if(spaceVal==1) {
								space = "test";
							}
							if(packId==pack.getPackId() && (space.equals(pack.getSpace()))) {
								((EnterprisePageFragment)activeFragment).onPushNotificationReceived(message, false);
							}
						}
					}
				}
			});
        }
	}
	
	/**
	 * A wipe posts the progress dialog to the UI thread, runs the base wipe, and then kills the
	 * app's own process once that returns.
	 */
	private class PushNotificationActivityReceiver extends PushNotificationReceiver {
		@Override
		protected void performWipeAction(Context context, Bundle message) {
			final EnterprisePageActivity pageActivity = EnterprisePageActivity.this;
			pageActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pageActivity.showWipeDataProgressDialog();
				}
			});
			super.performWipeAction(context, message);
        	
        	//We should kill the process here immediately.
        	int pid = android.os.Process.myPid();
        	android.os.Process.killProcess(pid);
		}
		
		@Override
		protected void onWipeDataComplete() {
			// The dialog is dismissed through the UI thread because this callback need not run on
			// it.
			super.onWipeDataComplete();
			final EnterprisePageActivity pageActivity = EnterprisePageActivity.this;
			pageActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pageActivity.hideWipeDataProgressDialog();
				}
			});
		}
	}
	
	protected void showWipeDataProgressDialog(){
		// The dialog is indeterminate and not cancelable, so the user cannot dismiss it while the
		// wipe runs.
		wipeDataProgressDialog = ProgressDialog.show(this, "Data Wipe", null, true, false);
	}
	
	protected void hideWipeDataProgressDialog(){
		if(wipeDataProgressDialog!=null){
			wipeDataProgressDialog.dismiss();
		}
	}
	
	@Override
	public void onAccountAdded(UserAccount account) {
		// A login is tracked for each account added.
		EnterpriseMowbly.getAnalyticsTracker().trackAccountLogin(account);
	}
	
	@Override
	public void onAccountUpdated(UserAccount account) {
	}
	
	@Override
	public void onAccountDeleted(UserAccount account, final boolean isCurrentAccountDeleted) {
		// If no accounts are left, the user is asked to add one. Deleting the current account
		// while others remain opens the accounts page. Deleting any other account changes nothing
		// here.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int accountsSize = accountManager.getAccounts().size();
				if(accountsSize==0) {
					//No accounts left
					openAddAccountPage();
				} else if(isCurrentAccountDeleted) {
					openAccountsPage();
				}
			}
		});
	}
	
	@Override
	public void onSetActiveAccount(final UserAccount oldAccount, UserAccount newAccount) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The caches and active fragment are cleared first, so startApp finds no page and
				// can open one. A switch away from an earlier account calls restart instead, which
				// recreates the activity if the services were replaced.
				clearPageViewsCache();
				activeFragment = null;
				if(oldAccount==null) {
					startApp();
				} else {
					restart();
				}
			}
		});
	}
	
	@Override
	public void onClearActiveAccount(UserAccount oldAccount) {
	}
	
	@Override
	public void onClearAccountData(UserAccount userAccount) {
	}
	
	
	@Override
	protected PageFragment createPageFragment(Page page) {
		Bundle data = new Bundle();
        data.putParcelable("page", page);
        PageFragment fragment = null;
        //We might have to create different pages here
        String configurationStr = page.getConfiguration();
        if(!TextUtils.isEmpty(configurationStr)) {
	        JsonParser parser = new JsonParser();
		    JsonObject config = parser.parse(configurationStr).getAsJsonObject();
		    JsonElement typeEl = config.get("type");
		    
		    if(typeEl!=null) {
		    	String type = typeEl.getAsString();
		    	if(type.equals(LIST)) {
		    		fragment = EnterpriseMowbly.createMowblyListFragment();
		    		MowblyListFragment listFrag = (MowblyListFragment)fragment; //hoping that there won't be any classcast exception here.
		    		JsonObject list_config = config.getAsJsonObject("list_config");
		    		listFrag.setDbPath(list_config.get("dbPath").getAsString());
		    		listFrag.setDbQuery(list_config.get("dbQuery").getAsString());
		    		listFrag.setLeftImage(list_config.get("leftImage").getAsString());
		    		JsonElement rightImageEl = list_config.get("rightImage");
		    		if(rightImageEl!=null) {
		    			listFrag.setRightImage(rightImageEl.getAsString());
		    		}
		    		JsonElement rightActionEl = list_config.get("rightAction");
		    		if(rightActionEl!=null) {
		    			listFrag.setRightAction(rightActionEl.getAsBoolean());
		    		}
		    		JsonElement titlesEl = list_config.get("titles");
		    		String[] titles = getAsStringArray(titlesEl.getAsJsonArray());
		    		listFrag.setTitles(titles);
		    		JsonElement subtitlesEl = list_config.get("subtitles");
		    		String[] subtitles = getAsStringArray(subtitlesEl.getAsJsonArray());
		    		listFrag.setSubtitles(subtitles);
		    		JsonElement typefaceEl = list_config.get("typeface");
		    		if(typefaceEl!=null) {
		    			// The typeface value is read as a font file path.
		    			Typeface face = Typeface.createFromFile(typefaceEl.getAsString());
		    			listFrag.setTypeface(face);
		    		}
		    	}
		    }
        }
	    
        if(fragment==null) {
	        fragment = Mowbly.createPageFragment();
        }
        fragment.setArguments(data);
        return fragment;
	}
	
	/**
	 * Each element must be readable as a string, or getAsString throws. An empty array gives an
	 * empty result.
	 */
	public String[] getAsStringArray(JsonArray arr) {
		int num = arr.size();
		String[] stringArr = new String[num];
		for(int i=0; i<num; i++) {
			stringArr[i] = arr.get(i).getAsString();
		}
		return stringArr;
	}
	
	/**
	 * onCreate creates both task objects. Foreground tasks run from enterTheDragon, and background
	 * tasks run from onPause.
	 */
	private EnterpriseApplicationForegroundTasks applicationForegroundTasks;
	private EnterpriseApplicationBackgroundTasks applicationBackgroundTasks;
	public void checkForPackUpdates() {
		applicationForegroundTasks.checkForPackUpdates();
	}
	
	/**
	 * Each cached page view of the pack's own folder is blanked on the UI thread and dropped from
	 * the cache, so that its page loads anew when it is reopened.
	 */
	public void clearPageViewsCache(final Pack pack) {
			// The keys are copied because the posted runnables remove entries from the cache. Each
			// runnable reads the cache again when it runs. A URL matches when it contains the pack
			// name between slashes, so pack "sales" matches ".../sales/index.html".
			for(final String key : new ArrayList<>(pageViewsCache.keySet())){
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	PageView view = pageViewsCache.get(key);
		            	if (view.getUrl().contains("/" + pack.getName() + "/")) {
		            		view.clearCache(true);
		            		view.load("about:blank");
		            		pageViewsCache.remove(key);
		            	}
		            }
		        });			
			}
		}

	private GcmManager gcmManager;

	/**
	 * Set in onCreate; shouldOpenSplash reads it.
	 */
	protected SystemService systemService;

	/**
	 * Set in onCreate; startApp gives it the validated account.
	 */
	protected PackManager packService;
}
