package com.solrator.toolkit.x509.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.Name;

import java.util.Date;

import org.junit.Test;

public class PolicyCertificateTest {

    private static SEQUENCE seq(ASN1Object... parts) {
        SEQUENCE s = new SEQUENCE();
        for (ASN1Object p : parts) {
            s.addComponent(p);
        }
        return s;
    }

    private static Attribute attr(ObjectID type, ASN1Object value) {
        return new Attribute(type, new ASN1Object[]{value});
    }

    /** A version 2 policy certificate of "CN=Role" with a grace period and password rules for roles 0 and 1. */
    private static ASN1Object v2Certificate() {
        SEQUENCE rules0 = seq(new INTEGER(8), new INTEGER(0), new INTEGER(0), new INTEGER(0), new BIT_STRING(new byte[]{0}, 0));
        SEQUENCE rules1 = seq(new INTEGER(12), new INTEGER(2), new INTEGER(30), new INTEGER(5), new BIT_STRING(new byte[]{(byte) 0xC0}, 0));
        SEQUENCE attributes = seq(
            attr(PolicyCertificate.CRL_GRACE_PERIOD_ATTR, new INTEGER(6)).toASN1Object(),
            attr(PolicyCertificate.PROTOCOL_SYMM_ENC_ATTR, new UTF8String("AES-CBC-256")).toASN1Object(),
            attr(PolicyCertificate.PASSWORD_RULES_ATTR, seq(seq(new INTEGER(0), rules0), seq(new INTEGER(1), rules1))).toASN1Object());
        Date now = new Date();
        SEQUENCE tbs = seq(new INTEGER(1), new Name("CN=Role,O=Test").toASN1Object(), new Name("CN=CA,O=Test").toASN1Object(),
            seq(DerUtil.time(now), DerUtil.time(new Date(now.getTime() + 86400000L))), attributes);
        return seq(tbs, seq(new ObjectID("1.2.840.113549.1.1.11"), new NULL()), new BIT_STRING(new byte[]{1, 2, 3}, 0));
    }

    @Test
    public void readsSettingsOfTheFormatItIsAndRejectsTheOther() throws Exception {
        ASN1Object encoded = v2Certificate();
        try {
            new PolicyCertificateV1(encoded);
            fail("a version 2 policy certificate read as the first format");
        } catch (CodingException expected) {
        }
        PolicyCertificate pc = new PolicyCertificateV2(encoded);
        assertEquals(new Name("CN=Role,O=Test"), pc.getOwnerName());
        assertEquals(6, pc.getInt(PolicyCertificate.CRL_GRACE_PERIOD_ATTR, 2));
        assertEquals(30, pc.getInt(PolicyCertificate.LIFETIME_ATTR, 30));
        assertEquals("AES-CBC-256", pc.getString(PolicyCertificate.PROTOCOL_SYMM_ENC_ATTR, null));
        assertEquals(12, ((java.math.BigInteger) pc.getSequenceForRole(1).getComponentAt(0).getValue()).intValue());
        assertEquals(8, ((java.math.BigInteger) pc.getSequenceForRole(-1).getComponentAt(0).getValue()).intValue());
        assertNull(pc.getSequenceForRole(2));

        OverridePolicyCertificate over = new OverridePolicyCertificate(pc);
        over.addAttribute(attr(PolicyCertificate.CRL_GRACE_PERIOD_ATTR, new INTEGER(1)));
        assertEquals(1, over.getInt(PolicyCertificate.CRL_GRACE_PERIOD_ATTR, 2));
        assertEquals("AES-CBC-256", over.getString(PolicyCertificate.PROTOCOL_SYMM_ENC_ATTR, null));
        assertEquals(pc.getOwnerName(), over.getOwnerName());
    }

