/*
 * Guice module for the enterprise build. It binds the file and preference service interfaces to
 * enterprise classes and creates a new ApiService for each request. It provides singletons for the
 * system service, pack manager, account manager, policy store, analytics, account removal, crypto,
 * log pushing and push notifications. It overrides base providers to return enterprise versions of
 * the database handler, Gson utilities, log layout, logger factory, file helpers, page and page
 * fragment. Many providers read the file or preference service through EnterpriseMowbly's static
 * accessors and cast them, so those services must be available when a provider first runs.
 */
package com.quadaza.mowbly.android;

import android.content.Context;

import com.quadaza.mowbly.accounts.AccountRemover;
import com.quadaza.mowbly.analytics.AnalyticsTracker;
import com.quadaza.mowbly.android.accounts.AndroidThreadedAccountRemover;
import com.quadaza.mowbly.android.accounts.EnterpriseAccountManager;
import com.quadaza.mowbly.android.accounts.UserAccountManager;
import com.quadaza.mowbly.android.analytics.AndroidAnalyticsTracker;
import com.quadaza.mowbly.android.log.EnterpriseAndroidLoggerFactory;
import com.quadaza.mowbly.android.log.JsonLayout;
import com.quadaza.mowbly.android.log.LogsPusher;
import com.quadaza.mowbly.android.log.handler.DatabaseHandler;
import com.quadaza.mowbly.android.log.handler.EnterpriseDatabaseHandler;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.policy.AndroidPolicyStore;
import com.quadaza.mowbly.android.push.PushNotificationManager;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.CryptoEnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFile;
import com.quadaza.mowbly.android.service.EnterpriseMowblyFileServiceUtil;
import com.quadaza.mowbly.android.service.EnterprisePackManager;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.android.service.EnterpriseSystemService;
import com.quadaza.mowbly.android.service.FileService;
import com.quadaza.mowbly.android.service.MowblyFile;
import com.quadaza.mowbly.android.service.MowblyFileServiceUtil;
import com.quadaza.mowbly.android.service.NetworkService;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.quadaza.mowbly.android.service.SystemService;
import com.quadaza.mowbly.android.ui.EnterprisePageFragment;
import com.quadaza.mowbly.android.ui.MowblyListFragment;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.util.CryptoUtils;
import com.quadaza.mowbly.android.util.EnterpriseGsonUtils;
import com.quadaza.mowbly.android.util.GsonUtils;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.LoggerFactory;
import com.quadaza.mowbly.log.layout.Layout;
import com.quadaza.mowbly.pack.PackManager;
import com.quadaza.mowbly.policy.ClientPolicy;
import com.quadaza.mowbly.policy.PolicyStore;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

/**
 * This class is responsible for building, resolving and providing
 * fully configured class instances.
 *
 */
public class EnterpriseMowblyModule extends MowblyModule {

    protected EnterpriseMowblyModule(Context applicationContext) {
        super(applicationContext);
    }

    @Override
    protected void bindOthers() {
        // Subclasses that override bindOthers replace both of these bindings.
        bind(FileService.class).to(EnterpriseFileService.class);
        bind(PreferenceService.class).to(EnterprisePreferenceService.class);
    }


    @Provides
    public ApiService provideApiService(@Named("Application") Context context, NetworkService ns) {
        ApiService apiService = new ApiService(context);
        apiService.setNetworkService(ns);
        return apiService;
    }


