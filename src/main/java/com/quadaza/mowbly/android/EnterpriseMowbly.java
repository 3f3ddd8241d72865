/*
 * Enterprise application class. It builds the Guice injector from the enterprise module, records
 * the system-level pack path after base configuration, and lets client policy override the log
 * level. Its static accessors pull services from the shared static injector, so they work only
 * after createInjector has run. restart clears the device accounts, the data and the preferences,
 * rebuilds the logger and the injector, and then restarts the page activity on the UI thread.
 * Services fetched before a restart belong to the old injector.
 */
package com.quadaza.mowbly.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.text.TextUtils;

import com.quadaza.mowbly.accounts.AccountRemover;
import com.quadaza.mowbly.analytics.AnalyticsTracker;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.accounts.UserAccountManager;
import com.quadaza.mowbly.android.feature.EnterpriseFeatureBinder;
import com.quadaza.mowbly.android.feature.FeatureBinder;
import com.quadaza.mowbly.android.feature.UIFeature;
import com.quadaza.mowbly.android.log.LogsPusher;
import com.quadaza.mowbly.android.push.PushNotificationManager;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.CryptoEnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.service.SystemService;
import com.quadaza.mowbly.android.ui.EnterprisePageActivity;
import com.quadaza.mowbly.android.ui.MowblyListFragment;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.android.util.CryptoUtils;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Level;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.pack.PackException;
import com.quadaza.mowbly.pack.PackManager;
import com.quadaza.mowbly.policy.PolicyStore;
import com.google.inject.Guice;

import java.util.ArrayList;

/**
 * This class represents the Enterprise variant of the android platform implementation
 * of the Mowbly framework.
 *
 */
public class EnterpriseMowbly extends Mowbly{

    /**
     * Filled by configureSystemLevelPacks during configureApplication, so it is null until then.
     */
    protected ArrayList<String> systemLevelPacks;
    /**
     * Static, so one lazily built system pack is shared for the life of the process.
     */
    protected static Pack systemPack = null;

    /**
     * AnonymousName and AnonymousId act as marker values: the name for the anonymous account, the
     * id for the system pack.
     */
    public static String AnonymousName = "-1";
    public static String fromNotification = "fromNotification";
    public static int AnonymousId = -1;
    public static String SystemName = "system";
    /**
     * Cached by getAnonymousAccount on first use.
     */
    protected static UserAccount anonymousAccount = null;



    @Override
    public void onCreate()
    {
        super.onCreate();
    }




    @Override
    protected void createInjector() {
        // Clearing the field first means that if Guice fails while building, injector stays null
        // rather than pointing at the previous graph.
        injector = null;
        injector = Guice.createInjector(new EnterpriseMowblyModule(applicationContext));
    }

    protected void configureSystemLevelPacks() {
        systemLevelPacks = new ArrayList<String>();
        // Rebuilt from scratch on each call, with "/system" as its only entry.
        systemLevelPacks.add("/system");
    }

    @Override
    protected void configureLogger() {
        super.configureLogger();
    }

    @Override
    protected void configureApplication() {
        // Runs after the base configuration, so systemLevelPacks is still null while
        // super.configureApplication executes.
        super.configureApplication();
        configureSystemLevelPacks();
    }

