/*
 * Gives page scripts SQLite access. openDatabase resolves a name and storage level to a file
 * through the file service util, opens that file with a helper and answers a fresh random id.
 * executeQuery and executeUpdate look the helper up by that id on every later call. The helpers
 * map is the only state shared between calls, and an id missing from it answers a "Database not
 * open" error. Rows come back as JSON objects keyed by column name, with values typed from the
 * cursor, and every bound argument is passed as text.
 */
package com.quadaza.mowbly.android.feature;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Base64;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SQLite databases of the page, opened by name and storage level and then used by the id that
 * openDatabase answers.
 */
public class DatabaseFeature extends BaseFeature
{
	public static final String NAME = "database";

	/**
	 * Keyed by the random UUID strings that openDatabase answers. It is a concurrent map because
	 * async methods run on the binder's executor threads.
	 */
	private final Map<String, DatabaseHelper> helpers = new ConcurrentHashMap<String, DatabaseHelper>();

	public DatabaseFeature()
	{
		super(NAME);
	}

	/** Opens (creating if needed) the database and answers its id. The password is not used. */
	@Method(args = { @Argument(name = "name", type = String.class), @Argument(name = "storageLevel", type = int.class),
			@Argument(name = "version", type = int.class), @Argument(name = "password", type = String.class) }, async = true)
	public Response openDatabase(String name, int storageLevel, int version, String password)
	{
		File file = new File(getPath(name, storageLevel));
		// SQLite cannot create the file unless its directory exists, so the parent directories are
		// made first.
		file.getParentFile().mkdirs();
		// SQLiteOpenHelper rejects versions below 1, so a version of 0 or a negative one is raised
		// to 1.
		DatabaseHelper helper = new DatabaseHelper(Mowbly.applicationContext, file.getAbsolutePath(), Math.max(version, 1));
		// Opens or creates the file now, so a bad path or open failure throws here and reaches the
		// page as an error from openDatabase, not on the first query.
		helper.getWritableDatabase();
		// Every call makes a new helper and a new id, even for the same name, so opening one file
		// twice gives two ids.
		String uuid = UUID.randomUUID().toString();
		helpers.put(uuid, helper);
		Response response = new Response();
		response.setResult(uuid);
		return response;
	}

	/** Answers the rows of the query as [{column: value}]. */
	@Method(args = { @Argument(name = "id", type = String.class), @Argument(name = "query", type = String.class),
			@Argument(name = "args", type = JsonArray.class) }, async = true)
	public Response executeQuery(String id, String query, JsonArray args)
	{
		// An id that was never answered by openDatabase ends here with code 0 instead of a lookup
		// failure.
		if (!helpers.containsKey(id))
			return notOpen();
		DatabaseHelper helper = getDatabaseHelper(id);
		if (helper == null)
			return null;
		// With no args, toStrings gives an empty array, so a query without placeholders still
		// works.
		Cursor cursor = helper.getWritableDatabase().rawQuery(query, toStrings(args));
		JsonArray rows = new JsonArray();
		try
		{
			while (cursor.moveToNext())
			{
				JsonObject row = new JsonObject();
				for (int i = 0; i < cursor.getColumnCount(); i++)
				{
					// JsonObject.add replaces an existing key, so when two result columns share a
					// name, the later column's value is kept.
					row.add(cursor.getColumnName(i), getValue(cursor, i));
				}
				rows.add(row);
			}
		}
		finally
		{
			// Closes the cursor even when reading a row throws, so the error reaches the page
			// without leaking the cursor.
			cursor.close();
		}
		Response response = new Response();
		response.setResult(rows);
		return response;
	}

	/** Runs one statement and answers the number of rows it changed. */
	@Method(args = { @Argument(name = "id", type = String.class), @Argument(name = "query", type = String.class),
			@Argument(name = "args", type = JsonArray.class) }, async = true)
	public Response executeUpdate(String id, String query, JsonArray args)
	{
		if (!helpers.containsKey(id))
			return notOpen();
		DatabaseHelper helper = getDatabaseHelper(id);
		if (helper == null)
			return null;
		SQLiteStatement statement = helper.getWritableDatabase().compileStatement(query);
		try
		{
			// Every argument is bound as text, and SQLite then applies its own type affinity to
			// each value.
			statement.bindAllArgsAsStrings(toStrings(args));
			Response response = new Response();
			// Answers the count of rows that an UPDATE or DELETE changed.
			response.setResult(statement.executeUpdateDelete());
			return response;
		}
		finally
		{
			statement.close();
		}
	}

	protected String getPath(String name, int storageLevel)
	{
		JsonObject options = new JsonObject();
		options.addProperty("path", name);
		options.addProperty("level", storageLevel);
		return Mowbly.getMowblyFileServiceUtil().getFileForOptions(options).getAbsolutePath();
	}

	protected DatabaseHelper getDatabaseHelper(String uuid)
	{
		return helpers.get(uuid);
	}

	private static Response notOpen()
	{
		Response response = new Response();
		response.setCode(0);
		response.setError("Database not open");
		return response;
	}

	private static String[] toStrings(JsonArray args)
	{
		// A null array yields zero values, and the loop is then skipped.
		String[] values = new String[args == null ? 0 : args.size()];
		for (int i = 0; i < values.length; i++)
		{
			JsonElement e = args.get(i);
			// Primitives give their plain text and objects or arrays give JSON text; for example,
			// 5 becomes "5", "a" becomes "a", and [1,2] becomes "[1,2]".
			values[i] = e.isJsonPrimitive() ? e.getAsString() : e.toString();
		}
		return values;
	}

	private static JsonElement getValue(Cursor cursor, int i)
	{
		// Each column keeps its SQLite storage type: NULL becomes JSON null, INTEGER becomes a
		// long, and FLOAT becomes a double.
		switch (cursor.getType(i))
		{
			case Cursor.FIELD_TYPE_NULL:
				return JsonNull.INSTANCE;
			case Cursor.FIELD_TYPE_INTEGER:
				return new JsonPrimitive(cursor.getLong(i));
			case Cursor.FIELD_TYPE_FLOAT:
				return new JsonPrimitive(cursor.getDouble(i));
			case Cursor.FIELD_TYPE_BLOB:
				// Blobs become Base64 text with NO_WRAP, so the string contains no line breaks.
				return new JsonPrimitive(Base64.encodeToString(cursor.getBlob(i), Base64.NO_WRAP));
			default:
				return new JsonPrimitive(cursor.getString(i));
		}
	}

	/** Opens the database at an absolute path; the schema is the page's business. */
	public static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context, String path, int version)
		{
			// The path is absolute, so SQLiteOpenHelper opens it as given rather than under the
			// app's databases directory; the null means the default cursor factory.
			super(context, path, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}

		/** The size of the database file in bytes. */
		public long getDatabaseSize()
		{
			// getDatabaseName returns the absolute path passed to the constructor, so this File
			// points at the database file itself.
			return new File(getDatabaseName()).length();
		}
	}
}
