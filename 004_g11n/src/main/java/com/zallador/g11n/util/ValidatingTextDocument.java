package com.zallador.g11n.util;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.Normalizer;
import com.ibm.icu.text.UnicodeSet;
import com.zallador.g11n.ui.DEBUG;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.StyleConstants;

/**
 * basic validation of text fields
 */
public class ValidatingTextDocument extends PlainDocument {
    /**
     * Maximum document length in chars; any negative value means no limit, which is how the
     * no-argument constructor leaves it.
     */
    int gLimit;

    /** constants **/
    private static final int NONE = 0;
    private static final int COMPOSE = 1;

    /** our variables **/
    private int BASE_MODE = NONE;

    /** internal useables **/
    private static Normalizer nIter =
            new Normalizer(new String(" "), Normalizer.NONE, 0);

    /** character sets checked on input **/
    private UnicodeSet normalizeChars;
    /**
     * Each instance has its own sets, and each constructor starts all three as empty sets.
     */
    private UnicodeSet ignoreChars;
    private UnicodeSet rejectChars;

    /**
     * selects the set of characters to normalize
     */
    public final static int NORMALIZE_CHAR = 1;

    /**
     * selects the set of characters to reject
     */
    public final static int REJECT_CHAR = 2;

    /**
     * selects the set of characters to ignore
     */
    public final static int IGNORE_CHAR = 4;

    /**
     * Constructor
     */
    public ValidatingTextDocument() {
        gLimit = -1;
        initializeSets();
    }

    /**
     * limit character input
     */
    public ValidatingTextDocument(int limit) {
        gLimit = limit;
        initializeSets();
    }

    /**
     * limit character input
     *
     * @param baseMode The Mode to run this document in -- either
     *                 COMPOSE or NONE. If COMPOSE is passed, the
     *                 incoming text is NFC-normalized before it is
     *                 checked against the sets. An invalid mode
     *                 falls back to NONE.
     */
    public ValidatingTextDocument(int limit, int baseMode) {
        gLimit = limit;
        initializeSets();

        // try to set the mode
        try {
            setBaseMode(baseMode);
        } catch (IllegalArgumentException e) {
            setBaseMode(NONE);
        }
    }

    /**
     * Set the Base Output Mode
     *
     * @param mode The Mode to run this document in -- either
     *             COMPOSE or NONE. If COMPOSE is passed, the
     *             incoming text is NFC-normalized before it is
     *             checked against the sets.
     */
    public void setBaseMode(int mode) {

        // Only NONE (0) and COMPOSE (1) are accepted; any other value throws and leaves the
        // current mode unchanged.
        if (mode != NONE && mode != COMPOSE)
            throw new IllegalArgumentException();
        else
            BASE_MODE = mode;
    }

    /**
     * Return the mode which was set into this instance
     */
    public int getBaseMode() {
        return BASE_MODE;
    }

    /**
     * add a character to be handled in a category
     *
     * @param mode One of this class's constants specifying the set to add to
     * @param c    One of the characters to normalize, reject or ignore.
     */
    public void addChar(char c, int mode) {
        switch (mode) {
            case NORMALIZE_CHAR:
                normalizeChars.add(c);
                normalizeChars.compact();
                break;
            case REJECT_CHAR:
                rejectChars.add(c);
                rejectChars.compact();
                break;
            case IGNORE_CHAR:
                ignoreChars.add(c);
                ignoreChars.compact();
                break;
        }
    }

    /**
     * A reversed range (from > to) or an unknown mode adds nothing. Unlike addChar, this does not
     * compact the set.
     */
    public void addRange(char from, char to, int mode) {
        if (from <= to) {
            switch (mode) {
                case NORMALIZE_CHAR:
                    normalizeChars.add(from, to);
                    break;
                case REJECT_CHAR:
                    rejectChars.add(from, to);
                    break;
                case IGNORE_CHAR:
                    ignoreChars.add(from, to);
                    break;
            }
        }
    }


