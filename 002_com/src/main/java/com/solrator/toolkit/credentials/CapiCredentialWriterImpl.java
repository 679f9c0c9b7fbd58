/*
 * Writes a loaded credential's private keys and certificates into the Windows CryptoAPI. loadFrom
 * must run first, since configure, getKeyGenerator and describe all read the credential it stores.
 * configure gives the credential set a unique id if it has none, may copy CA certificates into the
 * ROOT and CA system stores, and then calls writeKeysAndCertificates. That method imports each key
 * into a new key container, sets its key and CSP parameters, and adds its certificate with
 * properties to the personal store. It then deletes archived verification keys and stale
 * certificates of the same user. The static helpers for choosing a provider and for creating or
 * deleting containers are also called from outside the class.
 */
package com.solrator.toolkit.credentials;

import static com.solrator.toolkit.credentials.CapiCredentialWriter.log;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventIdentifier;
import com.solrator.toolkit.capi.CapiUtils;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertFindType;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CertStoreAddDisposition;
import com.solrator.toolkit.capi.CertStoreProvType;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.EntrustCertManagementState;
import com.solrator.toolkit.capi.KeyParam;
import com.solrator.toolkit.capi.ProviderInfo;
import com.solrator.toolkit.capi.ProviderParam;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.pkcs8.PrivateKeyInfo;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.math.BigInteger;
import java.security.KeyException;
import java.security.Principal;
import java.security.PrivateKey;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Per-credential writer state: the credential captured by loadFrom, plus flags. The flags decide
 * whether certificates reach the system stores, whether keys are exportable, and whether
 * containers get the flag-64 open before deletion.
 */
final class CapiCredentialWriterImpl extends CredentialWriterEngine {

	/**
	 * Null until loadFrom succeeds; every later step reads it, and the parameter setters also use
	 * its user and store.
	 */
	private AbstractCredential credential;
	/**
	 * When true, configure copies the secondary, extra and primary certificates into the CA stores
	 * before any user key is written.
	 */
	private boolean storeCertificates;
	private CapiCSPConfig cspConfig;
	/**
	 * When false, addCertificatesToStores returns at once and no personal store is opened. Keys
	 * are still imported and parameterized, but no certificate is added and neither clean-up phase
	 * runs.
	 */
	private boolean writeToSystemStore = true;
	private boolean exportable = true;
	/**
	 * Only gates the flag-64 open that precedes each container deletion; the flag-16 deletion call
	 * itself runs either way.
	 */
	private boolean deleteKeyContainers = true;
	
	/**
	 * Creates a new container in CAPI.
	 *  
	 * @param containerName the container name  
	 * @param info the provider info
	 * @param password the password (PIN) as an ASCII string
	 * @return the newly created provider from which the key pair can be created.
	 * @exception com.solrator.toolkit.exceptions.CapiException
	 */	
	static CryptProvider createKeyContainer(String containerName, ProviderInfo info, SecureStringBuffer password) throws CapiException {
		
		// A non-null password is first set as both the key-exchange and the signature PIN on a
		// separate provider handle (no container, flag 192). Any failure there is only traced, so
		// the container creation below goes ahead regardless.
		if (password != null) {
			CryptProvider cryptProvider = null;
			try {
				cryptProvider = CryptProvider.getInstance(null, info.getProviderName(), info.getProviderType(), 192);
				byte[] pw = password.toUSASCIIByteArray();
				byte[] terminated_pw = null;
				try {
					// The PIN is copied into an array one byte longer with a trailing zero, so the
					// CSP gets a NUL-terminated string; for example a four-character PIN becomes
					// five bytes ending in 0.
					terminated_pw = new byte[pw.length + 1];
					System.arraycopy(pw, 0, terminated_pw, 0, pw.length);
					terminated_pw[pw.length] = 0;
					cryptProvider.setCSPParam(ProviderParam.PP_KEYEXCHANGE_PIN, terminated_pw);
					cryptProvider.setCSPParam(ProviderParam.PP_SIGNATURE_PIN, terminated_pw);
				}
				finally {
					// Both copies of the password bytes are wiped in finally, so they are cleared
					// even when setCSPParam throws.
					SecureUtils.wipe(pw);
					pw = null;
					SecureUtils.wipe(terminated_pw);
					terminated_pw = null;
				}
			}
			catch (Exception ex) {
				log.trace("Attempt to provided password programmatically failed (not all CSPs support this operation)", ex);
			}
			finally {
				// The PIN handle only carries parameters and is closed before the real container
				// is created.
				if (cryptProvider != null) {
					cryptProvider.close();
				}
			}
		}
		
		// First creation attempt with flag 8. Only NTE_EXISTS falls through to the
		// delete-and-retry path; any other CapiException reaches the caller.
		try {
			CryptProvider creation = 
				CryptProvider.getInstance(containerName, info.getProviderName(), info.getProviderType(), 8);
			if (log.isFinestTraceEnabled())
				log.trace("Created a key container with name '"+containerName+"' in CAPI");
			return creation;
		}
		catch (CapiException ex) {
			if (ex.getSystemError() != com.solrator.toolkit.capi.Error.NTE_EXISTS)
				throw ex;
			log.trace("Attempt to create a key container with name '"+containerName+"' failed because a key container with that name already exists; will attempt to delete the key container, then create again", ex); 
		}
		
		// The existing container of the same name is deleted with flag 16. A failed delete is only
		// traced, and the final creation is still tried, so its exception, if any, is what the
		// caller sees.
		try {
			CryptProvider.getInstance(containerName, info.getProviderName(), info.getProviderType(), 16);
			if (log.isFinestTraceEnabled())
				log.trace("deleted a key container with name '"+containerName);			
		}
		catch (CapiException ex) {
			log.trace("Attempt to delete existing key container '"+containerName+"' failed", ex);
		}
		// Retry without a catch: after this point a failure propagates out of createKeyContainer.
		CryptProvider result = CryptProvider.getInstance(containerName, info.getProviderName(), info.getProviderType(), 8);
		if (log.isFinestTraceEnabled())
			log.trace("Created a key container with name '"+containerName+"' in CAPI");
		return result;
	}
	
	/**
	 * Deletes the key containers of the given identity and removes its certificates from the personal (MY) store.
	 * @param identity the CAPI identity
	 * @throws CapiException
	 */
	static void deleteCertificates(CapiIdentity identity) throws CapiException {
	
		// The MY store is opened once for the whole loop and closed in finally even if a
		// certificate lookup throws.
		CertStore personalStore = CertStore.openSystemStore(null, "MY");
		try {
			for (CapiCertificateAndKeyInfo certAndKey : (Collection<CapiCertificateAndKeyInfo>) identity.getCertificateAndKeyInfo()) {

				CryptKeyProvInfo keyInfo = certAndKey.getKeyProvInfo();
				
				try {
					// The container is opened with flag 64 and closed, then deleted with flag 16.
					// Both calls share one try, so a failure in either still lets the certificate
					// removal below run.
					CryptProvider.getInstance(keyInfo.getContainerName(), keyInfo.getProviderName(), keyInfo.getProviderType(), 64).close();
					CryptProvider.getInstance(keyInfo.getContainerName(), keyInfo.getProviderName(), keyInfo.getProviderType(), 16);
				}
				catch (CapiException e) {
					// do nothing, allow the delete of the certificate to take place
				}
				
				// The context built from the identity's certificate with encoding type 1 only
				// serves as a search template. The store's own matching entry is what gets
				// deleted, and the template is closed in finally.
				CertContext context = CertContext.createCertificateContext(1, certAndKey.getCertificate());
				try {
					CertContext existing = personalStore.findCertificateInStore(context);
					if (existing != null) {
						existing.deleteCertificateFromStore();						
					}
				}
				finally {
					context.close();
				}
			}			
		}
		finally {
			personalStore.close();
		}
	}

