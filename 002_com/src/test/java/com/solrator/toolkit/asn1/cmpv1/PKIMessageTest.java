/*
 * Checks the toolkit's CMP and CRMF classes against BouncyCastle's in both directions. Requests
 * built with the toolkit are encoded with IAIK's DerCoder and parsed with BouncyCastle; responses
 * built with BouncyCastle are decoded by the toolkit. Values are compared field by field, and
 * round trips are compared byte for byte. One self-signed certificate and key pair made in
 * makeCertificate serve every test as key, CA certificate and certificate identifier. The last
 * test feeds truncated and misshapen input and expects CodingException for each.
 */
package com.solrator.toolkit.asn1.cmpv1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustApplicationIdentifier;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCapabilities;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertDefnList;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeAndDefn;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventInfo;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.asn1.crmf.CertId;
import com.solrator.toolkit.asn1.crmf.CertReqMsg;
import com.solrator.toolkit.asn1.crmf.CertRequest;
import com.solrator.toolkit.asn1.crmf.CertTemplate;
import com.solrator.toolkit.asn1.crmf.Controls;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;
import com.solrator.toolkit.asn1.crmf.PKMACValue;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;
import com.solrator.toolkit.asn1.crmf.POPOSigningKeyInput;
import com.solrator.toolkit.asn1.crmf.ProofOfPossession;
import com.solrator.toolkit.asn1.crmf.regCtrl.OldCertId;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIPublicationInfo;
import com.solrator.toolkit.asn1.crmf.regCtrl.ProtocolEncrKey;
import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.PKIHeaderBuilder;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.ProtectedPart;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CRMFObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** The CMP and CRMF messages of the toolkit's transactions, against the published structures as BouncyCastle reads and writes them. */
public class PKIMessageTest {

    /**
     * 1024-bit pair made once; its public key goes into templates and controls, and its private
     * key signs the shared certificate.
     */
    private static KeyPair keys;
    private static X509Certificate cert;
    /**
     * Used for every algorithm field here; none of the signatures or MACs built with it are
     * computed, only encoded.
     */
    private static final AlgorithmID SIG_ALG = AlgorithmID.SignatureAlgs.sha256WithRSAEncryption;

