package com.wm.data;

/**
 * Stand-in for the integration server's IData helper: reads and writes a key through a cursor.
 */
public class IDataUtil {

	/** Replaces the value of the first pair with this key, or appends a new pair. */
	public static void put(IDataCursor cursor, String key, Object value) {
		if (cursor.first(key)) {
			cursor.setValue(value);
		} else {
			cursor.last();
			cursor.insertAfter(key, value);
		}
	}

	/** The value of the first pair with this key, or null. */
	public static Object get(IDataCursor cursor, String key) {
		return cursor.first(key) ? cursor.getValue() : null;
	}

	/** The value of the first pair with this key when it is an IData, else null. */
	public static IData getIData(IDataCursor cursor, String key) {
		Object value = get(cursor, key);
		return value instanceof IData ? (IData) value : null;
	}
}