	/**
	 * writeToSystemStore and deleteKeyContainers keep their default of true here; only their
	 * setters change them.
	 */
	CapiCredentialWriterImpl(boolean storeCertificates, CapiCSPConfig config, boolean isExportable) {
		
		this.storeCertificates = storeCertificates;
		this.cspConfig = config;
		this.exportable = isExportable;
	}
	

    
    // credential writer
	
	@Override
	void unlock(SecureStringBuffer password, SecureStringBuffer newPassword) throws UserFatalException {
		// Always throws, so a CAPI writer never changes a password.
		throw new UserFatalException("Change password is not supported with a CAPI credential writer.");
	}
	
	@Override
	boolean isLoaded() {
		// Mirrors JNI initialization of CAPI; loadFrom refuses to proceed while this is false.
		return JniInitializer.isCapiInitialized();
	}
	
	@Override
	void loadFrom(AbstractCredential reader) throws UserFatalException {
	
		if (!isLoaded())
			throw new UserFatalException("Cannot write to CAPI as JNI library has not been loaded.");
		
		// The reader is unwrapped before its type is checked, so a wrapping reader is judged by
		// what it wraps, and the unwrapped one is what gets stored.
		AbstractCredential unwrappedReader = reader.unwrap();

		// Whitelist of accepted reader types; any other type throws and leaves the previously
		// loaded credential unchanged.
		switch (unwrappedReader.getCredentialType()) {
			case CAPI_READER:
			case PKCS12_READER:
			case PEM_READER:
			case ENPKI_CREDENTIAL_READER:
			case SC_KDF_READER:
			case ROAMING_READER:
			case CERTIFICATE_KEY_READER:
			case KEY_READER:
			case ECE_READER:
			case IS3_READER:
			case MSI_READER:
			case CAPI_CREDENTIAL_CREATOR:
			case CAPI_CREDENTIAL_RECOVERER:
			case CAPI_CREDENTIAL_CREATOR_OR_RECOVERER:
				credential = unwrappedReader; 
				break;
			default:
				throw new UserFatalException("CapiCredentialWriter is not supported for use with " + unwrappedReader.getCredentialType());
		}
	}
	
	@Override
	CredentialWriterType getType() {
		return CredentialWriterType.CAPI_WRITER;
	}
	
	CapiCSPConfig getCspConfig() {
		return this.cspConfig;
	}
	
	@Override
	void configure(KeyEntry certKey, EntrustCertTypeSettings certtypes, boolean update) throws UserFatalException {
		
		// Uses the credential set of the loaded reader, so loadFrom must have been called first.
		CredentialSet certs = credential.getStore();		
		try {
			// A missing unique id is filled with a random name. That id becomes the container-name
			// prefix in writeKeysAndCertificates and the value describe returns for existing
			// credentials.
			if (certs.getOptions().getUniqueId() == null)
				certs.getOptions().setUniqueId(CapiKeyGenerator.randomName());
			// CA certificates are added before user keys, so the chain is in the CA stores when
			// user certificates are added.
			if (storeCertificates)
				addCertificatesToStores(certs);		
			writeKeysAndCertificates(certs, certKey, certtypes, update);			
		}
		catch (Exception e) {
			throw new UserFatalException("Failed while attempting to write the user's digital identity to Microsoft CryptoAPI (MSCAPI); the user digital identity may be in an inconsistent state and may need to be recovered", e);
		}
		
		// Only after a complete write does a CAPI reader flagged for property repair have its flag
		// cleared and both repair statuses recorded. supports() returns true for exactly such
		// readers.
		if (credential.getCredentialType() == ReaderType.CAPI_READER) {
			CapiCredentialReader2 capiCredential = (CapiCredentialReader2)credential; 
			if (capiCredential.isRepairRequired()) {
				capiCredential.clearRepairRequired();
			    capiCredential.user.getStatus().add("MSCAPI_CERTIFICATE_PROPERTY_REPAIR_REQUIRED");
                capiCredential.user.getStatus().add("MSCAPI_CERTIFICATE_PROPERTY_REPAIR_OCCURRED", "Some of the user's certificates stored in Microsoft CryptoAPI (MSCAPI) had missing or invalid certificate properties that have been repaired");
			}
        }
	}

	@Override
	KeyGenerationUtil getKeyGenerator(String dn) throws UserFatalException {
	
		if (dn == null) {
			throw new IllegalArgumentException("The unique identifier is required (cannot be null)");
		}
		String keyContainer = null;
		CredentialSet store = null;
		// Only a CAPI reader supplies an existing container and credential set; for every other
		// reader both stay null when passed to CapiKeyGenerator.
		if (credential instanceof CapiCredentialReader2) {
			keyContainer = ((CapiCredentialReader2)credential).getKeyContainer(); 
			store = ((CapiCredentialReader2)credential).store;
		}		
		SecureStringBuffer password = credential.getPassword();
		return new CapiKeyGenerator(dn, keyContainer, this.cspConfig, store, password);
	}

	@Override
	String describe(boolean newCredential) {
		
		// An existing credential reuses its stored unique id; a new credential, or one without an
		// id, gets a random name instead.
		if (!newCredential) {
			String profile = credential.getStore().getOptions().getUniqueId(); 
			if (profile != null)
				return profile;
		}
		return CapiKeyGenerator.randomName();
	}
	
	/**
	 * Decision order: no CSP in the definition gives the default provider, and a named CSP is
	 * looked up directly. "Any" or "Any SmartCard" reuses the provider of an existing key for the
	 * same definition, or asks the config; if nothing is found it falls back to the default.
	 */
	static ProviderInfo selectProvider(EntrustCertDefnSettings certdefns, CredentialSet store, CapiCSPConfig cspConfig, String algorithm) 
										throws CapiException, KeyGenerationException {
		String csp = certdefns == null ? null : certdefns.getKeyCSP();
		// A null config is replaced by a default built from null, so the later calls on cspConfig
		// need no null handling.
		if (cspConfig == null){
			cspConfig = new  CapiCSPConfigDefault(null);			
		}
		
		if (csp == null || csp.length() == 0) {
			return selectDefaultProvider(algorithm, cspConfig); 
		}
		
		// The wildcard names are matched case-insensitively; for example "any smartcard" counts as
		// a wildcard, while any other text is taken as a provider name.
		if ((!csp.equalsIgnoreCase("Any")) && (!csp.equalsIgnoreCase("Any SmartCard"))) {			
			return CryptProvider.getProviderInfo(csp);
		}
		// getRequestAnySCCSPOnUpdate set to true forces a fresh choice even when the store already
		// holds entries.
		if (store != null && !store.getVisibleEntries().isEmpty() && !cspConfig.getRequestAnySCCSPOnUpdate()) {
			// use the CSP that was already used for these certificates
			csp = getProviderNameFromKey(certdefns, store);
		}
		else {
			// select a smart card CSP according to the configuration rules
			if (csp.equalsIgnoreCase("Any") && cspConfig != null) {
				// The config chooses by certificate definition name from the names of all
				// installed providers, in the order CryptProvider lists them.
				csp = cspConfig.getAnySCCSPName(certdefns.getCertdefn().getName(), getProviderNames(CryptProvider.getProviders())); 
			}
		}

		// csp is null here when no CAPI key matched the definition or the config made no choice;
		// both cases fall back to selectDefaultProvider.
		if (csp != null) {
			return CryptProvider.getProviderInfo(csp);
		}
		return selectDefaultProvider(algorithm, cspConfig);
	}

