package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.AuthorizationCodeException;

/**
 * The authorization code a CA gives a user with a reference number to create or recover a
 * digital identity. It is written in groups (e.g. "ABCD-EFGH-IJKL"); the validated code is its
 * letters and digits alone, letters in upper case.
 */
public class AuthorizationCode {

    private SecureStringBuffer code;

    /**
     * @param code a SecureStringBuffer, StringBuffer, String or char[] holding the code.
     */
    public AuthorizationCode(Object code) {
        if (code instanceof SecureStringBuffer) {
            this.code = new SecureStringBuffer((SecureStringBuffer) code);
        } else if (code instanceof char[]) {
            this.code = new SecureStringBuffer((char[]) code);
        } else if (code instanceof StringBuffer) {
            this.code = new SecureStringBuffer((StringBuffer) code);
        } else if (code instanceof String) {
            this.code = new SecureStringBuffer(((String) code).toCharArray());
        } else {
            throw new IllegalArgumentException("An authorization code is a SecureStringBuffer, StringBuffer, String or char[]");
        }
    }

    /** @return a copy of the code as given. */
    public SecureStringBuffer toStringBuffer() {
        return new SecureStringBuffer(code);
    }

    /**
     * @return the code without separators (white space and '-'), letters in upper case.
     * @exception AuthorizationCodeException when it holds no character or one that is not a
     *            letter, digit or separator.
     */
    public SecureStringBuffer getValidatedAuthorizationCode() throws AuthorizationCodeException {
        char[] chars = code.toCharArray();
        char[] valid = new char[chars.length];
        int n = 0;
        try {
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if (c == '-' || Character.isWhitespace(c)) {
                    continue;
                }
                if (!Character.isLetterOrDigit(c) || c > 0x7F) {
                    throw new AuthorizationCodeException("The authorization code contains the invalid character '" + c + "'");
                }
                valid[n++] = Character.toUpperCase(c);
            }
            if (n == 0) {
                throw new AuthorizationCodeException("The authorization code is empty");
            }
            char[] result = new char[n];
            System.arraycopy(valid, 0, result, 0, n);
            return new SecureStringBuffer(result);
        } finally {
            SecureUtils.wipe(chars);
            SecureUtils.wipe(valid);
        }
    }

    /** Overwrites the code. */
    public void wipe() {
        code.wipe();
    }
}