    /**
     * add all the characters in a given catgory to
     * be normalized, rejected, or ignored
     *
     * @param category The Unicode category to add, as returned by the UCharacter.getType method
     * @param mode     One of this class's constants specifying the set to add to
     */
    public void addCharacterCategory(int category, int mode) {
        // Scans only code units 0 to 0xFFFD, so supplementary characters and U+FFFE/U+FFFF are
        // never added. All three sets are compacted afterwards, whichever mode was given.
        for (int x = 0; x < 0xFFFE; x++) {
            if (UCharacter.getType(x) == category) {
                switch (mode) {
                    case NORMALIZE_CHAR:
                        normalizeChars.add((char) x);
                        break;
                    case REJECT_CHAR:
                        rejectChars.add((char) x);
                        break;
                    case IGNORE_CHAR:
                        ignoreChars.add((char) x);
                        break;
                }
            }
        }
        normalizeChars.compact();
        rejectChars.compact();
        ignoreChars.compact();
    }

    /**
     * add all the characters in a given Unicode block to
     * be normalized, rejected, or ignored
     *
     * @param what The Unicode block to add
     * @param mode One of this class's constants specifying the set to add to
     */
    public void addUnicodeBlock(Character.UnicodeBlock what, int mode) {
        boolean inside = false;

        // Blocks are contiguous, so the scan stops at the first char after the block. Scanning
        // starts at 1, so U+0000 is never added.
        for (int x = 1; x < 0xFFFE; x++) {
            if (Character.UnicodeBlock.of((char) x) == what) {
                addChar((char) x, mode);
                inside = true;
            } else if (inside) // we've left the block
                break;

        }
    }

