/*
 * Turns an account into a flat JSON object for storage. Metadata and profile go in as JSON strings
 * rather than nested objects, systemRole falls back to UNKNOWN when there is no metadata, and the
 * password is written decrypted so that UserAccountDeserializer can re-encrypt it.
 */
package com.quadaza.mowbly.android.accounts;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class UserAccountSerializer implements JsonSerializer<UserAccount> {

	@Override
	public JsonElement serialize(UserAccount ac, Type typeOfObject,
			JsonSerializationContext ctx) {
		JsonObject serialized = new JsonObject();
		serialized.addProperty("username", ac.getUsername());
		serialized.addProperty("systemRole", ac.getSystemRole());
		serialized.addProperty("fname", ac.getFirstName());
		serialized.addProperty("lname", ac.getLastName());
		serialized.addProperty("userMeta", ac.getUserMetaString());
		serialized.addProperty("userProfile",
				ac.getUserProfileString());
		serialized.addProperty("customProperties",
				ac.getCustomProperties());
		serialized.addProperty("deletedOn", ac.getDeletedOn());
		serialized.addProperty("password", ac.getPassword());

		// Roles are turned into a JSON array through the context, under the key named by the Roles
		// constant.
		serialized.add(UserAccount.Roles, ctx.serialize(ac.getRoles()));

		return serialized;
	}
}
