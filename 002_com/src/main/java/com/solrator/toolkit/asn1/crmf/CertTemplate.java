package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.cmpv1.DerUtil;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * The fields of the requested certificate that the requester fills in: here the version, the
 * public key and the extensions.
 *
 * <pre>
 * CertTemplate ::= SEQUENCE {
 *     version      [0] Version OPTIONAL,
 *     serialNumber [1] INTEGER OPTIONAL,
 *     signingAlg   [2] AlgorithmIdentifier OPTIONAL,
 *     issuer       [3] Name OPTIONAL,
 *     validity     [4] OptionalValidity OPTIONAL,
 *     subject      [5] Name OPTIONAL,
 *     publicKey    [6] SubjectPublicKeyInfo OPTIONAL,
 *     issuerUID    [7] UniqueIdentifier OPTIONAL,
 *     subjectUID   [8] UniqueIdentifier OPTIONAL,
 *     extensions   [9] Extensions OPTIONAL }
 * </pre>
 * The tags are IMPLICIT.
 */
public class CertTemplate {

    private int version = -1;
    private PublicKey publicKey;
    private X509Extensions extensions;

    public CertTemplate() {
    }

    public CertTemplate(ASN1Object obj) throws CodingException {
        for (int i = 0; i < obj.countComponents(); i++) {
            ASN1Object c = obj.getComponentAt(i);
            switch (DerUtil.tagOf(c)) {
                case 0:
                    version = new BigInteger(DerUtil.implicitOctets(c)).intValue();
                    break;
                case 6:
                    publicKey = DerUtil.publicKey(DerUtil.implicitSequence(c));
                    break;
                case 9:
                    try {
                        extensions = new X509Extensions(DerUtil.implicitSequence(c));
                    } catch (X509ExtensionException e) {
                        throw new CodingException("CertTemplate: invalid extensions: " + e.getMessage());
                    }
                    break;
                default:
                    // the other fields are not requested by the toolkit
            }
        }
    }

    /** The version: 2 for X.509 v3. */
    public void setVersion(int version) {
        this.version = version;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /** The public key, or null when the CA is to generate the key. */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setExtensions(X509Extensions extensions) {
        this.extensions = extensions;
    }

    public void addExtension(V3Extension extension) throws X509ExtensionException {
        if (extensions == null) {
            extensions = new X509Extensions();
        }
        extensions.addExtension(extension);
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        if (version >= 0) {
            seq.addComponent(DerUtil.implicit(0, new INTEGER(version)));
        }
        if (publicKey != null) {
            seq.addComponent(DerUtil.implicit(6, DerUtil.publicKeyInfo(publicKey)));
        }
        if (extensions != null && extensions.hasExtensions()) {
            try {
                seq.addComponent(DerUtil.implicit(9, extensions.toASN1Object()));
            } catch (X509ExtensionException e) {
                throw new IllegalStateException("Cannot encode the requested extensions: " + e.getMessage());
            }
        }
        return seq;
    }
}
