/*
 * Converts a BackgroundJSTask to and from a Gson JSON object so tasks can be stored and rebuilt.
 * serialize writes every property under the BackgroundJSTask property-name constants. deserialize
 * reads the same keys back: it first creates the task by name, then applies each other key only
 * when that key is present.
 */
package com.quadaza.mowbly.android.background;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements both Gson interfaces so that one instance can handle both directions. The two methods
 * must agree on the keys and on the form of each value, or a saved task will not come back the
 * same.
 */
public class BackgroundJSTaskAdapter implements JsonSerializer<BackgroundJSTask>, JsonDeserializer<BackgroundJSTask>
{

	@Override
	public JsonElement serialize(BackgroundJSTask task, Type type, JsonSerializationContext context)
	{
		JsonObject jTask = new JsonObject();
        jTask.addProperty(BackgroundJSTask.PROPERTY_NAME, task.getName());
        jTask.addProperty(BackgroundJSTask.PROPERTY_INTERVAL, task.getInterval());
        jTask.addProperty(BackgroundJSTask.PROPERTY_LAST_EXECUTED, task.getLastExecutedAt());
        // The script lists are handed to the context, which writes them as JSON arrays.
        // deserialize reads each element back with getAsString, so only lists of strings survive a
        // round trip.
        jTask.add(BackgroundJSTask.PROPERTY_SYSTEM_SCRIPTS, context.serialize(task.getSystemScripts()));
        jTask.add(BackgroundJSTask.PROPERTY_PACK_SCRIPTS, context.serialize(task.getPackScripts()));
        // The level is stored as its int value rather than its enum name, and deserialize turns it
        // back into a Level with Level.fromInt.
        jTask.addProperty(BackgroundJSTask.PROPERTY_LEVEL, task.getLevel().value);
        jTask.addProperty(BackgroundJSTask.PROPERTY_RUN_IN_BACKGROUND, task.shouldRunOnlyInBackground());
        jTask.addProperty(BackgroundJSTask.PROPERTY_IS_LONG_RUNNING, task.isLongRunning());
        jTask.addProperty(BackgroundJSTask.PROPERTY_REQUEST_CODE, task.getRequestCode());
		return jTask;
	}

	@Override
	public BackgroundJSTask deserialize(JsonElement json, Type type,
			JsonDeserializationContext context) throws JsonParseException
	{
		JsonObject jTask = json.getAsJsonObject();
        // The name is the only key read without a presence check. Every other field keeps whatever
        // forName gives it unless its key exists, so partial JSON still yields a task.
        BackgroundJSTask task = BackgroundJSTask.forName(jTask.get(BackgroundJSTask.PROPERTY_NAME).getAsString());

        JsonElement jInterval = jTask.get(BackgroundJSTask.PROPERTY_INTERVAL);
        if (jInterval != null) {
            task.setInterval(jInterval.getAsInt());
        }

        JsonElement jLastExecuted = jTask.get(BackgroundJSTask.PROPERTY_LAST_EXECUTED);
        if (jLastExecuted != null) {
            task.setLastExecutedAt(jLastExecuted.getAsLong());
        }

        JsonElement jSystemScripts = jTask.get(BackgroundJSTask.PROPERTY_SYSTEM_SCRIPTS);
        if (jSystemScripts != null) {
            // Builds a new list with one string per array element. An empty array sets an empty
            // list instead of leaving the task's list unchanged.
            ArrayList<String> systemScripts = new ArrayList<String>();
            JsonArray scripts = jSystemScripts.getAsJsonArray();
            Iterator<JsonElement> scriptsIterator = scripts.iterator();
            while (scriptsIterator.hasNext()) {
                systemScripts.add(scriptsIterator.next().getAsString());
            }
            task.setSystemScripts(systemScripts);
        }

        JsonElement jPackScripts = jTask.get(BackgroundJSTask.PROPERTY_PACK_SCRIPTS);
        if (jPackScripts != null) {
            ArrayList<String> packScripts = new ArrayList<String>();
            JsonArray scripts = jPackScripts.getAsJsonArray();
            Iterator<JsonElement> scriptsIterator = scripts.iterator();
            while (scriptsIterator.hasNext()) {
                packScripts.add(scriptsIterator.next().getAsString());
            }
            task.setPackScripts(packScripts);
        }

        JsonElement jLevel = jTask.get(BackgroundJSTask.PROPERTY_LEVEL);
        if (jLevel != null) {
            task.setLevel(BackgroundJSTask.Level.fromInt(jLevel.getAsInt()));
        }

        JsonElement jRunOnlyInBackground = jTask.get(BackgroundJSTask.PROPERTY_RUN_IN_BACKGROUND);
        if (jRunOnlyInBackground != null) {
            task.setRunOnlyInBackground(jRunOnlyInBackground.getAsBoolean());
        }

        JsonElement jIsLongRunning = jTask.get(BackgroundJSTask.PROPERTY_IS_LONG_RUNNING);
        if (jIsLongRunning != null) {
            task.setIsLongRunning(jIsLongRunning.getAsBoolean());
        }

        JsonElement jRequestCode = jTask.get(BackgroundJSTask.PROPERTY_REQUEST_CODE);
        if (jRequestCode != null) {
            task.setRequestCode(jRequestCode.getAsInt());
        }

		return task;
	}
	
}
