/*
 * Stand-in for the maker's common library, which no package registry serves:
 * only what this project calls, written from its callers.
 */
package com.dallanex.common.io.http;

/**
 * A request that failed: no connection, an HTTP error or an answer that could not be read.
 */
public class RequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
