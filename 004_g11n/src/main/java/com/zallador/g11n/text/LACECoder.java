package com.zallador.g11n.text;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;

/**
 * Coder for the LACE variant of the ACE encoding.
 */
public class LACECoder extends ACECoder {

    private CharSet unencodeChars;

    public final String prefix = "lq--";

    /**
     * LACE has no java mode, and coderHasJavaMode reports false to match.
     */
    public LACECoder() {
        unencodeChars =
                new CharSet("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-");
        setJavaMode(false);
    }

    public String getDisplayName() {
        return "LACE";
    }

    /**
     * Encode the value if the unencoded chars differ from any of the chars in
     * the value otherwise return the value.
     */
    public String encode(String value) throws ParseException {
        // Encoding tests against the configured set, by default letters, digits and '-'.
        // Inputs made only of these characters pass through unchanged and carry no prefix, so
        // decode also returns them unchanged.
        if (unencodeChars.containsAll(value)) {
            return value;
        } else {
            return prefix + Base32.encode(compress(value));
        }
    }

    /**
     * If value has prefix lq-- then remove prefix and decode rest of value.
     */
    public String decode(String value) throws ParseException {
        if (value.startsWith(prefix)) {
            value = value.substring(prefix.length());
            return decompress(Base32.decode(value));
        } else {
            return value;
        }
    }

    public boolean coderHasJavaMode() {
        return false;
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

    private byte[] compress(String p_sValue) throws ParseException {
        int count = 0;
        int i = 0;
        int j = 1;
        // Two bytes per char, high byte first, which is the order decompress reads back as
        // big-endian UTF-16.
        byte[] bytestream = new byte[p_sValue.length() * 2];
        try {
            int loc = 0;
            for (count = 0; count < p_sValue.length(); count++) {
                char ch = p_sValue.charAt(count);
                int temp = ((ch | 0xFF) >> 8);
                bytestream[loc++] = (byte) temp;
                temp = (ch & 0xFF);
                bytestream[loc++] = (byte) temp;
            }
        } catch (Exception e) {
            throw new ParseException(e.toString(), 0);
        }
        // an empty byte stream is not compressed at all
        if (bytestream.length < 2)
            return null;
        // first round
        ByteArrayOutputStream bos =
                new ByteArrayOutputStream(bytestream.length - 2);
        // A one-character input ends up as the raw stream below. Each run of equal high bytes becomes
        // count, high byte, then the run's low bytes, and j carries on across runs. Example: "ab"
        // gives 2, 0, 0x61, 0x62.
        for (i = 0; i < bytestream.length;) {
            int high = bytestream[i];
            count = 1;
            for (i = i + 2;
                    ((i < bytestream.length) && (bytestream[i] == high)); i =
                            i + 2) {
                count++;
            }
            bos.write(count);
            bos.write(high);
            for (; j < i; j = j + 2) {
                bos.write(bytestream[j]);
            }
        }
        // if there is no more compression we write the 0xff byte
        // and then the bytestream with no changed at all
        if (bos.toByteArray().length > bytestream.length) {
            // If grouping made the data longer, a leading 0xFF marks the raw byte stream instead.
            bos = new ByteArrayOutputStream(bytestream.length - 1);
            bos.write(0xFF);
            bos.write(bytestream, 0, bytestream.length);
        }
        return bos.toByteArray();
    }

    private String decompress(byte[] p_aValue) throws ParseException {
        int i = 0;
        int j = 0;
        int count = 0;
        if (p_aValue.length == 1)
            throw new ParseException("failed in decompress step 1", 0);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(p_aValue.length);
        // a leading 0xFF byte marks an uncompressed stream
        if (p_aValue[0] == -1) {
            // -1 is 0xFF read as a signed byte.
            bos.write(p_aValue, 1, p_aValue.length - 1);
        } else {
            // Each group is a count, a high byte, then count low bytes, as compress writes them.
            for (i = 0; i < p_aValue.length; i = i + count) {
                count = p_aValue[i++];
                int high = p_aValue[i++];
                for (j = i; j < (i + count); j++) {
                    bos.write(high);
                    bos.write(p_aValue[j]);
                }
            }
        }
        try {
            return new String(bos.toByteArray(), "UnicodeBig");
        } catch (Exception e) {
            throw new ParseException(e.toString(), 0);
        }
    }

}
