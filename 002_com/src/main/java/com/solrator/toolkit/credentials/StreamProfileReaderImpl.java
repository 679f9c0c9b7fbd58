package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.DerCoder;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class StreamProfileReaderImpl extends AbstractCredential
{
   ProtectedIniFile epfFile;
   int protection;
   String macAlgorithm;
   int hashCount;
   int profileVersion;

   StreamProfileReaderImpl()
   {
   }

   StreamProfileReaderImpl(InputStream epfFile, String identifier, String alias)
   {
      this.epfFile = new ProtectedIniFile(epfFile);
      this.identifier = identifier;
      this.alias = alias;
   }

   @Override
   final void authenticate(User inputUser, SecureStringBuffer inputPassword)
   throws UserBadPasswordException, CertificateException
   {
      // Validate password according to the password settings
      inputUser.getClientSettings().getPasswordRuleTester().validatePassword(inputPassword);
   }

   @Override
   void read(User inputUser, SecureStringBuffer pwd)
   throws UserFatalException, UserBadPasswordException
   {
      // Make this point to our user
      this.user = inputUser;

      // Create new store
      this.store = new CredentialSet();

      try
      {
         // Read the Password Token section.
         String[] fields = readPasswordToken();

         // Try the password in several encodings to find the appropriate one
         this.epfFile.initializeFromPassword(pwd.toUTF8ByteArray(), fields[0]);
         if (!this.epfFile.computePasswordToken().equalsIgnoreCase(fields[1]))
         {
            this.epfFile.initializeFromPassword(pwd.toUSASCIIByteArray(), fields[0]);
            if (!this.epfFile.computePasswordToken().equalsIgnoreCase(fields[1]))
            {
               this.epfFile.initializeFromPassword(pwd.toISO88591ByteArray(), fields[0]);
               if (!this.epfFile.computePasswordToken().equalsIgnoreCase(fields[1]))
               {
                  throw new UserBadPasswordException("Incorrect Password!");
               }
            }
         }
         // Good password, set it in the super class
         this.setPassword(pwd);

         // Read the protected sections
         readProtectedSections();
      }
      catch(UserFatalException ufe)
      {
         // wipe any keys so that nothing more can be done
         wipe();
         throw new UserFatalException("An error occured while reading the file-based Entrust Digital Identity (EPF)", ufe);
      }
   }

   final void openWithKeys(User inputUser, byte[] sessionKey, byte[] protectionKey, byte[] salt)
   throws UserFatalException
   {
      // Make this point to our user
      this.user = inputUser;

      // Create new store
      this.store = new CredentialSet();

      try
      {
         // Read the Password Token section just so that the file reader is configured
         readPasswordToken();

         try
         {
            this.epfFile.initializeWithKeys(sessionKey, protectionKey, salt);
         }
         catch(GeneralSecurityException gse)
         {
            throw new UserFatalException("Invalid EPF protection keys", gse);
         }

         // Read the protected sections
         readProtectedSections();
      }
      catch(UserFatalException ufe)
      {
         // wipe any keys so that nothing more can be done
         wipe();
         throw new UserFatalException("An error occured while reading the file-based Entrust Digital Identity (EPF)", ufe);
      }
   }

   @Override
   final void manageKeys()
   throws UserKeyManagementException
   {
      // Do nothing
   }

   @Override
   ReaderType getCredentialType()
   {
      return ReaderType.STREAM_PROFILE_READER;
   }

   int getProfileVersion()
   {
      return this.profileVersion;
   }

   /**
    * Wipe the credentials in this reader.
    */
   @Override
   final void wipe()
   {
      super.wipe();

      // Cleanup
      this.epfFile.clearKeys();
      this.epfFile = null;
   }

   /************************************************************
    * Utility methods
    ************************************************************/
   final int getProtection()
   {
      return this.protection;
   }

   final String getMacAlgorithm()
   {
      return this.macAlgorithm;
   }

   final int getHashCount()
   {
      return this.hashCount;
   }

   private String[] readPasswordToken()
   throws UserFatalException
   {
      // Get the salt and token
      String saltValueHex  = this.epfFile.getRequiredString("Password Token", "SaltValue", true);
      String tokenHex      = this.epfFile.getRequiredString("Password Token", "Token",     true);

      // Get the algorithmic information and the version
      this.protection      = this.epfFile.getInteger("Password Token", "Protection",      true);
      this.profileVersion  = this.epfFile.getInteger("Password Token", "Profile Version", true);
      this.macAlgorithm    = this.epfFile.getRequiredString("Password Token", "MAC Algorithm",   true);
      this.hashCount       = this.epfFile.getInteger("Password Token", "HashCount",       true);
      String crc           = this.epfFile.getRequiredString("Password Token", "CRC",             true);
      while(crc.length() < 4) crc = '0' + crc;

      // Check the CRC value
      if (!crc.equalsIgnoreCase(ProtectedIniFile.computeChecksum(saltValueHex, tokenHex, this.protection, this.profileVersion, this.macAlgorithm, this.hashCount))) throw new UserFatalException("The 'Password Token' section has been tampered");

      // Do a check on the profile version, must be at least 3
      if (this.profileVersion < 3) throw new UserFatalException("Unsupported 'Profile Version'; 3 or greater is supported" + this.profileVersion);

      // Files without any 'Keys' entries are read as version 3
      if (this.profileVersion != 3)
      {
         Vector keyIds = this.epfFile.getSection("Keys");
         if ((keyIds == null) || (keyIds.size() == 0)) this.profileVersion = 3;
      }

      // Set the crypto parameters used to compute the message authentication
      // code on the sections following the Password Token section.
      try
      {
         this.epfFile.configureAlgorithm(this.macAlgorithm, this.protection, this.hashCount);
      }
      catch(UserFatalException ufe)
      {
         throw new UserFatalException("The is an error in the 'Password Token' section", ufe);
      }
      this.protection = this.epfFile.getKeySize();

      return new String[] { saltValueHex, tokenHex };
   }

   private void readProtectedSections()
   throws UserFatalException
   {
      this.epfFile.getProtectedBytes("Protected", "randomSeed", false);
      byte[] pwHistory = this.epfFile.getProtectedBytes("Protected", "pwHistory", (this.profileVersion > 3)); // optional (required from version 4 on)

      // Handle Password History
      UserStatus ustatus = user.getStatus();
      if (pwHistory == null)
      {
         // If the password history is null then we will push this password onto
         // the history
         ustatus.addStatus("PASSWORD_HISTORY_NOT_AVAILABLE",
                   "The 'pwHistory' entry in the 'Protected' section in the Entrust file-based Digital Identity store is missing or empty");
         // Setup a password history with the current password
         store.setPasswordHolder(new PasswordHistory(this.password));
      }
      else
      {
         try
         {
            store.setPasswordHolder(new PasswordHistory(pwHistory));
         }
         catch(Exception e)
         {
            throw new UserFatalException("The entry 'pwHistory' in section 'Protected' does not contain a properly formatted Password History", e);
         }

      }

      // Get the options section - can be variable length
      Vector options = this.epfFile.getSection("Options");
      // Stored message authentication code of the options section
      String optionsMacValue = this.epfFile.getRequiredString("Password Token", "Options MAC", false);
      if (options.size() == 0)
      {
         ustatus.addStatus("OPTIONS_NOT_AVAILABLE",
                   "The 'Options' section in the Entrust file-based Digital Identity is missing or empty");
      }
      else if (optionsMacValue == null)
      {
         ustatus.addStatus("OPTIONS_NOT_AVAILABLE",
                   "The 'Options MAC' entry from the 'Password Token' section in the Entrust file-based Digital Identity store is missing");
      }
      else
      {
         byte[] macValue = this.epfFile.computeSectionMac("Options");
         if (!CryptoUtils.isEqual(macValue, Util.toByteArray(optionsMacValue)))
         {
            // A MAC mismatch is reported as a status, not as an error
            ustatus.addStatus("OPTIONS_CHANGED",
                      "The 'Options' section in the Entrust file-base Digital Identity store has been tampered");
         }
         else
         {
            // Set the options object
            Iterator i = options.iterator();
            Options ops = this.store.getOptions();
            while(i.hasNext())
            {
               String option      = (String) i.next();
               int    dex         = option.indexOf('=');
               String key         = option.substring(0, dex);
               String valueString = option.substring(dex + 1);

               ops.setOption(key, valueString);
            }
         }
      }

      // Get the keys
      List keyList = store.getEntries();
      if (this.profileVersion < 4)
      {
         // Handle pre-version-4 digital identity files
         // Read the Version 3 digital signature key/cert
         X509Certificate vfyCert = this.epfFile.getProtectedCertificate("Digital Signature", "Certificate", true);
         EntrustPrivateKey vfyKey = this.epfFile.getProtectedPrivateKey("Digital Signature", "Key", vfyCert.getKeyUsageExtension());
         KeyEntry vfyKeyEntry = new KeyEntry(vfyKey, vfyCert);
         CertDefnState certDef = vfyKeyEntry.getOtherData();
         certDef.setCdiName("Verification");
         certDef.setArchiveInfo(Boolean.FALSE);
         certDef.setStreamIndex(new Integer(0));
         this.store.addEntry(vfyKeyEntry);

         // Read the Version 3 encryption key(s)
         X509Certificate encCert = this.epfFile.getProtectedCertificate("User Certificate", "Certificate", true);
         CredentialSectionCodec.readPrivateKeys(this.epfFile, keyList, vfyKeyEntry.getKeyIdentifier(), encCert);

         // find out whether we can decrypt the encryption certificate
         KeyEntry decKeyEntry = store.findByNameAndSerial((Name) encCert.getIssuerDN(), encCert.getSerialNumber());
         if (decKeyEntry == null)
         {
            throw new UserFatalException("The 'Private Keys' section does not contain a key that corresponds to the encryption certificate");
         }
      }
      else
      {
         // Read the Version 4+ key(s)
         CredentialSectionCodec.readKeys(this.epfFile, keyList);
      }

      // Get the user name from the 'User X.500 Name' section
      String userNameObject     = this.epfFile.getRequiredString("User X.500 Name", "X500name", false);
      String userNameObjectHmac = this.epfFile.getRequiredString("Password Token", "User X.500 Name MAC", false);
      if (userNameObject == null)
      {
         ustatus.addStatus("X500NAME_NOT_AVAILABLE",
                   "The 'User X.500 Name' section in the Entrust file-based Digital Identity store is missing or empty");
      }
      else if (userNameObjectHmac == null)
      {
         ustatus.addStatus("X500NAME_NOT_AVAILABLE",
                   "The 'User X.500 Name MAC' entry from the 'Password Token' section in the Entrust file-based Digital Identity store is missing");
      }
      else
      {
         byte[] macValue = this.epfFile.computeSectionMac("User X.500 Name");
         if (!CryptoUtils.isEqual(macValue, Util.toByteArray(userNameObjectHmac)))
         {
            // A MAC mismatch is reported as a status, not as an error
            ustatus.addStatus("X500NAME_CHANGED",
                      "The 'User X.500 Name' section in the Entrust file-base Digital Identity store has been tampered");
         }
      }

      // Read the CA Information for the Credential Store
      byte[] encodedCaCert = this.epfFile.getProtectedBytes("CA Certificates", "Certificate", true);
      X509Certificate caCert = new X509Certificate();
      try
      {
         caCert.decode(DerCoder.decode(encodedCaCert).getComponentAt(0));
      }
      catch(Exception ce)
      {
         throw new UserFatalException("The protected entry 'Certificate' in section 'CA Certificates' does not contain properly formatted X.509 Certificates", ce);
      }
      this.store.setPrimaryCertificate(caCert);

      // Read root CA certificate, if it is available
      X509Certificate rootCaCert = this.epfFile.getProtectedCertificate("ROOT CA", "Certificate", false);
      this.store.setSecondaryCertificate(rootCaCert);

      // Grab any additional certificates
      if (this.profileVersion > 3)
      {
         List extraCerts = CredentialSectionCodec.readIntermediateCertificates(epfFile);
         this.store.setExtraCertificates(extraCerts);
      }
   }
}
