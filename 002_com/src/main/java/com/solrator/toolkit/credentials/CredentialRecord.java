/*
 * Holds one credential's parts, keyed by two info identifiers that are fixed at construction: a
 * plaintext private key or its encrypted form, a certificate, and an encrypted profile value, each
 * set and read separately through package-private accessors.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

class CredentialRecord {
  private EntrustCertInfoId primaryInfoId;
  private EntrustCertInfoId secondaryInfoId;
  private PrivateKey privateKey;
  private EncryptedValue encryptedKey;
  private X509Certificate certificate;
  private EncryptedValue encryptedProfile;

  /**
   * Only the two identifiers are set here, and they have no setters; the key, certificate and
   * profile fields stay null until their setters run, so readers must allow for null.
   */
  CredentialRecord (EntrustCertInfoId primaryInfoId, EntrustCertInfoId secondaryInfoId) {
    this.primaryInfoId = primaryInfoId;
    this.secondaryInfoId = secondaryInfoId;
  }

  EntrustCertInfoId getPrimaryInfoId() {
    return primaryInfoId;
  }

  EntrustCertInfoId getSecondaryInfoId() {
    return secondaryInfoId;
  }

  PrivateKey getPrivateKey() {
    return privateKey;
  }

  void setPrivateKey(PrivateKey privateKey) {
    this.privateKey = privateKey;
  }

  EncryptedValue getEncryptedKey() {
    return encryptedKey;
  }

  void setEncryptedKey(EncryptedValue encryptedKey) {
    this.encryptedKey = encryptedKey;
  }

  X509Certificate getCertificate() {
    return certificate;
  }

  void setCertificate(X509Certificate certificate) {
    this.certificate = certificate;
  }

  EncryptedValue getEncryptedProfile() {
    return encryptedProfile;
  }

  void setEncryptedProfile(EncryptedValue encryptedProfile) {
    this.encryptedProfile = encryptedProfile;
  }
}
