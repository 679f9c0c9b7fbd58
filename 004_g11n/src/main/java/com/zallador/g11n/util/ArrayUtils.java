package com.zallador.g11n.util;

import java.util.Arrays;

/**
 * Utility class for arrays of strings.
 * The search methods use a binary search and expect arrays sorted
 * case-insensitively, e.g. by {@link #prepare(String[])}.
 */
public class ArrayUtils {

    /**
     * Sorts an array of strings in place, ignoring case.
     * @param p_array array to be sorted
     * @return sorted array
     */
    public static String[] prepare(String[] p_array){
        // Sorts in place and returns the same array, so the caller's array is reordered. A null
        // element throws NullPointerException.
        Arrays.sort(p_array , String.CASE_INSENSITIVE_ORDER);
        return p_array;
    }
    
    /**
     * Method to check if an array of strings contains a string.
     * @param p_array array to be searched through
     * @param p_key string to be searched for in array
     * @return true if array contains string
     */
    public static boolean contains(String[] p_array, String p_key){
        if (p_key==null || p_array==null || p_array.length==0)
            return false;
        // Results are reliable only on a case-insensitively sorted array; on an unsorted array a
        // key that is present can be missed.
        return ArrayUtils.getIndex(p_array, p_key , 0 , p_array.length-1)!=-1;
    }
    
    /**
     * Method to check if an array of string arrays contains a string in position 0.
     * @param p_array array to be searched through
     * @param p_key string to be searched for in array[][0]
     * @return true if array contains string
     */
    public static boolean contains(String[][] p_array, String p_key){
        if (p_key==null || p_array==null || p_array.length==0)
            return false;
        return ArrayUtils.getIndex(p_array, p_key , 0 , p_array.length-1)!=-1;
    }
    
    /**
     * Method to get position of a specific string in a string arrays.
     * @param p_array array to be searched through
     * @param p_key string to be searched for in array
     * @return index of string in array
     */
    public static int getIndex(String[] p_array, String p_key){
        if (p_key==null || p_array==null || p_array.length==0)
            return -1;
        return ArrayUtils.getIndex(p_array, p_key, 0, p_array.length-1);
    }
    
    /**
     * Method to get position of a specific string in a string array.
     * @param p_array array to be searched through
     * @param p_key string to be searched for in p_array[][0]
     * @return index of string in array
     */
    public static int getIndex(String[][] p_array, String p_key){
        if (p_key==null || p_array==null || p_array.length==0)
            return -1;
        return ArrayUtils.getIndex(p_array, p_key, 0, p_array.length-1);
    }
    
    /**
     * Method to get a string from a 2-dimensional array, searching by a string in first dimension (array[][0]), but returning the string in second dimension
     * found at index position of first dimension string.
     * @param p_array array to be searched through
     * @param p_key string to be searched for in array[][0]
     * @return string corresponding to same index in second dimension in array as string-key in p_array[][0]
     */
    public static String getString(String[][] p_array, String p_key){
        // A null input, a missing key and a null value all give "", so callers cannot tell them
        // apart.
        if (p_key==null || p_array==null || p_array.length==0)
            return "";
        int ind = ArrayUtils.getIndex(p_array, p_key, 0, p_array.length-1);
        if (ind==-1) return "";
        // Every matching row needs at least two entries; a one-element row throws
        // ArrayIndexOutOfBoundsException.
        if (p_array[ind][1]==null) return "";
        return p_array[ind][1];
    }
    
    /**
     * Binary search over the inclusive range min..max that compares only column 0 of each row.
     * Rows must be sorted by that column, ignoring case. With duplicate keys, any matching row may
     * be returned.
     */
    private final static int getIndex(String[][] p_array, String p_key, int min, int max) {
    	if (min >= max) {
    		// When the range empties, the slot at min is compared once more. E.g. range 0..1 with
    		// a key before row 0 recurses to 0..-1 and rechecks row 0.
    		if (min > -1 && min < p_array.length && p_array[min][0].compareToIgnoreCase(p_key) == 0) {
    			return min;
    		} else {
    			return -1;
    		}
    	} else {
    		int index = (min + max) / 2;
    		// A null in column 0 of a probed row throws NullPointerException.
    		int res = p_array[index][0].compareToIgnoreCase(p_key);
    		if (res == 0) {
    			return index;
    		} else if (res > 0) {
    			return ArrayUtils.getIndex(p_array, p_key, min, index - 1);
    		} else {
    			return ArrayUtils.getIndex(p_array, p_key, index + 1, max);
    		}
    	}
    }
    
    /**
     * Same search over plain strings. Equality ignores case, so "abc" finds "ABC".
     */
    private final static int getIndex(String[] p_array, String p_key, int min, int max) {
    	if (min >= max) {
    		if (p_array[min].compareToIgnoreCase(p_key) == 0) {
    			return min;
    		} else {
    			return -1;
    		}
    	} else {
    		int index = (min + max) / 2;
    		int res = p_array[index].compareToIgnoreCase(p_key);
    		if (res == 0) {
    			return index;
    		} else if (res > 0) {
    			return ArrayUtils.getIndex(p_array, p_key, min, index - 1);
    		} else {
    			return ArrayUtils.getIndex(p_array, p_key, index + 1, max);
    		}
    	}
    }
}
