/*
 * Stand-in for the maker's common library, which no package registry serves:
 * only what this project calls, written from its callers.
 */
package com.dallanex.common.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the answer of a request into a value.
 */
public interface Serializer {

	Object deserialize(InputStream in) throws IOException;
}
