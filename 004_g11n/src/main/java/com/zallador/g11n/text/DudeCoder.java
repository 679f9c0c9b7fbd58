package com.zallador.g11n.text;

import java.text.ParseException;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Coder for the DUDE variant of the ACE encoding.
 */
public class DudeCoder extends ACECoder {

    private CharSet unencodeChars;

    /**
     * Escape symbol within ACE
     */

    private static final char ESCAPE_IN = '$';

    /**
     * Escape from ACE mode
     */

    private static final char ESCAPE_OUT = '_';

    /**
     * Signature for DUDE encoded elements
     */
    private static final String signature = "dq--";

    /**
     * base32 is a list of alphanumeric characters used to represent values with
     * an alphabet of either a, b, c, d, e, f, g, h, i, j, k, m, n, p, q, r, s,
     * t, u, v, w, x, y, z, 2, 3, 4, 5, 6, 7, 8, or 9.
     */
    private static final char[] base32 = {
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'm', 'n', 'p', 'q', 'r',
        's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '2', '3', '4', '5', '6', '7', '8', '9'
    };

    /**
     * Loaded once when the class initializes. The constructor only catches a missing key, so a
     * missing bundle makes class loading fail.
     */
    private static ResourceBundle nxl_rb = ResourceBundle.getBundle("com.zallador.g11n.resources.AceMessagesNXL");

    /**
     * A missing unencoded.characters entry falls back to ASCII letters, digits and '@', '%', '-'.
     */
    public DudeCoder() {
        try {
            unencodeChars = new CharSet(nxl_rb.getString("unencoded.characters"));
        } catch (MissingResourceException mre) {
            unencodeChars = new CharSet("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@%-");
        }
    }

    public String getDisplayName() {
        return "DUDE";
    }

    /**
     * Encode value
     */
    public String encode(String value) throws ParseException {
        return encodeACE(value);
    }

    /**
     * Decode value
     */
    public String decode(String value) throws ParseException {
        return decodeACE(value);
    }

    /**
     * Return the list of unencoded characters.
     */
    public String getUnencodedChars() {
        return unencodeChars.toString();
    }

    /**
     * Add the parameter character to the list of unencoded characters.
     */
    public void addUnencodedCharacter(Character value) {
        unencodeChars.add(value);
    }

    /**
     * Set the String list as the list of unencoded characters. The list string
     * contains characters without '0x' prefixes or '','+' delimiters: e.g.
     * 'ABC...@!?' Note that subsequent setUnencodedChars calls clear the
     * previous list (as opposed to ADDing unencoded characters!).
     */
    public void setUnencodedChars(String list) {
        unencodeChars.clear();
        unencodeChars.addAll(list);
    }

    /**
     * Encode the String value.
     */
    private String encodeACE(String input) throws ParseException {
        // ISO control characters are rejected, and the exception offset is the index of the first
        // one.
        int pos = containsControls(input);
        if (pos != -1) {
            throw new ParseException(input, pos);
        }
        boolean shiftMode = false;  // false==ACE is not encoded
        // Each character is encoded as its XOR with the previously encoded character, starting
        // from 96. Example: 'a' (97) gives 96^97 = 1, written as 'b'; a following 'z' (122) gives
        // 97^122 = 27 = 0x1B, written as 't' (16|1) then 'm' (11).
        int prev = 96;  // initial value of the xor chain
        StringBuffer output = new StringBuffer();
        if (!javaMode) {
            output.append(signature);
        }
        char[] c = input.toCharArray();
        for (int x = 0; x < c.length; x++) {
            // Outside java mode every character is encoded and no escape characters are written;
            // the signature alone marks the value.
            if (unencodeChars.contains(c[x]) && javaMode) {
                // No shifting needed
                if (!shiftMode) {
                    output.append(c[x]);
                } else // need to turn shift off
                {
                    shiftMode = false;
                    output.append(ESCAPE_OUT);
                    output.append(c[x]);
                }
            } else {
                // Need to turn shift on
                if (!shiftMode && javaMode) {
                    shiftMode = true;
                    output.append(ESCAPE_IN);
                }
                int diff = prev ^ c[x];  // xor
                int k = 1;  // must output 1 char
                // k counts the 4-bit groups in diff, and is at least one.
                for (int tmp = diff >> 4; tmp != 0; tmp >>= 4) {
                    ++k;
                }
                char[] y = new char[k];
                // The last digit uses indices 0-15 and earlier digits add 16, so the decoder can
                // tell a continuation from the end of a character.
                y[k - 1] = base32[diff & 0x0F];
                for (--k; k > 0; --k) {
                    diff = diff >> 4;
                    y[k - 1] = base32[0x10 | (diff & 0x0F)];
                }
                for (k = 0; k < y.length; k++) {
                    output.append(y[k]);
                }
                // Only encoded characters advance the chain; unencoded ones leave prev unchanged,
                // and decodeACE follows the same rule.
                prev = c[x];
            }
        }
        // Perhaps shift off is needed
        if (shiftMode && javaMode) {
            output.append(ESCAPE_OUT);
        }
        return output.toString();
    }

