package com.wm.data;

/**
 * Stand-in for the integration server's pipeline document type (IData): an ordered list of
 * key/value pairs, walked and changed through an {@link IDataCursor}.
 */
public interface IData {

	IDataCursor getCursor();
}
