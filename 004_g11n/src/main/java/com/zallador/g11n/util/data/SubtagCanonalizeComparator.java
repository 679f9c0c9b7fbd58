/*
 * Orders Subtag objects by their order strings, compared ignoring case, so lower order values come
 * first.
 */
package com.zallador.g11n.util.data;

import java.util.Comparator;

public class SubtagCanonalizeComparator implements Comparator{

	
	public int compare(Object o1, Object o2) {
		
		Subtag s1 = (Subtag)o1;
		Subtag s2 = (Subtag)o2;
		String order1 = s1.getOrder();
		String order2 = s2.getOrder(); 
		return order1.compareToIgnoreCase(order2);
	}

}
