/*
 * Pairs a private key with its certificate, a string key identifier and a CertDefnState of
 * attributes. The identifier is built from the DER-encoded, Base64 issuer name plus the
 * certificate serial number. setCertificate recomputes that identifier and copies the
 * certificate's key usage into the attributes, and equality between entries depends on the
 * identifier alone. Entries can be built from a key and identifier, a key and certificate, all
 * parts, another entry, or a CredentialRecord, which also fills CTI, CDI, archive and stream
 * defaults.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.PEMString;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.PrivateKey;

final class KeyEntry
{
   /**
    * May stay null only after the CredentialRecord constructor when the record has no key; the key
    * getters then throw.
    */
   private EntrustPrivateKey privateKey;
   private String            keyIdentifier;
   private X509Certificate   certificate;
   private CertDefnState     otherData;

   static String keyIdentifierOf(X509Certificate cert)
   {
      if (cert == null) throw new IllegalArgumentException("'certificate' cannot be null");
      // The issuer name is DER-encoded, Base64-encoded and wrapped by PEMString, then joined by a
      // comma to the decimal serial number. Both overloads build the same string for the same
      // issuer and serial, so identifiers derived from certificates agree with those built from a
      // name and serial.
      ASN1Object issuerDN  = ((Name) cert.getIssuerDN()).toASN1Object();
      byte[]     issuerEnc = DerCoder.encode(issuerDN);
      String     issuerB64 = Util.toASCIIString(Util.Base64Encode(issuerEnc));
      PEMString  pemString = new PEMString(issuerB64);
      return pemString.getPemString() + "," + cert.getSerialNumber();
   }

   static String keyIdentifierOf(Name issuerDN, BigInteger serialNumber)
   {
      if (issuerDN == null) throw new IllegalArgumentException("'issuerDN' cannot be null");
      if (serialNumber == null) throw new IllegalArgumentException("'serialNumber' cannot be null");
      byte[]     issuerDNenc = DerCoder.encode(issuerDN.toASN1Object());
      String     issuerB64   = Util.toASCIIString(Util.Base64Encode(issuerDNenc));
      PEMString  pemString   = new PEMString(issuerB64);
      return pemString.getPemString() + "," + serialNumber;
   }

   static KeyUsage usageOf(X509Certificate cert, CertDefnState atts)
   {
      KeyUsage result = null;
      if (cert != null)
      {
         // A certificate without the extension, or one whose extension cannot be read, falls back
         // to the key usage bits stored in atts, which must be non-null; the result is null when
         // neither source has a value.
         try { result = (KeyUsage) cert.getExtension(KeyUsage.oid); }
         catch (Exception e) { /*ignore*/ }
      }
      if (result != null) return result;
      if (atts.getKeyUsage() != null) result = new KeyUsage(atts.getKeyUsage().intValue());
      return result;
   }

   KeyEntry(EntrustPrivateKey key, String keyIdentifier)
   {
      setPrivateKey(key);
      setKeyIdentifier(keyIdentifier);
      otherData = new CertDefnState();
   }

   KeyEntry(EntrustPrivateKey key, X509Certificate cert)
   {
      setPrivateKey(key);
      // otherData must exist before setCertificate, which writes the certificate's key usage into
      // it.
      otherData = new CertDefnState();
      setCertificate(cert);
   }

   KeyEntry(EntrustPrivateKey key, String keyIdentifier, X509Certificate cert, CertDefnState otherData)
   {
      if ((keyIdentifier == null) && (cert == null)) throw new IllegalArgumentException("Both 'keyIdentifier' and 'cert' cannot be null");

      setPrivateKey(key);
      // Assigned directly, so cert may be null when an identifier is given; an explicit
      // keyIdentifier wins over the one derived from cert.
      this.certificate = cert;
      if (keyIdentifier == null) this.keyIdentifier = keyIdentifierOf(cert);
      else this.keyIdentifier = keyIdentifier;
      setOtherData(otherData);
   }

   KeyEntry(KeyEntry keyEntry)
   {
      if (keyEntry == null) throw new IllegalArgumentException("'keyInfo' cannot be null");

      // The key and certificate are shared with the source entry, while the attributes are copied
      // so edits to one entry's CertDefnState do not reach the other.
      this.privateKey = keyEntry.privateKey;
      this.keyIdentifier = keyEntry.keyIdentifier;
      this.certificate = keyEntry.certificate;
      this.otherData = new CertDefnState(keyEntry.otherData);
   }

   KeyEntry(CredentialRecord cr) throws KeyException
   {
      this.otherData = new CertDefnState();
      // Set what can be set
      EntrustCertInfoId certInfoId = cr.getPrimaryInfoId();
      // CTI is set only when the record has a primary id; a null secondary id clears the CDI and
      // its name.
      if (certInfoId != null) this.otherData.setCti(certInfoId);
      EntrustCertInfoId secondaryId = cr.getSecondaryInfoId();
      this.otherData.setCdi(secondaryId);
      // Defaults for record-built entries: not archived, stream index 0.
      this.otherData.setArchiveInfo(Boolean.FALSE);
      this.otherData.setStreamIndex(new Integer(0));

      X509Certificate cert = cr.getCertificate();
      if (cert == null) throw new RuntimeException("Logic Error: A certificate that was extraced from the PKIX-CMP protocol was not decrypted");
      // Sets the identifier from the certificate and adds its key usage to the attributes filled
      // above.
      setCertificate(cert);

      PrivateKey key = cr.getPrivateKey();
      if (key != null)
      {
         // A key that is not already an EntrustPrivateKey is rebuilt from its encoding as an
         // exportable ConfinedPrivateKey, using the certificate's key usage extension.
         if (key instanceof EntrustPrivateKey) this.privateKey = (EntrustPrivateKey) key;
         else this.privateKey = ConfinedPrivateKey.getExportableInstance(key.getEncoded(), cert.getKeyUsageExtension());
      }
   }

   EntrustPrivateKey getPrivateKey()
   {
      if (this.privateKey == null) throw new RuntimeException("Logic Error: A private key that was extraced from the PKIX-CMP protocol was not decrypted");
      return this.privateKey;
   }

   EntrustPrivateKey getUnexportableKey()
   {
      if (this.privateKey == null) throw new RuntimeException("Logic Error: A private key that was extraced from the PKIX-CMP protocol was not decrypted");
      // Exportable keys are converted with toUnexportableInstance; other keys are returned
      // unchanged.
      if (this.privateKey instanceof ConfinedPrivateKey.Exportable)
      {
         return ((ConfinedPrivateKey.Exportable)this.privateKey).toUnexportableInstance();
      }
      return this.privateKey;
   }

   String getKeyIdentifier()
   {
      return this.keyIdentifier;
   }

   X509Certificate getCertificate()
   {
      return this.certificate;
   }

   CertDefnState getOtherData()
   {
      return this.otherData;
   }

   void setPrivateKey(EntrustPrivateKey key)
   {
      if (key == null) throw new IllegalArgumentException("'key' cannot be null");
      this.privateKey = key;
   }

   void setKeyIdentifier(String id)
   {
      if (id == null) throw new IllegalArgumentException("'keyIdentifier'  cannot be null");
      this.keyIdentifier = id;
   }

   void setOtherData(CertDefnState certDefn)
   {
      if (certDefn == null) throw new IllegalArgumentException("'otherData'  cannot be null");
      this.otherData = certDefn;
   }

   /**
    * Replaces the certificate only; unlike setCertificate it leaves the key identifier and key
    * usage unchanged, so they may no longer describe this certificate.
    */
   void setCertificateField(X509Certificate cert)
   {
      this.certificate = cert;
   }

   void setCertificate(X509Certificate cert)
   {
      if (cert == null) throw new IllegalArgumentException("'cert' cannot be null");
      this.certificate = cert;
      // Overwrites any previous identifier, so the identifier always follows the latest
      // certificate set here.
      this.keyIdentifier = keyIdentifierOf(cert);

      try
      {
         // If the certificate has no key usage extension the lookup fails, the exception is
         // ignored and the stored key usage stays as it was.
         KeyUsage keyUsage = (KeyUsage) cert.getExtension(KeyUsage.oid);
         this.otherData.setKeyUsage(new Integer(keyUsage.get()));
      }
      catch (Exception e) { /*ignore*/ }
   }

   @Override
   public boolean equals(Object object)
   {
      if (this == object) return true;
      if ((object == null) || (object.getClass() != getClass())) return false;

      KeyEntry keyInfo = (KeyEntry) object;
      // Equality depends only on the key identifier; key, certificate and attributes are not
      // compared.
      return ((this.keyIdentifier == keyInfo.getKeyIdentifier())
                ||
             ((this.keyIdentifier != null) && (this.keyIdentifier.equals(keyInfo.getKeyIdentifier()))));
   }

   void destroy()
   {
      // Wipes the private key's critical data through destroyCriticalData; privateKey must be
      // non-null here.
      this.privateKey.destroyCriticalData();
   }
}
