/*
 * Writes an InboxMessage as a flat JSON object keyed by one-letter names, with only the id key
 * spelled out. Only serialization is provided, so reading these objects back into InboxMessage
 * needs a separate deserializer.
 */
package com.quadaza.mowbly.android.util;

import com.quadaza.mowbly.android.push.InboxMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class InboxMessageAdapter implements JsonSerializer<InboxMessage> {
    @Override
    public JsonElement serialize(InboxMessage message, Type type,
            JsonSerializationContext context) {
        JsonObject data = new JsonObject();
        data.addProperty("a", message.getAction());
        data.addProperty("u", message.getAccountName());
        data.addProperty("p", message.getPackId());
        data.addProperty("s", message.getSpace());
        data.addProperty("d", message.getData());
        data.addProperty("t", message.getTitle());
        data.addProperty("m", message.getMessage());
        data.addProperty("id", message.getId());
        return data;
    }

}
