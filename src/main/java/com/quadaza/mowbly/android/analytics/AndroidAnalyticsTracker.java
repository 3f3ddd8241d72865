/*
 * Records login counts, pack launches, page referrers and page exits in one JSON tree held in
 * memory, saving the whole tree through the preference service after every change. The tree goes
 * account name (AnonymousName for a null account) to "no_of_logins" and to space, then pack id to
 * "no_of_launches" and "pages", then page name to "drops" and "referrers", then referrer page name
 * to "name", "id" and "launches". The getters only look values up, while the track methods create
 * any missing level on the way down. getAnalyticsData wraps this tracker in an
 * AndroidAnalyticsData snapshot, and pushAnalytics sends that snapshot through the API service and
 * then empties the tree.
 */
package com.quadaza.mowbly.android.analytics;

import android.content.Context;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.analytics.AnalyticsData;
import com.quadaza.mowbly.analytics.AnalyticsTracker;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.page.EnterprisePage;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.pack.Pack;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidAnalyticsTracker implements AnalyticsTracker {
    
    protected Context mContext;
    protected EnterprisePreferenceService mPreferenceService;
    protected ApiService mApiService;
    /**
     * The whole tree loaded from preferences; every track method changes it in place and then
     * writes it back.
     */
    protected JSONObject mAnalytics;
    
    public AndroidAnalyticsTracker(Context context, EnterprisePreferenceService enterprisePreferenceService, ApiService apiService) {
        mContext = context;
        mPreferenceService = enterprisePreferenceService;
        mApiService = apiService;
        
        // Loaded once here, so later changes made directly to the stored preferences are not seen
        // by this instance.
        mAnalytics = mPreferenceService.getAnalytics();
    }
    
    private void persistAnalytics() {
        // Writes the entire tree on each call, not only the part that changed.
        mPreferenceService.setAnalytics(mAnalytics);
    }
    
    /**
     * Get Account Logins for a particular account
     * @param account the account, or null for the anonymous user
     * @return the number of logins, 0 if none are tracked
     */
    @Override
    public int getAccountLogins(Account account) {
        String accountName = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        JSONObject accountObj = mAnalytics.optJSONObject(accountName);
        // A missing account or missing count both give 0.
        return accountObj != null ? accountObj.optInt("no_of_logins", 0) : 0;
    }
        
    /**
     * Track User Account Logins
     */
    @Override
    public void trackAccountLogin(Account account) {
        String accountName = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        JSONObject accountObj;
        try {
            accountObj = mAnalytics.optJSONObject(accountName);
            if (accountObj == null) {
                accountObj = new JSONObject();
                // The new object is put into the tree before being changed; org.json keeps the
                // reference, so the increment below is visible through mAnalytics.
                mAnalytics.put(accountName, accountObj);
            }

            // For example a first login reads the default 0 and stores 1; a JSONException skips
            // the save, leaving the stored tree unchanged.
            int accountLogins = accountObj.optInt("no_of_logins", 0);
            accountLogins++;
            accountObj.put("no_of_logins", accountLogins);
            
            // Persisting analytics to the persistent store
            persistAnalytics();
        } catch (JSONException jsonException) {
        }
    }
    
    /**
     * Get Pack Launches for a particular account & pack
     * @param account the account, or null for the anonymous user
     * @param pack the pack
     * @return the tracked pack analytics, or null if none exist
     */
    @Override
    public JSONObject getLaunches(Account account, Pack pack) {
        JSONObject packObj = null;

        String accountName = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        String space = pack.getSpace();
        String packId = String.valueOf(pack.getPackId());
        // Any missing level, whether account, space or pack, returns null rather than an empty
        // object.
        JSONObject accountObj = mAnalytics.optJSONObject(accountName);
        if (accountObj != null) {
            JSONObject spaceObj = accountObj.optJSONObject(space);
            if(spaceObj != null) {
                packObj = spaceObj.optJSONObject(packId);
            }
        }
        return packObj;
    }
    
    /**
     * Track User Pack(App launches) Usage
     * @param account the account, or null for the anonymous user
     * @param page the launched page
     * @param referrer the page that launched it, or null
     * @param packLaunch whether to count a pack launch
     */
    @Override
    public void trackPackUsage(Account account, EnterprisePage page, EnterprisePage referrer, boolean packLaunch) {
        String accountName = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        String space = page.getSpace();
        // The pack is identified by the page's space and id, matching the keys getLaunches reads
        // with a Pack.
        String packId = String.valueOf(page.getPackId());
        
        JSONObject accountObj, spaceObj, packObj, pagesObj, pageObj, pageReferrersObj, pageReferrerObj;
        String referrerName, referrerPack;
        String referrerId;
        
        try {
            accountObj = mAnalytics.optJSONObject(accountName);
            if (accountObj == null) {
                accountObj = new JSONObject();
                mAnalytics.put(accountName, accountObj);
            }
            
            spaceObj = accountObj.optJSONObject(space);
            if (spaceObj == null) {
                spaceObj = new JSONObject();
                accountObj.put(space, spaceObj);
            }

            packObj = spaceObj.optJSONObject(packId);
            if (packObj == null) {
                packObj = new JSONObject();
                spaceObj.put(packId, packObj);
            }

            // When packLaunch is false, only the page and referrer counts change.
            if (packLaunch) {
                int packLaunches = packObj.optInt("no_of_launches", 0);
                packLaunches++;
                packObj.put("no_of_launches", packLaunches);
            }
            
            pagesObj = packObj.optJSONObject("pages");
            if (pagesObj == null) {
                pagesObj = new JSONObject();
                packObj.put("pages", pagesObj);
            }

            String currPageName = page.getName();
            pageObj = pagesObj.optJSONObject(currPageName);
            if (pageObj == null) {
                // A page seen for the first time starts with an empty referrer map and zero drops.
                pageObj = new JSONObject();
                pageReferrersObj = new JSONObject();
                pageObj.put("referrers", pageReferrersObj);
                pageObj.put("drops", 0);
                pagesObj.put(currPageName, pageObj);
            }

            pageReferrersObj = pageObj.optJSONObject("referrers");
            // With no referrer the entry is keyed, named and identified by AnonymousName.
            if(referrer == null) {
                referrerName = EnterpriseMowbly.AnonymousName;
                referrerPack = EnterpriseMowbly.AnonymousName;
                referrerId = EnterpriseMowbly.AnonymousName;
            } else {
                referrerName = referrer.getName();
                referrerPack = referrer.getPackName();
                referrerId = String.valueOf(referrer.getPackId());
            }
            // Referrers are keyed by page name only, so pages with the same name from different
            // packs share one entry, which keeps the pack name and id of whichever came first.
            pageReferrerObj = pageReferrersObj.optJSONObject(referrerName);
            if (pageReferrerObj == null) {
                pageReferrerObj = new JSONObject();
                pageReferrerObj.put("name", referrerPack);
                pageReferrerObj.put("id", referrerId);
                pageReferrersObj.put(referrerName, pageReferrerObj);
            }
            
            // For example the third visit from the same referrer reads 2 and stores 3.
            int referrerLaunches = pageReferrerObj.optInt("launches", 0);
            referrerLaunches++;
            pageReferrerObj.put("launches", referrerLaunches);

            // Persisting analytics to the persistent store
            persistAnalytics();
        } catch (JSONException jsonException) {
        }
    }
    
    /**
     * Track User Pack Exits
     * @param account the account, or null for the anonymous user
     * @param page the exited page
     */
    @Override
    public void trackPageExits(Account account, EnterprisePage page) {
        // Walks the same account, space, pack and page path as trackPackUsage and creates any
        // missing level.
        String accountName = account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        String space = page.getSpace();
        String packId = String.valueOf(page.getPackId());
        
        JSONObject accountObj, spaceObj, packObj, pagesObj, pageObj, pageReferrersObj;
        
        try {
            accountObj = mAnalytics.optJSONObject(accountName);
            if (accountObj == null) {
                accountObj = new JSONObject();
                mAnalytics.put(accountName, accountObj);
            }
            
            spaceObj = accountObj.optJSONObject(space);
            if (spaceObj == null) {
                spaceObj = new JSONObject();
                accountObj.put(space, spaceObj);
            }

            packObj = spaceObj.optJSONObject(packId);
            if (packObj == null) {
                packObj = new JSONObject();
                spaceObj.put(packId, packObj);
            }

            pagesObj = packObj.optJSONObject("pages");
            if (pagesObj == null) {
                pagesObj = new JSONObject();
                packObj.put("pages", pagesObj);
            }

            String currPageName = page.getName();
            pageObj = pagesObj.optJSONObject(currPageName);
            if (pageObj == null) {
                // Unlike trackPackUsage, no "drops" key is set here; the increment below reads the
                // default 0 and stores 1.
                pageObj = new JSONObject();
                pageReferrersObj = new JSONObject();
                pageObj.put("referrers", pageReferrersObj);
                pagesObj.put(currPageName, pageObj);
            }

            int pageExits = pageObj.optInt("drops", 0);
            pageExits++;
            pageObj.put("drops", pageExits);

            // Persisting analytics to the persistent store
            persistAnalytics();
        } catch (JSONException jsonException) {
        }
        
    }

    @Override
    public AnalyticsData getAnalyticsData() {
        // A fresh snapshot is built on every call from the tree as it is at that moment.
        return new AndroidAnalyticsData(mContext, this);
    }
    
    @Override
    public void clearAnalytics() {
        // A new empty tree replaces the old one, and the empty tree is saved at once.
        mAnalytics = new JSONObject();
        persistAnalytics();
    }
    
    @Override
    public void pushAnalytics() throws IOException {
        // Clearing runs only after the push returns; if it throws IOException, the tracked data is
        // kept for the next attempt.
        mApiService.pushAnalytics(getAnalyticsData());
        clearAnalytics();
    }
    
}