	void setWriteToSystemStore(boolean write) {
		writeToSystemStore = write;
	}

	boolean getWriteToSystemStore() {
		return writeToSystemStore;
	}
	

	void setDeleteKeyContainers(boolean delete) {
		deleteKeyContainers = delete;
	}

	boolean getDeleteKeyContainers() {
		return deleteKeyContainers;
	}
	
	void setExportable(boolean value) {
		this.exportable = value;
	}

	boolean getExportable() {
		return exportable;
	}
	
	private static String[] getProviderNames(List providers) {

		// Keeps the order of the provider list, so index i of the result names provider i.
		String[] names = new String[providers.size()];
		for (int i = 0; i < providers.size(); i++) {
			names[i] = ((ProviderInfo)providers.get(i)).getProviderName();  
		}
		return names;
	}

	/**
	 * Returns the provider of the first entry whose definition name matches case-insensitively and
	 * whose key is already a CapiPrivateKey. Matching entries with other key types are passed
	 * over, a null entry name never matches, and null means no match.
	 */
	private static String getProviderNameFromKey(EntrustCertDefnSettings certdefns, CredentialSet store) {
		List certs = store.getEntries();
		for (int i = 0; i < certs.size(); i++) {
			if (certdefns.getCertdefn().getName().equalsIgnoreCase(((KeyEntry)certs.get(i)).getOtherData().getCdiName())) {
				EntrustPrivateKey key = ((KeyEntry)certs.get(i)).getPrivateKey();
				if (key instanceof CapiPrivateKey) {
					ProviderInfo currentInfo = ((CapiPrivateKey)key).getCryptProvider().getProviderInfo();
					return currentInfo.getProviderName();
				}
			}
		}
		return null;
	}

	@Override
	boolean supports(AbstractCredential reader) {
		
		// Only a CAPI reader that needs certificate property repair can be handled; every other
		// reader type is refused.
		if (reader.getCredentialType() == ReaderType.CAPI_READER) {
			return ((CapiCredentialReader2)reader).isRepairRequired();
		}
		return false;
	}
		
	private void addCertificatesToStores(CredentialSet credentials) throws CapiException {
		
		if (!writeToSystemStore)
			return;

		// The LinkedHashSet drops certificates that compare equal and keeps the order secondary,
		// extras, primary. A null secondary or primary can enter the set and is skipped in the
		// loop.
		Set certificates = new LinkedHashSet();
		
		certificates.add(credentials.getSecondaryCertificate());
				
		List extraCes = credentials.getExtraCertificates();
		if (extraCes != null) {
			certificates.addAll(extraCes);
		}
		
		certificates.add(credentials.getPrimaryCertificate());
		
		CertStore trustedRootCAStore = null;
		CertStore intermediateCAStore = null;	
		try {
			for (X509Certificate certificate : (Set<X509Certificate>) certificates) {
				if (certificate == null) {
					continue;
				}
				CertStore targetStore;
				// Self-signed certificates go to ROOT and all others to CA. Each store is opened
				// only on first need, so a chain without a self-signed certificate never opens
				// ROOT.
				if (certificate.isSelfSigned()) {
					if (trustedRootCAStore == null) {
						trustedRootCAStore = CertStore.openSystemStore(null, "ROOT");
					}
					targetStore = trustedRootCAStore;
				}
				else  {
					if (intermediateCAStore == null) {
						intermediateCAStore = CertStore.openSystemStore(null, "CA");
					}
					targetStore = intermediateCAStore;
				}
				CertContext context = CertContext.createCertificateContext(certificate);
				try {
					// USE_EXISTING leaves a certificate that is already present in place instead
					// of failing the whole write.
					targetStore.addCertificateContextToStore(context, CertStoreAddDisposition.CERT_STORE_ADD_USE_EXISTING);
				}
				finally {
					context.close();
				}
			}						
		}
		finally {
			// Either store may never have been opened, hence the null checks before closing.
			if (trustedRootCAStore != null)
				trustedRootCAStore.close();
			if (intermediateCAStore != null)
				intermediateCAStore.close();
		}
	}

	/**
	 * The config's default CSP wins whenever it is set. Otherwise RSA takes the first available
	 * provider from a fixed preference list and DSA takes one fixed provider; for example, "EC"
	 * throws KeyGenerationException.
	 */
	static ProviderInfo selectDefaultProvider(String algorithm, CapiCSPConfig cspConfig) throws KeyGenerationException, CapiException {
		if (cspConfig != null) {
			String defaultCSP = cspConfig.getDefaultCSP();
			if (defaultCSP != null) {
				return CryptProvider.getProviderInfo(defaultCSP);
			}
		}
		// take the first available RSA provider in order of preference
		if ("RSA".equalsIgnoreCase(algorithm)) {
			return CryptProvider.getFirstAvailableProvider(new String[] {
				"Microsoft Enhanced RSA and AES Cryptographic Provider",
				"Microsoft Enhanced RSA and AES Cryptographic Provider (Prototype)", 		
				"Microsoft Enhanced Cryptographic Provider v1.0" 
			});
		}
		else if ("DSA".equalsIgnoreCase(algorithm)) {
			return CryptProvider.getProviderInfo("Microsoft Enhanced DSS and Diffie-Hellman Cryptographic Provider");
		}
		else {
			throw new KeyGenerationException("Unsupported algorithm; found: '"+algorithm+"', supported: ['RSA', 'DSA']");
		}	
	}
	
	boolean getStoreCertificates() {
		return storeCertificates;
	}
	