    @Provides
    @Singleton
    public SystemService provideSystemService(@Named("Application") Context context, ApiService as) {
        // Built with new, so Guice injects none of its members; the three setters are its whole
        // wiring.
        SystemService systemService = new EnterpriseSystemService(context);
        // The cast throws ClassCastException if the application's file service is not an
        // EnterpriseFileService.
        systemService.setFileService((EnterpriseFileService) EnterpriseMowbly.getFileService());
        systemService.setPreferenceService((EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService());
        systemService.setApiService(as);
        return systemService;
    }

    @Provides
    @Singleton
    public PackManager providePackManager(@Named("Application") Context context, ApiService as) {
        // Wired in the same way as the system service above.
        EnterprisePackManager packManager = new EnterprisePackManager(context);
        packManager.setFileService((EnterpriseFileService) EnterpriseMowbly.getFileService());
        packManager.setPreferenceService((EnterprisePreferenceService)EnterpriseMowbly.getPreferenceService());
        packManager.setApiService(as);
        return packManager;
    }

    @Provides
    @Singleton
    public UserAccountManager provideUserAccountManager(@Named("Application") Context context) {
        // The preference service is passed to the constructor instead of through a setter.
        return new EnterpriseAccountManager(context, (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService());
    }

    @Provides
    @Singleton
    public PolicyStore providePolicyStore(@Named("Application") Context context, ApiService as) {
        EnterprisePreferenceService eps = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
        // The client policy is read from preferences only once, when this singleton is first
        // built.
        ClientPolicy clientPolicy = eps.getClientPolicy(context);
        // The client identifier comes from the company_identifier string resource.
        String clientIdentifier = context.getResources().getString(R.string.company_identifier);
        AndroidPolicyStore policyStore = new AndroidPolicyStore(clientIdentifier, clientPolicy,context);
        policyStore.setPreferenceService(eps);
        policyStore.setApiService(as);
        return policyStore;
    }

    @Provides
    @Singleton
    public AnalyticsTracker provideAnalyticsTracker(@Named("Application") Context context, ApiService as) {
        // Receives the preference service and ApiService through the constructor, like the account
        // remover below.
        return new AndroidAnalyticsTracker(context, (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService(), as);
    }

    @Provides
    @Singleton
    public AccountRemover provideAccountRemover(@Named("Application") Context context, ApiService as) {
        return new AndroidThreadedAccountRemover(context, (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService(), as);
    }

    @Provides
    @Singleton
    public CryptoUtils provideCryptoUtils(@Named("Application") Context context) {
        return new CryptoUtils(context);
    }

    @Provides
    @Singleton
    public CryptoEnterpriseFileService provideCryptoEnterpriseFileService(@Named("Application") Context context) {
        return new CryptoEnterpriseFileService(context);
    }

    @Provides
    @Singleton
    public LogsPusher provideLogsPusher(ApiService as) {
        return new LogsPusher(as);
    }

    @Provides
    @Singleton
    public PushNotificationManager providePushNotificationManager(@Named("Application") Context context) {
        return new PushNotificationManager(context);
    }


    @Override
    public DatabaseHandler provideDatabaseHandler(@Named("Application")Context context){
        // Replaces the base module's database handler with the enterprise one.
        return new EnterpriseDatabaseHandler(context);
    }
    @Override
    @Singleton
    public   GsonUtils provideGsonUtils(@Named("Application")Context context){
        // Replaces the base Gson utilities with the enterprise ones.
        return new EnterpriseGsonUtils();
    }

    @Override
    public Layout provideLayout(@Named("Application")Context context){
        // Log entries are laid out as JSON in this build.
        return new JsonLayout();
    }

    @Override
    public LoggerFactory provideLoggerFactory(@Named("Application")Context context){
        return new EnterpriseAndroidLoggerFactory();
    }

    @Override
    public MowblyFileServiceUtil provideMowblyFileServiceUtil(@Named("Application")Context context){
       // This override and the next two return the enterprise file helper, file and page classes
       // in place of the base ones.
       return new EnterpriseMowblyFileServiceUtil();
    }

    @Override
    public MowblyFile provideMowblyFile(@Named("Application")Context context){
        return new EnterpriseMowblyFile();
    }

     @Override
    public Page providePage(@Named("Application")Context context){
        return new EnterprisePage();
    }

    @Override
    public PageFragment providePageFragment(@Named("Application") Context context){
        // Returns a new enterprise page fragment on every call.
        return new EnterprisePageFragment();
    }

    // for contact list
    @Provides
    public MowblyListFragment provideContactListFragment(@Named("Application") Context context) {
        // Unscoped, so each request builds a new plain MowblyListFragment.
        return new MowblyListFragment();
    }



}