    @BeforeClass
    public static void makeCertificate() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        keys = kpg.generateKeyPair();
        X500Name dn = new X500Name("CN=Test CA,O=Example,C=US");
        // Self-signed, with serial 7, which the old certificate id control is later expected to
        // carry.
        byte[] der = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(7), new Date(0), new Date(4102444800000L), dn,
            keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        cert = new X509Certificate(der);
    }

    /**
     * Moves a BouncyCastle structure into IAIK's object model by DER encoding and decoding it
     * again.
     */
    private static ASN1Object iaik(ASN1Encodable bc) throws Exception {
        return DerCoder.decode(bc.toASN1Primitive().getEncoded(ASN1Encoding.DER));
    }

    /**
     * Sets every optional header field, so encoding and decoding cover them all. Sender and
     * recipient are the same directory name, and the general info carries one application
     * identifier that the request test looks up by its OID.
     */
    private static PKIHeader header() {
        GeneralName name = new GeneralName(GeneralName.directoryName, new Name("CN=User,O=Example,C=US"));
        PKIHeader header = new PKIHeader(name, name);
        header.setProtectionAlg(SIG_ALG);
        header.setSenderKID(new byte[] {1, 2});
        header.setMessageTime(new Date());
        header.setTransactionID("12345".getBytes());
        header.setSenderNonce(new byte[16]);
        header.setFreeText(new String[] {"free", "text"});
        EntrustApplicationIdentifier app = new EntrustApplicationIdentifier(new byte[] {0x33});
        app.setApplicationName("JTK");
        header.addGeneralInfo(new InfoTypeAndValue(EntrustApplicationIdentifier.oid, app.toASN1Object()));
        return header;
    }

    /** An initialization request as CmpKeyTransaction builds it: a signing request with its proof, an encryption request with an archived key. */
    @Test
    public void requestEncodesAsPublishedStructures() throws Exception {
        // Version 2 is the encoded value for an X.509 v3 certificate, which BouncyCastle reads
        // back as 2.
        CertTemplate template = new CertTemplate();
        template.setVersion(2);
        template.setPublicKey(keys.getPublic());
        template.addExtension(new KeyUsage(KeyUsage.digitalSignature));
        CertRequest signReq = new CertRequest(BigInteger.ZERO, template);
        // Controls keep the order in which they are added: [0] publication info, [1] archive
        // options, [2] protocol encryption key, [3] old certificate id. The indexes 1 and 3 in the
        // checks below depend on this order.
        Controls controls = new Controls(new PKIPublicationInfo(false));
        // Choice 2 with a boolean is expected to be read by BouncyCastle as archiveRemGenPrivKey.
        controls.addControl(new PKIArchiveOptions(2, Boolean.FALSE));
        controls.addControl(new ProtocolEncrKey(keys.getPublic()));
        controls.addControl(new OldCertId(cert));
        signReq.setControls(controls);
        CertReqMsg signMsg = new CertReqMsg(signReq);
        POPOSigningKey popo = new POPOSigningKey(SIG_ALG, new byte[] {9, 9});
        // The POP input carries a public key MAC instead of a sender name, which the check on
        // getPublicKeyMAC confirms.
        popo.setPOPOSKInput(new POPOSigningKeyInput(new PKMACValue(SIG_ALG, new byte[] {5}), keys.getPublic()));
        // Type 1 is expected to come out as BouncyCastle's TYPE_SIGNING_KEY.
        signMsg.setPOP(new ProofOfPossession(1, popo));

        // The second request has id 1, an empty template and no proof of possession, so its POP
        // decodes as null.
        CertRequest encReq = new CertRequest(BigInteger.ONE, new CertTemplate());
        EncryptedValue archived = new EncryptedValue(new byte[] {1, 2, 3});
        archived.setSymmAlg(SIG_ALG);
        archived.setEncSymmKey(new byte[] {4});
        Controls encControls = new Controls(new PKIPublicationInfo(true));
        // Choice 0 wraps the EncryptedValue and is expected to be read as encryptedPrivKey.
        encControls.addControl(new PKIArchiveOptions(0, archived));
        encReq.setControls(encControls);

        // Body type 0 is an initialization request holding both messages in order.
        PKIMessage message = new PKIMessage(header(), new PKIBody(0, new CertReqMsg[] {signMsg, new CertReqMsg(encReq)}));
        // Fixed bytes stand in the protection field; nothing here checks them against the header
        // and body.
        message.setProtection(new byte[] {7, 7, 7});
        byte[] der = DerCoder.encode(message.toASN1Object());

        org.bouncycastle.asn1.cmp.PKIMessage bc = org.bouncycastle.asn1.cmp.PKIMessage.getInstance(der);
        assertArrayEquals("12345".getBytes(), bc.getHeader().getTransactionID().getOctets());
        assertEquals(EntrustApplicationIdentifier.oid.getID(), bc.getHeader().getGeneralInfo()[0].getInfoType().getId());
        assertNotNull(bc.getHeader().getMessageTime());
        org.bouncycastle.asn1.crmf.CertReqMsg[] msgs = CertReqMessages.getInstance(bc.getBody().getContent()).toCertReqMsgArray();
        org.bouncycastle.asn1.crmf.CertTemplate t = msgs[0].getCertReq().getCertTemplate();
        assertEquals(2, t.getVersion());
        assertArrayEquals(keys.getPublic().getEncoded(), t.getPublicKey().getEncoded());
        assertNotNull(t.getExtensions().getExtension(org.bouncycastle.asn1.x509.Extension.keyUsage));
        org.bouncycastle.asn1.crmf.AttributeTypeAndValue[] ctrls = msgs[0].getCertReq().getControls().toAttributeTypeAndValueArray();
        assertEquals(CRMFObjectIdentifiers.id_regCtrl_pkiArchiveOptions, ctrls[1].getType());
        assertEquals(org.bouncycastle.asn1.crmf.PKIArchiveOptions.archiveRemGenPrivKey,
            org.bouncycastle.asn1.crmf.PKIArchiveOptions.getInstance(ctrls[1].getValue()).getType());
        // The old certificate id control carries the serial 7 of the certificate made in
        // makeCertificate.
        assertEquals(BigInteger.valueOf(7), org.bouncycastle.asn1.crmf.CertId.getInstance(ctrls[3].getValue()).getSerialNumber().getValue());
        org.bouncycastle.asn1.crmf.ProofOfPossession pop = msgs[0].getPopo();
        assertEquals(org.bouncycastle.asn1.crmf.ProofOfPossession.TYPE_SIGNING_KEY, pop.getType());
        assertNotNull(org.bouncycastle.asn1.crmf.POPOSigningKey.getInstance(pop.getObject()).getPoposkInput().getPublicKeyMAC());
        org.bouncycastle.asn1.crmf.PKIArchiveOptions encArchive = org.bouncycastle.asn1.crmf.PKIArchiveOptions.getInstance(
            msgs[1].getCertReq().getControls().toAttributeTypeAndValueArray()[1].getValue());
        assertEquals(org.bouncycastle.asn1.crmf.PKIArchiveOptions.encryptedPrivKey, encArchive.getType());
        assertNull(msgs[1].getPopo());

        PKIMessage decoded = new PKIMessage(DerCoder.decode(der));
        assertArrayEquals(new byte[] {7, 7, 7}, decoded.getProtection());
        assertEquals(0, decoded.getBody().getType());
        assertArrayEquals(new byte[] {1, 2}, decoded.getHeader().getSenderKID());
        assertNotNull(decoded.getHeader().getGeneralInfo(EntrustApplicationIdentifier.oid));
        CertReqMsg readBack = ((CertReqMsg[]) decoded.getBody().getValue())[0];
        assertArrayEquals(keys.getPublic().getEncoded(), readBack.getCertReq().getCertTemplate().getPublicKey().getEncoded());
        assertNotNull(readBack.getPOP());
        assertNotNull(readBack.getCertReq().getControls().getControl(PKIArchiveOptions.oid));
        // Decoding and encoding again must give the same bytes, so the toolkit keeps every field,
        // tag and order it read.
        assertArrayEquals(der, DerCoder.encode(decoded.toASN1Object()));
    }

    /** A certificate response with a plain and an encrypted certificate; header and body re-encode to the protected bytes. */
    @Test
    public void certificateResponseDecodes() throws Exception {
        // The IAIK certificate's DER is read into a BouncyCastle CMPCertificate; the later
        // equality checks compare against the IAIK certificate.
        CMPCertificate bcCert = CMPCertificate.getInstance(cert.getEncoded());
        AlgorithmIdentifier aes = new AlgorithmIdentifier(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_aes128_CBC);
        // No intended algorithm, AES-128-CBC as the symmetric algorithm, encrypted key {1,1}, no
        // key algorithm, value hint {2}, encrypted value {3,3,3}; the asserts at the end read each
        // field back in this position.
        org.bouncycastle.asn1.crmf.EncryptedValue ev = new org.bouncycastle.asn1.crmf.EncryptedValue(null, aes,
            new DERBitString(new byte[] {1, 1}), null, new DEROctetString(new byte[] {2}), new DERBitString(new byte[] {3, 3, 3}));
        // Request 0 is granted with a plain certificate. Request 1 is granted with modifications,
        // with the certificate encrypted and the same EncryptedValue given as the private key.
        CertRepMessage rep = new CertRepMessage(new CMPCertificate[] {bcCert}, new CertResponse[] {
            new CertResponse(new ASN1Integer(0), new PKIStatusInfo(PKIStatus.granted), new CertifiedKeyPair(new CertOrEncCert(bcCert)), null),
            new CertResponse(new ASN1Integer(1), new PKIStatusInfo(PKIStatus.grantedWithMods),
                new CertifiedKeyPair(new CertOrEncCert(ev), ev, null), null)});
        org.bouncycastle.asn1.cmp.PKIHeader h = new PKIHeaderBuilder(1,
            new org.bouncycastle.asn1.x509.GeneralName(new X500Name("CN=Test CA,O=Example,C=US")),
            new org.bouncycastle.asn1.x509.GeneralName(new X500Name("CN=User")))
            .setMessageTime(new ASN1GeneralizedTime(new Date())).setTransactionID(new byte[] {5}).setSenderNonce(new byte[] {6}).build();
        // TYPE_INIT_REP is expected to decode as body type 1.
        org.bouncycastle.asn1.cmp.PKIBody b = new org.bouncycastle.asn1.cmp.PKIBody(org.bouncycastle.asn1.cmp.PKIBody.TYPE_INIT_REP, rep);
        // Protection {8} and the certificate as an extra certificate; the toolkit must expose both
        // after decoding.
        byte[] der = new org.bouncycastle.asn1.cmp.PKIMessage(h, b, new DERBitString(new byte[] {8}), new CMPCertificate[] {bcCert}).getEncoded();

        PKIMessage m = new PKIMessage(DerCoder.decode(der));
        assertEquals(1, m.getBody().getType());
        assertEquals(1, m.getHeader().getPvno());
        assertEquals(new Name("CN=User"), m.getHeader().getRecipient().getName());
        assertArrayEquals(new byte[] {8}, m.getProtection());
        assertEquals(cert, m.getExtraCerts()[0]);
        com.solrator.toolkit.asn1.cmpv1.CertRepMessage body = (com.solrator.toolkit.asn1.cmpv1.CertRepMessage) m.getBody().getValue();
        assertEquals(cert, body.getCaPubs()[0]);
        com.solrator.toolkit.asn1.cmpv1.CertResponse[] responses = body.getResponse();
        assertEquals(0, responses[0].getStatus().getStatus());
        // Type 0 is the plain certificate choice and type 1, two checks below, the encrypted one.
        assertEquals(0, responses[0].getCertifiedKeyPair().getCertOrEncCert().getType());
        assertEquals(cert, responses[0].getCertifiedKeyPair().getCertOrEncCert().getValue());
        assertNull(responses[0].getCertifiedKeyPair().getPrivateKey());
        assertEquals(BigInteger.ONE, responses[1].getCertReqId());
        assertEquals(1, responses[1].getCertifiedKeyPair().getCertOrEncCert().getType());
        EncryptedValue encCert = (EncryptedValue) responses[1].getCertifiedKeyPair().getCertOrEncCert().getValue();
        assertEquals(aes.getAlgorithm().getId(), encCert.getSymmAlg().getAlgorithm().getID());
        assertArrayEquals(new byte[] {1, 1}, encCert.getEncSymmKey());
        assertArrayEquals(new byte[] {3, 3, 3}, encCert.getEncValue());
        assertNull(encCert.getKeyAlg());
        assertArrayEquals(new byte[] {3, 3, 3}, responses[1].getCertifiedKeyPair().getPrivateKey().getEncValue());
        // the protection check recomputes over the SEQUENCE of header and body
        assertArrayEquals(new ProtectedPart(h, b).getEncoded(ASN1Encoding.DER),
            DerCoder.encode(new PKIMessage(m.getHeader(), m.getBody()).toASN1Object()));
        // The encrypted value must encode to exactly BouncyCastle's bytes, with both absent
        // optional fields left out.
        assertArrayEquals(ev.getEncoded(), DerCoder.encode(encCert.toASN1Object()));
    }

    /** Key recovery, general message and error responses, and the private general information values they carry. */
    @Test
    public void recoveryGeneralAndErrorBodiesDecode() throws Exception {
        org.bouncycastle.asn1.cmp.PKIHeader h = new PKIHeaderBuilder(1,
            new org.bouncycastle.asn1.x509.GeneralName(new X500Name("CN=CA")), new org.bouncycastle.asn1.x509.GeneralName(new X500Name("CN=U"))).build();
        CMPCertificate bcCert = CMPCertificate.getInstance(cert.getEncoded());
        // A key recovery response with status, the new signing certificate in [0], and the key
        // pair history in [2]. [1] is missing, so the CA certificates decode as null.
        DERSequence krp = new DERSequence(new ASN1Encodable[] {new PKIStatusInfo(PKIStatus.granted), new DERTaggedObject(true, 0, bcCert),
            new DERTaggedObject(true, 2, new DERSequence(new CertifiedKeyPair(new CertOrEncCert(bcCert))))});
        // Body type 10 carries the key recovery response.
        PKIMessage m = new PKIMessage(DerCoder.decode(new org.bouncycastle.asn1.cmp.PKIMessage(h, new org.bouncycastle.asn1.cmp.PKIBody(10, krp)).getEncoded()));
        KeyRecRepContent rec = (KeyRecRepContent) m.getBody().getValue();
        assertEquals(cert, rec.getNewSigCert());
        assertNull(rec.getCaCerts());
        assertEquals(cert, rec.getKeyPairHist()[0].getCertOrEncCert().getValue());

        // Event info: ENUMERATED 1, INTEGER 3, [0] ENUMERATED 4, [1] a time, [3] FALSE. Tag [2] is
        // not included, and the test expects the sync number to be null. The test expects 1 to be
        // read as activated and 4 as forceUpdate.
        DERSequence eventInfo = new DERSequence(new ASN1Encodable[] {new ASN1Enumerated(1), new ASN1Integer(3),
            new DERTaggedObject(true, 0, new ASN1Enumerated(4)), new DERTaggedObject(true, 1, new ASN1GeneralizedTime(new Date(1000000000000L))),
            new DERTaggedObject(true, 3, ASN1Boolean.FALSE)});
        // A general message of three values, each looked up by the class's own OID and parsed with
        // that class's constructor.
        DERSequence genp = new DERSequence(new ASN1Encodable[] {
            new org.bouncycastle.asn1.cmp.InfoTypeAndValue(new org.bouncycastle.asn1.ASN1ObjectIdentifier(EntrustEventInfo.oid.getID()), eventInfo),
            new org.bouncycastle.asn1.cmp.InfoTypeAndValue(new org.bouncycastle.asn1.ASN1ObjectIdentifier(CAProtEncCert.oid.getID()), bcCert),
            new org.bouncycastle.asn1.cmp.InfoTypeAndValue(new org.bouncycastle.asn1.ASN1ObjectIdentifier(EntrustCapabilities.oid.getID()),
                new DERBitString(new byte[] {(byte) 0x80}, 7))});
        // Body type 22 is the general response, decoded into an array of InfoTypeAndValue in
        // encoding order.
        m = new PKIMessage(DerCoder.decode(new org.bouncycastle.asn1.cmp.PKIMessage(h, new org.bouncycastle.asn1.cmp.PKIBody(22, genp)).getEncoded()));
        InfoTypeAndValue[] infos = (InfoTypeAndValue[]) m.getBody().getValue();
        EntrustEventInfo info = new EntrustEventInfo(infos[0].getValue());
        assertEquals(EntrustState.activated, info.getState());
        assertEquals(BigInteger.valueOf(3), info.getEventIndicator());
        assertEquals(EntrustEventReason.forceUpdate, info.getEventReason());
        assertEquals(new Date(1000000000000L), info.getEventTime());
        assertEquals(Boolean.FALSE, info.getRolloverAllowed());
        assertNull(info.getCsSyncNumber());
        assertEquals(cert, new CAProtEncCert(infos[1].getValue()).getCAProtEncCert());
        EntrustCapabilities caps = new EntrustCapabilities(infos[2].getValue());
        assertTrue(caps.isEntrustProofOfRASupported());
        assertFalse(caps.isEntrustProofOfRASignedSupported());

        // In CMP, status 2 is rejection, which the message text must name along with the error
        // code and detail.
        ErrorMsgContent error = new ErrorMsgContent(new com.solrator.toolkit.asn1.cmpv1.PKIStatusInfo(2));
        error.setErrorCode(BigInteger.valueOf(-1558));
        error.addErrorDetails("user unknown");
        // Body type 23 is an error message; BouncyCastle must read the toolkit's encoding and find
        // the same error code.
        PKIMessage sent = new PKIMessage(header(), new PKIBody(23, error));
        org.bouncycastle.asn1.cmp.ErrorMsgContent bcError = org.bouncycastle.asn1.cmp.ErrorMsgContent.getInstance(
            org.bouncycastle.asn1.cmp.PKIMessage.getInstance(DerCoder.encode(sent.toASN1Object())).getBody().getContent());
        assertEquals(BigInteger.valueOf(-1558), bcError.getErrorCode().getValue());
        // The text is built from a decoded copy, so it shows what survives encoding rather than
        // the object that was built.
        String text = ((ErrorMsgContent) new PKIMessage(DerCoder.decode(DerCoder.encode(sent.toASN1Object()))).getBody().getValue()).toMessageString();
        assertTrue(text, text.contains("rejection") && text.contains("-1558") && text.contains("user unknown"));
    }

    /** Certificate type and definition identifiers: equivalent by number, else by name; and the definition list of returned certificates. */
    @Test
    public void certificateDefinitionsMatch() throws Exception {
        // Uses the identifier as a HashMap key. A lookup by name alone matches "encryption"
        // regardless of case, a lookup by number alone matches 2, and the same name with a
        // different number does not match, so a number present on both sides decides.
        Map<EntrustCertInfoId, String> byDefn = new HashMap<EntrustCertInfoId, String>();
        byDefn.put(new EntrustCertInfoId("Encryption", BigInteger.valueOf(2)), "enc");
        assertEquals("enc", byDefn.get(new EntrustCertInfoId("encryption")));
        assertEquals("enc", byDefn.get(new EntrustCertInfoId(BigInteger.valueOf(2))));
        assertNull(byDefn.get(new EntrustCertInfoId("Encryption", BigInteger.ONE)));

        // Built with definition Verification/1 and then given type ent_default/10; the lookup
        // below must return both.
        EntrustCertTypeAndDefn typeAndDefn = new EntrustCertTypeAndDefn(new EntrustCertInfoId("Verification", BigInteger.ONE));
        typeAndDefn.setCertTypeId(new EntrustCertInfoId("ent_default", BigInteger.TEN));
        // A one-entry list of (CertId, type and definition), encoded by IAIK, parsed by
        // BouncyCastle into the list and then converted back to IAIK at 770.
        DERSequence list = new DERSequence(new DERSequence(new ASN1Encodable[] {
            org.bouncycastle.asn1.ASN1Primitive.fromByteArray(DerCoder.encode(new CertId(cert).toASN1Object())),
            org.bouncycastle.asn1.ASN1Primitive.fromByteArray(DerCoder.encode(typeAndDefn.toASN1Object()))}));
        EntrustCertDefnList defns = new EntrustCertDefnList(iaik(list));
        // A CertId made from the same certificate finds the entry, so lookup goes by the id's
        // content and not by object identity.
        EntrustCertTypeAndDefn found = defns.getReturnedCertInfo(new CertId(cert)).getTypeAndDefn();
        assertEquals("ent_default", found.getCertTypeId().getName());
        assertEquals(BigInteger.ONE, found.getCertDefnId().getId());
        // An identifier decoded from a SEQUENCE with only the name "Verification" is equivalent to
        // Verification/1, since no number is there to compare.
        assertTrue(new EntrustCertInfoId(iaik(new DERSequence(new DERUTF8String("Verification")))).isEquivalent(found.getCertDefnId()));
    }

    /** Truncated and misshapen messages are refused with a CodingException. */
    @Test
    public void malformedMessagesAreRefused() throws Exception {
        // Body type 19 with no content encodes and decodes; the truncated copy below starts from
        // these bytes.
        byte[] der = DerCoder.encode(new PKIMessage(header(), new PKIBody(19, null)).toASN1Object());
        assertEquals(19, new PKIMessage(DerCoder.decode(der)).getBody().getType());
        // Dropping the last 3 bytes cuts the DER short, so decoding must fail.
        byte[] truncated = new byte[der.length - 3];
        System.arraycopy(der, 0, truncated, 0, truncated.length);
        // A header followed by [1] INTEGER 5, where body type 1 needs a certificate response
        // structure.
        ASN1Object notACertRep = iaik(new DERSequence(new ASN1Encodable[] {
            iaikToBc(header().toASN1Object()), new DERTaggedObject(true, 1, new ASN1Integer(5))}));
        // The truncated bytes are decoded inside the try, so a CodingException thrown by
        // DerCoder.decode counts as a refusal too; the third input is a SEQUENCE with no header at
        // all.
        for (Object bad : new Object[] {truncated, notACertRep, iaik(new DERSequence(new ASN1Integer(1)))}) {
            try {
                new PKIMessage(bad instanceof byte[] ? DerCoder.decode((byte[]) bad) : (ASN1Object) bad);
                fail("accepted a malformed message");
            } catch (CodingException expected) {
                // refused
            }
        }
    }

    /**
     * The reverse of iaik(): moves an IAIK object into BouncyCastle's model through its DER
     * encoding.
     */
    private static org.bouncycastle.asn1.ASN1Primitive iaikToBc(ASN1Object obj) throws Exception {
        return org.bouncycastle.asn1.ASN1Primitive.fromByteArray(DerCoder.encode(obj));
    }
}
