package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UALException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.keystore.CertStore;
import com.solrator.toolkit.keystore.KSIniFileCreator;
import com.solrator.toolkit.keystore.ProtectedPassword;
import com.solrator.toolkit.keystore.ProtectedPasswordUtil;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <P>
 * Title: EntrustKeyStoreSpi
 * </P>
 * <P>
 * Description: Internal SPI for the Entrust KeyStore
 * </P>
 */
public class EntrustKeyStoreSpi extends KeyStoreSpi {

	//~ Instance fields --------------------------------------------------------

	private User user = null; //old or new user
	private CertStore[] writeCertStores = null; //cert stores write certificates
	private CertStore[] readCertStores = null; //cert stores to read from (not write to)
	LdapDirectory directory = null;
	private boolean fromUser = false;
	private boolean useVerification = true;
	private int storeType = -1; //either TYPE_INI or TYPE_PROFILE or TYPE_PKCS12

	private PKCS11LibraryConnection tokenConnection; //a reference to the Token connection, to perform operations related to it upon exit.  This is important for logging out of Tokens after use.

	//~ Static fields/initializers ---------------------------------------------

	/**
	 * Debug flag.
	 */
	public static final boolean DEBUG = false;

	/**
	 * Char[] holder that indicates the user wants to close the keystore.
	 */
	public static final char[] CLOSE_KEY_STORE = { 'c', 'l', 'o', 's', 'e' };

	/**
	 * Debug trace log.
	 */
	static TraceLog log = TraceLogFactory.getInstance()
			.getTraceLogInstance("com.solrator.toolkit.credentials.EntrustKeyStore", "EntrustKeyStore");

	// types of underlying store
	private static final int TYPE_INI = 0;
	private static final int TYPE_PROFILE = 1;
	private static final int TYPE_PKCS12 = 2;

	//~ Constructors -----------------------------------------------------------

	/**
	 * <p> Empty constructor for Java Cryptographic Provider usage.</p>
	 */
	public EntrustKeyStoreSpi() {
		// Initialize the security providers
		Initializer.getInstance().setProviders();
	}

	/**
	 * <p> Constructor used when generating keystore from an Entrust User.</p>
	 *
	 * @param user an Entrust user to generate the keystore from
	 * @param useVerification a boolean indicating if the user wants a
	 *            verification or encryption key
	 */
	protected EntrustKeyStoreSpi(User user, boolean useVerification) {

		// Initialize the security providers
		Initializer.getInstance().setProviders();

		this.user = user;

		if (this.user != null) {
			this.directory = this.user.getDirectory();
		}

		this.useVerification = useVerification;
		fromUser = true;
	}

	///////////////////////////////////////////////////////////////////////


	/**
	 * Returns the user associated with the Keystore
	 * @return the Keystore user
	 */
	public User getUser() {
		return user;
	}


	///////////////////////////////////////////////////////////////////////


