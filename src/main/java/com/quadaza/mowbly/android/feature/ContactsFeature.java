/*
 * Bridges page calls to the Android contacts provider. queryContacts reads Data rows and folds
 * them into one JSON object per contact. saveContact builds a single ContentProviderOperation
 * batch that either creates a raw contact or replaces an existing one's data, and deleteContact
 * removes raw contacts by contact id. pickContact and onActivityResult form a two-step pair that
 * shares callbackId, with PageActivity forwarding the picker's result, so only one pick can be
 * pending at a time.
 */
package com.quadaza.mowbly.android.feature;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.ui.PageActivity;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Contacts of the device's contacts provider, as {"id", "name", "phones": [{"type", "value"}],
 * "emails": [{"type", "value"}]} (type: the provider's Phone.TYPE / Email.TYPE).
 */
public class ContactsFeature extends BaseFeature
{
	public static final String NAME = "contacts";

	/** The request code of the contact picker; PageActivity.onActivityResult hands it here. */
	public static final int REQUEST_CODE = 0x4343;

	/**
	 * Holds the pending pickContact callback between starting the picker and receiving its result.
	 */
	private String callbackId;

	public ContactsFeature()
	{
		super(NAME);
	}

	/** Answers the contacts whose name contains filter (all with none). */
	@Method(args = { @Argument(name = "filter", type = String.class), @Argument(name = "options", type = JsonObject.class) }, async = true)
	public Response findContact(String filter, JsonObject options)
	{
		Response response = new Response();
		// Wildcards on both sides make LIKE match a substring: filter ann becomes %ann% and
		// matches any display name containing ann, and a % or _ inside filter also acts as a
		// wildcard.
		response.setResult(filter == null ? queryContacts(null, null)
				: queryContacts(Data.DISPLAY_NAME + " LIKE ?", "%" + filter + "%"));
		return response;
	}

	/**
	 * Saves the contact, a new one when info has no "id" (else its data is replaced by info's), and
	 * answers {"id"}.
	 */
	@Method(args = { @Argument(name = "info", type = JsonObject.class) }, async = true)
	public Response saveContact(JsonObject info)
	{
		Response response = new Response();
		String id = info.has("id") ? info.get("id").getAsString() : null;
		// Finds the first raw contact of the given contact id; the result is -1 both for a new
		// contact and for an id that has no raw contact.
		long rawId = id == null ? -1 : queryRawContacts(RawContacts._ID, RawContacts.CONTACT_ID, id);
		// An id that names no raw contact fails before anything is written.
		if (id != null && rawId == -1)
		{
			response.setCode(0);
			response.setError("Contact not found");
			return response;
		}
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		if (id == null)
		{
			// A null account type and name make a local raw contact that is not tied to a sync
			// account.
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
					.withValue(RawContacts.ACCOUNT_NAME, null).build());
		}
		else
		{
			// An update first deletes every data row of the raw contact, so any field missing from
			// info is lost: info {"id":"12","name":"X"} leaves the contact with a name and no
			// phones or emails.
			ops.add(ContentProviderOperation.newDelete(Data.CONTENT_URI)
					.withSelection(Data.RAW_CONTACT_ID + "=?", new String[] { String.valueOf(rawId) }).build());
		}
		if (info.has("name"))
		{
			// Type 0 is passed so that no DATA2 is written for the name row.
			ops.add(getDataInsert(rawId, StructuredName.CONTENT_ITEM_TYPE, info.get("name").getAsString(), 0));
		}
		// A missing array adds nothing; each entry needs a value and may have a numeric type.
		addDataInserts(ops, rawId, Phone.CONTENT_ITEM_TYPE, info.getAsJsonArray("phones"));
		addDataInserts(ops, rawId, Email.CONTENT_ITEM_TYPE, info.getAsJsonArray("emails"));
		try
		{
			// The batch applies in list order, so the delete or the raw-contact insert at index 0
			// runs before the data rows.
			ContentProviderResult[] results = getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
			if (id == null)
			{
				// results[0] holds the new raw contact's URI; its id is mapped back to the
				// aggregate contact id that the page uses.
				id = String.valueOf(queryRawContacts(RawContacts.CONTACT_ID, RawContacts._ID,
						String.valueOf(ContentUris.parseId(results[0].uri))));
			}
			JsonObject result = new JsonObject();
			result.addProperty("id", id);
			response.setResult(result);
		}
		catch (Exception e)
		{
			// Any failure from the batch or from the follow-up query becomes code 0.
			response.setCode(0);
			response.setError("Could not save contact - " + e.getMessage());
		}
		return response;
	}

	@Method(args = { @Argument(name = "id", type = String.class) }, async = true)
	public Response deleteContact(String id)
	{
		Response response = new Response();
		// Deletes every raw contact of the contact; zero deleted rows means the id matched
		// nothing.
		if (getContentResolver().delete(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID + "=?", new String[] { id }) == 0)
		{
			response.setCode(0);
			response.setError("Contact not found");
		}
		return response;
	}

	/** Opens the contact picker; the picked contact goes to the callback. */
	@Method(args = { @Argument(name = "filter", type = JsonArray.class), @Argument(name = "multiple", type = boolean.class),
			@Argument(name = "chooseProperty", type = boolean.class),
			@Argument(name = "performDefaultAction", type = boolean.class) }, async = true, callback = true)
	public Response pickContact(JsonArray filter, boolean multiple, boolean chooseProperty, boolean performDefaultAction,
			String callbackId)
	{
		// Stored before the picker starts, so that onActivityResult can answer it.
		this.callbackId = callbackId;
		final PageActivity activity = ((FeatureBinder) binder).getActivity();
		// The picker is started on the UI thread, because an async feature call may run on another
		// thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				activity.startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), REQUEST_CODE);
			}
		});
		// The answer comes later, through onActivityResult.
		return null;
	}

	@Method(args = { @Argument(name = "id", type = String.class) }, async = true)
	public Response viewContact(String id)
	{
		((FeatureBinder) binder).getActivity().startActivity(
				new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(id))));
		// Answers at once with an empty response; a non-numeric id makes Long.parseLong throw
		// NumberFormatException first.
		return new Response();
	}

	/** Answers the pending pickContact. */
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		Response response = new Response();
		// The last path segment of the picked URI is taken as the contact id; a cancelled pick
		// gives an empty list.
		JsonArray contacts = resultCode == Activity.RESULT_OK
				? queryContacts(Data.CONTACT_ID + "=?", intent.getData().getLastPathSegment()) : new JsonArray();
		// Only the first contact is answered, and a picked contact with no data rows also counts
		// as no contact.
		if (contacts.size() > 0)
		{
			response.setResult(contacts.get(0));
		}
		else
		{
			// -1 covers both a cancelled pick and an empty result.
			response.setCode(-1);
			response.setError("No contact picked");
		}
		((FeatureBinder) binder).onAsyncMethodResult(callbackId, response, getCallingPageName());
		callbackId = null;
	}

	private ContentResolver getContentResolver()
	{
		// Uses the application context, so queries work without the page activity.
		return Mowbly.applicationContext.getContentResolver();
	}

	private JsonArray queryContacts(String selection, String arg)
	{
		// Columns come back in projection order and are read below by index 0 to 4; sorting by
		// CONTACT_ID keeps each contact's rows together.
		Cursor c = getContentResolver().query(Data.CONTENT_URI,
				new String[] { Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1, Data.DATA2 }, selection,
				arg == null ? null : new String[] { arg }, Data.CONTACT_ID);
		// LinkedHashMap keeps the contacts in first-seen order, which follows the CONTACT_ID sort.
		Map<String, JsonObject> contacts = new LinkedHashMap<String, JsonObject>();
		try
		{
			while (c.moveToNext())
			{
				// Each row is one data item, and a contact's first row creates its object with its
				// display name.
				JsonObject contact = contacts.get(c.getString(0));
				if (contact == null)
				{
					contact = new JsonObject();
					contact.addProperty("id", c.getString(0));
					contact.addProperty("name", c.getString(1));
					contact.add("phones", new JsonArray());
					contact.add("emails", new JsonArray());
					contacts.put(c.getString(0), contact);
				}
				// Rows of other MIME types, such as the name row, create the contact object but
				// add no entry.
				String kind = Phone.CONTENT_ITEM_TYPE.equals(c.getString(2)) ? "phones"
						: Email.CONTENT_ITEM_TYPE.equals(c.getString(2)) ? "emails" : null;
				if (kind != null)
				{
					JsonObject value = new JsonObject();
					// For phone and email rows, DATA2 holds the type and DATA1 the number or
					// address; for example, a phone row with DATA2 2 and an email row with DATA2 1
					// give one contact with phones [{type 2}] and emails [{type 1}].
					value.addProperty("type", c.getInt(4));
					value.addProperty("value", c.getString(3));
					contact.getAsJsonArray(kind).add(value);
				}
			}
		}
		finally
		{
			c.close();
		}
		JsonArray list = new JsonArray();
		for (JsonObject contact : contacts.values())
		{
			list.add(contact);
		}
		return list;
	}

	/** The column of the first raw contact whose whereColumn is value; -1 with none. */
	private long queryRawContacts(String column, String whereColumn, String value)
	{
		// Used in both directions: from contact id to raw id when saveContact looks up a contact,
		// and from raw id to contact id after an insert.
		Cursor c = getContentResolver().query(RawContacts.CONTENT_URI, new String[] { column }, whereColumn + "=?",
				new String[] { value }, null);
		try
		{
			// Only the first matching row is read, so a contact with several raw contacts has just
			// one of them edited.
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
		finally
		{
			c.close();
		}
	}

	private static void addDataInserts(ArrayList<ContentProviderOperation> ops, long rawId, String mimeType, JsonArray values)
	{
		// The null check in the loop condition makes a missing array add nothing.
		for (int i = 0; values != null && i < values.size(); i++)
		{
			JsonObject value = values.get(i).getAsJsonObject();
			JsonElement type = value.get("type");
			// A missing value throws, while a missing type becomes 0 and writes no DATA2.
			ops.add(getDataInsert(rawId, mimeType, value.get("value").getAsString(), type == null ? 0 : type.getAsInt()));
		}
	}

	/** A data row of the raw contact, or of the one inserted first in the batch when rawId is -1. */
	private static ContentProviderOperation getDataInsert(long rawId, String mimeType, String value, int type)
	{
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValue(Data.MIMETYPE, mimeType).withValue(Data.DATA1, value);
		// Type 0 is skipped, so no DATA2 column is written.
		if (type != 0)
		{
			builder.withValue(Data.DATA2, type);
		}
		// Depends on saveContact placing the raw-contact insert at index 0 of the batch.
		return (rawId == -1 ? builder.withValueBackReference(Data.RAW_CONTACT_ID, 0) : builder.withValue(Data.RAW_CONTACT_ID, rawId))
				.build();
	}
}
