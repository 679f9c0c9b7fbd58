package com.solrator.toolkit.x509.policies;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import java.security.MessageDigest;
import java.util.Date;

/**
 * The password rules of the client policy (ClientSettings.getPasswordRuleTester). The policy's
 * rule sequence holds four integers and a flag string:
 * <ol>
 * <li>the minimum length;</li>
 * <li>the most times one character may follow itself (0 for no limit);</li>
 * <li>the lifetime of a password in days (0 for no expiry);</li>
 * <li>how many of the last passwords may not be used again.</li>
 * </ol>
 * Flag bit 0 asks for an upper-case letter, bit 4 for a lower-case letter, bit 5 for a digit,
 * bit 6 for a character that is neither letter nor digit, and bit 7 forbids white space.
 */
public class PasswordRuleTester {

    /** The minimum length. */
    public int firstRuleValue = 8;

    /** The most times one character may follow itself; 0 for no limit. */
    public int secondRuleValue;

    /** The password lifetime in days; 0 for no expiry. */
    public int thirdRuleValue;

    /** The number of last passwords that may not be used again. */
    public int fourthRuleValue;

    public boolean flagBit0;

    public boolean flagBit4;

    public boolean flagBit5;

    public boolean flagBit6;

    public boolean flagBit7;

    /**
     * Tests a password against the content rules.
     *
     * @exception UserBadPasswordException naming the first rule the password breaks.
     */
    public void validatePassword(SecureStringBuffer password) throws UserBadPasswordException {
        if (password == null) {
            throw new UserBadPasswordException("A password is required");
        }
        char[] chars = password.toCharArray();
        try {
            if (chars.length < firstRuleValue) {
                throw new UserBadPasswordException("The password must be at least " + firstRuleValue + " characters long");
            }
            boolean upper = false, lower = false, digit = false, other = false, space = false;
            int run = 1;
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                upper |= Character.isUpperCase(c);
                lower |= Character.isLowerCase(c);
                digit |= Character.isDigit(c);
                other |= !Character.isLetterOrDigit(c);
                space |= Character.isWhitespace(c);
                run = i > 0 && chars[i - 1] == c ? run + 1 : 1;
                if (secondRuleValue > 0 && run > secondRuleValue) {
                    throw new UserBadPasswordException("The password may not repeat a character more than "
                            + secondRuleValue + " times in a row");
                }
            }
            if (flagBit0 && !upper) {
                throw new UserBadPasswordException("The password must contain an upper-case letter");
            }
            if (flagBit4 && !lower) {
                throw new UserBadPasswordException("The password must contain a lower-case letter");
            }
            if (flagBit5 && !digit) {
                throw new UserBadPasswordException("The password must contain a digit");
            }
            if (flagBit6 && !other) {
                throw new UserBadPasswordException("The password must contain a character that is not a letter or digit");
            }
            if (flagBit7 && space) {
                throw new UserBadPasswordException("The password may not contain white space");
            }
        } finally {
            SecureUtils.wipe(chars);
        }
    }

    /** How many of the last passwords may not be used again. */
    public int getNotReuseLastPasswords() {
        return fourthRuleValue;
    }

    /**
     * Tests that a password is none of the passwords in the history (the digests the password
     * history keeps).
     *
     * @exception UserBadPasswordException when it is one of them.
     */
    public void checkHistory(SecureStringBuffer password, byte[][] digests) throws UserBadPasswordException {
        if (password == null || digests == null || digests.length == 0) {
            return;
        }
        ExtendedHasher hasher = new ExtendedHasher();
        byte[] bytes = password.toUTF8ByteArray();
        try {
            hasher.setInput(bytes);
            byte[] digest = hasher.getOutput(20, 2);
            for (int i = 0; i < digests.length; i++) {
                if (MessageDigest.isEqual(digest, digests[i])) {
                    throw new UserBadPasswordException("The password was used before; choose another one");
                }
            }
        } finally {
            SecureUtils.wipe(bytes);
            hasher.wipe();
        }
    }

    /**
     * The date a password set at the given time expires.
     *
     * @param timestamp the time the password was set, in seconds since 1970.
     * @return the expiry date, or null when passwords do not expire.
     */
    public Date getExpirationDate(Integer timestamp) {
        if (timestamp == null || thirdRuleValue <= 0) {
            return null;
        }
        return new Date((timestamp.longValue() + thirdRuleValue * 86400L) * 1000L);
    }

    /**
     * @param timestamp the time the password was set, in seconds since 1970.
     * @exception UserBadPasswordException when the password has expired.
     */
    public void assertNotExpired(int timestamp) throws UserBadPasswordException {
        Date expiry = getExpirationDate(Integer.valueOf(timestamp));
        if (expiry != null && !expiry.after(new Date())) {
            throw new UserBadPasswordException("The password expired on " + expiry);
        }
    }

    public String toString() {
        return "password rules: minimum length " + firstRuleValue + ", maximum repeated characters "
                + secondRuleValue + ", lifetime " + thirdRuleValue + " days, not reusing the last "
                + fourthRuleValue + " passwords, upper-case " + flagBit0 + ", lower-case " + flagBit4
                + ", digit " + flagBit5 + ", other character " + flagBit6 + ", no white space " + flagBit7 + "\n";
    }
}
