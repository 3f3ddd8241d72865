/*
 * Makes an HTTP request described by the page's options object. request builds a Request from the
 * url, method, headers, timeout, params and body, executes it, and combines the status, the
 * headers and either the body text or a saved file path into one JSON result. The protected
 * getters are where url, headers, data and file path are read, and each can be overridden
 * separately. Any exception while adding params, building the body, executing or saving ends as a
 * code 0 error with its message.
 */
package com.quadaza.mowbly.android.feature;

import com.quadaza.mowbly.android.Mowbly;
import com.quadaza.mowbly.android.http.Request;
import com.quadaza.mowbly.feature.BaseFeature;
import com.quadaza.mowbly.feature.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * HTTP requests of the page. Options: url, type ("GET" or "POST"), headers {}, params {}, data (the
 * POST body), contentType (of data; "multipart/form-data" sends params as parts), timeout (ms),
 * filePath (file options: the body is saved there). Answers {status, headers, data} or
 * {status, headers, path}, with code 0 from status 400 on.
 */
public class HttpFeature extends BaseFeature
{
	public static final String NAME = "http";

	/** The credentials of the active account, for subclasses that put them in requests. */
	protected String uname, pwd;

	public HttpFeature()
	{
		super(NAME);
	}

	@Method(args = @Argument(name = "options", type = JsonObject.class), async = true)
	public Response request(JsonObject options)
	{
		String url = getUrlFromOptions(options);
		if (url == null)
		{
			// A null Response means an async call sends the page no callback.
			return null;
		}
		boolean post = options.has("type") && "POST".equalsIgnoreCase(options.get("type").getAsString());
		// The default "text/plain" applies both to the data body and to the multipart check.
		String contentType = options.has("contentType") ? options.get("contentType").getAsString() : "text/plain";
		boolean multipart = contentType.startsWith("multipart/");
		// The method code is 0 for GET, 1 for a POST without data, and 2 for a POST with data.
		Request request = Request.fromUrl(url).setMethod(!post ? 0 : options.has("data") ? 2 : 1);
		addHeadersFromOptions(request, options);
		if (options.has("timeout"))
		{
			request.setTimeout(options.get("timeout").getAsInt());
		}
		Response response = new Response();
		try
		{
			if (options.has("params"))
			{
				for (Map.Entry<String, JsonElement> entry : options.getAsJsonObject("params").entrySet())
				{
					String value = getValueForParam(entry);
					if (value == null)
						continue;
					// For a multipart POST each param becomes a text/plain part; for any other
					// request it is added as a plain param.
					if (post && multipart)
						request.addPart(entry.getKey(), getStringBody(value, "text/plain"));
					else
						request.addParam(entry.getKey(), value);
				}
			}
			if (post && options.has("data"))
			{
				// The body carries the given content type with UTF-8 as its charset, so
				// "application/json" is sent as "application/json; charset=UTF-8".
				request.setEntity(new StringEntity(getDataFromOptions(options), ContentType.create(contentType, StandardCharsets.UTF_8)));
			}
			com.quadaza.mowbly.android.http.Response httpResponse = request.execute();
			JsonObject result = new JsonObject();
			result.addProperty("status", httpResponse.getStatusCode());
			JsonObject headers = new JsonObject();
			for (Map.Entry<String, String> header : httpResponse.getHeaders().entrySet())
			{
				// One value per header name, as the response's header map gives it.
				headers.addProperty(header.getKey(), header.getValue());
			}
			result.add("headers", headers);
			if (options.has("filePath"))
			{
				File file = new File(getPathForFileOptions(options.getAsJsonObject("filePath")));
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try
				{
					// The body is streamed to the file, and the stream is closed even if writing
					// fails.
					httpResponse.writeTo(out);
				}
				finally
				{
					out.close();
				}
				result.addProperty("path", file.getAbsolutePath());
			}
			else
			{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				httpResponse.writeTo(body);
				// The body is always decoded as UTF-8, whatever charset the server declares.
				result.addProperty("data", body.toString("UTF-8"));
			}
			response.setResult(result);
			// For a status of 400 or more, the result stays filled and code 0 with an error is
			// added, so the page still sees the status and body.
			if (httpResponse.getStatusCode() >= 400)
			{
				response.setCode(0);
				response.setError("HTTP status " + httpResponse.getStatusCode());
			}
		}
		catch (Exception e)
		{
			response.setCode(0);
			// Exceptions without a message are reported by their toString.
			response.setError(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		return response;
	}

	/** The url; null stops the request with no answer. */
	protected String getUrlFromOptions(JsonObject options)
	{
		return options.get("url").getAsString();
	}

	protected void addHeadersFromOptions(Request request, JsonObject options)
	{
		if (options.get("headers") != null)
		{
			for (Map.Entry<String, JsonElement> header : options.getAsJsonObject("headers").entrySet())
			{
				request.addHeader(header.getKey(), header.getValue().getAsString());
			}
		}
	}

	protected StringBody getStringBody(String data, String contentType) throws UnsupportedEncodingException
	{
		return new StringBody(data, ContentType.create(contentType, StandardCharsets.UTF_8));
	}

	/** The text of a param; null (the param is left out) for a JSON null. */
	protected String getValueForParam(Map.Entry<String, JsonElement> entry)
	{
		JsonElement value = entry.getValue();
		// A string primitive gives its raw text and an object gives its JSON; for example, 5
		// becomes "5" and {"a":1} becomes {"a":1}.
		return value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
	}

	protected String getDataFromOptions(JsonObject options)
	{
		return options.get("data").getAsString();
	}

	protected String getPathForFileOptions(JsonObject options)
	{
		return Mowbly.getMowblyFileServiceUtil().getFileForOptions(options).getAbsolutePath();
	}
}
