/*
 * Builds a pack's policy from JSON holding an optional "_modifiedon" time and a required
 * "features" object. The constructor passes the data and a new JsonConstraintsBuilder to
 * BasePackPolicy. buildFromData reads the features object and passes each of nine known sections
 * to its inherited sub-policy through buildPolicy, which skips absent sections and rejects ones
 * that are not objects.
 */
package com.quadaza.mowbly.android.policy;

import com.quadaza.mowbly.policy.BasePackPolicy;
import com.quadaza.mowbly.policy.ConstraintsAwarePolicy;
import com.quadaza.mowbly.policy.PolicyBuildException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AndroidPackPolicy extends BasePackPolicy {

    public AndroidPackPolicy(final String policyData) throws PolicyBuildException {
        super(new JsonConstraintsBuilder(), policyData);
    }

    @Override
    protected void buildFromData(final String policyData) throws PolicyBuildException {
        JsonObject data = new JsonParser().parse(policyData).getAsJsonObject();
        JsonElement modifiedOn = data.get("_modifiedon");
        // A missing modification time is recorded as -1.
        mModifiedOn = (modifiedOn != null) ? modifiedOn.getAsLong() : -1;
        // The features key is required; without it get returns null and this line throws
        // NullPointerException.
        JsonObject policyJsonObject = data.get("features").getAsJsonObject();
        buildPolicy(mFilesPolicy, policyJsonObject,"Files");
        buildPolicy(mCameraPolicy, policyJsonObject,"Camera");
        buildPolicy(mPreferencesPolicy, policyJsonObject, "Preferences");
        buildPolicy(mMessagePolicy, policyJsonObject, "Message");
        buildPolicy(mDatabasePolicy, policyJsonObject, "Database");
        buildPolicy(mHttpPolicy, policyJsonObject, "Http");
        buildPolicy(mLocationPolicy, policyJsonObject, "Location");
        buildPolicy(mContactsPolicy, policyJsonObject, "Contacts");
        buildPolicy(mNetworkPolicy, policyJsonObject, "Network");
    }

    private void buildPolicy(final ConstraintsAwarePolicy policy, final JsonObject policyJsonObject,final String id) throws PolicyBuildException {
        String data = null;
        // An absent key leaves that sub-policy unbuilt; a key holding a non-object, such as
        // "Camera": true, throws PolicyBuildException with "The key Camera in policy should be a
        // json object".
        if(policyJsonObject.get(id) != null) {
            if(policyJsonObject.get(id).isJsonObject()){
                data = policyJsonObject.get(id).getAsJsonObject().toString();
            }else {
                throw new PolicyBuildException("The key "+id+" in policy should be a json object");
            }
        }
        // Data stays null only when the key is absent, so only present sections are built.
        if(data != null)
            policy.build(data);
    }
}