    /** A version 1 certificate definition policy certificate with the given attributes. */
    private static ASN1Object definition(String owner, SEQUENCE attributes) {
        Date now = new Date();
        SEQUENCE tbs = seq(new Name(owner).toASN1Object(), new Name("CN=CA,O=Test").toASN1Object(),
            seq(DerUtil.time(now), DerUtil.time(new Date(now.getTime() + 86400000L))), attributes);
        return seq(tbs, seq(new ObjectID("1.2.840.113549.1.1.11"), new NULL()), new BIT_STRING(new byte[]{1}, 0));
    }

    @Test
    public void certificateTypeSettingsFindDefinitionsByNameOrNumber() throws Exception {
        ASN1Object verification = definition("CN=Verification", seq(
            attr(EntrustCertDefnSettings.CERT_DEFN, seq(new UTF8String("Verification"), new INTEGER(1))).toASN1Object()));
        ASN1Object encryption = definition("CN=Encryption", seq(
            attr(EntrustCertDefnSettings.CERT_DEFN, seq(new UTF8String("Encryption"), new INTEGER(2))).toASN1Object(),
            attr(EntrustCertDefnSettings.KEY_USAGE, new UTF8String("encryption")).toASN1Object(),
            attr(EntrustCertDefnSettings.KEY_BACKUP, DerUtil.bool(true)).toASN1Object(),
            attr(EntrustCertDefnSettings.KEY_CLIENT_GEN, DerUtil.bool(false)).toASN1Object(),
            attr(EntrustCertDefnSettings.KEY_TYPE, new UTF8String("RSA-3072")).toASN1Object()));
        byte[] policy = iaik.asn1.DerCoder.encode(seq(seq(new UTF8String("Default"), new INTEGER(7)), seq(verification, encryption)));

        EntrustCertTypeSettings type = new EntrustCertTypeSettings(policy);
        assertEquals(java.math.BigInteger.valueOf(7), type.getCerttype().getId());
        EntrustCertDefnSettings enc = type.getCertdefn("encryption");
        assertEquals(enc, type.getCertdefn(java.math.BigInteger.valueOf(2)));
        assertTrue(enc.isKeyBackup() && !enc.isKeyClientGen());
        assertEquals("RSA-3072", enc.getKeyType());
        EntrustCertDefnSettings ver = type.getCertdefn("Verification");
        assertEquals("verification", ver.getKeyUsage());
        assertTrue(ver.isKeyClientGen() && !ver.isKeyBackup() && ver.getKeyType() == null);
        assertNull(type.getCertdefn("Dual Usage"));
    }

    @Test
    public void passwordRulesFromThePolicyApply() throws Exception {
        PasswordRuleTester rules = new PasswordRuleTester();
        rules.firstRuleValue = 8;
        rules.secondRuleValue = 2;
        rules.thirdRuleValue = 30;
        rules.flagBit0 = true;
        rules.flagBit5 = true;
        rules.validatePassword(new SecureStringBuffer("Passw0rdX".toCharArray()));
        for (String bad : new String[]{"Sh0rt", "passw0rdx", "Password", "Paaassw0rd"}) {
            try {
                rules.validatePassword(new SecureStringBuffer(bad.toCharArray()));
                fail(bad + " accepted");
            } catch (UserBadPasswordException expected) {
            }
        }

        ExtendedHasher hasher = new ExtendedHasher();
        hasher.setInput("Passw0rdX".getBytes("UTF-8"));
        byte[][] history = {hasher.getOutput(20, 2)};
        rules.checkHistory(new SecureStringBuffer("Other0neX".toCharArray()), history);
        try {
            rules.checkHistory(new SecureStringBuffer("Passw0rdX".toCharArray()), history);
            fail("a password of the history accepted");
        } catch (UserBadPasswordException expected) {
        }

        int now = (int) (System.currentTimeMillis() / 1000L);
        rules.assertNotExpired(now - 29 * 86400);
        try {
            rules.assertNotExpired(now - 31 * 86400);
            fail("an expired password accepted");
        } catch (UserBadPasswordException expected) {
        }
        assertTrue(new PasswordRuleTester().getExpirationDate(Integer.valueOf(now)) == null);
    }
}
