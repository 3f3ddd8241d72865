/*
 * Builder for a single HTTP exchange. The fluent setters only record url, path, method, params,
 * parts, headers, entity and timeout; nothing is sent until execute. execute turns that state into
 * the final URI and request, then creates a fresh client for the call with its own
 * single-connection manager, TLS sockets and Basic, Digest and NTLM authentication. The client
 * passes to the returned Response, which closes it once the body is read; if sending fails,
 * execute closes it itself.
 */
package com.quadaza.mowbly.android.http;

import com.quadaza.mowbly.android.util.MowblySSLCertificateException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * An HTTP call built step by step. Methods: 0 GET, every param in the query string; 1 POST, the
 * params url-encoded in the body (multipart when a part was added); 2 POST of the entity given to
 * setEntity, the params in the query string. Params added with the type "GET" always go in the
 * query string.
 */
public class Request {
	private final String url;
	private String path = "";
	/**
	 * Defaults to 0, so a Request without setMethod is sent as a GET.
	 */
	private int method;
	private final List<NameValuePair> query = new ArrayList<NameValuePair>();
	private final List<NameValuePair> params = new ArrayList<NameValuePair>();
	/**
	 * Insertion-ordered, so multipart parts go out in the order they were added. Adding a name
	 * again replaces its part but keeps the first position.
	 */
	private final Map<String, ContentBody> parts = new LinkedHashMap<String, ContentBody>();
	/**
	 * Kept as a list rather than a map, so the same header name can be added several times and
	 * each one is sent.
	 */
	private final List<NameValuePair> headers = new ArrayList<NameValuePair>();
	private HttpEntity entity;
	/**
	 * 0, the default, leaves the client's own timeouts in place.
	 */
	private int timeout;

	private Request(String url) {
		this.url = url;
	}

	public static Request fromUrl(String url) {
		return new Request(url);
	}

	/** Appended to the url given to fromUrl. */
	public Request setPath(String path) {
		this.path = path;
		return this;
	}

	public Request setMethod(int method) {
		this.method = method;
		return this;
	}

	public Request addParam(String name, String value) {
		return addParam(name, value, null);
	}

	public Request addParam(String name, long value) {
		return addParam(name, String.valueOf(value), null);
	}

	/**
	 * Any type other than exactly "GET", null included, files the param in params.
	 */
	public Request addParam(String name, String value, String type) {
		("GET".equals(type) ? query : params).add(new BasicNameValuePair(name, value));
		return this;
	}

	/** A multipart body part, sent by method 1. */
	public Request addPart(String name, ContentBody body) {
		parts.put(name, body);
		return this;
	}

	public Request addHeader(String name, String value) {
		headers.add(new BasicNameValuePair(name, value));
		return this;
	}

	/** The body of method 2. */
	public Request setEntity(HttpEntity entity) {
		this.entity = entity;
		return this;
	}

	/** Connect and read timeout in milliseconds; 0 waits for ever. */
	public Request setTimeout(int millis) {
		timeout = millis;
		return this;
	}

	/**
	 * Sends the request. The Response reads the body only when asked, and closes the connection
	 * then.
	 */
	public Response execute() throws IOException, MowblySSLCertificateException {
		// Copied so that execute leaves query unchanged and the same Request can be executed
		// again.
		List<NameValuePair> q = new ArrayList<NameValuePair>(query);
		// Method 1 sends params in the body, so only the other methods append them to the query
		// string.
		if (method != 1) {
			q.addAll(params);
		}
		String uri = url + path;
		if (!q.isEmpty()) {
			uri += (uri.contains("?") ? "&" : "?") + URLEncodedUtils.format(q, StandardCharsets.UTF_8);
		}
		HttpRequestBase request;
		if (method == 0) {
			request = new HttpGet(uri);
		} else {
			HttpPost post = new HttpPost(uri);
			// Method 2 posts entity exactly as given. Any other non-zero method gets the form body
			// built from params and parts.
			post.setEntity(method == 2 ? entity : formEntity());
			request = post;
		}
		for (NameValuePair h : headers) {
			request.addHeader(h.getName(), h.getValue());
		}
		// The same value applies to the connect and socket read timeouts. For example, 5000 waits
		// up to five seconds for each.
		if (timeout > 0) {
			request.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
		}
		// One factory per execute; the NTLM provider below asks it for a scheme through
		// newInstance(null).
		final NTLMSchemeFactory ntlm = new NTLMSchemeFactory();
		// A single-connection manager is enough because each client serves only this one request.
		CloseableHttpClient client = HttpClientBuilder.create()
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory())
						.register("https", new TlsSocketFactory())
						.build()))
				.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider>create()
						.register(AuthSchemes.BASIC, new BasicSchemeFactory())
						.register(AuthSchemes.DIGEST, new DigestSchemeFactory())
						.register(AuthSchemes.NTLM, context -> ntlm.newInstance(null))
						.build())
				.build();
		try {
			// On success the client is not closed here, because the Response now owns it.
			return new Response(client, client.execute(request));
		} catch (SSLException e) {
			client.close();
			throw new MowblySSLCertificateException(e);
		} catch (IOException e) {
			client.close();
			throw e;
		}
	}

	/**
	 * Without parts, params become a url-encoded UTF-8 form body. With at least one part, every
	 * param becomes a UTF-8 text part, followed by the parts in insertion order.
	 */
	private HttpEntity formEntity() {
		if (parts.isEmpty()) {
			return new UrlEncodedFormEntity(params, StandardCharsets.UTF_8);
		}
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		for (NameValuePair p : params) {
			builder.addTextBody(p.getName(), p.getValue(), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
		}
		for (Map.Entry<String, ContentBody> part : parts.entrySet()) {
			builder.addPart(part.getKey(), part.getValue());
		}
		return builder.build();
	}

	/**
	 * https over the platform's SSL sockets with the standard host-name check. Apache's own SSL
	 * socket factory is not used: the platform carries older classes under its package names.
	 */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket createSocket(HttpContext context) {
			// Unconnected socket; connectSocket connects it and then layers TLS on top.
			return new Socket();
		}

		@Override
		public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
				InetSocketAddress local, HttpContext context) throws IOException {
			Socket s = socket != null ? socket : createSocket(context);
			// Binds only when the caller asked for a local address.
			if (local != null) {
				s.bind(local);
			}
			s.connect(remote, timeout);
			// Passes the host name, not the resolved address, so the certificate is checked
			// against the name the request used.
			return createLayeredSocket(s, host.getHostName(), remote.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// autoClose is true, so closing the TLS socket also closes the plain socket beneath
			// it.
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters parameters = ssl.getSSLParameters();
			// HTTPS endpoint identification makes the handshake fail when the certificate does not
			// match target.
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(parameters);
			// Handshaking here makes a certificate failure surface during connect, inside the
			// SSLException catch in execute.
			ssl.startHandshake();
			return ssl;
		}
	}
}
