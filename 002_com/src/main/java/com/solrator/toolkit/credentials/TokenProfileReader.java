/*
 * Reads a credential stored on a PKCS#11 token. read opens and logs into a session on the slot,
 * pulls profile entries, certificates and private keys through a TokenObjectStore, optionally adds
 * keys from an auxiliary .apf file, and fills the CredentialSet. readTokenProfile sets the
 * session, version, aux flag and secret, identifier and alias that readAuxProfile and
 * reconcileKeys then rely on, so the three must run in that order. On success a
 * TokenLogoutListener on the user closes the session later; on failure the session is closed at
 * once.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

final class TokenProfileReader extends AbstractCredential
	implements Pkcs11CredentialView {

	private PKCS11LibraryConnection connection;
	private JNIPKCS11 jniPkcs11;
	private long sessionHandle;
	private long slotId;
	/**
	 * Parsed 'Protected' entry; an empty map when the token has no such entry.
	 */
	private Map protectedEntries;
	private Map passwordTokenEntries;
	/**
	 * Normalised to 0 or 1: any stored value other than 1, or no value, becomes 0.
	 */
	private int auxProfileFlag;
	/**
	 * Secret read from the token; it serves as the protection key for certificates not found on
	 * the first lookup and as the key that unlocks the .apf file. Zeroed in wipe.
	 */
	private byte[] auxProtSecret;
	/**
	 * Holds the .apf 'Protection' value only briefly; readAuxProfile overwrites it with the
	 * configured key size.
	 */
	private int protectionType;
	private String macAlgorithm;
	private int hashCount;
	/**
	 * Set when user certificates were found only after switching the protection key to
	 * auxProtSecret; later user-certificate lookups pass its negation as the first argument.
	 */
	private boolean publicUserCerts;
	/**
	 * Set whenever the first CA certificate lookup fails; the root and intermediate lookups then
	 * use the same first argument as the fallback.
	 */
	private boolean publicCACerts;
	/**
	 * Keys read from the .apf file; reset to an empty list on each aux read and emptied, with each
	 * key destroyed, by wipe.
	 */
	private List apfKeyInfo;
	/**
	 * Set through setKeepSessionOpen before read; it is handed to the logout listener.
	 */
	private boolean keepSessionOpen;
	private int profileVersion;

	TokenProfileReader(PKCS11LibraryConnection connection, long slotId) {
		this.connection = connection;
		this.slotId = slotId;
	}

	@Override
	void authenticate(User user, SecureStringBuffer password) {
		// nothing to do
	}

	@Override
	void read(User user, SecureStringBuffer password) throws UserFatalException,
		UserBadPasswordException {
		this.user = user;
		store = new CredentialSet();
		List keyInfos;
		try {
			// Order matters: the aux read needs the identifier, alias and secret from the token
			// read, and reconciliation needs both key lists.
			keyInfos = readTokenProfile(user, password);
			readAuxProfile();
			reconcileKeys(keyInfos);
		}
		catch (UserFatalException e) {
			try {
				TokenObjectStore.logout(jniPkcs11, sessionHandle, slotId);
			}
			catch (Exception ee) {
				//ignore
			}
			try {
				jniPkcs11.closeSession(sessionHandle);
			}
			catch (Exception ee) {
				// ignore
			}
			wipe();
			throw e;
		}
		catch (UserBadPasswordException e) {
			try {
				jniPkcs11.closeSession(sessionHandle);
			}
			catch (Exception ee) {
				// ignore
			}
			throw e;
		}
		// The listener is registered only after a full successful read; slotId fills the
		// constructor's temporary-session argument.
		user.addLogoutListener(new TokenLogoutListener(connection,
			slotId,
			sessionHandle,
			keepSessionOpen));
	}

	@Override
	void manageKeys() throws UserKeyManagementException {
	}

	@Override
	void wipe() {
		super.wipe();
		SecureUtils.wipe(auxProtSecret);
		auxProtSecret = null;
		if (apfKeyInfo != null) {
			Iterator keyInfoIter = apfKeyInfo.iterator();
			while (keyInfoIter.hasNext()) {
				KeyEntry keyInfo = (KeyEntry) keyInfoIter.next();
				if (keyInfo != null) {
					keyInfo.destroy();
					keyInfo = null;
				}
				keyInfoIter.remove();
				keyInfo = null;
			}
		}
	}

	@Override
	ReaderType getCredentialType() {
		return ReaderType.TOKEN_READER;
	}

	public PKCS11LibraryConnection getP11LibConn() {
		return connection;
	}

	public JNIPKCS11 getJNIP11() {
		return jniPkcs11;
	}

	public long getSessionHandle() {
		return sessionHandle;
	}

	public long getSlotId() {
		return slotId;
	}

	Map getProtectedEntries() {
		return protectedEntries;
	}

	Map getPasswordTokenEntries() {
		return passwordTokenEntries;
	}

	int getAuxProfileFlag() {
		return auxProfileFlag;
	}

	byte[] getAuxProtSecret() {
		return auxProtSecret;
	}

	int getProtectionType() {
		return protectionType;
	}

	String getMacAlgorithm() {
		return macAlgorithm;
	}

	int getHashCount() {
		return hashCount;
	}

	public boolean isPublicUserCerts() {
		return publicUserCerts;
	}

	public boolean isPublicCACerts() {
		return publicCACerts;
	}

	public List getAPFKeyInfo() {
		return apfKeyInfo;
	}

	public int getEntrustProfileVersion() {
		return profileVersion;
	}

	void setKeepSessionOpen() {
		keepSessionOpen = true;
	}

	/**
	 * Returns the token's keys in this order: signing key, then user-certificate keys, then, for
	 * versions above 3, the generic 'Keys'. It also stores the password history, options and CA
	 * certificates in store. Any exception becomes UserBadPasswordException when its message
	 * contains CKR_PIN_INCORRECT, and UserFatalException otherwise.
	 */
	private List readTokenProfile(User user, SecureStringBuffer password)
		throws UserFatalException, UserBadPasswordException {
		List keyInfos = new ArrayList();
		TokenObjectStore tos = new TokenObjectStore();
		try {
			jniPkcs11 = connection.getJNIPKCS11();
			sessionHandle = jniPkcs11.openSession(slotId, false);
			boolean contextSpecific = jniPkcs11.getTokenInfo(slotId).isFlagSet(256L);
			TokenObjectStore.login(jniPkcs11,
				sessionHandle,
				slotId,
				contextSpecific,
				1,
				password);
			// The object store is initialised only after login because it reads objects through
			// this logged-in session.
			tos.initialize(connection, jniPkcs11, slotId, sessionHandle);
			// password
			setPassword(password);
			String passwordTokenPropString =
				tos.getString(true, "Password Token", true);
			passwordTokenEntries =
				parseEntries(passwordTokenPropString, "Password Token");
			String profileVersionStr =
				(String) passwordTokenEntries.get("Profile Version");
			if (profileVersionStr == null) {
				throw new UserFatalException("The required entry 'Profile Version' in token entry 'Password Token' is missing");
			}
			try {
				// For example "4" enables the version-4 paths below: per-key state read from the
				// token and the 'Keys' section.
				profileVersion = Integer.parseInt(profileVersionStr);
			}
			catch (Exception e) {
				throw new UserFatalException("The required entry 'Profile Version' in token entry 'Password Token' does not represent an integer");
			}

			// passwordHistory
			String protectedPropString =
				tos.getString(true, "Protected", profileVersion > 3);
			protectedEntries = (protectedPropString == null) ? new HashMap()
				: parseEntries(protectedPropString, "Protected");
			String pwHistoryStr = (String) protectedEntries.get("pwHistory");
			if (pwHistoryStr == null) {
				store.setPasswordHolder(new PasswordHistory(this.password));
			}
			else {
				try {
					byte[] encodedPasswordHistory = Util.Base64Decode(Util
						.toASCIIBytes(pwHistoryStr));
					store.setPasswordHolder(new PasswordHistory(
						encodedPasswordHistory));
				}
				catch (Exception e) {
					throw new UserFatalException("The required entry 'pwHistory' in token entry 'Protected' does not contain a properly formatted Password History",
						e);
				}
			}

			// options
			String optionsStr = tos.getString(true, "Options", false);
			// Missing or empty options are not fatal: a status message is added and the store's
			// options are left as they are.
			if (optionsStr == null || optionsStr.length() == 0) {
				user
					.getStatus()
					.addMessage("OPTIONS_NOT_AVAILABLE",
						"The 'Options' entry in the Entrust token-based profile is missing or empty");
			}
			else {
				Map optionsMap = parseEntries(optionsStr, "Options");
				Options options = store.getOptions();
				Iterator optionIter = optionsMap.entrySet().iterator();
				// Each parsed name=value pair is copied into the store's options.
				while (optionIter.hasNext()) {
					Map.Entry entry = (Map.Entry) optionIter.next();
					options.setOption((String) entry.getKey(), (String) entry
						.getValue());
				}
			}

			// has aux profile
			Integer auxProfileFlagInteger =
				tos.getInteger(true, "HasAuxProf", false);
			if (auxProfileFlagInteger == null) {
				auxProfileFlag = 0;
			}
			else {
				auxProfileFlag = auxProfileFlagInteger.intValue();
				// For example a stored 2 counts as no aux profile.
				if (auxProfileFlag != 1) {
					auxProfileFlag = 0;
				}
			}

			// The aux secret, 'Entrust Path' and 'Entrust User' are fetched with the last argument
			// true only when the aux flag is 1, because readAuxProfile needs them to find and
			// unlock the .apf file.
			auxProtSecret =
				tos.getByteArray(true, "AuxProtSecret", auxProfileFlag == 1);

			// Entrust path
			identifier = tos.getString(false, "Entrust Path", auxProfileFlag == 1);
			alias = tos.getString(false, "Entrust User", auxProfileFlag == 1);

			// signing certificate and key
			publicUserCerts = false;
			X509Certificate cert =
				tos.getCertificate(true,
					"Signing Certificate",
					null,
					true,
					(auxProtSecret == null) && (profileVersion < 4));
			boolean haveCertificates = (cert != null);

			// if not found in regular store and we got aux password
			if (!haveCertificates && auxProtSecret != null) {
				tos.setProtectionKey(auxProtSecret);
				cert =
					tos.getCertificate(false,
						"Signing Certificate",
						null,
						true,
						profileVersion < 4);
				haveCertificates |= (cert != null);
				publicUserCerts = haveCertificates;
			}

			KeyEntry signKeyInfo = null;

			if (cert != null) {
				TokenPrivateKey tokenKey = tos.getPrivateKey("Signing Key");
				signKeyInfo = new KeyEntry(tokenKey, cert);
				// Before version 4 the key's state is filled in here (name "Verification", not
				// archived); from version 4 on it is read from the token by key identifier.
				if (profileVersion < 4) {
					CertDefnState otherData = signKeyInfo.getOtherData();
					otherData.setCdiName("Verification");
					otherData.setArchiveInfo(Boolean.FALSE);
				}
				else {
					CertDefnState otherData =
						tos.getOtherData(signKeyInfo.getKeyIdentifier());
					signKeyInfo.setOtherData(otherData);
				}
				keyInfos.add(signKeyInfo);
			}

			// user certificate and key(s)
			X509Certificate userCertificate =
				tos.getCertificate(!publicUserCerts,
					"User Certificate",
					null,
					true,
					profileVersion < 4);
			// This is true if either the signing or the user certificate was found; it decides
			// whether later lookups need the aux-key fallback.
			boolean foundNonArchivedData = (haveCertificates | userCertificate != null);

			if (!foundNonArchivedData && auxProtSecret != null) {
				userCertificate =
					tos.getCertificate(false,
						"User Certificate",
						null,
						true,
						false);
				foundNonArchivedData |= (userCertificate != null);
				publicUserCerts = foundNonArchivedData;
			}

			if (userCertificate != null) {
				String certHistory =
					tos.getString(true, "Certificate History", true);
				TokenPrivateKey[] privateKeys =
					tos.getPrivateKeys("Private Keys", true);
				for (int i = 0, len = privateKeys.length; i < len; i++) {
					KeyEntry keyInfo = null;
					Boolean archiveFlag;
					TokenPrivateKey tokenKey = privateKeys[i];
					String keyId =
						tos.getKeyId("Private Keys", tokenKey.getObjectHandle());
					// 'Certificate History' names the current key's id. The first key that matches
					// it, ignoring case, is paired with the user certificate and marked not
					// archived, and clearing certHistory stops any later match. Every other key
					// has no certificate and is marked archived; for example keys A and B with
					// history "b" give archived A and current B.
					if (certHistory != null && certHistory.equalsIgnoreCase(keyId)) {
						keyInfo = new KeyEntry(tokenKey, userCertificate);
						archiveFlag = Boolean.FALSE;
						certHistory = null;
					}
					else {
						archiveFlag = Boolean.TRUE;
						keyInfo = new KeyEntry(privateKeys[i], keyId);
					}
					if (profileVersion < 4) {
						CertDefnState otherData = keyInfo.getOtherData();
						otherData.setCdiName("Encryption");
						otherData.setArchiveInfo(archiveFlag);
					}
					else {
						CertDefnState otherData =
							tos.getOtherData(keyInfo.getKeyIdentifier());
						keyInfo.setOtherData(otherData);
					}
					keyInfos.add(keyInfo);
				}
			}

			// From version 4 on, each generic key gets its state and certificate by key id. The
			// last argument is true only for non-archived keys, and then only if non-archived data
			// was already found or there is no aux secret; otherwise the lookup is retried with
			// first argument false.
			if (profileVersion > 3) {
				// other keys and certificates
				TokenPrivateKey[] otherPrivateKeys =
					tos.getPrivateKeys("Keys", false);
				if (otherPrivateKeys != null) {
					for (int i = 0, len = otherPrivateKeys.length; i < len; i++) {
						TokenPrivateKey tokenKey = otherPrivateKeys[i];
						String keyId =
							tos.getKeyId("Keys", tokenKey.getObjectHandle());
						KeyEntry keyInfo = new KeyEntry(tokenKey, keyId);
						CertDefnState otherData = tos.getOtherData(keyId);
						keyInfo.setOtherData(otherData);
						boolean archived = otherData.isArchived();
						cert =
							tos.getCertificate(!publicUserCerts,
								"Certificates",
								keyId,
								false,
								!archived && (foundNonArchivedData || auxProtSecret == null));
						foundNonArchivedData |= (cert != null);
						if (!foundNonArchivedData && auxProtSecret != null) {
							cert =
								tos.getCertificate(false,
									"Certificates",
									keyId,
									false,
									!archived);
							foundNonArchivedData |= (cert != null);
							publicUserCerts = foundNonArchivedData;
						}
						keyInfo.setCertificateField(cert);
						keyInfos.add(keyInfo);
					}
				}
			}

			// root CA and primary CA certificates
			publicCACerts = false;
			cert =
				tos.getCertificate(true,
					"CA Certificates",
					null,
					true,
					auxProtSecret == null);
			// If the CA certificate is missing, switch to the aux key unless the user-certificate
			// fallback already did, then retry with the last argument true.
			if (cert == null) {
				if (!publicUserCerts) {
					tos.setProtectionKey(auxProtSecret);
				}
				publicCACerts = true;
				cert = tos.getCertificate(false, "CA Certificates", null, true, true);
			}
			store.setPrimaryCertificate(cert);
			// Root and intermediate lookups use !publicCACerts so they read from the same place
			// the CA certificate came from.
			X509Certificate root =
				tos.getCertificate(!publicCACerts, "ROOT CA", null, true, false);
			store.setSecondaryCertificate(root);
			List extraCerts =
				tos.getCertificates(!publicCACerts, "Intermediate CA Certificates", false);
			store.setExtraCertificates(extraCerts);
		}
		catch (Exception e) {
			String exceptionString = e.getMessage();
			if (exceptionString != null &&
				exceptionString.indexOf("CKR_PIN_INCORRECT") != -1) {
				throw new UserBadPasswordException("Incorrect Password!");
			}
			throw new UserFatalException("An error occured while reading from an Entrust Digital Identity on a PKCS#11 device",
				e);
		}
		finally {
			// The store's key is destroyed on every exit, including errors.
			tos.destroyKey();
			tos = null;
		}
		return keyInfos;
	}

	/**
	 * Loads keys from "<identifier>/<alias>.apf" when the aux flag is 1. apfKeyInfo is reset first
	 * so reconcileKeys can always iterate it, and a missing file leaves it empty without error.
	 */
	private void readAuxProfile() throws UserFatalException {
		ProtectedIniFile epfFile = null;
		apfKeyInfo = new ArrayList();

		if (auxProfileFlag != 1) {
			return;
		}
		try {
			FileInputStream epfInput = null;
			try {
				epfInput =
					new FileInputStream(new File(identifier, (alias + ".apf")));
			}
			catch (FileNotFoundException ffe) {
				return;
			}
			try {
				epfFile = new ProtectedIniFile(epfInput);
			}
			finally {
				try {
					epfInput.close();
				}
				catch (Exception e) {
					// ignore
				}
			}
			protectionType =
				epfFile.getInteger("Password Token", "Protection", true);
			macAlgorithm =
				epfFile.getRequiredString("Password Token", "MAC Algorithm", true);
			hashCount =
				epfFile.getInteger("Password Token", "HashCount", true);
			int version =
				epfFile.getInteger("Password Token", "Profile Version", true);
			// Only versions 3 and 4 are accepted; for example 5 fails.
			if (version == 3 || version == 4) {
				// ok
			}
			else {
				throw new UserFatalException("Unsupported 'Profile Version'; supported - 3 or 4, found - " +
					version);
			}
			try {
				epfFile.configureAlgorithm(macAlgorithm, protectionType, hashCount);
			}
			catch (UserFatalException ee) {
				throw new UserFatalException("The is an error in the '"
					+ "Password Token" + "' section" , ee);
			}

			// From here on getProtectionType returns the key size chosen by configureAlgorithm,
			// not the file's 'Protection' entry.
			protectionType = epfFile.getKeySize();

			// The file is unlocked with the secret from the token, not the user's password.
			epfFile.initializeFromSecret(auxProtSecret);
			if (version < 4) {
				CredentialSectionCodec.readPrivateKeys(epfFile,
					apfKeyInfo,
					null,
					null);
			}
			else {
				CredentialSectionCodec.readKeys(epfFile, apfKeyInfo);
			}

			// Intermediate CAs from the .apf are used only when the token supplied none.
			if (version > 3 && store.getExtraCertificates() == null) {
				List intermediateCAs = CredentialSectionCodec.readIntermediateCertificates(epfFile);
				store.setExtraCertificates(intermediateCAs);
			}
		}
		catch (Exception e) {
			throw new UserFatalException("An error occured while reading from an Entrust Digital Identity in APF format",
				e);
		}
		finally {
			// The file's keys are cleared on every exit path, including failures.
			if (epfFile != null) {
				epfFile.clearKeys();
			}

			epfFile = null;
		}
	}

	/**
	 * Merges by KeyEntry equality. An .apf key with a matching token key is replaced by that token
	 * key, which takes the .apf certificate if it has none and leaves keyInfos; unmatched .apf
	 * keys are added as they are; remaining token keys follow. For example token [S, E] and .apf
	 * [E2], with E2 equal to E, add E and then S.
	 */
	private void reconcileKeys(List keyInfos) {
		Iterator iter = apfKeyInfo.iterator();
		while (iter.hasNext()) {
			KeyEntry apfKeyInfo = (KeyEntry) iter.next();
			int index = keyInfos.indexOf(apfKeyInfo);
			if (index == -1) {
				store.addEntry(apfKeyInfo);
				continue;
			}
			KeyEntry tokenKeyInfo = (KeyEntry) keyInfos.get(index);
			keyInfos.remove(index);
			if (tokenKeyInfo.getCertificate() == null) {
				tokenKeyInfo.setCertificateField(apfKeyInfo.getCertificate());
			}
			store.addEntry(tokenKeyInfo);
		}
		iter = keyInfos.iterator();
		while (iter.hasNext()) {
			store.addEntry((KeyEntry) iter.next());
		}
	}

	/**
	 * Splits on newlines and breaks each line at its first '=', so "a=b=c" gives name "a" and
	 * value "b=c". A later duplicate name replaces the earlier one, and a line without '=' fails
	 * the whole entry.
	 */
	private Map parseEntries(String content, String sectionName)
		throws UserFatalException {
		StringTokenizer tokenizer = new StringTokenizer(content, "\n");
		Map map = new HashMap();
		while (tokenizer.hasMoreElements()) {
			String tok = tokenizer.nextToken();
			if (tok == null || tok.length() == 0) {
				continue;
			}
			int splitIndex = tok.indexOf('=');
			if (splitIndex == -1) {
				throw new UserFatalException("The token entry '" +
					sectionName +
					"' must contain a string of entry-value pairs (<entry-name>=<value>\n<entry-name>=<value>)");
			}
			map.put(tok.substring(0, splitIndex), tok.substring(splitIndex + 1));
		}
		return map;
	}
}