    /**
     * create the set of characters invese to the characters in the
     * sets passed in
     *
     * @param from   The set to copy from - must be IGNORE_CHAR, REJECT_CHAR, or NORMALIZE_CHAR
     * @param to     The Set we're creating - must be IGNORE_CHAR, REJECT_CHAR, or NORMALIZE_CHAR
     * @see UnicodeSet
     */
    public void copyInverseSet(int from, int to) {
        UnicodeSet tgt = new UnicodeSet();
        UnicodeSet src;

        if (from == REJECT_CHAR)
            src = rejectChars;
        else if (from == IGNORE_CHAR)
            src = ignoreChars;
        else if (from == NORMALIZE_CHAR)
            src = normalizeChars;
        else
            throw new IllegalArgumentException();

        // The inverse covers only 0 to 0xFFFD, unlike complementSet, which flips the whole
        // UnicodeSet. The target set is replaced by a new object, not modified.
        for (int x = 0; x < 0xFFFE; x++) {
            if (!src.contains((char) x)) {
                tgt.add((char) x);
            }
        }

        switch (to) {
            case NORMALIZE_CHAR:
                normalizeChars = tgt;
                break;
            case IGNORE_CHAR:
                ignoreChars = tgt;
                break;
            case REJECT_CHAR:
                rejectChars = tgt;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Transform the set to specify all of the characters NOT currently in the set.
     *
     * @param setToCompliment One of the constants specifying which set to complement
     * @see UnicodeSet
     */
    public void complementSet(int setToCompliment) {
        // An unknown constant is ignored silently, whereas copyInverseSet throws.
        switch (setToCompliment) {
            case NORMALIZE_CHAR:
                normalizeChars.complement();
                break;
            case IGNORE_CHAR:
                ignoreChars.complement();
                break;
            case REJECT_CHAR:
                rejectChars.complement();
                break;
        }
    }

    /**
     * enumerate each character in the set
     *
     * @param from The set to copy from - must be IGNORE_CHAR, REJECT_CHAR, or NORMALIZE_CHAR
     * @return a String representation readable by this class
     * @see UnicodeSet
     */
    public String enumerateSet(int from) {
        boolean includes = false;
        boolean was = false;
        StringBuffer sb = new StringBuffer();
        // Emits the code unit at each point where membership flips, each followed by "|". A set of
        // 65..90 ('A'..'Z') gives "65|91|". A range still open at 0xFFFE gets no closing mark. An
        // unknown set constant gives "".
        for (int i = 0; i < 0xFFFF; i++) {
            switch (from) {
                case NORMALIZE_CHAR:
                    if (normalizeChars.contains((char) i)) {
                        includes = true;
                    }
                    else
                        includes = false;
                    break;
                case REJECT_CHAR:
                    if (rejectChars.contains((char) i)) {
                        includes = true;
                    }
                    else
                        includes = false;
                    break;
                case IGNORE_CHAR:
                    if (ignoreChars.contains((char) i)) {
                        includes = true;
                    }
                    else
                        includes = false;
                    break;
            }

            if (was != includes) {
                was = includes;
                sb.append(i);
                sb.append("|");
            }
        }
        return sb.toString();
    }


    /**
     * restore a set from a previous serialization
     *
     * @param from The serialized string that we're restoring from
     * @param to   The set we're creating - must be IGNORE_CHAR, REJECT_CHAR, or NORMALIZE_CHAR
     * @see UnicodeSet
     */
    public void restoreSet(String from, int to) {
        boolean state = false;
        StringTokenizer st = new StringTokenizer(from, "|");
        UnicodeSet us = new UnicodeSet();
        int start = 0;
        while (st.hasMoreElements()) {
            int mark = Integer.parseInt(st.nextToken());

            // Tokens are read in pairs: an opening mark, then the first value past the range.
            // "65|91|" restores 65..90. An unpaired last token opens a range to the end of the scan.
            if (state) {
                // the closing mark is the first character outside the range
                us.add((char) start, (char) (mark - 1));
                start = mark++;
                state = false;
            } else {
                start = mark++;
                state = true;
            }
        }
        if (state) {
            // an unclosed range runs to the last code unit enumerateSet scans
            us.add((char) start, (char) 0xFFFE);
        }

        // The named set is cleared and refilled in place, so the UnicodeSet object stays the same.
        // An unknown constant leaves every set unchanged.
        switch (to) {
            case NORMALIZE_CHAR:
                normalizeChars.clear();
                normalizeChars.addAll(us);
                break;
            case REJECT_CHAR:
                rejectChars.clear();
                rejectChars.addAll(us);
                break;
            case IGNORE_CHAR:
                ignoreChars.clear();
                ignoreChars.addAll(us);
                break;
        }
    }

    /**
     * load a set from a property file
     *
     * @param propFile the property file to load.
     * @see Properties
     */
    public void loadSetsFromProperties(File propFile) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(propFile);
            Properties p = new Properties();
            p.load(fis);
            fis.close();

            // get each property
            String n = p.getProperty("normalize");
            String r = p.getProperty("reject");
            String i = p.getProperty("ignore");

            // restore each set
            if (n != null)
                restoreSet(n, NORMALIZE_CHAR);
            if (r != null)
                restoreSet(r, REJECT_CHAR);
            if (i != null)
                restoreSet(i, IGNORE_CHAR);

        } catch (FileNotFoundException fe) {
            // Errors are only printed, never thrown, so a failed load leaves the sets as they were
            // before the load.
            fe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ce) {
                }
            }
        }
    }

    /**
     * store a set to a property file
     *
     * @param propFile the property file to store to
     * @see Properties
     */
    public void storeSetsToProperties(File propFile) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(propFile);
            Properties p = new Properties();

            // serialize each set
            String n = enumerateSet(NORMALIZE_CHAR);
            String r = enumerateSet(REJECT_CHAR);
            String i = enumerateSet(IGNORE_CHAR);

            // save each property
            p.setProperty("normalize", n);
            p.setProperty("reject", r);
            p.setProperty("ignore", i);

            // The file format is the "|"-separated mark list from enumerateSet, read back by
            // loadSetsFromProperties.
            p.store(fos, "ValidatingTextDocument serialized sets");
            fos.flush();
            fos.close();

        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
        } catch (IOException ie) {
            ie.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ce) {
                }
            }
        }
    }

    /**
     * initialize everything
     */
    private void initializeSets() {
        normalizeChars = new UnicodeSet();
        ignoreChars = new UnicodeSet();
        rejectChars = new UnicodeSet();
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        int currentLength = getLength();

        try {  // let IME's pass
            // Composed (uncommitted) input-method text bypasses both filtering and the length
            // limit. A null attribute set throws here, and the catch treats it as ordinary input.
            boolean imeActive = attr.isDefined(StyleConstants.ComposedTextAttribute);
            if (imeActive) {
                super.insertString(offset, str, attr);
                return;
            }
        } catch (NullPointerException e) {
        } // sink this

        String s = fixString(str);

        // The limit is applied to the filtered string, so ignored or rejected chars do not count
        // against it.
        if (gLimit < 0) { // no user-defined limit ...
            super.insertString(offset, s, attr);
        } else if (currentLength >= gLimit) {
            // the field is full -- do not write
            Toolkit.getDefaultToolkit().beep();
        } else if (s.length() + currentLength > gLimit) {
            // A paste that overflows is cut to fit. For example, with limit 10, length 7 and a
            // 5-char paste, the first 3 chars are inserted and then a beep sounds. An overflowing
            // single keystroke inserts nothing.
            if (s.length() > 1) {   // copy-paste
                // Adjust length

                int available = gLimit - currentLength;
                s = s.substring(0, available);
                super.insertString(offset, s, attr);
                Toolkit.getDefaultToolkit().beep();
            } else  // single character being typed
                Toolkit.getDefaultToolkit().beep();
        } else {
            super.insertString(offset, s, attr);
        }

    }

    private String fixString(String s) {
        // nIter is static, so this normalizer state is shared with every other instance.
        nIter.setText(s);
        if (BASE_MODE == COMPOSE)
            nIter.setMode(Normalizer.NFC); // compose
        else
            nIter.setMode(Normalizer.NONE); // do not compose

        char current = (char) 0;
        StringBuffer buf = new StringBuffer();

        // for each character check against the sets
        for (char target = (char) nIter.first(); target != (char) Normalizer.DONE; target = (char) nIter.next()) {
            // Ignore takes priority over reject, and reject over normalize, for a char that is in
            // several sets.
            if (ignoreChars.contains(target)) // ignore
                ;
            else if (rejectChars.contains(target)) { // reject
                DEBUG.println("ValidatingTextDocument: fixString: rejecting character '" + target + "'");
            }
            else if (normalizeChars.contains(target)) { // normalize

                int currentIndex = nIter.getIndex();
                nIter.next();

                // grab the run of unmarked chars follwing or all chars to limit
                int orgIndex = nIter.getIndex();
                // For a char to normalize, NFKC output is copied from here until the char that
                // started the next input position is reached. Afterwards the mode and index are
                // restored so the loop can continue.
                nIter.setMode(Normalizer.NFKC); // compatibility compose
                nIter.setIndex(orgIndex);
                char endMark = (char) nIter.current();
                current = (char) nIter.setIndex(currentIndex);
                char test = (char) nIter.current();
                for (; test != endMark && current != (char) Normalizer.DONE; current = (char) nIter.next(), test = (char) nIter.current()) {
                    buf.append(current);
                }

                nIter.setMode(BASE_MODE == COMPOSE ? Normalizer.NFC : Normalizer.NONE); // restore base mode
                nIter.setIndex(currentIndex); // reset to old index ..

                continue; // top of loop will iterate
            } else
                buf.append(target);
        }
        return buf.toString();
    }
}