    /**
     * Decode the String value.
     */
    private String decodeACE(String input) throws ParseException {
        boolean shiftMode = false;

        // Make this sensitive to the mode in javaMode
        if (!javaMode) {
            shiftMode = true;
            if (input.startsWith(signature)) {
                input = input.substring(signature.length());
            }
        }
        int prev = 96;  // initial value of the xor chain
        StringBuffer output = new StringBuffer();
        char[] c = input.toCharArray();
        int tmp;
        int diff = 0;
        for (int x = 0; x < c.length; x++) {
            // Control char
            if (c[x] == ESCAPE_IN) {
                if (shiftMode) {
                    shiftMode = false;
                } else {
                    shiftMode = true;
                }
            } else if (c[x] == ESCAPE_OUT) {
                if (shiftMode) {
                    shiftMode = false;
                } else {
                    output.append(c[x]);
                }
            } else // Potentially decode
            {
                if (shiftMode) {
                    try {
                        tmp = c[x];
                        diff = 0;
                        // continuation digits have bit 4 set; the last digit of a character has not
                        while (true) {
                            tmp = baseDecode(tmp);
                            if (tmp >= 0) {
                                diff = diff << 4;
                                diff = diff | (tmp & 0x0F);
                            }
                            if ((tmp >> 4) == 0) {
                                break;
                            }
                            x++;
                            if (x >= c.length) {
                                throw new ParseException(input, x);
                            }
                            tmp = c[x];
                        }
                        // Mirrors encodeACE: 'tm' after 'a' gives diff 27, and 97^27 = 122, which
                        // is 'z'.
                        prev = prev ^ diff;
                        output.append(new Character((char) prev));
                    } catch (IllegalArgumentException e) {
                        throw new ParseException(input, x);
                    }
                } else // In ACE mode
                {
                    output.append(c[x]);
                }
            }
        }
        return output.toString();
    }

    /**
     * Maps a base32 digit back to its table index: '2' (50) gives 50-26 = 24, 'p' gives 15-2 = 13,
     * 'm' gives 12-1 = 11. Anything outside '2'..'9' and 'a'..'z' throws IllegalArgumentException,
     * which decodeACE turns into a ParseException.
     */
    private int baseDecode(int c) throws IllegalArgumentException {
        if (c < '2') {
            throw new IllegalArgumentException();
        }
        if (c <= '9') {
            return c - 22 - 4;
        }
        if (c > 'z') {
            throw new IllegalArgumentException();
        }
        if (c >= 'o') {
            return c - 'a' - 2;
        }
        if (c >= 'l') {
            return c - 'a' - 1;
        }
        if (c >= 'a') {
            return c - 'a';
        }
        throw new IllegalArgumentException();
    }

    private int containsControls(String input) {
        char[] c = input.toCharArray();
        for (int x = 0; x < c.length; x++) {
            if (Character.isISOControl(c[x])) {
                return x;
            }
        }
        return -1;
    }

    public boolean coderHasJavaMode() {
        return true;
    }
}
