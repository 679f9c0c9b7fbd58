package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.security.spec.IvParameterSpec;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.CRC;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.security.cipher.SecretKey;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.cert.CertificateException;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * <p>The <code>ProtectedIniFile</code> is an INI file whose entries can be protected with
 * password-based encryption and a password-based MAC.</p>
 *
 * <p>Protected entries are stored under the entry name prefixed with '&amp;', as a PEM-formatted,
 * Base64 encoded encryption of the section and entry name, the entry value and its MAC.</p>
 *
 * <p>It can also calculate a <i><b>PasswordToken</b></i>, an encrypted zero block which can be
 * used to test the validity of a password.</p>
 */

final class ProtectedIniFile extends IniFile
{

    // Member Variables
    private SecretKey encryptionKey = null;
    private SecretKey macKey = null;
    private IvParameterSpec ivSpec = null;
    private Cipher cipher = null;
    private Mac mac = null;

    private int hashCount;
    private String cipherName;
    private int keyLength;

    // Constants
    private static final byte[] ZERO_BLOCK =
    {
        0,0,0,0, 0,0,0,0
    };
    
    private static final byte[] MAC_SUFFIX = 
    {
        0x4D, 0x41, 0x43
    };

    // Static methods
    static void checkHashCount(int hashCount, int defaultVal)
    {
        if (hashCount != 0 && hashCount < defaultVal)
            throw new IllegalArgumentException("Invalid 'hashCount', "
                + "it must no less than " + defaultVal + ", found = " + hashCount);
    }

    /**
     * The checksum is the CRC computed over all values concatenated in order, written in
     * hexadecimal.  Leading zeros are added to any result with fewer than 4 hexadecimal digits.
     */
    static String computeChecksum(String cryptosokName, String providerName, int providerPort,
        int keySize, String host, int port)
    {
        StringBuffer data = new StringBuffer();
        data.append(cryptosokName);
        data.append(providerName);
        data.append(providerPort);
        data.append(keySize);
        data.append(host);
        data.append(port);

        byte[] dataBytes = Util.toASCIIBytes(data.toString());
        CRC crc = new CRC();

        String checkString = Integer.toHexString(crc.calculateCRC(dataBytes));
        while (checkString.length() < 4)
        {
            checkString = "0" + checkString;
        }
        return checkString;
    }

    // Constructors
    ProtectedIniFile()
    {
    	super();
    }

    ProtectedIniFile(InputStream is)
    {
    	super(is);
    }
    
    ProtectedIniFile(String inputResource) throws FileNotFoundException
    {
        super(inputResource);
    }

    void configureAlgorithm(String algorithmName, int keySize, int hashCount) throws UserFatalException
    {
        ProtectedIniFile.checkHashCount(hashCount, 1);
        this.hashCount = hashCount;

        if (algorithmName.equalsIgnoreCase("pbeWithSHA1AndCAST5-CBC"))
        {
            cipherName = "CAST128";
            if (keySize != 40 && keySize != 64 && keySize != 128)
                throw new UserFatalException("Unsupported 'Protection' for "
                    + "'MAC Algorithm' of 'pbeWithSHA1AndCAST5-CBC'; supported - "
                    + "40, 64, or 128, found " + keySize);
            else
                keyLength = keySize / 8;
        }
        else if (algorithmName.equalsIgnoreCase("pbeWithSHA1AndDES-CBC"))
        {
            cipherName = "DES";
            keyLength = 8;
        }
        else if (algorithmName.equalsIgnoreCase("pbeWithSHA1AndDES-EDE3-CBC"))
        {
            cipherName = "DESede";
            keyLength = 24;
        }
        else if (algorithmName.equalsIgnoreCase("pbeWithSHA1AndIDEA-CBC"))
        {
            cipherName = "IDEA";
            keyLength = 16;
        }
        else
        {
            throw new UserFatalException("Unsupported 'MAC Algorithm'; supported - "
                    + "'pbeWithSHA1AndCAST5-CBC' 'pbeWithSHA1AndDES-CBC' "
                    + "'pbeWithSHA1AndDES-EDE3-CBC' 'pbeWithSHA1AndIDEA-CBC', found - '"
                    + algorithmName + "'");
        }

        try
        {
            cipher = Cipher.getInstance(cipherName + "/CBC/PKCS5Padding", "Entrust");
            mac = Mac.getInstance(cipherName, "Entrust");
        }
        catch (GeneralSecurityException ex)
        {
            // Can't happen unless someone has removed the Entrust provider
            throw new SecurityException("The Entrust Provider is not installed!");
        }
    }


