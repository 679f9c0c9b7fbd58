package com.zallador.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A Map view of an IData: reads and writes go straight to the IData, in its key order. Values are
 * held as given, so IData, IData[] and Object[] values stay as they are.
 */
public class IDataMap extends AbstractMap<String, Object> {

	private final IData idata;

	public IDataMap() {
		this(IDataFactory.create());
	}

	public IDataMap(IData idata) {
		this.idata = idata;
	}

	public IData getIData() {
		return idata;
	}

	@Override
	public Object put(String key, Object value) {
		IDataCursor cursor = idata.getCursor();
		Object old = IDataUtil.get(cursor, key);
		IDataUtil.put(cursor, key, value);
		cursor.destroy();
		return old;
	}

	@Override
	public Object get(Object key) {
		IDataCursor cursor = idata.getCursor();
		Object value = IDataUtil.get(cursor, (String) key);
		cursor.destroy();
		return value;
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		Set<Entry<String, Object>> entries = new LinkedHashSet<>();
		IDataCursor cursor = idata.getCursor();
		while (cursor.next()) {
			entries.add(new SimpleImmutableEntry<>(cursor.getKey(), cursor.getValue()));
		}
		cursor.destroy();
		return entries;
	}

	@Override
	public Object remove(Object key) {
		IDataCursor cursor = idata.getCursor();
		Object old = null;
		if (cursor.first((String) key)) {
			old = cursor.getValue();
			cursor.delete();
		}
		cursor.destroy();
		return old;
	}

	@Override
	public void clear() {
		IDataCursor cursor = idata.getCursor();
		while (cursor.first()) {
			cursor.delete();
		}
		cursor.destroy();
	}
}
