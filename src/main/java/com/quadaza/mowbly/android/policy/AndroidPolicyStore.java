/*
 * Keeps policy attributes in one JSON tree, loaded lazily from the preference service and written
 * back whole after each change. Client-wide values sit under "client", account values under the
 * username, and pack values under username, then space, then pack id, each stored as policy name +
 * "_" + attribute name. Reads and edits of the tree happen under one lock. Client policy download
 * and persistence go to the ApiService and preference service, so both must be set through their
 * setters before those paths run; violations go to a handler that works on a background thread.
 */
package com.quadaza.mowbly.android.policy;

import android.content.Context;
import android.util.Log;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.service.ApiService;
import com.quadaza.mowbly.android.service.EnterprisePreferenceService;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.BasePolicyStore;
import com.quadaza.mowbly.policy.ClientPolicy;
import com.quadaza.mowbly.policy.ClientPolicyMetadata;
import com.quadaza.mowbly.policy.Policy;
import com.quadaza.mowbly.policy.PolicyViolationHandler;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidPolicyStore extends BasePolicyStore {
    private static final String TAG = "AndroidPolicyStore";
    public Context context;

    protected ApiService mApiService;
    protected JSONObject mPolicyAttributes;
    protected EnterprisePreferenceService mPreferenceService;
    /**
     * Guards the attribute tree: every shown read or edit of mPolicyAttributes, and persisting it,
     * happens while holding this lock.
     */
    protected Object lock = new Object();
    private PolicyViolationHandler mPolicyViolationHandler = new AndroidThreadedObligationPolicyViolationHandler();

    public AndroidPolicyStore(final String companyIdentifier, final ClientPolicy clientPolicy,Context context) {
        super(companyIdentifier, clientPolicy);
        this.context = context;
    }

    public void setPreferenceService(EnterprisePreferenceService preferenceService) {
        mPreferenceService = preferenceService;
    }

    public void setApiService(ApiService apiService) {
        mApiService = apiService;
    }

    /**
     * Loads the tree on first use and caches it; every shown caller holds the lock when calling
     * this. If the preference service returns null, nothing is cached, the next call asks again,
     * and callers calling methods on the result throw NullPointerException.
     */
    protected JSONObject getPolicyAttributes() {
        if (mPolicyAttributes == null) {
            mPolicyAttributes = mPreferenceService.getPolicyAttributes();
        }
        return mPolicyAttributes;
    }

    protected void persistPolicyAttributes() {
        synchronized (lock) {
            // Nothing is written if the tree was never loaded.
            if (mPolicyAttributes != null) {
                mPreferenceService.setPolicyAttributes(mPolicyAttributes);
            }
        }
    }

    @Override
    protected String downloadClientPolicy(final String companyIdentifier,
            final ClientPolicyMetadata clientPolicyMetadata) throws IOException {
        return mApiService.getClientPolicy(companyIdentifier, clientPolicyMetadata);
    }

    @Override
    protected void persistClientPolicy(final String clientPolicyData,
            final ClientPolicyMetadata clientPolicyMetadata) {
        mPreferenceService.setClientPolicy(clientPolicyData, clientPolicyMetadata);
    }

    @Override
    public PolicyViolationHandler getPolicyViolationHandler() {
        return mPolicyViolationHandler;
    }

    @Override
    public void setClientPolicyAttribute(final Policy policy, final String attrName, final Object value) {
        // Attribute keys combine policy name and attribute name; policy "Files" with attribute
        // "count" is stored as "Files_count".
        String storeName = policy.getName() + "_" + attrName;
        try {
            synchronized (lock) {
                JSONObject policyAttributes = getPolicyAttributes()
                        .optJSONObject("client");
                // The "client" object is created the first time a client attribute is set.
                if (policyAttributes == null) {
                    policyAttributes = new JSONObject();
                    getPolicyAttributes()
                        .put("client", policyAttributes);
                }
                // With org.json, a null value removes the key instead of storing null.
                policyAttributes.put(storeName, value);
            }

            // Persisting takes the lock again on its own, and writes the whole tree, not just this
            // entry.
            persistPolicyAttributes();
        } catch (JSONException e) {
            Log.e(TAG, "Error setting client policy - " + e.getLocalizedMessage());
        }
    }

    @Override
    public Object getClientPolicyAttribute(final Policy policy, final String attrName) {
        String storeName = policy.getName() + "_" + attrName;
        synchronized (lock) {
            JSONObject clientPolicyAttributes = getPolicyAttributes().optJSONObject("client");
            // Returns null when there is no "client" object or no entry under the key.
            return (clientPolicyAttributes != null) ? clientPolicyAttributes.opt(storeName) : null;
        }
    }

    @Override
    public Object getAccountPolicyAttribute(final Policy policy, final Account account,
            final String attrName) {
        // A null account falls back to the EnterpriseMowbly.AnonymousName bucket; the setters and
        // remover use the same fallback, so anonymous reads and writes meet.
        String username = (account != null) ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        String storeName = policy.getName() + "_" + attrName;
        synchronized (lock) {
            JSONObject accountPolicyAttributes = getPolicyAttributes().optJSONObject(username);
            return (accountPolicyAttributes != null)
                    ? accountPolicyAttributes.opt(storeName) : null;
        }
    }

    @Override
    public void setAccountPolicyAttribute(final Policy policy, final Account account,
            final String attrName, final Object value) {
        String username = (account != null) ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        String storeName = policy.getName() + "_" + attrName;
        try {
            synchronized (lock) {
                JSONObject accountPolicyAttributes = getPolicyAttributes()
                        .optJSONObject(username);
                if (accountPolicyAttributes == null) {
                    accountPolicyAttributes = new JSONObject();
                    getPolicyAttributes()
                        .put(username, accountPolicyAttributes);
                }
                accountPolicyAttributes.put(storeName, value);
            }

            persistPolicyAttributes();
        } catch (JSONException e) {
            Log.e(TAG, "Error setting account policy - " + e.getLocalizedMessage());
        }
    }

    @Override
    public void removeAccountPolicyAttributes(final Account account) {
        String username = (account != null) ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        synchronized (lock) {
            JSONObject policyAttributes = getPolicyAttributes();
            // Removes the account's entire subtree, including all of its per-space and per-pack
            // values.
            policyAttributes.remove(username);
        }
        persistPolicyAttributes();
    }

    @Override
    public Object getAccountPackPolicyAttribute(final Account account,
            final Pack pack, final String attrName) {
        String username = (account != null) ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        // Space and pack id become nested keys, so a user "u1" in space "s" with pack 7 stores
        // under u1, then s, then "7".
        String space = pack.getSpace();
        String packId = String.valueOf(pack.getPackId());
        // The key uses the pack's own policy name, not a policy argument.
        String storeName = pack.getPolicy().getName() + "_" + attrName;
        synchronized (lock) {
            // A missing level at any depth returns null.
            JSONObject accountPolicyAttributes = getPolicyAttributes().optJSONObject(username);
            if (accountPolicyAttributes != null) {
                JSONObject spacePolicyAttributes = accountPolicyAttributes.optJSONObject(space);
                if (spacePolicyAttributes != null) {
                    JSONObject packPolicyAttributes = spacePolicyAttributes.optJSONObject(packId);
                    if (packPolicyAttributes != null) {
                        return packPolicyAttributes.opt(storeName);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void setAccountPackPolicyAttribute(final Account account, final Pack pack, final String attrName, final Object value) {
        String username = (account != null) ? account.getUsername() : EnterpriseMowbly.AnonymousName;
        String space = pack.getSpace();
        String packId = String.valueOf(pack.getPackId());
        String storeName = pack.getPolicy().getName() + "_" + attrName;
        try {
            synchronized (lock) {
                // Missing levels are created top-down so the value always lands at username, then
                // space, then pack id.
                JSONObject accountPolicyAttributes = getPolicyAttributes().optJSONObject(username);
                if (accountPolicyAttributes == null) {
                    accountPolicyAttributes = new JSONObject();
                    getPolicyAttributes().put(username, accountPolicyAttributes);
                }
                JSONObject spacePolicyAttributes = accountPolicyAttributes.optJSONObject(space);
                if (spacePolicyAttributes == null) {
                    spacePolicyAttributes = new JSONObject();
                    accountPolicyAttributes.put(space, spacePolicyAttributes);
                }
                JSONObject packPolicyAttributes = spacePolicyAttributes.optJSONObject(packId);
                if (packPolicyAttributes == null) {
                    packPolicyAttributes = new JSONObject();
                    spacePolicyAttributes.put(packId, packPolicyAttributes);
                }
                packPolicyAttributes.put(storeName, value);
            }
            // Runs after the lock is released; persistPolicyAttributes takes it again.
            persistPolicyAttributes();
        } catch (JSONException e) {
            Log.e(TAG, "Error setting pack policy - " + e.getLocalizedMessage());
        }
    }
}
