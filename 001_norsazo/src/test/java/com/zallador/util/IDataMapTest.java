/*
 * Checks that removing and clearing through IDataMap change the underlying IData.
 */
package com.zallador.util;

import static org.junit.Assert.assertEquals;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import org.junit.Test;

/** The Map view writes through to its IData. */
public class IDataMapTest {

	@Test
	public void removeAndClearChangeTheIData() {
		IData idata = IDataFactory.create();
		IDataMap map = new IDataMap(idata);
		map.put("a", "1");
		map.put("b", "2");
		map.put("c", "3");
		assertEquals("2", map.remove("b"));
		// A fresh view over the same IData sees the removal, and the remaining keys keep their
		// insertion order.
		assertEquals("[a, c]", new IDataMap(idata).keySet().toString());
		map.clear();
		assertEquals(0, new IDataMap(idata).size());
	}
}
