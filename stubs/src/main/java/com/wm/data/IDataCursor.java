package com.wm.data;

/**
 * Stand-in for the integration server's IData cursor: a position in an IData's ordered key/value
 * pairs. A new cursor stands before the first pair.
 */
public interface IDataCursor {

	/** Moves to the next pair; false when there is none. */
	boolean next();

	/** Moves to the first pair; false when the IData is empty. */
	boolean first();

	/** Moves to the first pair with the given key; false (cursor unmoved) when there is none. */
	boolean first(String key);

	/** Moves to the last pair; false when the IData is empty. */
	boolean last();

	String getKey();

	Object getValue();

	void setValue(Object value);

	/** Inserts a pair after the current position and moves onto it. */
	void insertAfter(String key, Object value);

	/** Deletes the pair at the current position (next() then moves to the pair after it); false when there is none. */
	boolean delete();

	/** Releases the cursor. */
	void destroy();
}
