/*
 * Builds a snapshot of device and per-account analytics and serializes it to JSON. The constructor
 * runs compute, which fills the inherited client analytics from AndroidClientAnalytics and the
 * account analytics array from the tracker's login counts, the tracker's pack usage and the file
 * service's documents folder sizes. Each user account gets one entry per pack listed for it plus
 * one for the system pack. One extra entry, with a null account, covers the anonymous user's
 * system pack. toJsonString reads these back through the base class getters and groups each
 * account's packs by space.
 */
package com.quadaza.mowbly.android.analytics;

import android.content.Context;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.analytics.AccountAnalytics;
import com.quadaza.mowbly.analytics.AnalyticsTracker;
import com.quadaza.mowbly.analytics.BaseAccountAnalytics;
import com.quadaza.mowbly.analytics.BaseAnalyticsData;
import com.quadaza.mowbly.analytics.BasePackAnalytics;
import com.quadaza.mowbly.analytics.PackAnalytics;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.service.CryptoEnterpriseFileService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.pack.Pack;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidAnalyticsData extends BaseAnalyticsData {
    protected Context mContext;
    protected AnalyticsTracker mAnalyticsTracker;
    
    public AndroidAnalyticsData(Context context, AnalyticsTracker analyticsTracker) {
        mContext = context;
        mAnalyticsTracker = analyticsTracker;
        
        // Runs last so that mContext and mAnalyticsTracker are already set, because both
        // computations read them.
        compute();
    }
    
    /**
     * Replaces both inherited results each time it runs, so calling it again refreshes the
     * snapshot rather than adding to it.
     */
    public void compute() {
        computeClientAnalytics();
        computeAllAccountAnalytics();
    }
    
    private void computeClientAnalytics() {
        mClientAnalytics = new AndroidClientAnalytics(mContext);
    }
    
    private void computeAllAccountAnalytics() {
        Pack pack;
        BaseAccountAnalytics accountAnalytics;
        Vector<Pack> packs;
        BasePackAnalytics basePackAnalytics;
        String username;
        long totalDocsSize;
        File docsDir;
        JSONObject packUsage;
        Iterator<Pack> packsIterator;
        
        // Throws ClassCastException if the registered preference service is not an
        // EnterprisePreferenceService.
        EnterprisePreferenceService ps = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
        CryptoEnterpriseFileService fs = EnterpriseMowbly.getPolicyBasedEnterpriseFileService();
        List<AccountAnalytics> accountsAnalytics = new ArrayList<AccountAnalytics>();
        List<UserAccount> accounts = EnterpriseMowbly.getUserAccountManager().getAccounts();
        // Builds one BaseAccountAnalytics per user account, carrying its login count and one pack
        // entry per pack.
        for (UserAccount account : accounts) {
            accountAnalytics = new BaseAccountAnalytics(account);
            accountAnalytics.setAccountLogins(mAnalyticsTracker.getAccountLogins(account));
            username = account.getUsername();
            packs = ps.getAccountPacks(account);
            packsIterator = packs.iterator();
            while (packsIterator.hasNext()) {
                pack = packsIterator.next();
                // The documents directory is looked up per username and pack, so each pack entry
                // reports only that account's documents size.
                docsDir = fs.getAccountPackDocumentsDir(username, pack, Context.MODE_PRIVATE);
                totalDocsSize = fs.folderSize(docsDir);
                // With AndroidAnalyticsTracker this is null when nothing has been tracked for the
                // pack, and that null is passed on to setPackUsage as is.
                packUsage = mAnalyticsTracker.getLaunches(account, pack);
                basePackAnalytics = new BasePackAnalytics(pack);
                basePackAnalytics.setPackUsage(packUsage);
                basePackAnalytics.setPackTotalDocumentsSize(totalDocsSize);
                accountAnalytics.addPackAnalytics(basePackAnalytics);
            }
            // Computing analytics data for System Pack
            pack = EnterpriseMowbly.getSystemPack();
            // The system pack is added after the account's own packs, so each account ends with a
            // system pack entry.
            docsDir = fs.getAccountPackDocumentsDir(username, pack, Context.MODE_PRIVATE);
            totalDocsSize = fs.folderSize(docsDir);
            packUsage = mAnalyticsTracker.getLaunches(account, pack);
            basePackAnalytics = new BasePackAnalytics(pack);
            basePackAnalytics.setPackUsage(packUsage);
            basePackAnalytics.setPackTotalDocumentsSize(totalDocsSize);
            accountAnalytics.addPackAnalytics(basePackAnalytics);
            
            accountsAnalytics.add(accountAnalytics);
        }
        // A null account stands for the anonymous user; the tracker maps null to AnonymousName
        // when looking up logins and launches.
        accountAnalytics = new BaseAccountAnalytics(null);
        accountAnalytics.setAccountLogins(mAnalyticsTracker.getAccountLogins(null));
        username = EnterpriseMowbly.AnonymousName;
        pack = EnterpriseMowbly.getSystemPack();
        // The anonymous user's documents are found under AnonymousName, the same key the tracker
        // uses for a null account.
        docsDir = fs.getAccountPackDocumentsDir(username, pack, Context.MODE_PRIVATE);
        totalDocsSize = fs.folderSize(docsDir);
        packUsage = mAnalyticsTracker.getLaunches(null, pack);
        basePackAnalytics = new BasePackAnalytics(pack);
        basePackAnalytics.setPackUsage(packUsage);
        basePackAnalytics.setPackTotalDocumentsSize(totalDocsSize);
        accountAnalytics.addPackAnalytics(basePackAnalytics);
        accountsAnalytics.add(accountAnalytics);
        // The array is sized to the list, so toArray fills it in place rather than allocating a
        // new one.
        AccountAnalytics[] allAccountsAnalytics = new AccountAnalytics[accountsAnalytics.size()];
        accountsAnalytics.toArray(allAccountsAnalytics);
        mAccountsAnalytics = allAccountsAnalytics;
    }
    
    @Override
    public String toJsonString() {
        // Stays null if any put throws JSONException, because the catch leaves it unassigned.
        String analyticsJsonString = null;
        try {
            JSONObject analytics = new JSONObject() {
                {
                    // The client data is parsed back from its own JSON string so it nests as an
                    // object rather than as a quoted string.
                    put("client", new JSONObject(getClientAnalytics().toJsonString()));
                }
            };
            AccountAnalytics[] allAccountsAnalytics = getAllAccountsAnalytics();
            if(allAccountsAnalytics!=null) {
                int allAccountsAnalyticsLength = allAccountsAnalytics.length;
                Account account;
                PackAnalytics[] packsAnalytics;
                int packsAnalyticsLength;
                JSONObject packJsonAnalytics;
                Pack pack;
                String packId;
                String space;
                for (int i = 0; i < allAccountsAnalyticsLength; i++) {
                    // New space objects for each account keep one account's packs from leaking
                    // into the next account's output.
                    final JSONObject devSpaceAnalytics = new JSONObject();
                    final JSONObject testSpaceAnalytics = new JSONObject();
                    final JSONObject prodSpaceAnalytics = new JSONObject();
                    final AccountAnalytics accountAnalytics = allAccountsAnalytics[i];
                    packsAnalytics = accountAnalytics.getAllPackAnalytics();
                    if(packsAnalytics!=null) {
                        packsAnalyticsLength = packsAnalytics.length;
                        for(int j = 0; j < packsAnalyticsLength; j++) {
                            final PackAnalytics packAnalytics = packsAnalytics[j];
                            // Per-pack output. For example
                            // {"name":"Orders","no_of_launches":4,"pages":{...},"total_documents_size":2048}
                            // for a pack launched four times with 2048 bytes of documents.
                            packJsonAnalytics = new JSONObject() {
                                {
                                    put("name", packAnalytics.getPack().getName());
                                    put("no_of_launches", packAnalytics.getPackLaunches());
                                    put("pages", packAnalytics.getPageLaunches());
                                    put("total_documents_size", packAnalytics.getPackTotalDocumentsSize());
                                }
                            };
                            pack = packAnalytics.getPack();
                            packId = String.valueOf(pack.getPackId());
                            // A pack whose space is not exactly "dev", "test" or "prod" is not
                            // added to any group and does not appear in the output.
                            space = pack.getSpace();
                            if("dev".equals(space)) {
                                // Keyed by pack id as a string, so a second pack with the same id
                                // in the same space replaces the first.
                                devSpaceAnalytics.put(packId, packJsonAnalytics);
                            } else if("test".equals(space)) {
                                testSpaceAnalytics.put(packId, packJsonAnalytics);
                            } else if("prod".equals(space)) {
                                prodSpaceAnalytics.put(packId, packJsonAnalytics);
                            }
                        }
                    }
                    account = accountAnalytics.getAccount();
                    // Each account is keyed by username, so the output looks like
                    // {"client":{...},"user1":{"no_of_logins":3,"dev":{"12":{...}},"test":{},"prod":{}}};
                    // an account whose username equals AnonymousName would share the anonymous
                    // entry's key and the later one wins.
                    analytics.put(account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName, new JSONObject() {
                        {
                            put("no_of_logins", accountAnalytics.getAccountLogins());
                            put("dev", devSpaceAnalytics);
                            put("test", testSpaceAnalytics);
                            put("prod", prodSpaceAnalytics);
                        }
                    });
                }
            }
            analyticsJsonString = analytics.toString();
        } catch (JSONException jsonException) {
        }
        return analyticsJsonString;
    }
}
