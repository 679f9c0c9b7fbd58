package com.zallador.g11n.text;

import java.text.ParseException;
import java.util.ResourceBundle;

/**
 * Base32 coding of byte arrays for the RACE and LACE coders: five bits per character from the
 * alphabet a-z, 2-7, no padding. Decoding accepts upper and lower case and rejects strings that
 * no byte array encodes to (see resources.Base32Messages).
 */
public class Base32 {

    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz234567";

    private Base32() {
    }

    /**
     * Encodes the bytes, most significant bit first; the last character is padded with zero bits.
     */
    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer((data.length * 8 + 4) / 5);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < data.length; i++) {
            buffer = (buffer << 8) | (data[i] & 0xFF);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(ALPHABET.charAt((buffer >> bits) & 0x1F));
            }
        }
        if (bits > 0) {
            sb.append(ALPHABET.charAt((buffer << (5 - bits)) & 0x1F));
        }
        return sb.toString();
    }

    /**
     * Decodes a string made by encode. Throws ParseException for a length that no byte count
     * gives, for non-zero padding bits in the last character and for characters outside the
     * alphabet.
     */
    public static byte[] decode(String value) throws ParseException {
        ResourceBundle rb = ResourceBundle.getBundle("com.zallador.g11n.resources.Base32Messages");
        int rest = value.length() % 8;
        if (rest == 1 || rest == 3 || rest == 6) {
            throw new ParseException(rb.getString("errorCanonicalLength"), value.length());
        }
        byte[] result = new byte[value.length() * 5 / 8];
        int buffer = 0;
        int bits = 0;
        int idx = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int digit = ALPHABET.indexOf(c >= 'A' && c <= 'Z' ? (char) (c + 32) : c);
            if (digit < 0) {
                throw new ParseException(rb.getString("errorInvalidChar "), i);
            }
            buffer = (buffer << 5) | digit;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                result[idx++] = (byte) (buffer >> bits);
            }
        }
        if ((buffer & ((1 << bits) - 1)) != 0) {
            throw new ParseException(rb.getString("errorCanonicalEnd "), value.length() - 1);
        }
        return result;
    }
}
