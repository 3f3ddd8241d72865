/*
 * Exposes push notification operations to pages under the feature name pushnotification and hands
 * storage and delivery to the enterprise PushNotificationManager. Pages can list the inbox
 * messages for an account, acknowledge messages by id, which also clears their system
 * notifications, and queue outgoing messages built from compact JSON objects. Each method answers
 * with response code 1 once the manager call returns.
 */
package com.quadaza.mowbly.android.feature;

import android.app.NotificationManager;
import android.content.Context;

import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.push.InboxMessage;
import com.quadaza.mowbly.android.push.OutboxMessage;
import com.quadaza.mowbly.android.push.PushNotificationManager;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class EnterprisePushNotificationFeature extends BaseFeature {
    public static final String NAME = "pushnotification";

    public EnterprisePushNotificationFeature() {
        super(NAME);
    }

    @Method(args = {
            @Argument(name = "accountName", type = String.class)
    }, async = true)
    public Response getInboxMessages(String accountName) {
        final PushNotificationManager pushNotificationManager = EnterpriseMowbly.getPushNotificationManager();
        final List<InboxMessage> inboxMessages = pushNotificationManager.getInboxMessages(accountName);
        final Response response = new Response();
        response.setCode(1);
        response.setResult(inboxMessages);
        return response;
    }

    @Method(args = {
            @Argument(name = "ids", type = JsonArray.class)
    }, async = true)
    public Response acknowledgeInboxMessages(JsonArray ids) {
        final Context context = ((FeatureBinder)binder).getActivity().getApplicationContext();

        // Each id is both a stored message id and, cut to its low 32 bits by the int cast, a
        // system notification id; id 5 cancels notification 5. Notifications are cleared one at a
        // time before the whole array is acknowledged, and an empty array cancels nothing and
        // acknowledges an empty array.
        final int len = ids.size();
        long[] idArray = new long[len];
        for (int n = 0; n < len; n++) {
            idArray[n] = ids.get(n).getAsLong();
            cancelNotification(context, (int) idArray[n]);
        }

        final PushNotificationManager pushNotificationManager = EnterpriseMowbly.getPushNotificationManager();
        pushNotificationManager.acknowledgeInboxMessages(idArray);
        final Response response = new Response();
        response.setCode(1);
        return response;
    }

    /**
     * Removes a shown notification by id through the system NotificationManager; the platform
     * ignores an id with no notification showing.
     */
    private static void cancelNotification(Context context, int noticationID) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(ns);
        notificationManager.cancel(noticationID);
    }

    @Method(args = {
            @Argument(name = "notifications", type = JsonArray.class)
    }, async = true)
    public Response push(JsonArray notifications) {
        // Each element must be a JSON object with short keys. The account name u and the space s
        // are read without a null check, so they must be present. The action a defaults to 0, p
        // defaults to the binder's current pack, and us, rs, d and m default to null. One
        // OutboxMessage is pushed for each element, in array order.
        for (JsonElement notificationElement : notifications) {
            JsonObject notification = notificationElement.getAsJsonObject();

            OutboxMessage outboxMessage = new OutboxMessage();
            JsonElement dataElement;

            dataElement = notification.get("u");
            outboxMessage.setAccountName(dataElement.getAsString());

            dataElement = notification.get("a");
            outboxMessage.setAction(dataElement != null ? dataElement.getAsInt() : 0);

            dataElement = notification.get("s");
            outboxMessage.setSpace(dataElement.getAsInt());

            dataElement = notification.get("p");
            // Taking the fallback requires the binder to be an EnterpriseFeatureBinder.
            String packName = dataElement != null ? dataElement.getAsString() : ((EnterpriseFeatureBinder)binder).getPack().getName();
            outboxMessage.setPackName(packName);

            dataElement = notification.get("us");
            outboxMessage.setUsers(dataElement != null ? dataElement.getAsString() : null);

            dataElement = notification.get("rs");
            outboxMessage.setRoles(dataElement != null ? dataElement.getAsString() : null);

            dataElement = notification.get("d");
            outboxMessage.setData(dataElement != null ? dataElement.getAsString() : null);

            // The title falls back to the pack name
            dataElement = notification.get("t");
            outboxMessage.setTitle(dataElement != null ? dataElement.getAsString() : packName);

            dataElement = notification.get("m");
            outboxMessage.setMessage(dataElement != null ? dataElement.getAsString() : null);

            final PushNotificationManager pushNotificationManager = EnterpriseMowbly.getPushNotificationManager();
            pushNotificationManager.push(outboxMessage);
        }
        final Response response = new Response();
        response.setCode(1);
        return response;
    }
}
