package com.zallador.g11n.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Provides utility methods for the Collection classes.
 */
public class CollectionUtil {
    
    /**
     * Takes a Collection and converts its elements to an Enumeration.  
     * @param col the Collection to convert
     * @return the converted Enumeration
     */
    @SuppressWarnings("unchecked")
    public static <T> Enumeration<T> getEnumeration(Collection<T> col) {
        // Snapshot of the elements at call time; later changes to col do not show in the
        // Enumeration. A null col throws NullPointerException.
        List<?> list = Arrays.asList(col.toArray());
        return (Enumeration<T>) Collections.enumeration(list);
    }

}
