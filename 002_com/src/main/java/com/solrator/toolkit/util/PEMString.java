package com.solrator.toolkit.util;

/**
 * Base64 text in the one-line form the toolkit stores in INI entries and sends in HTTP messages:
 * the line breaks and other white space of the Base64 encoder are taken out.
 */
public class PEMString {

    private final String pem;

    /** @param base64 Base64 text, possibly broken into lines. */
    public PEMString(String base64) {
        StringBuffer sb = new StringBuffer(base64.length());
        for (int i = 0; i < base64.length(); i++) {
            char c = base64.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        this.pem = sb.toString();
    }

    /** @return the Base64 text on one line. */
    public String getPemString() {
        return pem;
    }

    public String toString() {
        return pem;
    }
}
