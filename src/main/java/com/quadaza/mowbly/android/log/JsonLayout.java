/*
 * Formats log events as single-line JSON objects, each followed by a comma, so appended entries
 * form comma-separated records; no content type, header or footer is supplied.
 */
package com.quadaza.mowbly.android.log;

import com.quadaza.mowbly.log.EnterpriseLogEvent;
import com.quadaza.mowbly.log.LogEvent;
import com.quadaza.mowbly.log.layout.Layout;
import com.google.gson.JsonObject;

public class JsonLayout implements Layout {

    @Override
    public String format(LogEvent logEvent) {
        JsonObject log = new JsonObject();
        // Only EnterpriseLogEvent is accepted; any other LogEvent type throws ClassCastException
        // here.
        EnterpriseLogEvent elog = (EnterpriseLogEvent) logEvent;
        log.addProperty("type", elog.getType());
        log.addProperty("level", elog.getLevel().toString());
        log.addProperty("tag", elog.getTag());
        log.addProperty("message", elog.getMessage());
        log.addProperty("username", elog.getUsername());
        log.addProperty("space", elog.getSpace());
        log.addProperty("timestamp", elog.getTimestamp());
        log.addProperty("pack", elog.getPack());
        // Null fields such as a missing username or space are added as JSON null by Gson.
        return log.toString() + ",";
    }

    @Override
    public String getContentType() {
        return null;
    }

    @Override
    public String getHeader() {
        return null;
    }

    @Override
    public String getFooter() {
        return null;
    }
}
