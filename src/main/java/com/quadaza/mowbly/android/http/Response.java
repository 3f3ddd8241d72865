/*
 * Holds one HTTP response together with the client that produced it. Status, entity and headers
 * can be read any number of times without touching the body. getResult or writeTo then consumes
 * the body and closes the client, which also closes the connection. Until one of them runs, the
 * client stays open.
 */
package com.quadaza.mowbly.android.http;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The answer to a Request. The body stays unread until getResult or writeTo reads it (either one,
 * once), so the entity's headers can be checked first; reading it closes the connection.
 */
public class Response {
	private final CloseableHttpClient client;
	private final HttpResponse response;
	/**
	 * Cached parse; stays null until getResult has succeeded once.
	 */
	private JsonElement result;

	Response(CloseableHttpClient client, HttpResponse response) {
		this.client = client;
		this.response = response;
	}

	public int getStatusCode() {
		return response.getStatusLine().getStatusCode();
	}

	public HttpEntity getEntity() {
		return response.getEntity();
	}

	/** Header name to value, names as the server wrote them; a repeated header keeps its last value. */
	public HashMap<String, String> getHeaders() {
		HashMap<String, String> headers = new HashMap<String, String>();
		for (Header h : response.getAllHeaders()) {
			headers.put(h.getName(), h.getValue());
		}
		return headers;
	}

	/** The body parsed as JSON (JsonNull when there is none). */
	public JsonElement getResult() throws IOException {
		// After the first success, the cached element is returned without touching the closed
		// client.
		if (result == null) {
			try {
				HttpEntity entity = getEntity();
				// A missing entity parses as an empty string, which gives JsonNull. Invalid JSON
				// throws the parser's runtime exception once the finally has closed the client.
				result = JsonParser.parseString(entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8));
			} finally {
				// Closes even when reading or parsing fails, so a failed call still releases the
				// connection.
				client.close();
			}
		}
		return result;
	}

	/** Streams the body into os, which stays open. */
	public void writeTo(OutputStream os) throws IOException {
		try {
			if (getEntity() != null) {
				getEntity().writeTo(os);
			}
		} finally {
			client.close();
		}
	}
}