    /**
     * Asks Android's AccountManager to remove every account of the app's account type, then wipes
     * file data, resets preferences, reconfigures logging and rebuilds the injector. The removals
     * are started with no callback and are not awaited, so they may still be running during the
     * wipe. The injector is rebuilt after the preference reset, so singletons built from
     * preferences are created again from the reset values.
     */
    public static void restart(PageActivity pageActivity) {
        Account[] accounts;
        AccountManager accountManager = AccountManager.get(pageActivity);

        String accountType = pageActivity.getResources().getString(R.string.account_type);
        accounts = accountManager.getAccountsByType(accountType);
        if ((accounts != null) && (accounts.length > 0)) {
            for (Account acc : accounts)
                accountManager.removeAccount(acc, null, null);
        }

        //Cleaning up.
        getFileService().wipeData(false);
        ((EnterprisePreferenceService)getPreferenceService()).restart();
        ((Mowbly) pageActivity.getApplication()).configureLogger();
        ((EnterpriseMowbly) pageActivity.getApplication()).createInjector();
        ((UIFeature) getFeatureBinder().get("ui")).hideProgress();

        // Clearing the cached page views and restarting the activity both touch views, so they are
        // posted to the UI thread.
        pageActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pageActivity.clearPageViewsCache();
                pageActivity.restart();
            }
        });

    }

    /**
     * A client policy value of -1 keeps the base level; any other value replaces it through
     * Level.from. Example: a policy level of -1 leaves super.getLogLevel() in effect.
     */
    @Override
    protected Level getLogLevel() {
        Level logLevel = super.getLogLevel();
        int clientLogLevel = getPolicyStore().getClientLogsPolicy().getLogLevel();
        if(clientLogLevel != -1) {
            logLevel = Level.from(clientLogLevel);
        }
        return logLevel;
    }

    @Override
    public FeatureBinder getJsNativeInterface(){
        // Returns a new binder on every call.
        return new EnterpriseFeatureBinder();
    }

    @Override
    public Class getPageActivityClass() {
        return EnterprisePageActivity.class;
    }

    /**
     * This accessor and the others below resolve through the current static injector. Whether they
     * return a shared instance depends on the scope set in the module.
     */
    public static SystemService getSystemManager() {
        return injector.getInstance(SystemService.class);
    }

    public static PackManager getPackManager() {
        return injector.getInstance(PackManager.class);
    }

    public static ApiService getApiService() {
        return injector.getInstance(ApiService.class);
    }

    public static UserAccountManager getUserAccountManager() {
        return injector.getInstance(UserAccountManager.class);
    }

    public static PolicyStore getPolicyStore() {
        return injector.getInstance(PolicyStore.class);
    }

    public static AnalyticsTracker getAnalyticsTracker() {
        return injector.getInstance(AnalyticsTracker.class);
    }

    public static AccountRemover getAccountRemover() {
        return injector.getInstance(AccountRemover.class);
    }

    public static LogsPusher getLogsPusher() {
        return injector.getInstance(LogsPusher.class);
    }

    public static PushNotificationManager getPushNotificationManager() {
        return injector.getInstance(PushNotificationManager.class);
    }

    public static CryptoUtils getCryptoUtils() {
        return injector.getInstance(CryptoUtils.class);
    }

    public static CryptoEnterpriseFileService getCryptoEnterpriseFileService() {
        return injector.getInstance(CryptoEnterpriseFileService.class);
    }

    /**
     * Resolves the same binding as getCryptoEnterpriseFileService, so both return the same kind of
     * service.
     */
    public static CryptoEnterpriseFileService getPolicyBasedEnterpriseFileService() {
        return injector.getInstance(CryptoEnterpriseFileService.class);
    }

    public static void clearAccountRelatedData(UserAccount userAccount) throws PackException {
        // Delegates to the user account manager, passing null as the second argument.
        getUserAccountManager().clearAccountData(userAccount, null);
    }

    public ArrayList<String> getSystemLevelPacks() {
        return systemLevelPacks;
    }



    /**
     * Built on the first call with SystemName, AnonymousId, the client space read at that moment
     * and no policy. Later calls return the same object, so a client space that changes afterwards
     * is not reflected.
     */
    public static Pack getSystemPack(){
        if(systemPack == null){
            systemPack = new Pack();
            systemPack.setName(SystemName);
            systemPack.setPackId(AnonymousId);
            systemPack.setSpace(((EnterprisePreferenceService)getPreferenceService()).getClientSpace());
            systemPack.setPolicy(null);
        }
        return systemPack;
    }

    public static String getClientSpace(){
        return ((EnterprisePreferenceService)getPreferenceService()).getClientSpace();
    }

    public static boolean hasServiceEndpoint() {
        // True only when the stored service URL is neither null nor empty.
        return !TextUtils.isEmpty(((EnterprisePreferenceService)getPreferenceService()).getServiceUrl());
    }

    public static UserAccount getAnonymousAccount(){
        if(anonymousAccount == null){
            // Created once by passing AnonymousName for both constructor arguments, then reused.
            anonymousAccount = new UserAccount(EnterpriseMowbly.AnonymousName,EnterpriseMowbly.AnonymousName);
        }
        return anonymousAccount;
    }

    public static MowblyListFragment createMowblyListFragment(){
        // Its provider has no scope, so each call creates a new fragment.
        return injector.getInstance(MowblyListFragment.class);
    }



}
