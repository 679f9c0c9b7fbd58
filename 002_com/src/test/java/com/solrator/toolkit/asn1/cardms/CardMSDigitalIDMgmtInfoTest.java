/*
 * Builds card management information with BouncyCastle and decodes it with IAIK's DerCoder into
 * CardMSDigitalIDMgmtInfo. The first test reads every field, changes two of them, encodes again
 * and decodes into a new object to show that the changes survive encoding. The second test gives
 * one element too few and expects decoding to fail.
 */
package com.solrator.toolkit.asn1.cardms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;

/** The card management information CMPForCardMS reads and updates in place. */
public class CardMSDigitalIDMgmtInfoTest {

    /**
     * A certificate info identifier in the form these tests use: a SEQUENCE of a UTF8 name and an
     * INTEGER number.
     */
    private static DERSequence id(String name, int id) {
        return new DERSequence(new ASN1Encodable[] {new DERUTF8String(name), new ASN1Integer(id)});
    }

    /**
     * Keeps the first `fields` of six elements: format id, id string, user name, certificate type
     * id, synch flag, and a SEQUENCE holding one key management stream. So info(6) is complete and
     * info(5) drops the stream list. The stream holds two identifiers, index 3, and an explicit
     * [1] ENUMERATED 4.
     */
    private static DERSequence info(int fields) {
        DERSequence stream = new DERSequence(new ASN1Encodable[] {id("ent_default", 1), id("Verification", 2), new ASN1Integer(3),
            new DERTaggedObject(true, 1, new ASN1Enumerated(4))});
        ASN1Encodable[] all = {new DERUTF8String("v2"), new DERUTF8String("E-1"), new X500Name("CN=User,O=Example"), id("ent_default", 1),
            ASN1Boolean.TRUE, new DERSequence(stream)};
        ASN1Encodable[] some = new ASN1Encodable[fields];
        System.arraycopy(all, 0, some, 0, fields);
        return new DERSequence(some);
    }

    @Test
    public void decodesAndWritesBackTheUpdatedState() throws Exception {
        CardMSDigitalIDMgmtInfo info = new CardMSDigitalIDMgmtInfo(DerCoder.decode(info(6).getEncoded()));
        assertEquals("v2", info.getFormatId());
        assertEquals("E-1", info.getEntrustId());
        assertEquals(new Name(new X500Name("CN=User,O=Example").getEncoded()), info.getUserDN());
        // The name was encoded as "ent_default" with number 1, and an identifier made from the
        // upper-case name alone is still equivalent to it.
        assertTrue(info.getCertTypeId().isEquivalent(new EntrustCertInfoId("ENT_DEFAULT")));
        assertTrue(info.isCertStoreSynch());
        CardMSKeyMgmtInfo stream = (CardMSKeyMgmtInfo) info.getKeyMgmtInfo().next();
        assertEquals(BigInteger.valueOf(2), stream.getCertDefnId().getId());
        assertEquals(BigInteger.valueOf(3), stream.getStreamIndex());
        assertNull(stream.getLatestCert());
        assertSame(EntrustEventReason.forceUpdate, stream.getMgmtReqReason());

        info.setCertStoreSynch(false);
        // A null reason is expected to be left out of the encoding and to decode back as null.
        stream.setMgmtReqReason(null);
        // Encodes the changed object and decodes it into a new instance, so the assertions below
        // see only what the encoding carries and not the in-memory state.
        CardMSDigitalIDMgmtInfo written = new CardMSDigitalIDMgmtInfo(DerCoder.decode(DerCoder.encode(info.toASN1Object())));
        assertFalse(written.isCertStoreSynch());
        Iterator streams = written.getKeyMgmtInfo();
        assertNull(((CardMSKeyMgmtInfo) streams.next()).getMgmtReqReason());
        // The one stream that was encoded comes back as one stream, with no duplicate added.
        assertFalse(streams.hasNext());
    }

    /**
     * Without the sixth element, the stream list, the constructor must throw CodingException
     * instead of accepting partial information.
     */
    @Test(expected = CodingException.class)
    public void incompleteInformationIsRefused() throws Exception {
        new CardMSDigitalIDMgmtInfo(DerCoder.decode(info(5).getEncoded()));
    }
}
