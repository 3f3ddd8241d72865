/*
 * Wraps each server call the client makes as a blocking method that posts form parameters to the
 * configured service URL and turns the reply into a JSON object, a pack list, a status value or an
 * exception. Every request adds the action selector "a" plus the device id and company identifier,
 * and most also add the client space, all read from the preference service. The JSON result's
 * "code" field is checked against 103 as the success value wherever a method inspects it. Many
 * methods call checkNetworkAvailability first, so setNetworkService must run before them. Every
 * request method catches MowblySSLCertificateException, logs it and falls back to its default
 * result instead of throwing.
 */
package com.quadaza.mowbly.android.service;

import android.content.Context;

import com.quadaza.mowbly.accounts.Account;
import com.quadaza.mowbly.accounts.AuthenticationException;
import com.quadaza.mowbly.analytics.AnalyticsData;
import com.quadaza.mowbly.analytics.ClientAnalytics;
import com.quadaza.mowbly.android.EnterpriseMowbly;
import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.accounts.UserAccount;
import com.quadaza.mowbly.android.analytics.AndroidClientAnalytics;
import com.quadaza.mowbly.android.http.Request;
import com.quadaza.mowbly.android.http.Response;
import com.quadaza.mowbly.android.push.InboxMessage;
import com.quadaza.mowbly.android.push.OutboxMessage;
import com.quadaza.mowbly.android.util.MowblySSLCertificateException;
import com.quadaza.mowbly.enterprise.R;
import com.quadaza.mowbly.log.Logger;
import com.quadaza.mowbly.pack.Pack;
import com.quadaza.mowbly.policy.ClientPolicyMetadata;
import com.quadaza.mowbly.policy.ObligationEvent;
import com.quadaza.mowbly.policy.constraint.Constraint;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;

public class ApiService {

    private static final String TAG = "ApiService";
    private static final Logger logger = Logger.getLogger();
    
	/**
	 * Request parameter names shared by all calls; "a" carries the action string that tells the
	 * server which operation to run.
	 */
	private static final String PARAMETER_A = "a";
    private static final String PARAMETER_DEVICEID = "deviceid";
    private static final String PARAMETER_PASSWORD = "pwd";
    private static final String PARAMETER_USERNAME = "uname";
    private static final String PARAMETER_IDENTIFIER = "identifier";
    private static final String PARAMETER_SPACE = "space";

    /**
     * Computed once in the constructor, so every request from this instance sends the same device
     * id.
     */
    private String deviceId;
    /**
     * Source of the service URL, company identifier and client space; these are read again on each
     * call, so preference changes apply to the next request.
     */
    private EnterprisePreferenceService prefService;
    /**
     * Stays null until setNetworkService is called; any method that checks connectivity before
     * then fails with a NullPointerException.
     */
    private NetworkService networkService;
    private Context context;

    public ApiService(Context context) {
        this.context = context;
        this.deviceId = Mowbly.getAndroidUtils().getDeviceUniqueIdentifier(context);
        // The cast fails with ClassCastException if the registered preference service is not the
        // enterprise subtype.
        this.prefService = (EnterprisePreferenceService) EnterpriseMowbly.getPreferenceService();
    }

    public void setNetworkService(NetworkService ns) {
        this.networkService = ns;
    }

    /**
     * Fails fast with an IOException when the device reports no connection, before any request
     * object is built.
     */
    private void checkNetworkAvailability() throws IOException {
        if (!networkService.isConnected()) {
            throw new IOException("No Network");
        }
    }
    
