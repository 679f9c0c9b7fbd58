package com.wm.g11n.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

/**
 * CollectionUtil class is an helper class of various utilities
 * for collection-type manipulation.
 */
public class CollectionUtil {
    
    /**
     * Convert an collection Object to Enumeration.
     * 
     * @param c
     *            the collection that is to be converted into Enumeration.
     * @return Enumeration
     */
    public static <T> Enumeration<T> getEnumeration(Collection<T> c) {
        // The enumeration walks an array copy, so later changes to c do not affect it. A null
        // collection throws NullPointerException.
        return Collections.enumeration(Arrays.asList((T[]) c.toArray()));
    }
}
