/*
 * Stand-in for the maker's common library, which no package registry serves:
 * only what this project calls, written from its callers.
 */
package com.dallanex.common.io.http;

import com.dallanex.common.io.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What GetRequest and PostRequest share: the parameters, the serializer that reads the
 * answer (Java object serialization when none is set) and the answer's value.
 */
public abstract class HttpRequest {

	/**
	 * The request's parameters; null values are left out.
	 */
	public static class Parameters extends LinkedHashMap<String, String> {
		private static final long serialVersionUID = 1L;

		public void add(String name, String value) {
			put(name, value);
		}
	}

	private final String url;

	private final Parameters parameters = new Parameters();

	private Serializer serializer;

	private Object value;

	protected HttpRequest(String host, int port, String path, boolean secure) {
		url = (secure ? "https" : "http") + "://" + host + ":" + port + path;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public void setSerializer(Serializer serializer) {
		this.serializer = serializer;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Sends the request and reads its answer.
	 * @return the answer's value
	 */
	public Object execute() throws RequestException {
		try {
			StringBuilder query = new StringBuilder();
			for (Map.Entry<String, String> e : parameters.entrySet()) {
				if (e.getValue() != null) {
					query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
							.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			}
			HttpURLConnection conn = open(url, query.toString());
			try (InputStream in = conn.getInputStream()) {
				value = serializer != null ? serializer.deserialize(in) : new ObjectInputStream(in).readObject();
			}
			return value;
		} catch (Exception e) {
			throw new RequestException(url + ": " + e, e);
		}
	}

	/**
	 * Opens the connection and sends the query.
	 */
	protected abstract HttpURLConnection open(String url, String query) throws IOException;
}