    /**
     * Returns the server's JSON reply as is when the status is 200, and null for any other status
     * or a certificate failure; the caller must read the reply's code itself.
     */
    public JsonObject authenticate(String username, String password) throws IOException {
        checkNetworkAvailability();

        // Device and client details are serialized to JSON and sent under the "client" parameter
        // with the credentials.
        ClientAnalytics clientAnalytics = new AndroidClientAnalytics(context);
        String clientAnalyticsData = clientAnalytics.toJsonString();
        JsonObject asJsonObject = null;
        try {
            Response response = Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/wsvc")
                    .setMethod(1)
                    .addParam(PARAMETER_A, "verifyuser")
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace())
                    .addParam(PARAMETER_USERNAME, username)
                    .addParam(PARAMETER_PASSWORD, password)
                    .addParam("client", clientAnalyticsData)
                    .execute();
            if(response.getStatusCode() == 200){
                asJsonObject = response.getResult().getAsJsonObject();
            }
        } catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }
        return asJsonObject;
    }
    
    /**
     * Sends the current credentials with the new password as "npwd"; the reply is returned
     * unchecked on status 200, otherwise null.
     */
    public JsonObject changePassword(String username, String password, String npwd) throws IOException {
        checkNetworkAvailability();
        JsonObject asJsonObject = null;
        try {
            Response response = Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/wsvc")
                    .setMethod(1)
                    .addParam(PARAMETER_A, "changepassword")
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace())
                    .addParam(PARAMETER_USERNAME, username)
                    .addParam(PARAMETER_PASSWORD, password)
                    .addParam("npwd", npwd)
                    .execute();
            if(response.getStatusCode() == 200){
                asJsonObject = response.getResult().getAsJsonObject();
            }
        } catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }
        return asJsonObject;
    }

    /**
     * Returns the packs only when the server code is 103 and the account is still the active one;
     * an empty list, another account becoming active during the call, a non-200 status or a
     * certificate failure all yield null.
     */
    @SuppressWarnings("unchecked")
    public Vector<Pack> getAvailablePacksForAccount(UserAccount account) throws IOException, AuthenticationException {
        checkNetworkAvailability();

        Vector<Pack> packs = null;
        try {
            Response response = Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/wsvc")
                    .setMethod(1)
                    .addParam(PARAMETER_A, "packsbyuser")
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace())
                    .addParam(PARAMETER_USERNAME, account.getUsername())
                    .addParam(PARAMETER_PASSWORD, account.getPassword())
                    .execute();

            if (response.getStatusCode() == 200) {
                JsonObject result = response.getResult().getAsJsonObject();
                // Any code other than 103 is raised as an AuthenticationException carrying the
                // server's "msg" text, so a caller can tell a rejected login from an empty result.
                int code = result.get("code").getAsInt();
                if (code != 103) {
                    throw new AuthenticationException(code, result.get("msg").getAsString());
                }
                // if user is active in Account manager then only assign the result to return packs
                if (account.equals(EnterpriseMowbly.getUserAccountManager().getActiveAccount())) {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds Pack objects rather than untyped maps.
                    Type collectionType = new TypeToken<Vector<Pack>>(){}.getType();
                    packs = EnterpriseMowbly.getGson().fromJson(result.get("data"), collectionType);
                }
            }
            // An empty list is folded into null, so callers see the same value for no packs as for
            // a failed lookup.
            if (packs != null && packs.size() == 0) {
                return null;
            }
        } catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }

        return packs;
    }
    
    /**
     * Streams the pack archive into the caller's stream; the stream is written only when the reply
     * is a zip, and it is left for the caller to close.
     */
    public void downloadAccountPack(UserAccount account, Pack pack, OutputStream os) throws IOException, AuthenticationException {
        checkNetworkAvailability();
        try {
            Response response = Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/wsvc")
                    .setMethod(1)
                    .addParam(PARAMETER_A, "getpackzip")
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace())
                    .addParam("pid", pack.getPackId())
                    .addParam(PARAMETER_USERNAME, account.getUsername())
                    .addParam(PARAMETER_PASSWORD, account.getPassword())
                    .execute();

            int statusCode = response.getStatusCode();
            if (statusCode == 200) {
                String contentType = response.getEntity().getContentType().getValue();
                // A 200 reply that is not a zip is read as a JSON error, and its code is raised as
                // an AuthenticationException whatever its value.
                if (!contentType.contains("zip")) {
                    JsonObject result = response.getResult().getAsJsonObject();
                    int code = result.get("code").getAsInt();
                    throw new AuthenticationException(code, result.get("msg").getAsString());
                }
                response.writeTo(os);
            } else {
                // Any status other than 200 is raised as an IOException, for example "Server
                // returned 500".
                throw new IOException("Server returned " + statusCode);
            }
        } catch (MowblySSLCertificateException e) {
            // On a certificate failure the method returns normally and nothing has been written to
            // the stream.
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns 0 after a zip was written and the system object updated from the reply headers, and
     * -1 for a non-zip reply, a non-200 status or a certificate failure.
     */
    public int downloadSystem(com.quadaza.mowbly.system.System system, OutputStream os) throws IOException {
        checkNetworkAvailability();

        // The library name comes from an app string resource, while version and build come from
        // the system object passed in.
        String librarySystemVersion = context.getResources().getString(R.string.library_system_version);
        int status = -1;
        try {
            Response response = Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/wsvc")
                    .setMethod(1)
                    .addParam(PARAMETER_A, "library")
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace())
                    .addParam("name", librarySystemVersion)
                    .addParam("version", system.getVersion())
                    .addParam("build", system.getBuild())
                    .execute();

            if (response.getStatusCode() == 200) {
                Header contentType = response.getEntity().getContentType();
                // The content type is checked for null here, so a reply without that header is
                // treated as a failure and -1 is returned.
                if (contentType != null && contentType.getValue().contains("zip")) {
                    response.writeTo(os);
                    HashMap<String,String> headers = response.getHeaders();
                    String version = "";
                    long build = 0L;
                    long updatedOn = 0l;
                    // The headers are parsed in order and one try covers all of them, so a failure
                    // keeps whatever was set before it: if "Mowbly-build" is absent,
                    // Long.parseLong(null) throws NumberFormatException, the version is kept, and
                    // build and updatedOn stay 0.
                    try {
                        version = headers.get("Mowbly-version");
                        build = Long.parseLong(headers.get("Mowbly-build"));
                        updatedOn = Long.parseLong(headers.get("Mowbly-_modifiedon"));
                    } catch(NumberFormatException ne) {}

                    // The system fields are set even when header parsing failed partway, so 0
                    // values can reach the system object.
                    system.setUpdatedOn(updatedOn);
                    system.setDownloadedVersion(version);
                    system.setDownloadedBuild(build);
                    status = 0;
                }
            }
        } catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }

        return status;
    }
    
	/**
	 * Sends the time of the last policy update and returns the policy JSON as a string on code
	 * 103, or null when the status is not 200, the code is missing or any other code is returned;
	 * the company argument is not read.
	 */
	public String getClientPolicy(String company, ClientPolicyMetadata metadata) throws IOException {
		String cpString = null;
		try {
			Response response = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/wsvc")
					.setMethod(1)
					.addParam(PARAMETER_A, "getclientpolicy")
					.addParam(PARAMETER_DEVICEID, deviceId)
					.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("_lastdate", metadata.getUpdatedAt())
					.execute();
			if(response.getStatusCode() == 200){
				JsonObject result = response.getResult().getAsJsonObject();
				if(result.get("code") != null) {
					int code = result.get("code").getAsInt();
					if(code == 103){
						// The server's "current_time" is stored as the download time before the
						// policy is read, so the metadata is updated even if reading the policy
						// then throws.
						metadata.setDownloadedAt(result.get("current_time").getAsLong());
						JsonObject jsonob = result.get("policy").getAsJsonObject();
						cpString = jsonob.toString();
					}else if(code == 410){
						// Code 410 is raised as an IOException, unlike other non-103 codes, which
						// just give null.
						throw new IOException("Server Error");
					}
				}
			}
		} catch (MowblySSLCertificateException e) {
			logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
		}

			return cpString;
	}

    /**
     * Reports one obligation event as a JSON string in parameter "o"; the reply is not read, so
     * only connectivity, the request itself or a certificate failure can signal a problem.
     */
    public void sendObligation(ObligationEvent oe) throws IOException {
        checkNetworkAvailability();
        
        try {
            Constraint constraint = oe.getConstraint();
            Account account = oe.getAccount();
            Pack pack = oe.getPack();
  
            // A missing constraint is sent as an empty name rather than leaving the field out.
            String constraintName = constraint != null ? constraint.getName() : "";
  
            JsonObject data = new JsonObject();
            data.addProperty("policy", oe.getPolicy().getName());
            data.addProperty("constraint", constraintName);
            data.addProperty("tag", oe.getTag());
            data.addProperty("message", oe.getMessage());
            data.addProperty("description", oe.getDescription());
            data.addProperty("timestamp", oe.getTimestamp());
  
            // Account and pack fields are added only when the event has a pack; if the pack is set
            // but the account is null, the anonymous name is used in its place.
            if (pack!= null) {
                data.addProperty("account", account != null ? account.getUsername() : EnterpriseMowbly.AnonymousName);
                data.addProperty("packId", pack.getPackId());
                data.addProperty("packName", pack.getName());
                data.addProperty("space", prefService.getClientSpace());
            }
  
            Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/mobiledata")
                    .setMethod(1)
                    .addParam(PARAMETER_A, "receiveobligations")
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace())
                    .addParam("o", data.toString())
                    .execute();
        } catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }
    }

    /**
     * The analytics JSON is sent as the request body, while the three-argument addParam tags each
     * routing parameter with "GET" so it is kept apart from that body.
     */
    public void pushAnalytics(AnalyticsData analyticsData) throws IOException {
        checkNetworkAvailability();
        try {
            Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/mobiledata")
                    .setMethod(2)
                    .addParam(PARAMETER_A, "receiveanalytics", "GET")
                    .addParam(PARAMETER_DEVICEID, deviceId, "GET")
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier(), "GET")
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace(), "GET")
                    .setEntity(new StringEntity(analyticsData.toJsonString()))
                    .execute();
        } catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }
    }

    /**
     * Unregisters this device from the account on the server; a null account raises
     * NullPointerException before any network check, and the reply is ignored.
     */
    public void removeUserDevice(Account account) throws IOException {

        if (account == null) {
            throw new NullPointerException("account username cannot be null");
        }

        if (account != null) {
            try {
                // The connectivity check is inside the try here, yet its IOException is not caught
                // there and still reaches the caller.
                checkNetworkAvailability();
                String pwd = account.getPassword();
                String uname = account.getUsername();
                Request request = Request.fromUrl(prefService.getServiceUrl());
                request.setPath("/mobiledata");
                request.setMethod(1);
                request.addParam(PARAMETER_A, "removedevicefromuser");
                request.addParam(PARAMETER_DEVICEID, deviceId);
                request.addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier());
                request.addParam(PARAMETER_SPACE, prefService.getClientSpace());
                request.addParam(PARAMETER_USERNAME, uname);
                request.addParam(PARAMETER_PASSWORD, pwd);
                request.execute();
            } catch (MowblySSLCertificateException e) {
                logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Uploads the log file as a text/plain body; returns true only for status 200 with code 103,
     * and false for any other status, a missing code, a different code or a certificate failure.
     */
    public boolean pushLogs(File logsFile) throws IOException {
        boolean success = false;
        checkNetworkAvailability();
        try {
            Request request = Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/mobiledata")
                    .setMethod(2)
                    .addParam(PARAMETER_A, "receivelogs", "GET")
                    .addParam(PARAMETER_DEVICEID, deviceId, "GET")
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier(), "GET")
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace(), "GET")
                    .setEntity(new FileEntity(logsFile, "text/plain"));
            Response response = request.execute();
            if (response.getStatusCode() == 200) {
                JsonObject result = response.getResult().getAsJsonObject();
                if (result.get("code") != null) {
                    int code = result.get("code").getAsInt();
                    if (code == 103) {
                        success = true;
                    }
                }
            }
        } catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }
        return success;
    }

    /**
     * Registers the push registration id with the server together with the device details; there
     * is no connectivity check, so a missing network shows up as the request's own failure.
     */
    public void sendPushNotificationRegistrationId(String registrationId) throws IOException {
        ClientAnalytics clientAnalytics = new AndroidClientAnalytics(context);
        String clientAnalyticsData = clientAnalytics.toJsonString();

        try {
            Response response = Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/mobiledata")
                    .setMethod(1)
                    .addParam(PARAMETER_A, "registerdevice")
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace())
                    .addParam("client", clientAnalyticsData)
                    .addParam("registrationid", registrationId)
                    .execute();
            int statusCode = response.getStatusCode();
            // Only the status is checked, and the reply body is ignored; any status other than 200
            // is raised as an IOException.
            if (statusCode != 200) {
                throw new IOException("Server returned " + statusCode);
            }
        } catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }
    }

    /**
     * Tells the server which inbox messages were received by sending their ids as a JSON array
     * string, for example ids 5 and 9 become "[5,9]"; an empty list sends "[]".
     */
    public void sendAccountInboxMessagesAcknowledgement(UserAccount activeAccount, List<InboxMessage> messages) throws IOException {
        JsonArray ids = new JsonArray();
        for (InboxMessage message : messages) {
            ids.add(new JsonPrimitive(message.getId()));
        }
        try {
            Response response = Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/mobiledata")
                    .setMethod(1)
                    .addParam(PARAMETER_A, "pushnotificationsacknowledgement")
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace())
                    .addParam("ids", ids.toString())
                    .addParam(PARAMETER_USERNAME, activeAccount.getUsername())
                    .addParam(PARAMETER_PASSWORD, activeAccount.getPassword())
                    .execute();

            int statusCode = response.getStatusCode();
            if (statusCode != 200) {
                throw new IOException("Server returned " + statusCode);
            }
        } catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }
    }

    /**
     * Uploads queued outbox messages for the account; each message is turned into an object with
     * short keys such as "u" for the account name and "m" for the message text, and the array is
     * sent as one string parameter.
     */
    public void syncAccountOutboxMessages(UserAccount account, List<OutboxMessage> messages) throws IOException {
        JsonArray notifications = new JsonArray();
        for (OutboxMessage message : messages) {
            JsonObject notification = new JsonObject();
            notification.addProperty("u", message.getAccountName());
            notification.addProperty("a", message.getAction());
            notification.addProperty("s", message.getSpace());
            notification.addProperty("p", message.getPackName());
            notification.addProperty("d", message.getData());
            notification.addProperty("us", message.getUsers());
            notification.addProperty("rs", message.getRoles());
            notification.addProperty("t", message.getTitle());
            notification.addProperty("m", message.getMessage());
            notifications.add(notification);
        }
        try {
            Response response = Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/mobiledata")
                    .setMethod(1)
                    .addParam(PARAMETER_A, "userpushnotification")
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace())
                    .addParam("notifications", notifications.toString())
                    .addParam(PARAMETER_USERNAME, account.getUsername())
                    .addParam(PARAMETER_PASSWORD, account.getPassword())
                    .execute();

            int statusCode = response.getStatusCode();
            if (statusCode != 200) {
                throw new IOException("Server returned " + statusCode);
            }
        } catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }
    }

    /**
     * Status 200 with code 103 returns the parsed messages, status 200 with no code returns an
     * empty list, any other code or a certificate failure returns null, and any status other than
     * 200 raises an IOException.
     */
    public List<InboxMessage> getAccountNotifications(UserAccount account) throws IOException {
        ArrayList<InboxMessage> returnMessages = null;
        try {
            Response response = Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/mobiledata")
                    .setMethod(1)
                    .addParam(PARAMETER_A, "getnotificationsbyusername")
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace())
                    .addParam("username", account.getUsername())
                    .addParam(PARAMETER_USERNAME, account.getUsername())
                    .addParam(PARAMETER_PASSWORD, account.getPassword())
                    .execute();

            int statusCode = response.getStatusCode();
            if (statusCode == 200) {
                // The list is created before the code is checked, which is why a reply without a
                // code field returns an empty list rather than null.
                returnMessages = new ArrayList<InboxMessage>();
                JsonObject results = response.getResult().getAsJsonObject();
                if (results.get("code") != null) {
                    int code = results.get("code").getAsInt();
                    if (code == 103) {
                        JsonArray jsonArray = results.get("data").getAsJsonArray();
                        Iterator<JsonElement> messagesIterator = jsonArray.iterator();
                        while (messagesIterator.hasNext()) {
                            JsonObject messageJson = messagesIterator.next().getAsJsonObject();
                            InboxMessage message = new InboxMessage();
                            // The "id" and "a" fields are read without a null check, so a JSON
                            // null in either of them throws; the other fields fall back to "" or 0
                            // when they are JSON null.
                            message.setId(messageJson.get("id").getAsLong());
                            message.setAction(messageJson.get("a").getAsInt());
                            JsonElement je = messageJson.get("u");
                            message.setAccountName(!(je instanceof JsonNull) ? je.getAsString() : "");
                            je = messageJson.get("s");
                            message.setSpace(!(je instanceof JsonNull) ? je.getAsInt() : 0);
                            je = messageJson.get("p");
                            message.setPackId(!(je instanceof JsonNull) ? je.getAsLong() : 0l);
                            je = messageJson.get("d");
                            message.setData(!(je instanceof JsonNull) ? je.getAsString() : "");
                            je = messageJson.get("t");
                            message.setTitle(!(je instanceof JsonNull) ? je.getAsString() : "");
                            je = messageJson.get("m");
                            message.setMessage(!(je instanceof JsonNull) ? je.getAsString() : "");
                            returnMessages.add(message);
                        }
                    } else {
                        // A non-103 code throws away the list built so far and returns null
                        // instead.
                        returnMessages = null;
                    }
                }
            } else {
                throw new IOException("Server returned " + statusCode);
            }
        } catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
            returnMessages = null;
        }
        return returnMessages;
    }

    /**
     * Sends the PIN together with the caller's attempt count and returns the reply unchecked on
     * status 200, otherwise null; no space parameter is sent to this service.
     */
    public JsonObject verifyPin(String userName, String password, String pin, int attemptCount) throws IOException{
    	JsonObject object = null;
    	try{
    		Response response = Request.fromUrl(prefService.getServiceUrl())
    				.setPath("/userservice")
    				.setMethod(1)
    				.addParam(PARAMETER_A, "verifypin")
                    .addParam(PARAMETER_USERNAME, userName)
                    .addParam(PARAMETER_PASSWORD, password)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam("pin", pin)
                    .addParam("attemptcount", attemptCount)
                    .execute();

    		if(response.getStatusCode() == 200){
                object = response.getResult().getAsJsonObject();
            }    		
    	} catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }
    	return object;
    }
    
    /**
     * Codes 103, 529 and 0 return the full reply; code 410 raises an IOException; any other code,
     * a missing code, a non-200 status or a certificate failure returns null.
     */
    public JsonObject synchronizePin(String userName, String password, String pin) throws IOException{
    	JsonObject object = null;
    	try{
    		Response response = Request.fromUrl(prefService.getServiceUrl())
    				.setPath("/userservice")
    				.setMethod(1)
    				.addParam(PARAMETER_A, "synchronizepin")
                    .addParam(PARAMETER_USERNAME, userName)
                    .addParam(PARAMETER_PASSWORD, password)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam("pin", pin)
                    .addParam("status", 3)
                    .execute();

    		if(response.getStatusCode() == 200){
    			JsonObject result = response.getResult().getAsJsonObject();
    			if(result.get("code") != null) {
    				int code = result.get("code").getAsInt();
    				if(code == 103 || code == 529 || code == 0){
    					return result;
    				}else if(code == 410){
    					throw new IOException("Server Error");
    				}
    			}

    		}

    	} catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }
    	return object;    	
    }
    
    /**
     * Same credential request as authenticate but with the "synchronizeuser" action and no client
     * details; the reply is returned unchecked on status 200.
     */
    public JsonObject synchronizeUser(String username, String password) throws IOException {
        checkNetworkAvailability();
        JsonObject asJsonObject = null;
        try {
            Response response = Request.fromUrl(prefService.getServiceUrl())
                    .setPath("/wsvc")
                    .setMethod(1)
                    .addParam(PARAMETER_A, "synchronizeuser")
                    .addParam(PARAMETER_DEVICEID, deviceId)
                    .addParam(PARAMETER_IDENTIFIER, prefService.getCompanyIdentifier())
                    .addParam(PARAMETER_SPACE, prefService.getClientSpace())
                    .addParam(PARAMETER_USERNAME, username)
                    .addParam(PARAMETER_PASSWORD, password)
                    .execute();
            if(response.getStatusCode() == 200){
                asJsonObject = response.getResult().getAsJsonObject();
            }
        } catch (MowblySSLCertificateException e) {
            logger.error(TAG, "Could not authorize connection to server. " + e.getLocalizedMessage());
        }
        return asJsonObject;
    }

	/**
	 * Registers a new PIN for the user under "pin" and returns the reply unchecked on status 200,
	 * otherwise null; the credentials come after the PIN in the argument list.
	 */
	public JsonObject createPin(String pinValue, String username,
			String password) throws IOException {
		checkNetworkAvailability();
		JsonObject object = null;
		try {
			Response response = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/userservice")
					.setMethod(1)
					.addParam(PARAMETER_A, "createpin")
					.addParam(PARAMETER_USERNAME, username)
					.addParam(PARAMETER_PASSWORD, password)
					.addParam(PARAMETER_IDENTIFIER,
							prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("pin", pinValue)
					.execute();
			if (response.getStatusCode() == 200) {
				object = response.getResult().getAsJsonObject();
			}
		} catch (MowblySSLCertificateException e) {
			logger.error(TAG, "Could not authorize connection to server. "
					+ e.getLocalizedMessage());
		}
		return object;
	}

	/**
	 * Same flow as createPin, but the PIN goes under "newpin" with the "resetpin" action, so the
	 * two methods cannot be swapped just by changing the action string.
	 */
	public JsonObject resetPin(String pinValue, String username,
			String password) throws IOException {
		checkNetworkAvailability();
		JsonObject object = null;
		try {
			Response response = Request.fromUrl(prefService.getServiceUrl())
					.setPath("/userservice")
					.setMethod(1)
					.addParam(PARAMETER_A, "resetpin")
					.addParam(PARAMETER_USERNAME, username)
					.addParam(PARAMETER_PASSWORD, password)
					.addParam(PARAMETER_IDENTIFIER,
							prefService.getCompanyIdentifier())
					.addParam(PARAMETER_SPACE, prefService.getClientSpace())
					.addParam("newpin", pinValue)
					.execute();
			if (response.getStatusCode() == 200) {
				object = response.getResult().getAsJsonObject();
			}
		} catch (MowblySSLCertificateException e) {
			logger.error(TAG, "Could not authorize connection to server. "
					+ e.getLocalizedMessage());
		}
		return object;
	}
}
