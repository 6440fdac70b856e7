package com.norberen.cobol.lang;

/**
 * Marker interface.
 */
public interface JObject {
}
