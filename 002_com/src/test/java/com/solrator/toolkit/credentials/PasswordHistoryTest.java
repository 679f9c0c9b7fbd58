/*
 * Checks that a password history built from successive changes keeps only as many digests as the
 * reuse rule allows, and that it survives an encode and decode round trip. It also checks that
 * testing a new password against the kept digests refuses recent passwords but accepts ones that
 * have aged out.
 */
package com.solrator.toolkit.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.PasswordRuleTester;

import org.junit.Test;

/** The password history a profile keeps, against the policy's rule on reusing passwords. */
public class PasswordHistoryTest {

    private static SecureStringBuffer pw(String s) {
        return new SecureStringBuffer(s.toCharArray());
    }

    @Test
    public void lastPasswordsAreRefusedAndSurviveTheProfileEncoding() throws Exception {
        PasswordRuleTester rules = new PasswordRuleTester();
        // With the rule at 2, three passwords leave a count of 2: the oldest, First-Pass1, drops
        // out, as the count check below confirms.
        rules.fourthRuleValue = 2;
        PasswordHistory history = new PasswordHistory(pw("First-Pass1"));
        history.setPasswordAt(pw("Second-Pass2"), rules.getNotReuseLastPasswords());
        history.setPasswordAt(pw("Third-Pass3"), rules.getNotReuseLastPasswords());
        // The history is rebuilt from its own encoding, so the remaining checks run on digests
        // that went through that round trip.
        history = new PasswordHistory(history.encode());
        assertEquals(2, history.getCount());

        // First-Pass1 has aged out, so this check must return without throwing.
        rules.checkHistory(pw("First-Pass1"), history.getDigests());
        try {
            rules.checkHistory(pw("Second-Pass2"), history.getDigests());
            fail();
        } catch (UserBadPasswordException expected) {
        }
        // Without a reuse rule the change clears the history.
        history.setPasswordAt(pw("Fourth-Pass4"), 0);
        // Third-Pass3 was in the history before the clearing change, and is now accepted.
        rules.checkHistory(pw("Third-Pass3"), history.getDigests());
    }
}
