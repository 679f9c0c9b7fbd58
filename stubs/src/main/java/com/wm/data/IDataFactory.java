/*
 * Backs each IData with two parallel lists that keep key order and allow repeated keys; a cursor
 * is only an index into them, starting at -1 before the first pair.
 */
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the integration server's IData factory: creates empty in-memory IData documents.
 */
public class IDataFactory {

	public static IData create() {
		return new MemData();
	}

	/** An IData held as two parallel lists, so keys keep their order and may repeat. */
	private static class MemData implements IData {
		private final List<String> keys = new ArrayList<>();
		private final List<Object> values = new ArrayList<>();

		@Override
		public IDataCursor getCursor() {
			return new IDataCursor() {
				private int pos = -1;

				public boolean next() {
					if (pos + 1 >= keys.size()) {
						return false;
					}
					pos++;
					return true;
				}

				public boolean first() {
					pos = keys.isEmpty() ? -1 : 0;
					return pos >= 0;
				}

				public boolean first(String key) {
					int i = keys.indexOf(key);
					if (i < 0) {
						return false;
					}
					pos = i;
					return true;
				}

				public boolean last() {
					pos = keys.size() - 1;
					return pos >= 0;
				}

				public String getKey() {
					return pos < 0 ? null : keys.get(pos);
				}

				public Object getValue() {
					return pos < 0 ? null : values.get(pos);
				}

				public void setValue(Object value) {
					values.set(pos, value);
				}

				public void insertAfter(String key, Object value) {
					pos++;
					keys.add(pos, key);
					values.add(pos, value);
				}

				public boolean delete() {
					if (pos < 0 || pos >= keys.size()) {
						return false;
					}
					keys.remove(pos);
					values.remove(pos);
					pos--;
					return true;
				}

				public void destroy() {
				}
			};
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder("{");
			for (int i = 0; i < keys.size(); i++) {
				Object v = values.get(i);
				sb.append(i > 0 ? ", " : "").append(keys.get(i)).append('=')
						.append(v instanceof Object[] ? java.util.Arrays.toString((Object[]) v) : v);
			}
			return sb.append('}').toString();
		}
	}
}
