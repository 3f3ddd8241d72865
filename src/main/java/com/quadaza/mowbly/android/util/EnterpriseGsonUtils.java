/*
 * Extends the base Gson setup, keeping its settings by starting from the parent's builder, with
 * adapters for packs, inbox messages and accounts.
 */
package com.quadaza.mowbly.android.util;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.accounts.UserAccountDeserializer;
import com.quadaza.mowbly.android.accounts.UserAccountSerializer;
import com.quadaza.mowbly.android.push.InboxMessage;
import com.quadaza.mowbly.pack.Pack;
import com.google.gson.GsonBuilder;

public class EnterpriseGsonUtils extends GsonUtils {
    @Override
    protected GsonBuilder getGsonBuilder() {
        GsonBuilder builder = super.getGsonBuilder();
        builder.registerTypeAdapter(Pack.class, new PackAdapter());
        builder.registerTypeAdapter(InboxMessage.class, new InboxMessageAdapter());
        builder.registerTypeAdapter(UserAccount.class, new UserAccountSerializer());
        // The serializer is registered on UserAccount but the deserializer on Account. Reading
        // JSON into Account therefore yields whatever UserAccountDeserializer builds.
        builder.registerTypeAdapter(Account.class, new UserAccountDeserializer());
        return builder;
    }

}
