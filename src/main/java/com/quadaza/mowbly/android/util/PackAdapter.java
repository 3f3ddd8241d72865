/*
 * Converts Pack objects to and from the JSON shape used for packs, with the key names held in the
 * constants below. Deserialization reads most fields as required, treats policy and status as
 * optional, and trims the file extension from the name. Serialization writes every field back and
 * nests the policy as a JSON object.
 */
package com.quadaza.mowbly.android.util;

import com.quadaza.mowbly.android.policy.AndroidPackPolicy;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.PackPolicy;
import com.quadaza.mowbly.policy.PolicyBuildException;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PackAdapter implements JsonSerializer<Pack>, JsonDeserializer<Pack> {

    protected static final String TAG = "PackAdapter";

    protected static final Logger logger = Logger.getLogger();

    private static final String PACK_ID = "_eid";
    private static final String APP_ID = "appid";
    private static final String PACK_STATUS = "status";
    private static final String PACK_ICON = "icon";
    private static final String PACK_NAME = "name";
    private static final String PACK_HOME_URL = "homeUrl";
    private static final String PACK_POLICY = "policy";
    private static final String PACK_SPACE = "space";
    private static final String PACK_CREATED_AT = "_createdon";
    private static final String PACK_MODIFIED_AT = "_modifiedon";

    @Override
    public Pack deserialize(JsonElement json, Type type, JsonDeserializationContext context)
            throws JsonParseException {
        // Throws IllegalStateException if the element is not a JSON object. Each required key read
        // below throws NullPointerException when absent, since get returns null.
        JsonObject packObj = json.getAsJsonObject();

        // Create a Pack
        Pack pack = new Pack();
        pack.setAppId(packObj.get(APP_ID).getAsLong());
        pack.setPackId(packObj.get(PACK_ID).getAsLong());
        String packName = packObj.get(PACK_NAME).getAsString();

        // Strip off the extension
        int pos = packName.lastIndexOf(".");
        if (pos > 0) {
            packName = packName.substring(0, pos);
        }
        pack.setName(packName);

        // The check only covers an absent key. A JSON null value passes it, and getAsJsonObject
        // then throws IllegalStateException, which the PolicyBuildException catch does not cover.
        if (packObj.get(PACK_POLICY) != null) {
            try {
                // Try to create a policy and set it on the pack. Otherwise
                // leave the pack without a policy
                PackPolicy policy = new AndroidPackPolicy(packObj.get(PACK_POLICY).
                        getAsJsonObject().toString());
                pack.setPolicy(policy);
            } catch (PolicyBuildException e) {
                logger.error(TAG, "Error building pack policy for pack - " + pack
                        + ". Reason - " + e.getLocalizedMessage());
            }
        }

        // A missing status key leaves the pack at Pack.STATUS_NEW. Present values are taken as
        // ints without any range check.
        int packStatus = Pack.STATUS_NEW;
        if (packObj.get(PACK_STATUS) != null) {
            packStatus = packObj.get(PACK_STATUS).getAsInt();
        }
        pack.setStatus(packStatus);
        pack.setSpace(packObj.get(PACK_SPACE).getAsString());
        pack.setIcon(packObj.get(PACK_ICON).getAsString());
        pack.setHomeUrl(packObj.get(PACK_HOME_URL).getAsString());
        pack.setCreatedAt(packObj.get(PACK_CREATED_AT).getAsLong());
        pack.setModifiedAt(packObj.get(PACK_MODIFIED_AT).getAsLong());

        // Return the pack
        return pack;
    }

    @Override
    public JsonElement serialize(Pack pack, Type type, JsonSerializationContext context) {
        JsonObject packObj = new JsonObject();
        packObj.addProperty(APP_ID, pack.getAppId());
        packObj.addProperty(PACK_ID, pack.getPackId());
        packObj.addProperty(PACK_NAME, pack.getName());
        packObj.addProperty(PACK_ICON, pack.getIcon());
        if (pack.getPolicy() != null) {
            // The policy's JSON string is parsed back into a tree so it nests as an object,
            // matching what deserialize reads with getAsJsonObject, rather than being stored as a
            // quoted string.
            packObj.add(PACK_POLICY, new JsonParser().parse(pack.getPolicy().toJsonString()));
        }
        packObj.addProperty(PACK_HOME_URL, pack.getHomeUrl());
        packObj.addProperty(PACK_STATUS, pack.getStatus());
        packObj.addProperty(PACK_SPACE, pack.getSpace());
        packObj.addProperty(PACK_CREATED_AT, pack.getCreatedAt());
        packObj.addProperty(PACK_MODIFIED_AT, pack.getModifiedAt());
        return packObj;
    }
}