	private void writeKeysAndCertificates(CredentialSet certs, KeyEntry certKey, EntrustCertTypeSettings certtypes, boolean update) throws CapiException, KeyException, KeyGenerationException {
		
		// The unique id assigned in configure serves as the prefix of every container name built
		// for this write.
		String profile = certs.getOptions().getUniqueId();		
		CertStore personalStore = null;
		if (writeToSystemStore) {
			// A null personal store disables adding certificates and both clean-up phases, because
			// the method returns right after the first loop.
			personalStore = CertStore.openStore(CertStoreProvType.CERT_STORE_PROV_SYSTEM, 0, null, 66048, "MY");
		}
		// usedContainers holds the containers of keys written in this run; the duplicate and
		// stale-certificate handling never deletes those. processedCerts and userCerts record
		// written certificates by issuer/serial and by name, for the final sweep.
		Set<ContainerProviderKey> usedContainers = new HashSet<ContainerProviderKey>();
		Set<IssuerSerialKey> processedCerts = new HashSet<IssuerSerialKey>();
		Set<CertificateNameKey> userCerts = new HashSet<CertificateNameKey>();
	
		try {
			// Archived keys that cannot encrypt are collected here and handled only after every
			// other key has been written.
			List verificationKeys = new LinkedList();

			for (KeyEntry key : (List<KeyEntry>) certs.getEntries()) {
				
				CapiPrivateKey keyToWrite;
				
				EntrustPrivateKey entPrivateKey = key.getPrivateKey();
				
				// For example, an archived key with usage 0x01 gives 0x01 & 0x1c = 0 and is
				// deferred, while usage 0x04 is written normally. An archived key with null usage
				// is not deferred.
				if (key.getOtherData().isArchived()) {
					Integer usage = key.getOtherData().getKeyUsage();
					// archived keys that cannot encrypt (none of the usage bits 0x1c) are kept as verification keys
					if (usage != null && (usage.intValue() & 0x1c) == 0) {
						verificationKeys.add(key);
						// move on to the next private key; this verification key will be handled later 
						continue;
					}
				}
				
				// A key already held by CAPI is reused as is, without creating a container or
				// importing anything.
				if (entPrivateKey instanceof CapiPrivateKey) {
					keyToWrite = (CapiPrivateKey)entPrivateKey;					
				} 
				else {
					// A key without a certificate gets no container and is skipped by the null
					// check below.
					if (key.getCertificate() == null) {
						keyToWrite = null;
					}
					else {
						CryptProvider cryptProvider = null;

						int flags = 0;
						ProviderInfo providerInfo = null;
						// The provider and protection flags come from the key's certificate
						// definition only when the store carries event information and cert type
						// settings were given. Otherwise default flags are used, and a missing provider
						// falls back to selectDefaultProvider.
						if (!certs.isUnlocked() && certtypes != null) {
							EntrustCertDefnSettings settings = certtypes.getCertdefn(key.getOtherData().getCdiInfoId());
							if (settings != null && credential != null) {
								providerInfo = selectProvider(settings, credential.getStore(), this.cspConfig, entPrivateKey.getAlgorithm());
								flags = CapiKeyGenerator.keyProtectionFlags(settings, credential.user !=null ?credential.user.getClientSettings() : null);			
							}
						}
						else {
							flags = CapiKeyGenerator.keyProtectionFlags(null, credential.user != null ? credential.user.getClientSettings() : null);			
						}
						if (providerInfo == null)
							providerInfo = selectDefaultProvider(entPrivateKey.getAlgorithm(), cspConfig);
						log.trace("CSP with name '"+providerInfo.getProviderName()+"' will be used to write keys and certificates");							
						// createKeyContainer replaces any existing container of the same name, so
						// rewriting a credential with the same profile recreates its containers.
						cryptProvider = createKeyContainer(buildContainerName(key, profile), providerInfo, credential.getPassword());
						// CSP parameters are set on the new container before the key is imported.
						// Each setter ignores NTE_BAD_TYPE, so CSPs without these parameters still
						// work.
						setPolicyCertParam(cryptProvider);
						setRecoverParam(cryptProvider);
						setCaDnParam(cryptProvider, key);
						setDigitalIdDnParam(cryptProvider, key);

						// The unmasked PKCS#8 bytes are wiped in finally, even when parsing them
						// fails.
						byte[] keyInfo = CredentialWriterEngine.unmaskKey(entPrivateKey);
						PrivateKey pkcs8Key;
						try {							
							pkcs8Key = PrivateKeyInfo.getPrivateKey(keyInfo);
						}
						finally {
							SecureUtils.wipe(keyInfo);
							keyInfo = null;
						}
						
						Integer ku = key.getOtherData().getKeyUsage();
						
						// The stored key-usage bits are turned into a KeyUsage extension; null
						// usage passes null. Protection flags and exportability come from the
						// settings above and this writer.
						CapiPrivateKey cryptKey = CryptKey.importPrivateKey(cryptProvider, pkcs8Key, ku == null ? null : new KeyUsage(ku.intValue()), flags, exportable);
						if (log.isFinestTraceEnabled())
							log.trace("Imported the private key into CAPI that is associated with public certificate "+key.getCertificate().getSubjectDN()+" serial: "+key.getCertificate().getSerialNumber());
						keyToWrite = cryptKey;
						// The entry now holds the CAPI key. setKeyProvInfo relies on this when it
						// casts the entry's key, and later uses of the credential see the
						// container.
						key.setPrivateKey(cryptKey);
					}
				}
				
				if (keyToWrite == null) {
					continue;
				}
				// Recorded before any deletion, so resolving a duplicate certificate can never
				// delete the container that was just written.
				usedContainers.add(new ContainerProviderKey(keyToWrite));
				
				// These key parameters are set on every written key, including ones that were
				// already in CAPI.
				setKeyCertificate(keyToWrite.getCryptKey(), key.getCertificate());
				setKeyCdiName(keyToWrite.getCryptKey(), key);				
				setKeyPolicyCert(keyToWrite.getCryptKey(), key, certtypes);				
				
				if (personalStore == null) {
					continue;
				}
				X509Certificate certificate = key.getCertificate();
				CertContext context = CertContext.createCertificateContext(1, certificate);
				try {
					// Properties are set on the fresh context before ADD_NEW, so the added
					// certificate carries them.
					setCertificateProperties(context, key, certs, certtypes);
					
					try {
						// ADD_NEW fails with CRYPT_E_EXISTS when the same certificate is already
						// stored; any other error propagates and aborts the write.
						personalStore.addCertificateContextToStore(context, CertStoreAddDisposition.CERT_STORE_ADD_NEW);
						log.trace("Adding CertContext to certificate Store with mode ADD_NEW: "+CapiCertificateAndKeyInfo.describeCertificate(certificate));
					}
					catch (CapiException e) {
						if (e.getSystemError() != com.solrator.toolkit.capi.Error.CRYPT_E_EXISTS) {
							throw e;
						}
						if (log.isFinestTraceEnabled())
							log.trace("A duplicate of this certificate already exists in CAPI: "+CapiCertificateAndKeyInfo.describeCertificate(certificate));
						Set<CryptKeyProvInfo> containersToDelete = new HashSet<CryptKeyProvInfo>();
						CertContext existing = null;
						try {
							// The duplicate is located by the SHA-1 hash of the new context.
							existing = 
								personalStore.findCertificateInStore(0, CertFindType.CERT_FIND_SHA1_HASH, 
									context.getCertificateProperty(CertPropertyId.CERT_SHA1_HASH_PROP_ID), existing);
							
							if (existing == null) {
								log.trace("A duplicate user certificate was reported by the CertAddCertificateContextToStore MSCAPI call, but could not be found in preparation for deletion by the certFindCertificateInStore MSCAPI; an associated private key may exist and remain in MSCAPI, but is not of any use ("+CapiCertificateAndKeyInfo.describeCertificate(certificate)+")");
							}
							else {							
								// For a new write, a copy of the stored context replaces the fresh
								// one, so its friendly name, management state and roaming flag
								// survive. On update the fresh context is kept, which gets a newly
								// generated friendly name.
								if (!update) {
									context.close();
									context = existing.duplicate();
									setCertificateProperties(context, key, certs, certtypes);
								}
								// Collects the key provider info of every stored copy with the
								// same hash. Each search resumes from the previous match until
								// none remains; a copy whose info cannot be read is only traced.
								do {
									try {
										containersToDelete.add((CryptKeyProvInfo)existing.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID));
									} 
									catch (Exception ex2) {
										log.trace("A duplicate user certificate was reported by the CertAddCertificateContextToStore MSCAPI call, but the attempt to locate the associated private key failed; this private key may exist and remain in MSCAPI, but is not of any use ("+CapiCertificateAndKeyInfo.describeCertificate(certificate)+")", ex2);
									}								
								}
								while ((existing = personalStore.findCertificateInStore(0, CertFindType.CERT_FIND_SHA1_HASH, 
									context.getCertificateProperty(CertPropertyId.CERT_SHA1_HASH_PROP_ID), existing)) != null);
							}
						} 
						catch (CapiException ex) {
							log.trace("A duplicate user certificate was reported by the CertAddCertificateContextToStore MSCAPI call, but the attempt to locate the associated private key failed; this private key may exist and remain in MSCAPI, but is not of any use ("+CapiCertificateAndKeyInfo.describeCertificate(certificate)+")", ex);
						} 
						finally {
							if (existing != null)
								existing.close();
						}
						// REPLACE_EXISTING writes the chosen context over the stored copy, so old
						// containers are deleted only after the certificate points at the new key.
						personalStore.addCertificateContextToStore(context, CertStoreAddDisposition.CERT_STORE_ADD_REPLACE_EXISTING);
						
						for (CryptKeyProvInfo provInfo : containersToDelete) {
							try {							
								// Null infos and containers written in this run are skipped; for
								// example, a stored copy that already pointed at the new container
								// is left alone.
								if (provInfo == null || usedContainers.contains(new ContainerProviderKey(provInfo))) {
									continue;
								}
								log.trace("Deleting Key Container for duplicate certificate: [Containter Name='"+provInfo.getContainerName()+"']");
									
								if (deleteKeyContainers)
									CryptProvider.getInstance(provInfo.getContainerName(), provInfo.getProviderName(),
										provInfo.getProviderType(),	64).close();
								CryptProvider.getInstance(provInfo.getContainerName(), provInfo.getProviderName(),
									provInfo.getProviderType(),	16);									
							}
							catch (CapiException ex) {
								log.trace("A duplicate user certificate was reported by the CertAddCertificateContextToStore MSCAPI call, but the attempt to delete the associated private key failed; this private key will remain in MSCAPI, but is not of any use("+(new ContainerProviderKey(provInfo).describe())+")", ex);	                                                                                                       
							}                     
						}
					}
				}
				finally {
					context.close();
				}	
				
				// Only certificates that reached the personal store are recorded for the final
				// sweep.
				processedCerts.add(new IssuerSerialKey(certificate));
				userCerts.add(new CertificateNameKey(certificate));
			}
			
			// Without a personal store, deferred verification keys stay in the credential set and
			// no stale certificate is looked for.
			if (personalStore == null) {
				return;
			}
			/*
			 * The marked and cleared keys are handled last, since we want to ensure that
			 * the proper keys were written before deleting the old keys. If problem occur
			 * during the write, we won't get to this point and the old key will remain. 
			 */
			for (KeyEntry key : (List<KeyEntry>) verificationKeys) {

				// The key equal to certKey keeps its container; only its certificate is removed
				// from MY.
				boolean markedAndCleared = key.equals(certKey);
				EntrustPrivateKey privateKey = key.getPrivateKey();
				
				ContainerProviderKey markedCleared = null;
				if (!markedAndCleared) {
					// For any other deferred CAPI key, its container is deleted and remembered in
					// markedCleared so the loop below does not try the same container twice. The
					// key handle is closed in finally whether or not the delete worked.
					if (privateKey instanceof CapiPrivateKey) {
						CapiPrivateKey capiKey = (CapiPrivateKey)privateKey;					
						try {
				            CryptProvider cryptProvider = capiKey.getCryptProvider();
				            ProviderInfo info = cryptProvider.getProviderInfo();
				            if (deleteKeyContainers)
				            	CryptProvider.getInstance(cryptProvider.getContainerName(), info.getProviderName(), 
									info.getProviderType(), 64).close();
					    	CryptProvider.getInstance(cryptProvider.getContainerName(), info.getProviderName(), 
							    info.getProviderType(), 16);															
					    	markedCleared = new ContainerProviderKey(capiKey);
							log.trace("Deleting old private signing key: [CapiKeyIdentifier='"+markedCleared.describe()+"']");
			            } 
						catch (Exception ex) {
							log.trace("Unable to delete one of the user's old signing key from MSCAPI; the old private key will remain in MSCAPI, but is not of an use ("+(new ContainerProviderKey(capiKey).describe())+")", ex);	                                                                                                       
			            }							
						finally {
							capiKey.getCryptKey().close();
						}
					}
				}
				X509Certificate certificate = key.getCertificate();
				CertContext context = null;
				try {
					context = CertContext.createCertificateContext(certificate);
					CertContext marked = null;
					// Searches repeatedly until no matching certificate remains. The break on a
					// failed delete stops the search from finding the same certificate forever.
					while ((marked = personalStore.findCertificateInStore(context)) != null) {
						try {
							CryptKeyProvInfo provInfo = null;
							try {
								provInfo = (CryptKeyProvInfo)marked.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
							}
							catch (Exception ex) {
								log.trace("An old verification certificate was found in MSCAPI, but an attempt to locate the associated private key failed; the old private key may exist and remain in MSCAPI, but is not of an any use ("+CapiCertificateAndKeyInfo.describeCertificate(certificate)+")", ex);								
							}
							try {
								if (log.isFinestTraceEnabled())
									log.trace("Deleting Certificate from CAPI: "+CapiCertificateAndKeyInfo.describeCertificate(certificate));								
								marked.deleteCertificateFromStore();
							}
							catch (Exception ex) {
								log.trace("An old verification certificate was found in MSCAPI, but an attempt to delete it failed; this old certificate and the associated private key (if one exists) will remain in MSCAPI, but are not of any use ("+CapiCertificateAndKeyInfo.describeCertificate(certificate)+")", ex);								
								break;
							}	
							try {
								// delete the private key, it is old and no longer referenced
								// the private key may have already been deleted from the delete of the signing key above
								if (!markedAndCleared && provInfo != null && !(new ContainerProviderKey(provInfo).equals(markedCleared))) {
									if (deleteKeyContainers)
										CryptProvider.getInstance(provInfo.getContainerName(), provInfo.getProviderName(), 
											provInfo.getProviderType(), 64).close();
									CryptProvider.getInstance(provInfo.getContainerName(), provInfo.getProviderName(), 
										provInfo.getProviderType(), 16);															
								}
							}
							catch (Exception ex) {
								log.trace("An old verification certificate was found in MSCAPI and has been deleted, but an attempt to delete the associated private key failed; the old private key will remain in MSCAPI, but is not of any use ("+(new ContainerProviderKey(provInfo).describe())+")", ex);								
							}                     
						}
						finally {
							marked.close();
						}
					}
				} 
				catch (CapiException ex) {
					log.trace("The attempt to locate an old verification certificate in MSCAPI failed, but an attempt to delete it failed; the old certificate and the associated private key (if one exists) will remain in MSCAPI, but are not of any use ("+CapiCertificateAndKeyInfo.describeCertificate(certificate)+")", ex);
				}
				finally {
					if (context != null)
						context.close();
				}
				// The entry is removed from the credential set whatever happened in MSCAPI, so
				// deferred verification keys never stay in the identity.
				certs.removeEntry(key);
			}
			
			/*
			 * Certificates in MSCAPI that were issued to this user with the same subjectDN as those in the 
			 * digital identity, but which are not a part of the identity, should be removed.
			 */
			CertContext enumerator = null;
			try {
				// Walks every certificate in MY, passing the previous context to get the next one;
				// entries that do not parse as X.509 are skipped.
				while ((enumerator = personalStore.enumCertificatesInStore(enumerator)) != null) {
					X509Certificate certificate;
					try {
						certificate = new X509Certificate(enumerator.getCertBytes());
					}
					catch (Exception ex) {
						continue;
					}
					// not issued to user
					if (!userCerts.contains(new CertificateNameKey(certificate))) {
						continue;
					}
					// in the identity so part of the first phase
					if (processedCerts.contains(new IssuerSerialKey(certificate))) {
						continue;
					}
				
					CryptKeyProvInfo provInfo = null;
					try {
						provInfo = (CryptKeyProvInfo)enumerator.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
					} catch (Exception e) {
						log.trace("A user certificate that was issued to the user but is not part of the digital identity was found in MSCAPI, but an attempt to locate the associated private key failed; the private key may exist and remain in MSCAPI, but is not of an any use ("+CapiCertificateAndKeyInfo.describeCertificate(certificate)+")", e);
					}
					try {
						// A failed delete ends the whole sweep rather than risking further
						// deletions on an uncertain enumeration.
						enumerator.deleteCertificateFromStore();
						if (log.isFinestTraceEnabled())
							log.trace("Deleted certificate from CAPI that no longer belongs to this identity: "+CapiCertificateAndKeyInfo.describeCertificate(certificate));
					} catch (Exception ex) {
						log.trace(" user certificate that was issued to the user but is not part of the digital identity was found in MSCAPI, but an attempt to delete it failed; this certificate and the associated private key (if one exists) will remain in MSCAPI, but are not of any use ("+CapiCertificateAndKeyInfo.describeCertificate(certificate)+")", ex);								
						break;
					}
					try {
						// delete the private key unless a key of the identity uses its container
						if (provInfo != null && !usedContainers.contains(new ContainerProviderKey(provInfo))) {
							if (deleteKeyContainers)
								CryptProvider.getInstance(provInfo.getContainerName(), provInfo.getProviderName(), 
									provInfo.getProviderType(), 64).close();
							CryptProvider.getInstance(provInfo.getContainerName(), provInfo.getProviderName(), 
								provInfo.getProviderType(), 16);
							if (log.isFinestTraceEnabled())
								log.trace("Deleted associated private key that no longer belongs to this identity: "+CapiCertificateAndKeyInfo.describeCertificate(certificate)+" [container: "+provInfo.getContainerName()+"]");
						}
					}
					catch (Exception ex) {
						log.trace("An old verification certificate was found in MSCAPI and has been deleted, but an attempt to delete the associated private key failed; the old private key will remain in MSCAPI, but is not of any use ("+(new ContainerProviderKey(provInfo).describe())+")", ex);								
					}                     
				} 
			}
			finally {
				// The enumerator is still open only when the loop left early through a break or an
				// exception.
				if (enumerator != null)
					enumerator.close();
			}
		}
		finally {
			if (personalStore != null)
				personalStore.close();
		}
	}

	/**
	 * Friendly name, management state and roaming are set only when absent, so values on a reused
	 * stored context survive. The other properties are rewritten or deleted every time.
	 */
	private void setCertificateProperties(CertContext certContext, KeyEntry key, CredentialSet keys, EntrustCertTypeSettings certtypes) throws CapiException {
		
        if (certContext.getCertificateProperty(CertPropertyId.CERT_FRIENDLY_NAME_PROP_ID) == null) {
		    setFriendlyName(certContext, key, certtypes);                   
        }
		setArchivedProperty(certContext, key);		
		setKeyProvInfo(certContext, key);
		setPolicyCertProperty(certContext);
		setPubPendingProperty(certContext, keys);
		setCertDefinitionPolicyCert(certContext, key, certtypes);	
		setEventIdentifier(certContext, keys); 
		setEventIndicator(certContext, keys); 										
        if (certContext.getCertificateProperty(CertPropertyId.EE_CERT_PROP_CERT_MANAGEMENT_STATE) == null) {
            setManagementState(certContext);
        }    		
        if (certContext.getCertificateProperty(CertPropertyId.EE_CERT_PROP_ROAMING) == null) {		
			setRoamingProperty(certContext);			
        }
		setUserRoleId(certContext, keys); 
	}

	/**
	 * A null certificate is a no-op. NTE_BAD_TYPE means the CSP lacks this parameter and is only
	 * traced; any other failure is wrapped. The other parameter setters follow the same pattern.
	 */
	private void setKeyCertificate(CryptKey cryptKey, X509Certificate certificate) throws CapiException {
		try {
		    if (certificate != null) {
			    cryptKey.setKeyParam(KeyParam.KP_CERTIFICATE, certificate.getEncoded());
		    }
		}
		catch (CapiException ex) {
			if (ex.getSystemError() != com.solrator.toolkit.capi.Error.NTE_BAD_TYPE)
				throw new CapiException("Unable to set the 'KP_CERTIFICATE' key parameter", ex);							 
			log.trace("Unable to write the 'KP_CERTIFICATE' key property; the CSP does not support this key property", TraceLevel.FINEST);
		}
		catch (Exception ex) {
			throw new CapiException("Unable to set the 'KP_CERTIFICATE' key parameter", ex);
		}
		
	}

	private void setPolicyCertParam(CryptProvider cryptProvider) throws CapiException {
		
		try {
            // Comes from the user's client settings; without an encoded role policy certificate
            // nothing is set.
            byte[] policyCert = credential.user.getClientSettings().getEncodedRolePolicyCert();
            if (policyCert != null) {
                cryptProvider.setCSPParam(ProviderParam.PP_ENTRUST_POLICY_CERT, policyCert);
            }
		}
		catch (CapiException ex) {
			if (ex.getSystemError() != com.solrator.toolkit.capi.Error.NTE_BAD_TYPE)
				throw new CapiException("Unable to set the 'PP_ENTRUST_POLICY_CERT' CSP parameter", ex);							 
			log.trace("Unable to write the 'PP_ENTRUST_POLICY_CERT' CSP property; the CSP does not support this property", TraceLevel.FINEST);
		}                       
		catch (Exception ex) {
			throw new CapiException("Unable to set the 'PP_ENTRUST_POLICY_CERT' CSP parameter", ex);
		}
	}

	private void setRecoverParam(CryptProvider cryptProvider) throws CapiException {
		
		try {
            // Only a BaseCredentialReader in recover mode marks the container, and the parameter
            // is sent with a null value.
            if (credential instanceof BaseCredentialReader && ((BaseCredentialReader)credential).operationType == CreationMode.RECOVER) {
            	cryptProvider.setCSPParam(ProviderParam.PP_ENTRUST_RECOVER, null); 
            }
		}
		catch (CapiException ex) {
			if (ex.getSystemError() != com.solrator.toolkit.capi.Error.NTE_BAD_TYPE)
				throw new CapiException("Unable to set the 'PP_ENTRUST_RECOVER' CSP parameter", ex);							 
			log.trace("Unable to write the 'PP_ENTRUST_RECOVER' CSP property; the CSP does not support this property", TraceLevel.FINEST);
		}                       
		catch (Exception ex) {
			throw new CapiException("Unable to set the 'PP_ENTRUST_RECOVER' CSP parameter", ex);
		}		
	}

	private void setCaDnParam(CryptProvider cryptProvider, KeyEntry key) throws CapiException {
		
		try {
			X509Certificate certificate = key.getCertificate();
			if (certificate != null) {					
				Principal dn = certificate.getIssuerDN();
				// The issuer DN string is stored as bytes in the platform's default charset.
				cryptProvider.setCSPParam(ProviderParam.PP_ENTRUST_CA_DN, dn.toString().getBytes());
			}
		}
		catch (CapiException ex) {
			if (ex.getSystemError() != com.solrator.toolkit.capi.Error.NTE_BAD_TYPE)
				throw new CapiException("Unable to set the 'PP_ENTRUST_CA_DN' CSP parameter", ex);							 
			log.trace("Unable to write the 'PP_ENTRUST_CA_DN' CSP property; the CSP does not support this property", TraceLevel.FINEST);
		}                       
		catch (Exception ex) {
			throw new CapiException("Unable to set the 'PP_ENTRUST_CA_DN' CSP parameter", ex);
		}					
	}

	private void setDigitalIdDnParam(CryptProvider cryptProvider, KeyEntry key) throws CapiException {
		
		try {
			X509Certificate certificate = key.getCertificate();
			if (certificate != null) {					
				Principal dn = certificate.getSubjectDN();
				// Same as the issuer parameter but with the subject DN, again in the platform's
				// default charset.
				cryptProvider.setCSPParam(ProviderParam.PP_ENTRUST_DIGITAL_ID_DN, dn.toString().getBytes());
			}
		}
		catch (CapiException ex) {
			if (ex.getSystemError() != com.solrator.toolkit.capi.Error.NTE_BAD_TYPE)
				throw new CapiException("Unable to set the 'PP_ENTRUST_DIGITAL_ID_DN' CSP parameter", ex);							 
			log.trace("Unable to write the 'PP_ENTRUST_DIGITAL_ID_DN' CSP property; the CSP does not support this property", TraceLevel.FINEST);
		}                       
		catch (Exception ex) {
			throw new CapiException("Unable to set the 'PP_ENTRUST_DIGITAL_ID_DN' CSP parameter", ex);
		}		
	}

	private void setKeyPolicyCert(CryptKey cryptKey, KeyEntry key, EntrustCertTypeSettings certtypes) throws CapiException {
		
		try {
			BigInteger certdef = key.getOtherData().getCdi();
			// A key without a definition id, or a call without cert type settings, leaves the
			// parameter unset.
			if (certdef != null && certtypes != null) {
				EntrustCertDefnSettings settings = certtypes.getCertdefn(certdef);
				if (settings != null) {
					byte[] policyCert = settings.getEncodedCertDefnPolicyCert();
					if (policyCert != null) {
						cryptKey.setKeyParam(KeyParam.KP_ENTRUST_POLICY_CERT, policyCert);
					}
				}
			}
		}
		catch (CapiException ex) {
			if (ex.getSystemError() != com.solrator.toolkit.capi.Error.NTE_BAD_TYPE)
				throw new CapiException("Unable to set the 'KP_ENTRUST_POLICY_CERT' key parameter", ex);							 
			log.trace("Unable to write the 'KP_ENTRUST_POLICY_CERT' key property; the CSP does not support this key property", TraceLevel.FINEST);
		}                       
		catch (Exception ex) {
			throw new CapiException("Unable to set the KP_ENTRUST_POLICY_CERT key parameter", ex);
		}		
	}

	private void setKeyCdiName(CryptKey cryptKey, KeyEntry key) throws CapiException {
		
		try {
			BigInteger cdi = key.getOtherData().getCdi();
			if (cdi != null) {
			    // The buffer has the size of the two's-complement encoding; for example, cdi 300
			    // gives two bytes and cdi 128 gives two bytes because of the sign byte.
			    // CapiUtils.encodeBigInteger decides the byte layout.
			    byte[] cdiBytes = new byte[cdi.toByteArray().length]; 
			    CapiUtils.encodeBigInteger(cdiBytes, 0, cdi.toByteArray().length, cdi);
			    cryptKey.setKeyParam(KeyParam.KP_ENTRUST_CDI_NAME, cdiBytes);                        
			}		
		}
		catch (CapiException ex) {
			if (ex.getSystemError() != com.solrator.toolkit.capi.Error.NTE_BAD_TYPE)
				throw new CapiException("Unable to set the 'KP_ENTRUST_CDI_NAME' key parameter", ex);							 
			log.trace("Unable to write the 'KP_ENTRUST_CDI_NAME' key property; the CSP does not support this key property", TraceLevel.FINEST);
		}                       
		catch (Exception ex) {
			throw new CapiException("Unable to set the KP_ENTRUST_CDI_NAME key parameter", ex);
		}		
	}

	private void setFriendlyName(CertContext certContext, KeyEntry key, EntrustCertTypeSettings certtypes) throws CapiException {
		
		try {
			// The common name is used when present, then the RFC 2253 form of the subject; a null
			// subject gives "Unknown User".
			Name name = (Name)key.getCertificate().getSubjectDN();
			String userName;
			if (name != null) {
			    userName = name.getRDN(ObjectID.commonName);
			    if (userName == null) {
			    	userName = name.getRFC2253String();
			    }
		    } else {
		        userName = "Unknown User";
		    }				
			String cdiName = key.getOtherData().getCdiName();
		    if (cdiName == null && certtypes != null) {
				BigInteger certTypeId = key.getOtherData().getCti();
				BigInteger certDefnId = key.getOtherData().getCdi();
				// The definition name is only taken from settings when the key's certificate type
				// id equals the type of the given settings.
				if (certTypeId != null && certDefnId != null && certTypeId.equals(certtypes.getCerttype().getId())) {
					EntrustCertDefnSettings settings = certtypes.getCertdefn(certDefnId);
			    	if (settings != null) {
			    		cdiName = settings.getCertdefn().getName();
			    	}
			    }
		    }
		    if (cdiName == null) {
		    	cdiName = "";
		    }
			// For example, CN "Test User" with definition "Encryption" gives "Test User's
			// Encryption Certificate"; without a definition name it gives "Test User's
			// Certificate".
			String friendlyName = userName + "'s " + cdiName + (cdiName.length() == 0 ? "" : " ") + "Certificate";
			certContext.setCertificateProperty(CertPropertyId.CERT_FRIENDLY_NAME_PROP_ID, friendlyName);
		}
		catch (Exception ex) {
			throw new CapiException("Unable to set the CERT_FRIENDLY_NAME_PROP_ID certificate property", ex);
		}				
	}

	private void setArchivedProperty(CertContext certContext, KeyEntry key) throws CapiException {
		
		try {
			// The archived flag is deleted in all other cases, so a reused stored context does not
			// keep a stale value.
			if (key.getOtherData().getArchiveInfo() == Boolean.TRUE) {
				certContext.setCertificateProperty(CertPropertyId.CERT_ARCHIVED_PROP_ID, Boolean.TRUE);
			}
			else {
				certContext.deleteCertificateProperty(CertPropertyId.CERT_ARCHIVED_PROP_ID);
			}
		}
		catch (Exception ex) {
			throw new CapiException("Unable to set the CERT_ARCHIVED_PROP_ID certificate property", ex);
		}				
	}

	private void setKeyProvInfo(CertContext certContext, KeyEntry key) throws CapiException {
		
		try {
			// Requires the entry's key to be a CapiPrivateKey, which writeKeysAndCertificates
			// ensures before calling here. A failed cast surfaces as CapiException.
			CryptKeyProvInfo keyInfo = new CryptKeyProvInfo(((CapiPrivateKey)key.getPrivateKey()).getCryptKey());
			certContext.setCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID, keyInfo);
		}
		catch (Exception ex) {
			throw new CapiException("Unable to set the CERT_KEY_PROV_INFO_PROP_ID certificate property", ex);
		}				
	}

	private void setPolicyCertProperty(CertContext certContext) throws CapiException {
		
		try {
            byte[] policyCert = credential.user.getClientSettings().getEncodedRolePolicyCert();
            if (policyCert != null) { 
            	certContext.setCertificateProperty(CertPropertyId.EE_CERT_PROP_POLICY_CERT, policyCert);
            }   
		}
		catch (Exception ex) {
			throw new CapiException("Unable to set the EE_CERT_PROP_POLICY_CERT certificate property", ex);
		}				
	}

	private void setPubPendingProperty(CertContext certContext, CredentialSet keys) throws CapiException {
		
		try {
			// When the option is null the property is left as it is, not removed.
			Integer pubCertPending = keys.getOptions().getCertificatePublicationPending();                        
			if (pubCertPending != null) {
				certContext.setCertificateProperty(CertPropertyId.EE_CERT_PROP_CERT_PUB_PENDING, pubCertPending);
			}
		}
		catch (Exception ex) {
			throw new CapiException("Unable to set the EE_CERT_PROP_CERT_PUB_PENDING certificate property", ex);
		}					
	}

	private void setCertDefinitionPolicyCert(CertContext certContext, KeyEntry key, EntrustCertTypeSettings certtypes) throws CapiException {
		
		try {
			BigInteger certdef = key.getOtherData().getCdi();
			if (certdef != null && certtypes != null) {
				EntrustCertDefnSettings settings = certtypes.getCertdefn(certdef);
				if (settings != null) {
					byte[] policyCert = settings.getEncodedCertDefnPolicyCert();
					if (policyCert != null) {
		                certContext.setCertificateProperty(CertPropertyId.EE_CERT_PROP_CERT_DEFINITION_POLICY_CERT, policyCert);
		            }
				}
			}
		}
		catch (Exception ex) {
			throw new CapiException("Unable to set the EE_CERT_PROP_CERT_DEFINITION_POLICY_CERT certificate property", ex);
		}					
	}
			
	private void setEventIdentifier(CertContext certContext, CredentialSet keys) throws CapiException {
		
		try {
			EntrustEventIdentifier eventId = keys.getOptions().getEventIdentifier();                        
			if (eventId != null) {
				// The event identifier is stored as its DER encoding.
				certContext.setCertificateProperty(
					CertPropertyId.EE_CERT_PROP_NKEY_EVENT_IDENTIFIER, DerCoder.encode(eventId.toASN1Object()));
			}
		}
		catch (Exception ex) {
			throw new CapiException("Unable to set the EE_CERT_PROP_NKEY_EVENT_IDENTIFIER certificate property", ex);
		}					
	}
	
	private void setEventIndicator(CertContext certContext, CredentialSet keys) throws CapiException {
		
		try {
			BigInteger eventIndicator = keys.getOptions().getEventIndicator();                        
			if (eventIndicator != null) {
				// Only the low eight bits of the indicator are stored; for example, 258 becomes 2.
				certContext.setCertificateProperty(
					CertPropertyId.EE_CERT_PROP_NKEY_EVENT_INDICATOR, eventIndicator.byteValue());
			}
		}
		catch (Exception ex) {
			throw new CapiException("Unable to set the EE_CERT_PROP_NKEY_EVENT_INDICATOR certificate property", ex);
		}					
	}

	private void setManagementState(CertContext certContext) throws CapiException {
		
		try {
            // Called only when the property is absent, so a state set earlier is never
            // overwritten.
            certContext.setCertificateProperty(CertPropertyId.EE_CERT_PROP_CERT_MANAGEMENT_STATE,
                EntrustCertManagementState.EE_MGMT_STATE_WATCHDOG);
		}
		catch (Exception ex) {
			throw new CapiException("Unable to set the EE_CERT_PROP_CERT_MANAGEMENT_STATE certificate property", ex);
		}					
	}
	
	private void setRoamingProperty(CertContext certContext) throws CapiException {
		
		try {
        	// Set for a roaming reader and deleted otherwise, so a reused context matches the
        	// credential being written.
        	if (credential.getCredentialType() == ReaderType.ROAMING_READER) {		
        		certContext.setCertificateProperty(CertPropertyId.EE_CERT_PROP_ROAMING, Boolean.TRUE);
        	}
        	else {
        		certContext.deleteCertificateProperty(CertPropertyId.EE_CERT_PROP_ROAMING);
        	}
		}
		catch (Exception ex) {
			throw new CapiException("Unable to set the EE_CERT_PROP_ROAMING certificate property", ex);
		}					
	}
	
	private void setUserRoleId(CertContext certContext, CredentialSet keys) throws CapiException {
		
		try {
			// set the raw bytes to indicate which role the certificate was written with
		    byte[] roleId = keys.getRawData();
            // Without raw data the property is left unchanged.
            if (roleId != null) {
                certContext.setCertificateProperty(CertPropertyId.EE_CERT_PROP_USER_ROLE_ID, roleId);
            }
		}
		catch (Exception ex) {
			throw new CapiException("Unable to set the EE_CERT_PROP_USER_ROLE_ID certificate property", ex);
		}					
	}
	
	private String buildContainerName(KeyEntry key, String prefix) {
		
		CertDefnState otherData = key.getOtherData();
		// Keys of a store without event information (no certificate types) get a name from their key
		// usage type. Otherwise the name is built from certificate type, definition and stream index.
		if (credential.store.isUnlocked()) {
			Integer usage = otherData.getKeyUsage(); 
			String keyTypeText;
			// For example, null and 0x05 give "both", 0x04 gives "encryption", and 0x01, 0x00 or
			// 0x20 give "verification".
			if (usage == null) {
				keyTypeText = "both";
			}
			else if ((usage.intValue() & 0x1c) != 0 &&
			    (usage.intValue() & 1) != 0) {
				keyTypeText = "both";
			}	    
			else if ((usage.intValue() & 0x1c) != 0) {
			    keyTypeText = "encryption";
			}	    
			else if ((usage.intValue() & 1) != 0) {
			    keyTypeText = "verification";
			}
			else {
				keyTypeText = "verification";
			}
			
			String containerName = null;
			// The card name is built on the CAPI reader's existing container when there is one,
			// otherwise on null.
			if (credential instanceof CapiCredentialReader2) {
				containerName = ((CapiCredentialReader2)credential).getKeyContainer();
			}
			// The stream index must be non-null here; intValue is called on it without a check.
			return CardContainerName.buildName(containerName, keyTypeText, otherData.getStreamIndex().intValue(), prefix);
		}
		// Certificate type, definition and stream index must all be non-null, and each is narrowed
		// to int before the name is built.
		return EntrustContainerName.buildName(otherData.getCti().intValue(), otherData.getCdi().intValue(), 
			otherData.getStreamIndex().intValue(), prefix);
	}
	
}
