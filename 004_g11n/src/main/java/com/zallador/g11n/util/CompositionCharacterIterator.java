package com.zallador.g11n.util;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.lang.UProperty;

import java.text.CharacterIterator;

/**
 * A CharacterIterator over a String that can also step from one compatibility character to the
 * next (a character whose Unicode decomposition carries a compatibility tag such as &lt;wide&gt;).
 * It also hands out the code ranges of each decomposition class, in the "start|end|" form that
 * RangedNormalizer.restoreSet reads, with class names as listed in util.data.buildData.
 */
public class CompositionCharacterIterator implements CharacterIterator {

    /** Class names, in the order of the indexes getClassString takes; "main" is canonical. */
    private static final String[] CLASS_TYPES = {
        "circle", "compat", "final", "font", "fraction", "initial", "isolated", "medial",
        "narrow", "noBreak", "small", "square", "sub", "super", "vertical", "wide", "main" };

    /** ICU's decomposition type for each entry of CLASS_TYPES. */
    private static final int[] DT_VALUES = {
        UCharacter.DecompositionType.CIRCLE, UCharacter.DecompositionType.COMPAT,
        UCharacter.DecompositionType.FINAL, UCharacter.DecompositionType.FONT,
        UCharacter.DecompositionType.FRACTION, UCharacter.DecompositionType.INITIAL,
        UCharacter.DecompositionType.ISOLATED, UCharacter.DecompositionType.MEDIAL,
        UCharacter.DecompositionType.NARROW, UCharacter.DecompositionType.NOBREAK,
        UCharacter.DecompositionType.SMALL, UCharacter.DecompositionType.SQUARE,
        UCharacter.DecompositionType.SUB, UCharacter.DecompositionType.SUPER,
        UCharacter.DecompositionType.VERTICAL, UCharacter.DecompositionType.WIDE,
        UCharacter.DecompositionType.CANONICAL };

    private static String[] classStrings;

    private String text;
    private int pos;
    private int compStart = -1;
    private int compEnd = -1;

    public CompositionCharacterIterator(String text) {
        setText(text);
    }

    public String getText() {
        return text;
    }

    /** Replaces the text and moves to its start. */
    public void setText(String text) {
        this.text = text;
        pos = 0;
    }

    /** Names of the compatibility classes; an index into it is a getClassString argument. */
    public String[] getAvailableClassTypes() {
        return CLASS_TYPES.clone();
    }

    /**
     * The BMP code units of one class as the positions where membership changes, e.g. "65|91|"
     * for 65..90.
     */
    public String getClassString(int classIndex) {
        synchronized (CompositionCharacterIterator.class) {
            if (classStrings == null) {
                StringBuffer[] sbs = new StringBuffer[DT_VALUES.length];
                int[] was = new int[DT_VALUES.length];
                for (int i = 0; i < sbs.length; i++) sbs[i] = new StringBuffer();
                for (int c = 0; c < 65535; c++) {
                    int dt = UCharacter.getIntPropertyValue(c, UProperty.DECOMPOSITION_TYPE);
                    for (int i = 0; i < DT_VALUES.length; i++) {
                        int in = (dt == DT_VALUES[i]) ? 1 : 0;
                        if (in != was[i]) {
                            was[i] = in;
                            sbs[i].append(c).append('|');
                        }
                    }
                }
                classStrings = new String[sbs.length];
                for (int i = 0; i < sbs.length; i++) classStrings[i] = sbs[i].toString();
            }
            return classStrings[classIndex];
        }
    }

    /** Moves to the first compatibility character and returns it, or DONE when there is none. */
    public char firstCompat() {
        return findCompat(0);
    }

    /** Moves to the next compatibility character after the current index, or DONE. */
    public char nextCompat() {
        return findCompat(pos + 1);
    }

    /** Start index of the current compatibility character. */
    public int getCurrentCompStart() {
        return compStart;
    }

    /** Last index (inclusive) of the current compatibility character; start+1 for a surrogate pair. */
    public int getCurrentCompEnd() {
        return compEnd;
    }

    private char findCompat(int from) {
        for (int i = from; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int dt = UCharacter.getIntPropertyValue(cp, UProperty.DECOMPOSITION_TYPE);
            int len = Character.charCount(cp);
            if (dt != UCharacter.DecompositionType.NONE && dt != UCharacter.DecompositionType.CANONICAL) {
                compStart = i;
                compEnd = i + len - 1;
                pos = i;
                return text.charAt(i);
            }
            i += len;
        }
        compStart = compEnd = -1;
        pos = text.length();
        return DONE;
    }

    public char first() {
        pos = 0;
        return current();
    }

    public char last() {
        pos = text.length() == 0 ? 0 : text.length() - 1;
        return current();
    }

    public char current() {
        return (pos >= 0 && pos < text.length()) ? text.charAt(pos) : DONE;
    }

    public char next() {
        if (pos < text.length()) pos++;
        return current();
    }

    public char previous() {
        if (pos <= 0) return DONE;
        pos--;
        return current();
    }

    public char setIndex(int position) {
        if (position < 0 || position > text.length()) {
            throw new IllegalArgumentException("Invalid index " + position);
        }
        pos = position;
        return current();
    }

    public int getBeginIndex() {
        return 0;
    }

    public int getEndIndex() {
        return text.length();
    }

    public int getIndex() {
        return pos;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
