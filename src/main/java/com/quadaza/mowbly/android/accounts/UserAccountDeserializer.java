/*
 * Restores an account from stored JSON by reading the username and the decrypted password that
 * UserAccountSerializer writes. The encrypt flag re-encrypts that password with the device key,
 * and deletedOn is copied when present. Roles, profile and the other serialized fields are not
 * read here.
 */
package com.quadaza.mowbly.android.accounts;

import com.quadaza.mowbly.accounts.Account;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UserAccountDeserializer implements JsonDeserializer<Account> {

	@Override
	public Account deserialize(JsonElement el, Type type,
			JsonDeserializationContext ctx) throws JsonParseException {
		JsonObject deserialized = el.getAsJsonObject();

		UserAccount u = new UserAccount(deserialized.get("username")
				.getAsString(), deserialized.get("password").getAsString(), true);
		if (deserialized.get("deletedOn") != null) {
			u.setDeletedOn(deserialized.get("deletedOn").getAsLong());
		}
		return u;
	}
}