    int getKeySize()
    {
        return keyLength * 8;
    }

    // Public API
    void initializeFromPassword(byte[] currentEntrustIniBytes, String password)
    {
        if (cipher == null) // Method not available, protection method is not set properly
        {
            throw new IllegalStateException("Protection values must be set before "
                + "the protected INI file can be initialized");
        }

        initializeFromPasswordBytes(currentEntrustIniBytes, password);
        try
        {
            // Initialize the MAC, and the cipher for encryption
            initMac();
            initCipher(Cipher.ENCRYPT_MODE);
        }
        catch (Exception ex)
        {
            // Only bad internally generated keys or parameters
            // will cause a failure
            throw new RuntimeException("Logic Error: Internally generated "
                + "protection key or parameters are invalid: "
                + ex.getMessage());
        }
    }

    void initializeFromSecret(byte[] secretBytes)
    {
        if (cipher == null)
        {
            throw new IllegalStateException("Protection values must be set before "
                + "the protected INI file can be initialized");
        }

        initializeFromSecretBytes(secretBytes);
        try
        {
            // Initialize the MAC, and the cipher for encryption
            initMac();
            initCipher(Cipher.ENCRYPT_MODE);
        }
        catch (Exception ex)
        {
            // Only bad internally generated keys or parameters
            // will cause a failure
            throw new RuntimeException("Logic Error: Internally generated "
                + "protection key or parameters are invalid: "
                + ex.getMessage());
        }
    }

    void initializeWithKeys(byte[] encryptionKey,
            byte[] macKey, byte[] initializationVector)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (cipher == null)
        {
            // This method is not available, as the protection method
            // configuration is not set properly
            throw new IllegalStateException("Protection values must be set before "
                + "the protected INI file can be initialized");
        }

        setKeys(encryptionKey, macKey, initializationVector);

