package com.wm.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the integration server's Values: a named set of settings.
 */
public class Values {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	/** The value as text, or null when missing. */
	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	/** True only for Boolean.TRUE or the text "true" (any case); false when missing. */
	public boolean getBoolean(String key) {
		return Boolean.parseBoolean(getString(key));
	}
}
