/*
 * Describes how an in-app page is opened: its name, URL, parent, callback id, URL patterns,
 * display flags and a delay. The flags and patterns can be set one by one or all at once from a
 * JSON configuration through setConfiguration. Parceling writes only the plain fields, the delay
 * and the configuration text; reading back reapplies that configuration, so patterns and flags
 * come back only as the configuration holds them, and otherwise as their defaults.
 */
package com.quadaza.mowbly.android.page;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class InAppPage implements Parcelable {

    protected String name;
    protected String url;
    protected String parent;
    protected String callbackId = null;
    protected JsonObject configuration = null;
    /**
     * Starts as an empty array rather than null, so getPatterns is usable before any configuration
     * is applied.
     */
    protected JsonArray patterns = new JsonArray();
    protected boolean navigation = false;
    protected boolean addressBar = false;
    protected boolean openInBrowser = false;
    protected boolean clearCache = false;
    /**
     * Defaults to 0 and changes only through setDelay or a "delay" key in a configuration.
     */
    protected int delay;

    public InAppPage() {
    }

    public InAppPage(String name, String url) {
        setName(name);
        setUrl(url);
    }

    public String getName() {
        return name;
    }

    public InAppPage setName(String name) {
        this.name = name;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public InAppPage setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getParent() {
        return parent;
    }

    public InAppPage setParent(String parent) {
        this.parent = parent;
        return this;
    }

    public JsonArray getPatterns() {
        return patterns;
    }

    public InAppPage setPatterns(JsonArray patterns) {
        this.patterns = patterns;
        return this;
    }

    public boolean isNavigation() {
        return navigation;
    }

    public InAppPage setNavigation(boolean navigation) {
        this.navigation = navigation;
        return this;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Returns the same value as getDelay.
     */
    public int isDelay() {
        return delay;
    }

    public InAppPage setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    public boolean isAddressBar() {
        return addressBar;
    }

    public InAppPage setAddressBar(boolean addressBar) {
        this.addressBar = addressBar;
        return this;
    }

    public boolean isOpenInBrowser() {
        return openInBrowser;
    }

    public InAppPage setOpenInBrowser(boolean openInBrowser) {
        this.openInBrowser = openInBrowser;
        return this;
    }

    public boolean isClearCache() {
        return clearCache;
    }

    /**
     * Unlike the other setters this returns void, so it cannot be chained.
     */
    public void setClearCache(boolean clearCache) {
        this.clearCache = clearCache;
    }

    public JsonObject getConfiguration() {
        return configuration;
    }

    public InAppPage setConfiguration(JsonObject configuration) {
        // A null configuration changes nothing, including the stored configuration object.
        if (configuration != null) {
            this.configuration = configuration;
            // The five keys patterns, navigation, addressBar, openInBrowser and clearCache are
            // required: a missing key makes get return null and the next call throw
            // NullPointerException, and a value of the wrong JSON type also throws. The
            // configuration field is assigned first, so a failure here leaves it set while later
            // flags keep their old values.
            this.patterns = configuration.get("patterns").getAsJsonArray();
            this.navigation = configuration.get("navigation").getAsBoolean();
            this.addressBar = configuration.get("addressBar").getAsBoolean();
            this.openInBrowser = configuration.get("openInBrowser").getAsBoolean();
            this.clearCache = configuration.get("clearCache").getAsBoolean();
            // Delay is optional; without the key the current delay is kept.
            if (configuration.has("delay")) {
                delay = configuration.get("delay").getAsInt();
            }
        }
        return this;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public InAppPage setCallbackId(String callbackId) {
        this.callbackId = callbackId;
        return this;
    }

    /**
     * Reads in the same order as writeToParcel. The configuration string, when there is one, is
     * parsed and reapplied, which restores patterns and the flags without parceling them. Delay is
     * set first, so a delay key in the configuration replaces it.
     */
    protected InAppPage(Parcel in) {
        setName(in.readString());
        setUrl(in.readString());
        setParent(in.readString());
        setCallbackId(in.readString());
        setDelay(in.readInt());

        // A configuration string that is not valid JSON, or is not a JSON object, makes
        // unparceling throw.
        JsonParser parser = new JsonParser();
        String configuration = in.readString();
        setConfiguration(configuration == null ? null : parser.parse(configuration).getAsJsonObject());
    }

    public static final Parcelable.Creator<InAppPage> CREATOR
            = new Parcelable.Creator<InAppPage>() {
        public InAppPage createFromParcel(final Parcel in) {
            return new InAppPage(in);
        }

        public InAppPage[] newArray(final int size) {
            return new InAppPage[size];
        }
    };

    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    public void writeToParcel(final Parcel out, final int flags) {
        // This order must match the Parcel constructor: name, url, parent, callbackId, delay, then
        // the configuration string.
        out.writeString(name);
        out.writeString(url);
        out.writeString(parent);
        out.writeString(callbackId);
        out.writeInt(delay);
        // Flags and patterns are not written; they come back from this configuration string, if any.
        out.writeString(configuration == null ? null : configuration.toString());
    }
}
