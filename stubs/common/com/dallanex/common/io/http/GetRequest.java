/*
 * Stand-in for the maker's common library, which no package registry serves:
 * only what this project calls, written from its callers.
 */
package com.dallanex.common.io.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP GET, the parameters in the query string.
 */
public class GetRequest extends HttpRequest {

	public GetRequest(String host, int port, String path, boolean secure) {
		super(host, port, path, secure);
	}

	protected HttpURLConnection open(String url, String query) throws IOException {
		return (HttpURLConnection) new URL(query.isEmpty() ? url : url + "?" + query).openConnection();
	}
}
