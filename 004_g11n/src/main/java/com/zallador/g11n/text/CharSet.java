package com.zallador.g11n.text;

import java.text.StringCharacterIterator;

/* CharSet
 *
 * This class provides methods and functions
 * that provide set-like functionality.
 */

public class CharSet {

	String contents = new String();

	/* Constructors */
	public CharSet() {
	}

	public CharSet(String initial) {
		// Null leaves the set empty. Duplicate characters in the initial string are kept once, in
		// first-seen order.
		if ((initial != "") && (initial != null))
		{
			char[] c = initial.toCharArray();
			for (int x = 0 ; x < c.length ; x++)
				this.add(c[x]);
		}
	}

	/* Methods */

	/** Adds a character to the set */
	public boolean add(char c) {
		if (contents.indexOf(c) == -1) {
			// Characters keep insertion order. Each add scans the whole string, so building a set
			// of n characters costs O(n²).
			contents += c;
			return true;
		}
		else
			return false;

	}

	/** Returns a String representation of the set */
	public String toString() {
		return contents;
	}

	/** Add all characters from the given String to the set; stops and returns false at the first one already present */
	public boolean addAll(String other) {
		char[] c = other.toCharArray();
		for (int x = 0 ; x < c.length ; x++)
			if (this.add(c[x]) == false)
				return false;
		return true;
	}

	/** Resets the set to its initial "empty" value */
	public void clear() {
		contents = new String();
	}

	/** Checks to see if the given character is present in the set */
	public boolean contains(char c) {
		if (contents.indexOf(c) != -1)
			return true;
		else
			return false;
	}

	/** Checks to see if the given key set is present in the set */
	public boolean containsAll(String other) {
		// A null argument counts as contained.
		if (other == null)
			return true;

		char[] c = other.toCharArray();
		for (int x = 0 ; x < c.length ; x++)
			if (this.contains(c[x])==false) return false;
		return true;
	}

	/** check if the set is empty */
	public boolean isEmpty() {
		if (contents.length() == 0)
			return true;
		else
			return false;
	}

	/** A CharacterIterator over the characters of the set. */
	public StringCharacterIterator iterator() {
		// Strings are immutable, so the iterator sees the set as it was when iterator() was
		// called. Later add or remove calls do not affect it.
		return (new StringCharacterIterator(contents));
	}

	/** Removes a character from the set */
	public boolean remove(char c) {
		StringBuffer sb = new StringBuffer();
		boolean foundit = false;
		char[] m = contents.toCharArray();

		for (int x = 0; x < m.length; x++)
		{
			if (m[x] != c)
				sb.append(m[x]);
			else
				foundit = true;
		}
		// The set never holds duplicates, so at most one character is dropped here.
		contents=sb.toString();
		return foundit;
	}

	/** Returns the size of the set, in number of characters */
	public int size() {
		return (contents.length());
	}

	/** Treat the CharSet as a char array */
	public char[] toArray() {
		return (contents.toCharArray());
	}
}
