/*
 * Stand-in for the maker's common library, which no package registry serves:
 * only what this project calls, written from its callers.
 */
package com.dallanex.common.json;

import com.dallanex.common.io.Serializer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the answer as JSON: objects become Maps, arrays Lists.
 */
public class JSONSerializer implements Serializer {

	public Object deserialize(InputStream in) throws IOException {
		return new ObjectMapper().readValue(in, Object.class);
	}
}