        // Initialize the MAC, and the cipher for encryption
        initMac();
        initCipher(Cipher.ENCRYPT_MODE);
    }

    void clearKeys()
    {
        if (encryptionKey != null)
        {
            encryptionKey.destroyCriticalData();
            encryptionKey = null;
        }

        if (macKey != null)
        {
            macKey.destroyCriticalData();
            macKey = null;
        }
    }

    byte[] computeSectionMac(String sectionName)
    {
        if (encryptionKey == null)
            throw new IllegalStateException("Must be initialized for protection before "
                + "MAC protection can be calculated");

        Iterator entryIter = getSection(sectionName).iterator();

        StringBuffer macInputStrBuf = new StringBuffer(sectionName);
        while (entryIter.hasNext())
        {
            String entry = (String) entryIter.next();
            int equalPos = entry.indexOf('=');
            macInputStrBuf.append(entry.substring(0, equalPos));
            macInputStrBuf.append(entry.substring(equalPos+1));
        }

        return computeMac(macInputStrBuf.toString());
    }

    byte[] computeMac(String data)
    {
        return mac.doFinal(Util.toASCIIBytes(data));
    }

    /**
     * Generate a token which proves the owner has the correct password (given the current login
     * settings).  The PasswordToken is a zero block encrypted in CBC mode with the derived
     * key and IV.
     *
     * @return A String containing the encrypted token.
     * @throws UserFatalException Upon failure to generate a token.
     */
    String computePasswordToken() throws UserFatalException
    {
        if (encryptionKey == null)
        {
            throw new IllegalStateException("Must be initialized for protection "
                + "before a password token can be calculated");
        }

        try
        {
            initCipher(Cipher.ENCRYPT_MODE);
            byte[] token = cipher.doFinal(ZERO_BLOCK);

            return Util.toString(token, 0, cipher.getBlockSize(), "");
        }
        catch (Exception ex)
        {
            throw new UserFatalException("Unable to calculate password token", ex);
        }
    }

    // Omnibus, un-encrypted entry manipulation methods

    String getRequiredString(String sectionName, String entryName, boolean secure)
        throws UserFatalException
    {
        String deStubbedStr = getString(sectionName, entryName, null);
        if (deStubbedStr == null && secure)
        {
            throw new UserFatalException("The required entry '" + entryName
                + "' in section '" + sectionName + "' is missing");
        }

        return deStubbedStr;
    }


    Integer getInteger(String sectionName, String entryName, boolean secure)
        throws UserFatalException
    {
        String dataStr = getString(sectionName, entryName, null);
        if (dataStr == null)
        {
            if (secure)
            {
                throw new UserFatalException("The required entry '" + entryName
                    + "' in section '" + sectionName + "' is missing");
            }

            return null;
        }
        else
        {
            try
            {
                return Integer.valueOf(dataStr);
            }
            catch (Exception ex)
            {
                throw new UserFatalException("The entry '" + entryName
                    + "' in section '" + sectionName + "' does not represent an integer");
            }
        }
    }

    byte[] getBase64Bytes(String sectionName, String entryName,
        boolean secure) throws UserFatalException
    {
        String dataStr = getRequiredString(sectionName, entryName, secure);
        if (dataStr == null)
            return null;

        byte[] dataASCII = Util.toASCIIBytes(dataStr);
        try
        {
            byte[] decodedBytes = Util.Base64Decode(dataASCII);
            return decodedBytes;
        }
        catch (Exception ex)
        {
            throw new UserFatalException("The entry '" + entryName + "' in section '"
                + sectionName + "' does not contain Base64 encoded data", ex);
        }
    }

    String getBase64Text(String sectionName, String entryName, boolean secure)
        throws UserFatalException
    {
        byte[] base64Bytes = getBase64Bytes(sectionName, entryName, secure);

        return (base64Bytes == null) ? null : Util.toASCIIString(base64Bytes);
    }

    X509Certificate getCertificate(String sectionName, String entryName, boolean secure)
        throws UserFatalException
    {
        byte[] derBytes = getBase64Bytes(sectionName, entryName, secure);
        if (derBytes == null)
        {
            return null;
        }

        try
        {
            X509Certificate cert;
            cert = new X509Certificate(derBytes);
            return cert;
        }
        catch (CertificateException ex)
        {
            throw new UserFatalException("The entry '" + entryName + "' in section '"
                + sectionName + "' does not contain a properly formatted "
                + "Base64 encoded X.509 Certificate", ex);
        }
    }

    // Omnibus, encrypted entry manipulation methods

    byte[] getProtectedBytes(String sectionName, String entryName, boolean secure)
        throws UserFatalException
    {
        if (encryptionKey == null)
        {
            throw new IllegalStateException("Must be initialized for protection before "
                + "protected entries can be manipulated");
        }

        String dataStr = getString(sectionName, "&" + entryName, null);
        if (dataStr == null || dataStr.length() < 1)
        {
            // If the protected entry was not found, fall back to the plain entry name
            dataStr = getString(sectionName, entryName, null);
            if (dataStr == null || dataStr.length() < 1)
            {
                if (secure == true)
                {
                    throw new UserFatalException("The required protected "
                        + "entry '"  + entryName + "' in section '" + sectionName
                        + "' is missing or has an empty value");
                }
    
                // An empty entry is treated the same as a missing entry
                return null;
            }
        }

        // Reading the entries requires creating java.lang.String
        //   objects, which cannot be destroyed
        try
        {
            byte[] omnibus = null;
            try
            {

                try // Convert ASCII String to ASCII Bytes
                {
                    omnibus = Util.toASCIIBytes(dataStr);
                }
                catch (Exception ex)
                {
                    throw new UserFatalException("Unable to convert protected "
                        + "entry to ASCII bytes");
                }

                // Then, Base64 decode the Credential
                try
                {
                    omnibus = Util.Base64Decode(omnibus);
                }
                catch (Exception ex)
                {
                    throw new UserFatalException("Unable to Base64 decode "
                        + "the protected entry", ex);
                }

                try // Finally, decrypt the Credential
                {
                    initCipher(Cipher.DECRYPT_MODE);
                    omnibus = cipher.doFinal(omnibus);
                }
                catch (Exception ex)
                {
                    SecureUtils.wipe(omnibus);
                    omnibus = null;
                    throw new UserFatalException("Unable to decrypt "
                        + "the protected entry", ex);
                }

                // First, check the MAC itself
                int macLen = mac.getMacLength();
                int candidateMACOffset = omnibus.length - macLen ; // Residual bytes
                byte[] ourMac; // used for MAC comparison

                try
                {
                    mac.update(omnibus, 0, candidateMACOffset);
                    ourMac = mac.doFinal();
                }
                catch (Exception ex)
                {
                    throw new UserFatalException("Unable to MAC verify "
                        + "the protected entry", ex);
                }

                // Compare the computed MAC with the residual bytes of the
                //   decrypted entry
                if (CryptoUtils.isEqual(ourMac, 0,
                                        omnibus, candidateMACOffset, macLen) == false)
                {
                    throw new UserFatalException("MAC verification failed");
                }

                // Then check the section/entry name of the payload...
                byte[] nameBytes = Util.toASCIIBytes(sectionName + entryName);
                int nameLength = nameBytes.length;
                if (iaik.utils.CryptoUtils.equalsBlock(nameBytes, 0, omnibus, 0, nameLength) == false)
                {
                    throw new UserFatalException("Section-name/Entry-name verification failed");
                }
                
                // Then copy everything else into the data field (which will be returned)
                int dataLength = omnibus.length - nameLength - macLen;
                byte[] data = new byte[dataLength];
                System.arraycopy(omnibus, nameLength, data, 0, dataLength);
                return data;
            }
            finally
            {
                SecureUtils.wipe(omnibus);
                omnibus = null;
            }
        }
        catch (UserFatalException ex)
        {
            throw new UserFatalException("The protected entry '" + entryName
                + "' in section '" + sectionName + "' has been tampered", ex);
        }
    }

    String getProtectedString(String sectionName, String entryName, boolean secure)
        throws UserFatalException
    {
        byte[] dataBytes = getProtectedBytes(sectionName, entryName, secure);

        return (dataBytes == null) ? null : Util.toASCIIString(dataBytes);
    }

    X509Certificate getProtectedCertificate(String sectionName, String entryName, boolean secure)
        throws UserFatalException
    {
        byte[] certBytes = getProtectedBytes(sectionName, entryName, secure);

        if (certBytes == null)
            return null;

        try
        {
            X509Certificate cert;
            try
            {
				ASN1 asn = new ASN1(certBytes);
				cert = new X509Certificate(asn.toByteArray());
			}
			catch (CodingException ce)
			{
				// Report a CodingException the same way as any other
				// certificate format error
				throw new CertificateException(ce.toString());
			}
            return cert;
        }
        catch (CertificateException ex)
        {
            throw new UserFatalException("The protected entry '" + entryName
                + "' in section '" + sectionName
                + "' does not contain a properly formatted X.509 Certificate", ex);
        }
    }

    EntrustPrivateKey getProtectedPrivateKey(String sectionName, String entryName,
        KeyUsage keyUsage) throws UserFatalException
    {
        byte[] pkDERFormat = getProtectedBytes(sectionName, entryName, true);
        EntrustPrivateKey pk;
        try // Try to decode the key
        {
            pk = ConfinedPrivateKey.getExportableInstance(pkDERFormat, keyUsage);
        }
        catch (GeneralSecurityException ex)
        {
            SecureUtils.wipe(pkDERFormat);
            pkDERFormat = null;
            throw new UserFatalException("The protected entry '" + entryName + "' in section '"
                + sectionName + "' contains an incorrectly formatted Private Key", ex);
        }
        return pk;
    }


    // Un-encrypted INI Entry manipulation
    void putBase64(String sectionName, String entryName, byte[] data)
    {
        String dataBase64Str = Util.toASCIIString(Util.Base64Encode(data));
        PEMString pemStr = new PEMString(dataBase64Str);
        String PEMData = pemStr.getPemString();
        putString(sectionName, entryName, PEMData);
    }

    void putText(String sectionName, String entryName, String value)
    {
        putBase64(sectionName, entryName, Util.toASCIIBytes(value));
    }

    void putCertificate(String sectionName, String entryName, X509Certificate cert) throws UserFatalException
    {
        putBase64(sectionName, entryName, cert.toByteArray());
    }


    // Encrypted INI Entry manipulation
    void putProtectedBytes(String sectionName, String entryName, byte[] data)
        throws UserFatalException
    {
        if (encryptionKey == null)
        {
            throw new IllegalStateException("Must be initialized for protection before "
                + "protected entries can be accessed");
        }

        try
        {
            // Build the (section name + entry name) for the entry
            byte[] sectionAndEntry = Util.toASCIIBytes(sectionName + entryName);

            // Calculate the MAC for the entry name + entry value
            byte[] omnibusEntryMAC;
            try
            {
                mac.update(sectionAndEntry);
                omnibusEntryMAC = mac.doFinal(data);
            }
            catch (Exception ex)
            {
                throw new UserFatalException("Unable to MAC protect "
                    + "the protected entry", ex);
            }

            // Omnibus the entry, its MAC, and its section + entry name
            ByteArray omnibusEntry;
            try
            {
                initCipher(Cipher.ENCRYPT_MODE);

                // Encrypt the Entry Name, Entry Value, and MAC
                omnibusEntry = new ByteArray(cipher.update(sectionAndEntry));
                omnibusEntry.append(cipher.update(data));
                omnibusEntry.append(cipher.doFinal(omnibusEntryMAC));
            }
            catch (Exception ex)
            {
                throw new UserFatalException("Unable to encrypt "
                    + "the protected entry", ex);
            }

            byte[] omnibusBase64;
            try // Then, Base64 encode the section + entry name + value + MAC
            {
                // Base64 encode the omnibus
                omnibusBase64 = Util.Base64Encode(omnibusEntry.getArray());
            }
            catch (Exception ex)
            {
                throw new UserFatalException("Unable to Base64 encode "
                    + "the protected entry", ex);
            }

            String omnibusBase64Str;
            try // Then, convert the Base64 bytes to an ASCII String
            {
                omnibusBase64Str = Util.toASCIIString(omnibusBase64);
            }
            catch (Exception ex)
            {
                throw new UserFatalException("Unable to convert protected "
                    + "entry to an ASCII String");
            }

            // PEM-ize the data
            PEMString pemStr = new PEMString(omnibusBase64Str);
            String PEMData = pemStr.getPemString();

            // Finally, store the data in the protected entry
            putString(sectionName, "&" + entryName, PEMData);
        }
        catch (UserFatalException ex)
        {
            throw new UserFatalException("The protected entry '" + entryName
                + "' in section '" + sectionName + "' could not be written", ex);
        }
    }

    void putProtectedString(String sectionName, String entryName, String value)
        throws UserFatalException
    {
        putProtectedBytes(sectionName, entryName, Util.toASCIIBytes(value));
    }

    void putProtectedCertificate(String sectionName, String entryName,
        X509Certificate cert) throws UserFatalException
    {
        putProtectedBytes(sectionName, entryName, cert.toByteArray());
    }

    // Internal helper methods
    private void initializeFromPasswordBytes(byte[] currentEntrustIniBytes, String password)
    {
    	byte passBytes[] = null;
    	try
    	{
    		// Append the Password onto the file, as the password bytes + initial configuration
    		passBytes = SecureUtils.append(currentEntrustIniBytes, Util.toASCIIBytes(password));
	
			// Derive the keys from the combined bytes
			initializeFromSecretBytes(passBytes);
    	}
    	catch (RuntimeException re)
    	{
    		SecureUtils.wipe(currentEntrustIniBytes);
    		SecureUtils.wipe(passBytes);
    		passBytes = null;
    		throw re;
    	}
    	finally
    	{
        	passBytes = null;
        }
        
    }
    
    private void initializeFromSecretBytes(byte[] secretBytes)
    {
        ExtendedHasher kgen = new ExtendedHasher();

        ByteArray suffixedSecretBytes = null;

        try
        {
        	try
        	{
				// Prepare for key generation from the secret
				kgen.setInput(secretBytes);

				// Extract the 1st key (for encryption), using the Key Length
				byte[] encryptionKey = kgen.getOutput(keyLength, hashCount);
				// Extract the 1st IV, using the size of a blockcipher block
				byte[] initializationVector = kgen.getOutput(cipher.getBlockSize(), hashCount);

				// Append the MAC suffix to the secret
				suffixedSecretBytes = new ByteArray(secretBytes);
    			suffixedSecretBytes.append(MAC_SUFFIX);

				// Extract the MAC key from the suffixed secret
				kgen.setInput(suffixedSecretBytes.getArray());
				byte[] macKey = kgen.getOutput(keyLength, hashCount);

				setKeys(encryptionKey, macKey, initializationVector);
        	}
        	catch (RuntimeException re)
        	{
        		SecureUtils.wipe(secretBytes);
        		secretBytes = null;
        		return;
        	}
        }
        finally
        {
	        // Clean up the secure data
        	if (suffixedSecretBytes != null)
        	{
        		suffixedSecretBytes.wipe();
        		suffixedSecretBytes = null;
        	}
        	kgen.wipe();
        }
    }

    private void setKeys(byte[] encryptionKey, byte[] macKey, byte[] initializationVector)
    {
        this.encryptionKey = new SecretKey(encryptionKey, cipherName);
        this.macKey = new SecretKey(macKey, cipherName);
        this.ivSpec = new IvParameterSpec(initializationVector);
    }

	private void initCipher(int mode) throws InvalidKeyException,
			InvalidAlgorithmParameterException
	{
		cipher.init(mode, encryptionKey, ivSpec);
	}

	private void initMac() throws InvalidKeyException
	{
		mac.init(macKey);
	}
}
