/*
 * Shared HTTP client: getInstance hands out one object, whose access token, once set, goes as
 * Basic authorization with every request. request builds the URL, writes a form or multipart body
 * for POST, and returns the body as UTF-8 text. Any status outside 2xx, and any I/O failure,
 * becomes a WeiboException.
 */
package com.dalbetix.net;

import android.content.Context;

import com.dalbetix.hushuo.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The HTTP client that every service client shares: one per process, holding the login token.
 */
public class Weibo {
	/**
	 * The system property hushuo.server overrides the configured address.
	 */
	public static String SERVER = System.getProperty("hushuo.server", Config.SERVER_ADDRESS);
	private static final String BOUNDARY = "----hushuo-boundary";
	private static Weibo instance = null;
	private AccessToken accessToken = null;

	public static synchronized Weibo getInstance() {
		if (instance == null)
			instance = new Weibo();
		return instance;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(AccessToken token) {
		this.accessToken = token;
	}

	/**
	 * GET sends the parameters in the query, POST as a form, or multipart when it carries a file
	 * ("audio", "image": local paths whose bytes go up). Returns the body of a 2xx answer.
	 */
	public String request(Context context, String url, WeiboParameters params, String method)
			throws WeiboException {
		try {
			boolean multipart = false;
			// A parameter named audio or image makes the whole POST multipart; its value is read
			// as a local file path.
			for (int i = 0; i < params.size(); i++)
				multipart |= isFile(params.getKey(i));
			if ("GET".equals(method) && params.size() > 0)
				url += (url.contains("?") ? "&" : "?") + encodeUrl(params);
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			// Read once, so a setAccessToken(null) on another thread between the check and the use
			// can't cause a null dereference.
			AccessToken token = accessToken;
			if (token != null) {
				String pair = token.getName() + ":" + token.getPassword();
				// The name and password are joined by a colon and Base64-encoded; name a with
				// password b gives "Basic YTpi".
				conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
						.encodeToString(pair.getBytes(StandardCharsets.ISO_8859_1)));
			}
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary="
						+ BOUNDARY : "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				if (multipart)
					writeMultipart(out, params);
				else
					out.write(encodeUrl(params).getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int status = conn.getResponseCode();
			// A status of 400 or above is read from the error stream, which can be null; the body
			// is then empty.
			InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
			String body = in == null ? "" : new String(readAll(in), StandardCharsets.UTF_8);
			// The status goes into the exception so callers can tell 401 from other failures.
			if (status < 200 || status >= 300)
				throw new WeiboException(body, status);
			return body;
		} catch (IOException e) {
			throw new WeiboException(e);
		}
	}

	private static boolean isFile(String key) {
		return "audio".equals(key) || "image".equals(key);
	}

	private static String encodeUrl(WeiboParameters params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < params.size(); i++) {
			if (i > 0)
				sb.append('&');
			// Keys and values are form-encoded: a space becomes + and 你 becomes %E4%BD%A0.
			sb.append(URLEncoder.encode(params.getKey(i), "UTF-8")).append('=')
					.append(URLEncoder.encode(params.getValue(i), "UTF-8"));
		}
		return sb.toString();
	}

	private static void writeMultipart(OutputStream out, WeiboParameters params) throws IOException {
		for (int i = 0; i < params.size(); i++) {
			String key = params.getKey(i), value = params.getValue(i);
			// Each part starts with the boundary line. A file part adds the file's base name and a
			// binary content type, then the whole file follows, ending in CRLF.
			StringBuilder head = new StringBuilder("--" + BOUNDARY + "\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(key).append('"');
			if (isFile(key))
				head.append("; filename=\"").append(new File(value).getName())
						.append("\"\r\nContent-Type: application/octet-stream");
			out.write(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
			if (isFile(key)) {
				FileInputStream file = new FileInputStream(value);
				out.write(readAll(file));
				file.close();
			} else
				out.write(value.getBytes(StandardCharsets.UTF_8));
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary ends with two extra dashes.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) > 0)
			buffer.write(chunk, 0, n);
		return buffer.toByteArray();
	}
}
