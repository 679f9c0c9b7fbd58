/*
 * Case-insensitive binary search over String arrays, and over two-column String tables keyed by
 * the first column. Every lookup needs the array already sorted in String.CASE_INSENSITIVE_ORDER,
 * which prepare does in place for single arrays. Null or empty input gives false, -1 or "".
 */
package com.wm.g11n.util;

import java.util.Arrays;

/**
 * This class contains some utility functions
 * to operate on arrays.
 */
public class ArrayUtils {
	
	public ArrayUtils() {}
    
	/**
	 * Sorts the given array in place and returns that same array.
	 */
	public static String[] prepare(String[] src) {
		Arrays.sort(src, String.CASE_INSENSITIVE_ORDER);
		return src;
	}
	
	/* methods for single arrays */
	public static boolean contains(String[] src, String query) {
		if(query == null || src == null || src.length == 0) return false;
		return (getIndex(src, query, 0, src.length-1) != -1);
	}
	
	public static boolean contains(String[][] src, String query) {
		if(query == null || src == null || src.length == 0) return false;
		return (getIndex(src, query, 0, src.length-1) != -1);
	}
	
	public static int getIndex(String[] src, String query) {
		if(query == null || src == null || src.length == 0) return -1;
		return getIndex(src, query, 0, src.length-1);
	}
    
	public static int getIndex(String[][] src, String query) {
		if(query == null || src == null || src.length == 0) return -1;
		return getIndex(src, query, 0, src.length-1);
	}
    
	/**
	 * Returns column 1 of the row whose column 0 matches, or "" when no row matches or that cell
	 * is null.
	 */
	public static String getString(String[][] src, String query) {
		if(query == null || src == null || src.length == 0) return "";
        
		int idx = getIndex(src, query, 0, src.length-1);
        
		if(idx == -1) return "";
		if(src[idx][1] == null) return "";
		return src[idx][1];
	}
    
	/**
	 * Same search on column 0; the single-slot case also checks that a lies inside the array.
	 */
	private static final int getIndex(String[][] src, String query, int a, int b) {
		if(a >= b) 	// search range reduced to a single slot
		{
			if(a > -1 && a < src.length) {
				if(src[a][0].compareToIgnoreCase(query) == 0)
					return a;
			}
			return -1;
		}
        
		int m = (a + b)/2;
		int cmp = src[m][0].compareToIgnoreCase(query);
		if(cmp == 0) return m;
		if(cmp > 0) return getIndex(src, query, a, m-1);
		return getIndex(src, query, m+1, b);
	}
    
	/**
	 * Recursive binary search over src[a..b]. For {"a","b","c"} and "C": m=1, "b" sorts lower, so
	 * the range becomes 2..2 and index 2 is returned.
	 */
	private static final int getIndex(String[] src, String query, int a, int b) {
		if(a >= b)
			if(src[a].compareToIgnoreCase(query) == 0)
				return a;
			else
				return -1;
        
		int m = (a + b)/2;
		int cmp = src[m].compareToIgnoreCase(query);
		if(cmp == 0) return m;
		if(cmp > 0) return getIndex(src, query, a, m-1);
		return getIndex(src, query, m+1, b);
	}
}
