/*
 * Stand-in for the maker's common library, which no package registry serves:
 * only what this project calls, written from its callers.
 */
package com.dallanex.common.io.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP POST, the parameters as a form body.
 */
public class PostRequest extends HttpRequest {

	public PostRequest(String host, int port, String path, boolean secure) {
		super(host, port, path, secure);
	}

	protected HttpURLConnection open(String url, String query) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(query.getBytes("UTF-8"));
		}
		return conn;
	}
}