	/**
	 * Loads the keystore from a KeyStore-Ini-File, an epf or a pkcs12 file
	 * and logs the user in.
	 */
	public void engineLoad(InputStream stream, char[] password)
			throws CertificateException, IOException {

		// initialize a null keystore
		if (stream == null) {
			return;
		}

		final int iniBracket = '[';
		final int iniAlt = 0xad;

		final int asn1Tag = 0x30;
		final int pfxTag = 0xf0;

		BufferedInputStream inputStream = new BufferedInputStream(stream);

		inputStream.mark(1);
		int firstByte = inputStream.read();
		inputStream.reset();

		int loginInfo = 0;
		if ( (firstByte == asn1Tag) || (firstByte == pfxTag) ) {
			storeType = TYPE_PKCS12;

			// initialize the keystore using a pkcs12 file
			// we do not support epf-from-pkcs12
			try {
				user = new User();

				PKCS12Reader reader = new PKCS12Reader(inputStream);
				loginInfo = user.login(reader, new SecureStringBuffer(new StringBuffer(new String(password))));

			} catch (Exception e) {
				user = null;
				throw new CertificateException("Tried to read pkcs12 file: " + e.getMessage());
			} finally {
				//don't keep printable passwords in memory!
				SecureUtils.wipe(password);
				inputStream.close();
			}

		} else if ( (firstByte == iniBracket) || (firstByte == iniAlt) ) {
			// initialize the keystore using an iniFile

			IniFile keystoreIni = new IniFile(inputStream);

			inputStream.close();

			int magVal = keystoreIni.getInt("Password Token", "Magic Number");
			if (magVal != 1789) { //check to see if the password ini is a keystore-ini

				String salt = keystoreIni.getString("Password Token", "SaltValue");
				String token = keystoreIni.getString("Password Token", "Token");
				String macAlgorithm = keystoreIni.getString("Password Token", "MAC Algorithm");
				int hashCount = keystoreIni.getInt("Password Token", "HashCount");
				//all credential stores must have these password token section defined

				if (salt == null || token == null || macAlgorithm == null || hashCount == 0) {
					SecureUtils.wipe(password);
					inputStream.close();
					throw new IOException(
							"Input stream couldn't be identified as an epf nor a KeyStore-Ini-File!");
				}

				storeType = TYPE_PROFILE;

				try {
					// initialize a user using the epf included in a keystore ini
					ByteArrayOutputStream tmpWriter = new ByteArrayOutputStream();
					keystoreIni.writeStream(tmpWriter);

					user = new User();
					StreamProfileReader reader = new StreamProfileReader(
							new ByteArrayInputStream(tmpWriter.toByteArray()));

					loginInfo = user.login(reader, new SecureStringBuffer(new StringBuffer(new String(
							password))));
					log.trace("Successfully Logged into credentials using the EntrustKeyStore");

					//don't keep printable passwords in memory!
					SecureUtils.wipe(password);
				} catch (Exception e) {
					SecureUtils.wipe(password);
					user = null; // this will reset the user
					throw new CertificateException(e.getMessage());
				} finally {
					if (inputStream != null)
						inputStream.close();
				}

			} else {
				// initialize the keystore using a keystore ini
				storeType = TYPE_INI;

				SecureStringBuffer pwd = null;

				//check if the password is stored in a 'old' style ual file
				String ualPath = keystoreIni.getString("Password Token", "UALPath");
				//check if the password is stored in a new style password file
				String ppcName = keystoreIni.getString("Password Token", "External");

				if (ppcName.length() > 0) {
					ProtectedPassword ppc = ProtectedPasswordUtil.loadPassword(ppcName);
					if (ppc == null)
						throw new IOException("Could not load the ProtectedPassword class: " + ppcName);

					pwd = ppc.getPassword();
					if (pwd == null) {
						throw new IOException("Fail decoding password.");
					}
				}
				else if (ualPath.length() > 0) {
					try {
						ExtractedUALData ud = UALUtil.extractPassword(new FileInputStream(ualPath));
						pwd = ud.getPassword();
						if (ud.isUpdateRequired()) {
							try {
								UALUtil.bind(pwd, new FileOutputStream(ualPath)); //update UALFile
							}
							catch (UALException e) {
								log.trace("WARNING:  UAL files needs update, but automatic rebinding failed");
							}
						}
					}
					catch (UserFatalException u) {
						throw new IOException("Fail decoding password. Bad UAL file: " + ualPath);
					}
				} else { //neither UAL nor PPC file specified, use password from caller
					pwd = new SecureStringBuffer(new StringBuffer(new String(password)));
				}

				ByteArrayOutputStream tmpWriter = new ByteArrayOutputStream();
				keystoreIni.writeStream(tmpWriter);

				loginInfo = loadCredentials(new ByteArrayInputStream(tmpWriter.toByteArray()), pwd);

				//don't keep printable passwords in memory!
				SecureUtils.wipe(password);

			} //else of if magVal == 1789

		} else {
			SecureUtils.wipe(password);
			inputStream.close();
			throw new IOException("Input stream must point to KeyStore-Ini-File, epf or pkcs12 file!");
		}

		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {}
		}
		// user is logged in, but no data is available
		if ( (loginInfo & 0x120) != 0) {
			throw new IOException(
					"Password is not valid. User is logged in, but no data is available. Password has"
					+"to be changed first!");
		}
	}


	/**
	 * Stores the keystore. For a KeyStore-Ini-File the certificates are written
	 * to the configured cert stores, or the keystore is closed when
	 * CLOSE_KEY_STORE is given as password. Otherwise the write cert stores
	 * are written to the given output stream.
	 */
	public void engineStore(OutputStream stream, char[] password) throws IOException,
	CertificateException {

		if (storeType == TYPE_INI) {

			if (Arrays.equals(CLOSE_KEY_STORE, password)) {
				//close the keystore!
				try {
					logoutAndClose();
				} catch (UserFatalException e) {
					throw new IOException(e.getMessage());
				}

			} else {
				//store the objects in certstores.
				if (writeCertStores != null) {
					for (int i = 0; i < writeCertStores.length; i++) {
						writeCertStores[i].store();
					}
				}
			}

		} else {
			//store credentials in profile or pkcs12 format.

			if (stream == null)
				throw new IOException("Output stream is expected.");

			if (writeCertStores != null) {
				try {
					//because we are writing to separate files,
					//which may or may not have the same password,
					//we cannot wipe the password as we use it to open
					//up each store!

					SecureStringBuffer pwd = new SecureStringBuffer(password);
					for (int i = 0; i < writeCertStores.length; i++) {
						writeCertStores[i].store(stream, pwd);
					}
				} catch (Exception e) {
					throw new CertificateException(e.getMessage());
				}
			}
		}
	}


	/**
	 * Returns the alias for the specified certificate, assuming that it's in
	 * the user or in any of the certstores.
	 */
	public String engineGetCertificateAlias(Certificate cert) {

		if (user != null && user.isLoggedIn()) {

			try {
				if (cert.equals(user.getVerificationCertificate()))
					return "verificationCertificate";
				if (cert.equals(user.getEncryptionCertificate()))
					return "encryptionCertificate";
				if (cert.equals(user.getCaCertificate()))
					return "CA";
				if (cert.equals(user.getRootCaCertificate()))
					return "ROOTCA";

				/* return the matching SUBCA */
				X509Certificate[] subCA = user.getCaCertificateChain();
				if (subCA.length > 1) {
					for (int i = 1; i < subCA.length - 1; i++) {
						if (cert.equals(subCA[i])) {
							return "SUBCA" + i;
						}
					}
				}

			} catch (Exception e) {}

			if (writeCertStores != null) {
				for (int i = 0; i < writeCertStores.length; i++) {
					if (writeCertStores[i].getAlias(cert) != null)
						return writeCertStores[i].getAlias(cert);
				}
			}

			if (readCertStores != null) {
				for (int i = 0; i < readCertStores.length; i++) {
					if (readCertStores[i].getAlias(cert) != null)
						return readCertStores[i].getAlias(cert);
				}
			}

			return null;

		} else {
			return null;
		}
	}


	/**
	 * Returns true if the alias names a certificate: one of the default
	 * certificates, a SubCA, the RSA entry, a certificate in the certstores,
	 * or a certificate in the directory.
	 */
	public boolean engineIsCertificateEntry(String alias) {

		if (user != null && user.isLoggedIn()) {

			try {
				if ((alias.equals("verificationCertificate") || // default alias for verification
						alias.equals("signing")) && // alias compatable with iaik
						(user.getVerificationCertificate() != null)) { //iaik
					return true;
				}
				if ( (alias.equals("encryptionCertificate") ||
						alias.equals("encryption")) && //alias compatable with iaik
						(user.getEncryptionCertificate() != null)) {
					return true;
				}
				if (alias.equals("CA") && (user.getCaCertificate() != null)) {
					return true;
				}
				if (alias.equals("ROOTCA") && (user.getRootCaCertificate() != null)) {
					return true;
				}

				/* return true if SUBCA exists */
				if (alias.startsWith("SUBCA") && (user.getCaCertificateChain() != null)) {
					String no = alias.substring("SUBCA".length());
					int number;

					try {
						number = Integer.parseInt(no);

						X509Certificate[] subCA = user.getCaCertificateChain();
						if (subCA.length > 1) {
							for (int i = 1; i < subCA.length - 1; i++) {
								if (number == i) {
									return true;
								}
							}
						}

					} catch (NumberFormatException e) {}
				}

			} catch (Exception e) {}

			//if RSA then return whatever key we used
			if (fromUser) {
				try {
					if ((alias.equals("RSA")) &&
							((useVerification && (user.getVerificationCertificate() != null)) ||
									(!useVerification && (user.getEncryptionCertificate() != null)))) {
						return true;
					}
				} catch (Exception e) {}
			}

			//values are stored in certstore.
			if (writeCertStores != null) {
				for (int i = 0; i < writeCertStores.length; i++) {
					if (writeCertStores[i].containsAlias(alias)) {
						return true;
					}
				}
			}
			if (readCertStores != null) {
				for (int i = 0; i < readCertStores.length; i++) {
					if (readCertStores[i].containsAlias(alias)) {
						return true;
					}
				}
			}

			if (alias.equals("decryptionKey") || alias.equals("signingKey")) {
				return false; // decryptionKey and signingKey are not certificate entries
			}

			//if LDAP has a certificate with this alias entry, return it as well.
			if (directory != null) {
				try {
					//same as the engineGetCert method, make sure a cert does exist.
					byte[][] certificateBytes = directory.getAttr(alias, "userCertificate");

					if (certificateBytes == null) {
						return false;
					}

					return true;

				} catch (Exception dirError) {
					return false;
				}
			}

			return false;

		} else { //if the user is not logged in...
			return false;
		}

	}


	/**
	 * Returns true if the alias is one of the default key aliases of the user
	 * and the key exists, or if it's the RSA entry.
	 */
	public boolean engineIsKeyEntry(String alias) {

		if (user != null && user.isLoggedIn()) {

			try {
				if ((alias.equals("signingKey") || alias.equals("signing")) &&
						(user.getSigningKey() != null)) { //iaik
					return true;
				}
				if ((alias.equals("decryptionKey") || alias.equals("encryption")) && //iaik
						(user.getDecryptionKey() != null)) {
					return true;
				}

			} catch (Exception e) {}

			if (fromUser && alias.equals("RSA")) {
				return true;
			}

			return false;

		} else {
			return false;
		}

	}


	/**
	 * Returns the number of different aliases for this keystore, including the
	 * aliases from the user and the certstore.
	 */
	public int engineSize() {
		int size = 0;

		//size from the user
		if (user != null && user.isLoggedIn()) {
			Enumeration aliases = engineAliases();
			while (aliases.hasMoreElements()) {
				size++;
				aliases.nextElement();
			}
			return size;
		}

		//size from the certstores.
		if (writeCertStores != null) {
			for (int i = 0; i < writeCertStores.length; i++) {
				size += writeCertStores[i].size();
			}
		}
		if (readCertStores != null) {
			for (int i = 0; i < readCertStores.length; i++) {
				size += readCertStores[i].size();
			}
		}

		return size;
	}


	/**
	 * Returns true if the given display name for a match for any key in
	 * KeyStore.
	 */
	public boolean engineContainsAlias(String alias) {

		//if has either a keyentry or a certentry, then return true!
		if (this.engineIsCertificateEntry(alias) || this.engineIsKeyEntry(alias)) {
			return true;
		}

		return false;
	}


	/**
	 * Returns an enumeration of the default aliases. This may error, so we
	 * will catch all possible problems, and just return what we have.
	 */
	public Enumeration engineAliases() {
		Vector aliases = new Vector();

		//if the user is of the correct type, return any EntrustUser keys, if they exist.
		if (user != null && user.isLoggedIn()) {

			try {

				if (user.getDecryptionKey() != null) aliases.addElement("decryptionKey");
				if (user.getSigningKey() != null) aliases.addElement("signingKey");

				// also return the default certificates, by default names
				if (user.getVerificationCertificate() != null) aliases
						.addElement("verificationCertificate");
				if (user.getEncryptionCertificate() != null) aliases
						.addElement("encryptionCertificate");
				if (user.getCaCertificate() != null) aliases.addElement("CA");

				X509Certificate[] subCA = user.getCaCertificateChain();
				if (subCA.length > 1) {
					for (int i = 1; i < subCA.length - 1; i++) {
						aliases.addElement("SUBCA" + i);
					}
				}
				if (subCA.length > 0) { //definitely, at least the trust anchor should be there
					aliases.addElement("ROOTCA");
				}
			} catch (Exception e) {}

		}

		//from the certstores:
		if (writeCertStores != null) {
			for (int i = 0; i < writeCertStores.length; i++) {
				// return all aliases. Will include the proper defaults
				// if we overwrite a default, no problem.
				String[] aliasArray = writeCertStores[i].getAliases();
				for (int j = 0; j < aliasArray.length; j++) {
					aliases.addElement(aliasArray[j]);
				}
			}
		}

		if (readCertStores != null) {
			for (int i = 0; i < readCertStores.length; i++) {
				String[] aliasArray = readCertStores[i].getAliases();
				for (int j = 0; j < aliasArray.length; j++) {
					aliases.addElement(aliasArray[j]);
				}
			}
		}

		return aliases.elements();
	}


	/**
	 * Removes the entry specified by the given display name.
	 */
	public void engineDeleteEntry(String alias) throws KeyStoreException {

		//look through all the certstores, remove it from the correct one.
		int changeCount = 0;

		if (writeCertStores != null)
			for (int i = 0; i < writeCertStores.length; i++) {
				if (writeCertStores[i].containsAlias(alias)) {
					writeCertStores[i].deleteCertificate(alias);
					if (changeCount == 0) changeCount = 1;
				}
			}

		//if have not removed anything yet, then throw an exception
		if (changeCount == 0) {
			throw new KeyStoreException("No certificate found for the given alias!");
		}
	}


	/**
	 * Adding keys is not supported.
	 */
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
			throws KeyStoreException {

		throw new KeyStoreException("Cannot add keys.");
	}


	/**
	 * Adding keys is not supported.
	 */
	public void engineSetKeyEntry(String alias, Key key, Certificate[] chain)
			throws KeyStoreException {

		throw new KeyStoreException("Cannot add keys.");
	}


	/**
	 * Returns the certificate with the given alias. This can be tricky since
	 * we have to go through all possible things. So, it's best to ALWAYS
	 * return the certificate from User before going to certstore.
	 * assumes it has been logged in.
	 */
	public Certificate engineGetCertificate(String alias) {

		if (user != null && user.isLoggedIn()) {
			// return the appropriate default certificates, based on the alias
			try {
				if (((alias.equals("verificationCertificate")) ||
						(alias.equals("signingKey")) || (alias.equals("signing"))) && // iaik
						(user != null && user.getVerificationCertificate() != null)) {
					return user.getVerificationCertificate();
				}
				if (((alias.equals("encryptionCertificate")) ||
						(alias.equals("decryptionKey")) ||
						(alias.equals("encryption"))) && //iaik
						(user != null && user.getEncryptionCertificate() != null)) {
					return user.getEncryptionCertificate();
				}
				if (alias.equals("CA") && (user != null && user.getCaCertificate() != null)) {
					return user.getCaCertificate();
				}
				if (alias.equals("ROOTCA") &&
						(user != null && user.getRootCaCertificate() != null)) {
					return user.getRootCaCertificate();
				}

				if (alias.startsWith("SUBCA") &&
						(user != null && user.getCaCertificateChain() != null)) {
					String no = alias.substring("SUBCA".length());
					int number;

					try {
						number = Integer.parseInt(no);

						X509Certificate[] subCA = user.getCaCertificateChain();
						if (subCA.length > 1) {
							for (int i = 1; i < subCA.length - 1; i++) {
								if (number == i) {
									return subCA[i];
								}
							}
						}

					} catch (NumberFormatException e) {}
				}

			} catch (Exception e) {}

			//If RSA then return whatever key we used
			if (fromUser) {
				try {
					if (alias.equals("RSA")) {
						if (useVerification) return user.getVerificationCertificate();
						return user.getEncryptionCertificate();
					}
				} catch (Exception e) {}
			}

		}

		//if didn't find the alias return null OR DID return null, then go to the certstores

		//certs stored within the certstores
		if (writeCertStores != null) {
			for (int i = 0; i < writeCertStores.length; i++) {
				if (writeCertStores[i].containsAlias(alias)) {
					return writeCertStores[i].getCertificate(alias);
				}
			}
		}

		if (readCertStores != null) {
			for (int i = 0; i < readCertStores.length; i++) {
				if (readCertStores[i].containsAlias(alias)) {
					return readCertStores[i].getCertificate(alias);
				}
			}
		}

		if (alias.equals("decryptionKey") || alias.equals("signingKey")) {
			return null; // do not return a certificate for decryptionKey and signingKey
		}

		//and finally, we check LDAP to return any entries
		if (directory != null) {
			try {
				byte[][] certificateBytes = directory.getAttr(alias, "userCertificate");

				if (certificateBytes == null) {
					return null;
				}

				return new X509Certificate(certificateBytes[0]);
			} catch (Exception dirError) {
				return null;
			}
		}

		return null;
	}


	/**
	 * Recovers key from the keystore associated with the given display name.
	 */
	public Key engineGetKey(String get, char[] password) {

		if (user != null && user.isLoggedIn()) {
			PrivateKey key = null;

			try {
				if (get.equals("signingKey") || get.equals("signing")) { //iaik
					key = user.getSigningKey();
				} else if (get.equals("decryptionKey") || get.equals("encryption")) { //iaik
					key = user.getDecryptionKey();
				}
			} catch (Exception e) {}

			//return whatever the key originally came from
			if (fromUser) {
				try {
					if (get.equals("RSA")) {
						if (useVerification) key = user.getSigningKey();
						else key = user.getDecryptionKey();
					}
				} catch (Exception e) {}
			}

			//set the owner if a token key
			if (key != null && (key instanceof TokenKey)) {
				((TokenKey) key).setOwner(this);
			}

			return key;
		} else {
			return null;
		}

	}


	/**
	 * Returns the chain of certificates. For user sig/enc, this takes an alias
	 * and returns the cert of that key PLUS the CA chain. For the RSA entry it
	 * returns the cert and the CA. For other aliases null is returned.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {

		if (user != null && user.isLoggedIn()) {
			try {
				if (alias.equals("CA")) { //return only the certificate chain, not the user's info
					return user.getCaCertificateChain();

				} else { //return the user's sig/ver or 'stuff' plus the cert chain

					//get the list of default certs
					X509Certificate[] caCertChain = user.getCaCertificateChain();

					//create a new X509Certificate array of the size of the cert chain + 1.
					X509Certificate[] fullCertChain = new X509Certificate[caCertChain.length + 1];
					boolean found = false;

					if ( ( (alias.equals("verificationCertificate")) ||
							(alias.equals("signingKey")) ||
							(alias.equals("signing"))) &&
							(user != null && user.getVerificationCertificate() != null)) {
						fullCertChain[0] = user.getVerificationCertificate();
						found = true;
					}
					if ( ( (alias.equals("encryptionCertificate")) ||
							(alias.equals("decryptionKey")) ||
							(alias.equals("encryption"))) &&
							(user != null && user.getEncryptionCertificate() != null)) {
						fullCertChain[0] = user.getEncryptionCertificate();
						found = true;
					}

					if (found) {
						//add the correct chain to the array, with the correct user default cert first
						for (int i = 0; i < caCertChain.length; i++) {
							fullCertChain[i + 1] = caCertChain[i];
						}
						return fullCertChain;
					}

				}
			} catch (Exception e) {}

			//if RSA then return whatever key we used
			if (fromUser) {
				X509Certificate[] cc = new X509Certificate[2];

				try {

					if (alias.equals("RSA")) {
						if (useVerification) cc[0] = user.getVerificationCertificate();
						else cc[0] = user.getEncryptionCertificate();
						cc[1] = user.getCaCertificate();

						return cc;
					} else {
						return null;
					}

				} catch (Exception e) {
					return null;
				}
			}
		}

		return null;
	}


	/**
	 * Assigns the given certificate to the given display name.
	 */
	public void engineSetCertificateEntry(String alias, Certificate cert)
			throws KeyStoreException {

		if (writeCertStores != null && writeCertStores.length > 0) {
			for (int i = 0; i < writeCertStores.length; i++) {
				writeCertStores[i].addCertificate(cert, alias);
			}
		} else {
			if (storeType == TYPE_INI) { //no auto-creation of the certstore for a keystore ini
				throw new KeyStoreException("No read/write certificate store available!");
			} else {
				writeCertStores = new CertStore[1];
				writeCertStores[0] = new CertStore(true); //creates new certstore in memory
				writeCertStores[0].addCertificate(cert, alias); //adds the certificate
			}
		}

	}


	/**
	 * Adding keys is not supported.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
			throws KeyStoreException {

		throw new KeyStoreException("Adding keys not allowed.");
	}


	/**
	 * Returns the creation date of the entry. For X.509 certificate entries
	 * this is the start of the validity period, for other certificate entries
	 * and for key entries it is the current date. Returns null if the alias
	 * is not found.
	 */
	public java.util.Date engineGetCreationDate(String alias) {

		if (engineIsCertificateEntry(alias)) {
			Certificate cert = engineGetCertificate(alias);

			if (cert instanceof X509Certificate) {
				return ((X509Certificate) cert).getNotBefore();
			} else {
				return new Date();
			}

		} else if (engineIsKeyEntry(alias)) {
			return new Date();
		}

		return null;
	}


	//~ Methods ----------------------------------------------------------------

	private int loadCredentials(InputStream theStream, SecureStringBuffer password)
			throws IOException {

		if (log.isFinestTraceEnabled()) {
			log.trace("*****************");
			log.trace("BEGIN read method!");
		}

		//we need the key count validator to be able to decode strings.
		ProtectedIniFile w = new ProtectedIniFile(theStream);

		//we'll create a buffer of all our used variables, and append them later for the MAC check

		String passwordToken;
		byte[] computedMachBytes;

		//reader and writer for user
		CredentialReader reader = null;
		CredentialWriter writer = null;
		ByteArrayOutputStream tmpWriter = null;

		user = new User();

		//store all of our datas
		int magNumber = w.getInt("Password Token", "Magic Number");
		String version = w.getString("Password Token", "Version");

		// check if the ini can be understood by this version
		if ( (magNumber != 1789) || !(version.equals("6.0"))) {
			throw new IOException("The KeyStore-Ini-File is corrupt!");
		}

		//constants for MAC
		String salt = w.getString("Password Token", "SaltValue");
		int prot = w.getInt("Password Token", "Protection");
		String mac = w.getString("Password Token", "MAC Algorithm");
		int hash = w.getInt("Password Token", "HashCount");
		String ppcName = w.getString("Password Token", "External");

		try {
			w.configureAlgorithm(mac, prot, hash);
			w.initializeFromPassword(password.toUSASCIIByteArray(), salt);
		} catch (UserFatalException e) {
			throw new IOException("Could not generate symmetric keys for KeyStore-Ini-file: "
					+ e.getMessage());
		}

		try {
			passwordToken = w.computePasswordToken();
		} catch (UserFatalException e) {
			throw new IOException("Could not generate Section MAC: " + e.getMessage());
		}

		if ( !passwordToken.equals(w.getString("Password Token", "Token"))) {

			throw new IOException("Password is incorrect or KeyStore-Ini-File is corrupt!");
		}

		//we check the token. Token is valid, we may proceed.

		String store = w.getString("Credential Store", "CRType");
		String profileName = null;
		String pkcsName = null;
		String libName = null;
		long slotNr = 0;
		StringBuffer slotNr_str = null;

		FileInputStream userReader = null;

		try {
		// Open the credential store of the given type
		if (store.equals("EntrustProfile")) {
			profileName = w.getString("Credential Store", "CRPath");
			userReader = new FileInputStream(profileName);
			reader = new StreamProfileReader(userReader);
			tmpWriter = new ByteArrayOutputStream();

			try {
				writer = new StreamProfileWriter(tmpWriter, null, 0);
			} catch (Exception e) {
				//no writing for this one, but we could be reading just, who knows.
			}
		}

		if (store.equals("PKCS12")) {
			pkcsName = w.getString("Credential Store", "CRPath");

			try {
				userReader = new FileInputStream(pkcsName);
				reader = new PKCS12Reader(userReader);
				tmpWriter = new ByteArrayOutputStream();
			} catch (Exception e) {
				throw new IOException("Could not read PKCS12 credential store: " + e.getMessage());
			}

			writer = new PKCS12Writer(tmpWriter, PKCS12Writer.SIGNING_AND_DECRYPTION_KEYS, 2000);
		}

		if (store.equals("PKCS11")) {
			libName = w.getString("Credential Store", "CRLibrary");
			slotNr_str = new StringBuffer(w.getString("Credential Store", "CRSlotNr", "null"));
			if (slotNr_str.toString().equals("null")) {
				throw new IOException(
						"The slot ID is missing from this Keystore!  The Keystore INI file must be tampered!");
			}
			slotNr = Long.parseLong(slotNr_str.toString());

			//we will first detect if the slot number provided is indeed a valid slot to use
			long foundSlotNum = -1;

			//this is a mini-reader to see what slots are valid:
			try {
				tokenConnection = new PKCS11LibraryConnection(libName);

				long[] slots = new PKCS11Information(tokenConnection).getSlotList(true).getSlotIDs();

				boolean answerFound = false;
				for (int i = 0; i < slots.length; i++) {
					if (slots[i] == slotNr) {
						answerFound = true;
						foundSlotNum = slotNr;
						break;
					}
				}
				if (!answerFound) {
					//the slot that we want is not the same as those available, so throw an exception
					throw new IOException("The slot ID '" + slotNr
							+ "' in the Keystore does not match an available slot on this device");
				}

				//if we've made it this far, then we do indeed have a slot we are good to read from...
				reader = new TokenReader(tokenConnection, foundSlotNum);
				writer = new TokenWriter();
			} catch (Exception e) {
				if (tokenConnection != null) try {
					tokenConnection.closeConnection();
				} catch (Exception closeExp) {}
				tokenConnection = null;
				throw new IOException("Could not read PKCS11 credential store: " + e.getMessage());
			}
		}

		//add the credential writer
		user.setCredentialWriter(writer);

		//the certstores
		String tmpValue;

		String[] cstorePaths = null;
		String[] cstorePass = null;

		int size = w.getInt("Certificate Store", "CSP12WriteCount");
		if (size > 0) {
			//set up the array of arrays to be set all together
			writeCertStores = new CertStore[size];
			cstorePaths = new String[size];
			cstorePass = new String[size];

			//for each of the certstores to be created, create it.
			for (int i = 0; i < size; i++) {
				cstorePaths[i] = w.getString("Certificate Store", "CSP12Write" + (i + 1));
				cstorePass[i] = w.getString("Certificate Store", "CSP12WritePwd" + (i + 1));

				byte[] pwdBytes = null;

				try {
					pwdBytes = w.getProtectedBytes("Certificate Store", "CSP12WritePwd" + (i + 1), true);

					//create and put it in!
					writeCertStores[i] = new CertStore(cstorePaths[i],
							new SecureStringBuffer(new StringBuffer(new String(
									Util.toASCIIString(pwdBytes)))), true);

				} catch (IOException e) {
					throw e;
				} catch (Exception fe) {
					throw new IOException("Could not decrypt certificate store password!");
				} finally {
					SecureUtils.wipe(pwdBytes);
				}

			}
		}

		String[] readOnlyPaths = null;
		String[] readOnlyPwds = null;//just for the MAC.
		int readOnlyCount = w.getInt("Certificate Store", "CSP12ReadCount");
		if (readOnlyCount > 0) {
			readCertStores = new CertStore[readOnlyCount];

			readOnlyPaths = new String[readOnlyCount];
			readOnlyPwds = new String[readOnlyCount];

			for (int i = 0; i < readOnlyCount; i++) {

				readOnlyPaths[i] = w.getString("Certificate Store", "CSP12Read" + (i + 1));
				readOnlyPwds[i] = w.getString("Certificate Store", "CSP12ReadPwd" + (i + 1));

				byte[] pwdBytes = null;

				try {
					pwdBytes = w.getProtectedBytes("Certificate Store", "CSP12ReadPwd" + (i + 1), true);

					//create it basically, no need to store it anywhere.
					readCertStores[i] = new CertStore(readOnlyPaths[i], new SecureStringBuffer(
							new StringBuffer(new String(Util.toASCIIString(pwdBytes)))), false);

				} catch (Exception fe) {
					throw new IOException("Could not decrypt certificate store password!");
				} finally {
					SecureUtils.wipe(pwdBytes);
				}

			}

		}

		// Look up a host, port
		directory = KSIniFileCreator.getDirectoryFromKeystore(w);

		//read from the LDAP section
		String ldapTunnel = w.getString("Ldap", "LdapTunnel"); // better know before hand we need a tunnel

		tmpValue = w.getString("Ldap", "LdapServer");

		String ldapHost = null;
		int ldapPort = 0;
		if ( !tmpValue.equals("")) {
			ldapHost = tmpValue.substring(0, tmpValue.indexOf('+'));
			ldapPort = new Integer(tmpValue.substring(tmpValue.indexOf('+') + 1, tmpValue.length()))
					.intValue();
		}

		//has caPort and caTunnel to read with
		String caHost;
		String caHttpTunnel_str = null;
		int caPort = 0;

		//read from the AUTHORITY section
		tmpValue = w.getString("Authority", "Authority");
		caHttpTunnel_str = w.getString("Authority", "AuthorityTunnel");

		caHost = null;
		caPort = 0;
		if ( !tmpValue.equals("")) {
			caHost = tmpValue.substring(0, tmpValue.indexOf('+'));
			caPort = new Integer(tmpValue.substring(tmpValue.indexOf('+') + 1, tmpValue.length()))
					.intValue();
		}

		ManagerTransport managerTransport = KSIniFileCreator.getManagerFromKeystore(w);

		// Make specified connections
		if (directory != null) {
			try {
				user.setConnections(directory, managerTransport);
			} catch (Exception e) {
				throw new IOException("Could not set connection: " + e.getMessage());
			}
		}

		String MAC = w.getString("Integrity", "MAC");
		if (MAC.equals("")) {
			throw new IOException("Could not read MAC section");
		}

		/* puts in all the data into a string, then gets its mac... */
		String allData = "" + magNumber + version;

		allData += salt + passwordToken + prot;
		allData += mac + hash + (ppcName.equalsIgnoreCase("") ? "" : ppcName) + store;

		if (store.equals("EntrustProfile")) allData += profileName;
		if (store.equals("PKCS12")) allData += pkcsName;
		if (store.equals("PKCS11")) {
			allData += libName + slotNr;
		}

		if (cstorePaths != null) {
			for (int i = 0; i < cstorePaths.length; i++) {
				allData += cstorePaths[i] + cstorePass[i];
			}
		}
		if (readOnlyPaths != null) {
			for (int i = 0; i < readOnlyPaths.length; i++) {
				allData += readOnlyPaths[i] + readOnlyPwds[i];
			}
		}

		//add the ldap to the string only if exists
		if (ldapHost != null) {
			allData += ldapHost + ldapPort;
		}
		if (ldapTunnel != null) {
			allData += ldapTunnel;
		}

		if (caHost != null) {
			allData += caHost + caPort;
		}
		if (caHttpTunnel_str != null) {
			allData += caHttpTunnel_str;
		}

		if (log.isFinestTraceEnabled()) {
			log.trace("All data: " + allData);
			log.trace("");
		}

		//now check with the MAC

		try {
			computedMachBytes = w.computeMac(allData);
		} catch (Exception e) {
			throw new IOException("Could not create MAC: " + e.getMessage());
		}

		if ( !CryptoUtils.isEqual(computedMachBytes, Util.toByteArray(MAC))) {
			throw new IOException("The KeyStore-Ini-File is corrupt!");
		}

		if (log.isFinestTraceEnabled()) {
			log.trace("END read method!");
			log.trace("*****************");
			log.trace("");
		}

		} catch (IOException e) {
			closeQuietly(userReader);
			throw e;
		}

		int rc = 0;

		try {
			rc = user.login(reader, password);
		} catch (Exception e) {
			closeQuietly(userReader);
			throw new IOException("Couldn't login to user: " + e.getMessage());
		}

		//check any writing...
		FileOutputStream fileOutputStream = null;

		//closing stream
		if (userReader != null) try {
			userReader.close();
		} catch (IOException closeExp) {}

		//write out if tmpWriter size is > 0
		if (tmpWriter != null && tmpWriter.size() > 0) {
			try {
				fileOutputStream = null;
				if (store.equals("EntrustProfile")) fileOutputStream = new FileOutputStream(
						profileName);
				if (store.equals("PKCS12")) fileOutputStream = new FileOutputStream(pkcsName);
				if (fileOutputStream != null) {
					tmpWriter.writeTo(fileOutputStream);
					fileOutputStream.close();
				}
			} catch (Exception e) {
				closeQuietly(fileOutputStream);
				throw new IOException("Could not write new credentials: " + e.getMessage());
			}
		}

		return rc;
	}


	/* (non-Javadoc)
	 * This method will close the token connection and logout from tokens after the keystore is done being used.
	 */
	void logoutAndClose() throws UserFatalException {
		try {
			user.logout();
		} catch (UserNotLoggedInException userException) {}

		if (tokenConnection != null) tokenConnection.closeConnection();
	}


	private static void closeQuietly(Closeable c) {
		if (c != null) try {
			c.close();
		} catch (IOException closeExp) {}
	}


	/* On finalize, we use the logout and close method, which basically is responsible for
	 * closing the keystore when done.
	 * @see java.lang.Object#finalize()
	 */
	protected void finalize() throws java.lang.Throwable {
		//we close the keystore, but only if it's a token-based one:
		if (user != null && (user.getCredentialReader() instanceof TokenReader ||
				user.getCredentialReader() instanceof CMPTokenCredentialReader)) {
			logoutAndClose();
		}
	}


}
