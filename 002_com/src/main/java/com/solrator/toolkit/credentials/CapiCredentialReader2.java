package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.capi.CertChainContext;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.ObjectID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class
CapiCredentialReader2
    extends AbstractCredential
{
    private CertContext[]		contexts;	// MS CAPI certificates
    private CapiIdentity			identity_;
    private X509Certificate[]			chainToRoot;	// The chain to root for the certificates passed in
    private String				keyContainer;	// Indentifies the key container used in decryption
    /**
     * Set by a missing friendly name or a wrong archive flag found while reading an identity.
     */
    private boolean repairRequired; // Flags that the certificate properties in MS CAPI require repair

    // Statement OIDs that mark a qualified certificate.
    private final static ObjectID QcComplianceId =
            new ObjectID( "0.4.0.1862.1.1" /* id-etsi-qcs-QcCompliance */, "id_etsi_qcs_QcCompliance" );
    private final static ObjectID QcSyntaxId =
            new ObjectID( "1.3.6.1.5.5.7.11.1" /* id_qcs_pkixQCSSyntax-v1 */, "id_qcs_pkixQCSSyntax_v1" );

    CapiCredentialReader2( CapiIdentity id )
    {
	super();

	// A null identity leaves both sources unset, and read then throws NullPointerException.
	if( id != null )
	{
	    identity_ = id;
	    chainToRoot = id.getChainToRoot();
	}
    }

    CapiCredentialReader2(
	CertContext[]	contexts
    )
    {
	super();

	// Only the array is cloned; the contexts themselves are shared, and read closes them.
	this.contexts = contexts.clone();
    }

    void authenticate( User user, SecureStringBuffer password )
    {
	// Nothing to do
    }

    /**
     * A fresh store is created on every call. A CapiException or runtime failure wipes the store
     * and password before rethrowing.
     */
    void read( User user, SecureStringBuffer password ) throws UserFatalException
    {
	this.user = user;
	store = new CredentialSet( password );
	try
	{
	    if( identity_ != null )
	    {
		processIdentity2();
	    }
	    else if( contexts != null)
	    {
	    	try
	    	{
	    		processCertificates2();
	    	}
	    	finally
	    	{
	    		// Contexts are closed whether or not processing succeeds.
	    		for( int i = 0; i < contexts.length; i++ )
	    		{
	    			contexts[i].close();
	    		}
	    	}
	    	
	    	
	    }
	    else
	    {
		throw new NullPointerException( "Badly constructed CapiCredentialReader" );
	    }
	}
	catch( CapiException ce )
	{
	    wipe();
	    throw new UserFatalException( "Failed to read CAPI identity", ce );
	}
	catch( RuntimeException e )
	{
	    wipe();
	    throw e;
	}
    }

    private void processCertificates2()
	    throws CapiException, UserFatalException
    {
	CapiCredentialWriter.log.trace( "Calling processCertificates()",
                TraceLevel.FINEST );
	List            preferredChain = null; // Preferred chain to root amongst the RSA certificates
	CryptKeyProvInfo	keyProvInfo;
	for( int i = 0; i < contexts.length; i++ )
	{
	    // Contexts without key provider info, or with a non-RSA provider type, add no entry and no
	    // chain.
	    keyProvInfo = (CryptKeyProvInfo)contexts[ i ].getCertificateProperty( CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID );
	    if(( keyProvInfo != null ) &&
		    (( keyProvInfo.getProviderType() == ProviderType.PROV_RSA_FULL)
    		|| ( keyProvInfo.getProviderType() == ProviderType.PROV_RSA_AES)
			|| ( keyProvInfo.getProviderType() == ProviderType.PROV_RSA_SCHANNEL)
			|| ( keyProvInfo.getProviderType() == ProviderType.PROV_RSA_SIG)))
	    {
		CertChainContext certChainContext = contexts[i].getCertificateChain( null, null, 0 );
		List           certChain      = new LinkedList();
		try
		{
		    // The continue still runs the finally block, so short chains are closed too. A usable
		    // chain needs the end entity plus its issuer.
		    if (certChainContext == null || certChainContext.getCertChain().size() < 2) {
		        continue;
		    }
		    for (Iterator<CertContext> iter = certChainContext.getCertChain().iterator(); iter.hasNext();) {
		        CertContext cC = iter.next();
                    try {
                        X509Certificate c = new X509Certificate(cC.getCertBytes());
                        certChain.add(c);
                    } catch (CertificateException ce) {
                        throw new UserFatalException(
                                "Bad certificate found in certificate chain", ce);
                    }
                }
		}
		finally
		{
		    //Cleanup
		    if (certChainContext != null) {
		        // Certificates were already copied into X509Certificate objects, so the native
		        // contexts can be closed here.
		        for ( Iterator iter = certChainContext.getCertChain().iterator(); iter
		                .hasNext(); )
		        {
		            CertContext cc = (CertContext) iter.next();
		            cc.close();
		        }
		        certChainContext.close();
		    }
		}

		// At this point:
		// certChain is a list of X509Certificate objects where the first certificate
		// is the one used by MSCAPI to contain a private key.

		X509Certificate kCCert = (X509Certificate)certChain.get( 0 );
		EntrustPrivateKey entrustKey;
		// A qualified certificate gets a placeholder key, so its key container is never opened.
		if( isQualifiedCertificate( kCCert ) )
		{
		    // Do not access the private key of a qualified certificate!
		    entrustKey = new CapiDummyPrivateKey( keyProvInfo );
		}
		else
		{
		    CryptKey               cryptKey = null;
		    CryptProvider          provider = null;

		    provider = CryptProvider.getInstance( 
                    keyProvInfo.getContainerName(), 
	                    keyProvInfo.getProviderName(), 
    		            keyProvInfo.getProviderType(),
	                    keyProvInfo.getFlags());
		    cryptKey = CryptKey.getInstance( provider, keyProvInfo.getKeySpec()  );
		    entrustKey =
		            CapiPrivateKey.getInstance( cryptKey );
		}

		KeyEntry keyInfo = new KeyEntry(entrustKey, kCCert);
		store.addEntry(keyInfo);
		
		
		// Prefer the chain whose issuing certificate expires latest
		if (preferredChain==null || ((X509Certificate)certChain.get(1)).getNotAfter().after(	((X509Certificate)preferredChain.get(1)).getNotAfter()))
		{
			// Chains are compared by the issuer at index 1. On equal expiry the earlier chain
			// stays, because after() is strict.
			preferredChain = certChain;
		}
		}	    
	}
	// storeChain reads two certificates; only chains of at least that length are chosen above.
	if( preferredChain == null )
	{
	    throw new CapiException(
		    "No MSCAPI certificate with an RSA key provider and a certificate chain of at least an end entity and its issuing certificate was found");
	}
	storeChain(preferredChain);
	
    }
    
    
    /**
     * Adds one entry per certificate, then corrects archive flags, records event options and
     * stores the preferred chain.
     */
    private void processIdentity2() throws CapiException, UserFatalException
    {
	CapiCredentialWriter.log.trace( "Calling processIdentity()", TraceLevel.FINEST );
	List   cSChain = null;    // Preferred chain to root amongst the certificates of the identity
	CapiCertificateAndKeyInfo actualCertKeyInfo = null; // Most recent certificate carrying event information
	boolean plainKeyFound = false;
	
	// Overwritten per entry, so the unique ID of the last Entrust- or card-named entry wins.
	String uniqueId = null;

	for (Iterator iter = identity_.getCertificateAndKeyInfo().iterator(); iter
		.hasNext();) {

	EntrustPrivateKey privateKey;
        CapiCertificateAndKeyInfo cKI = (CapiCertificateAndKeyInfo) iter
	        .next();
        X509Certificate primCert = cKI.getCertificate();
	if (isQualifiedCertificate(primCert)) {
		// Do not access the private key of a qualified certificate!
        privateKey = new CapiDummyPrivateKey(cKI.getKeyProvInfo());
	} else {
        CryptKey cryptKey = null;
        CryptProvider provider = null;
        CryptKeyProvInfo keyProvInfo = cKI.getKeyProvInfo();

        provider = CryptProvider.getInstance(
	        keyProvInfo.getContainerName(),
	        keyProvInfo.getProviderName(), keyProvInfo
	                .getProviderType(), keyProvInfo.getFlags());

        cryptKey = CryptKey.getInstance(provider, keyProvInfo
	        .getKeySpec());
        privateKey = CapiPrivateKey.getInstance(cryptKey);
}
        KeyEntry current = new KeyEntry(privateKey, primCert);

        CertDefnState op = current.getOtherData();
        // Starts from the stored archive flag; the pass below corrects it and flags a repair on
        // mismatch.
        op.setArchiveInfo(Boolean.valueOf(cKI.isArchived()));
        
        CapiContainerName capiContainerName = cKI.getContainerName();
        if (capiContainerName instanceof EntrustContainerName)
        {
            EntrustContainerName entrustContainerName = (EntrustContainerName)
            capiContainerName;
            // Set the current CTI
            op.setCti(new EntrustCertInfoId(BigInteger
                    .valueOf(entrustContainerName.getCertTypeId())));
            op.setCdi(new EntrustCertInfoId(BigInteger
                    .valueOf(entrustContainerName.getCertDefnId())));
            op.setStreamIndex(entrustContainerName.getStreamIndex());
            uniqueId = entrustContainerName.getUniqueId();

            // Keeps the entry with the latest notBefore among those that carry both event fields.
            if (cKI.getEventIdentifier() != null
                    && cKI.getEventIndicator() != null
                    && (actualCertKeyInfo == null
                            || cKI
                                    .getCertificate()
                                    .getNotBefore()
                                    .after(
                                            actualCertKeyInfo
                                                    .getCertificate()
                                                    .getNotBefore())))
            {
                // If this certKeyInfo is more recent than the one we currently
                // have
                // then replace it
                actualCertKeyInfo = cKI;
            }
        }
        else if (capiContainerName instanceof CardContainerName)
        {
            CardContainerName cCN = (CardContainerName) capiContainerName;
            plainKeyFound = true;
            // With several card-named entries, the last one's container is kept.
            keyContainer = cCN.getKeyContainer();
            // Key usage code "80" marks a verification key; any other code is treated as
            // encryption.
            op.setCdiName(("80".equals(cCN.getKeyUsageCode())) ? "Verification"
                    : "Encryption");
            op.setStreamIndex(cCN.getStreamIndex());
            uniqueId = cCN.getUniqueId();
        }
        else if (capiContainerName instanceof CapiKeyContainerName) {
            plainKeyFound = true;
            op.setKeyUsage(Util.fromBooleanArray(cKI.getCertificate()
                    .getKeyUsage()));
	}

        // A missing friendly name requires repair
		repairRequired |= (cKI.getFriendlyName() == null);

        // The entry is added before its chain is checked, so a chain failure leaves it in the
        // store until read wipes it.
        store.addEntry(current);

        List tempChain = cKI.getChainToRoot();

    // Only unverified identities get a built chain, and it is saved on the entry.
    if( tempChain == null )
    {
		if (identity_.isUnverifiedIdentity()) {
		    // Unverified profile: build the chain from the injected roots
		    // and keep it with the certificate and key information.
            tempChain = buildChain( primCert );

        if( CapiCredentialWriter.log.isFinestTraceEnabled() )
        {
             CapiCredentialWriter.log.trace( "Injecting roots for unverified profile: " + formatChain( tempChain ) );
    }
            cKI.setChainToRoot( tempChain );
    }
    }
       
 
        // Any entry without a chain of at least two certificates aborts the whole identity.
        if(( tempChain != null ) && (tempChain.size() >= 2) )
        {
		if( cSChain == null )
		{
		    cSChain = tempChain;
		}
		else
		{
		    // Prefer the chain whose issuing certificate expires latest
		    if(((X509Certificate)tempChain.get(1)).getNotAfter()
			    .after(((X509Certificate)cSChain.get(1)).getNotAfter()))
		    {
			cSChain = tempChain;
		    }
		}
	    }

        else
        {
		throw new CapiException(
			"Invalid MSCAPI-based digital identity, certificate chain length is less than 2; chain must consist of at least an end entity and it's issuing certificate");
}
    } // for

    // Null when no entry had an Entrust or card container name.
    store.getOptions().setUniqueId(uniqueId);

    // Find the most recent certificate for each CDI; all others are marked archived
    Map st = new HashMap();
	for (Iterator iter = store.getEntries().iterator(); iter.hasNext();) {
	KeyEntry current = (KeyEntry) iter.next();
	EntrustCertInfoId cdiId = current.getOtherData().getCdiInfoId();
	// Entries whose CDI ID is zero never become current, so they are always marked archived below.
	// Null CDI IDs form one group, since HashMap allows a null key.
	if (cdiId != null && (BigInteger.ZERO).equals(cdiId.getId()))
	{
	    continue;
	}
	KeyEntry chk = (KeyEntry) st.get(cdiId);
	// Keeps the latest notBefore per CDI; on a tie, the first entry seen stays.
	if (chk == null
		|| current.getCertificate().getNotBefore().after(
	                chk.getCertificate().getNotBefore()))
	{
	    st.put(cdiId, current);
	}
    }
    
	for (Iterator iter = store.getEntries().iterator(); iter.hasNext();)
	{
    KeyEntry current = (KeyEntry) iter.next();
	Boolean archInfo = current.getOtherData().getArchiveInfo();
	// onBox is true when the entry is not the newest for its CDI, and that value is written as the
	// archive flag.
	boolean onBox = !st.containsValue(current);
    // Each entry added above received an archive flag before this pass.
    if (!Boolean.valueOf(archInfo.booleanValue()).equals(onBox))
    {
        repairRequired = true;
        current.getOtherData().setArchiveInfo(Boolean.valueOf(onBox));
    }
    }
    if (repairRequired)
    {
        user
        .getStatus()
        .addStatus(
        "MSCAPI_CERTIFICATE_PROPERTY_REPAIR_REQUIRED",
        "Some of the user's certificates stored in Microsoft CryptoAPI (MSCAPI) have missing or invalid certificate properties that require repair");
    }
	
    Options options = store.getOptions();
	// Event data is cleared only when no entry carried event data and no card or key-container
	// entry was found. Otherwise the existing values stay.
	if (actualCertKeyInfo != null) {

	    options.setEventIdentifier(actualCertKeyInfo.getEventIdentifier());
    // byteValue keeps only the low eight bits, so an indicator of 200 is stored as -56.
    options.setEventIndicator(BigInteger
            .valueOf(actualCertKeyInfo.getEventIndicator()
                    .byteValue()));
    }
	else if (!plainKeyFound)
    {
        // No event information was found: clear it from the options
        options.getMap().put("EventIdentifier", null);
        options.getMap().put("EventIndicator", null);
    }
	storeChain(cSChain);
	

    }
    
    /**
     * Stores the result of a certificate chain in our credential store.
     * 
     * @param chain
     *            The certificate chain, end entity first, root last.
     */
    private void storeChain(List chain) {
	// Example: [end entity, A, B, C] gives primary A, extra B and secondary C; [end entity, A]
	// sets only primary A.
	Iterator iter = chain.iterator();
	// The end entity certificate is skipped
	iter.next();
	store.setPrimaryCertificate((X509Certificate) iter.next());
	while (iter.hasNext()) {
	    X509Certificate current = (X509Certificate) iter.next();
    if (iter.hasNext())
    {
        store.addExtraCertificate(current);
    }
	else
    {
        store.setSecondaryCertificate(current);               
	}
    }
    }
    
    /**
	 * Constructs a chain that appears correct based on the name chaining. Since
	 * there may well be two issuers with the same name we may pick the wrong
	 * one... but in this case too bad; where multiple possible chain to roots
	 * are supplied we don't know how to pick anyway.
	 * 
	 * @param primary
	 *            The primary certificate in the chain
	 * @return A suitable chain to root.
	 */
	private List buildChain(X509Certificate primary) throws CapiException
    {
	// Requires injected roots, and they must arrange into one chain, or a CapiException is thrown.
	List chain = null;
	if( chainToRoot != null )
	{
	    // Attempt to sort out which order they are in
	    X509Certificate[] arranged = Util.arrangeCertificateChain( chainToRoot, false );
	    if( arranged == null )
	    {
		throw new CapiException( "The injected certificates for the unverified profile do not form a chain" );
	}
	else
	{
	    chain = new LinkedList();
	    for( int i = 0; i < arranged.length; i++ )
	{
	    chain.add( arranged[i] );
	    }
	    }
	    // The primary is added at the front only when absent, so it is never listed twice.
	    if( !chain.contains( primary ) )
	    {
		chain.add( 0, primary );
	    }
	}
	else
	{
	    throw new CapiException( "No chain to root exists for this CapiUser.   Roots should be injected for this CapiUser" );
	}
	return( chain );
    }


    /**
     * Check the certificate for being a qualified certificate.
     * 
     * @param cert
     *            The certificate to check.
     * @return True: The certificate has a qualified statement extension
     *         (qcStatements). False, otherwise.
     */
    private static boolean isQualifiedCertificate( X509Certificate cert )
    {
	// Either QC statement ID marks the certificate qualified. A missing or unparsable extension,
	// or a null statement array, means not qualified.
	boolean qualified = false;
	try
	{
	    QCStatements qcStatements = (QCStatements)cert.getExtension( QCStatements.oid );
	    if( qcStatements != null )
	    {
		QCStatement[] qcStatementAry = qcStatements.getQCStatements();
		if( qcStatementAry != null )
		{
		    for( int i = 0; i < qcStatementAry.length; i++ )
		    {
			QCStatement current = qcStatementAry[i];
			if( current.getStatementID().equals( QcComplianceId ))
			{
			    qualified = true;
			    break;
			}
			if( current.getStatementID().equals( QcSyntaxId ))
			{
			    qualified = true;
			    break;
			}
		    }
		}
	    }
	}
	catch( X509ExtensionInitException e )
	{
	    // Treated as not qualified
	}
	return( qualified );
    }


    String getKeyContainer()
    {
        return( keyContainer );
    }

    ReaderType getCredentialType() {
        return ReaderType.CAPI_READER;
    }

    void manageKeys() throws UserKeyManagementException {
        // A reader built from contexts has no identity and is treated as NON_ENTRUST.
        CapiIdentity.Format format = (identity_ == null) ? CapiIdentity.Format.NON_ENTRUST : identity_.getFormat();
        // Only formats mapped to labels 1 and 2 allow key management. An unmapped format reads as
        // 0 and throws.
        switch( CapiFormatSwitchMap.formatOrdinals[format.ordinal()] ) {
            case 1:
            case 2:
                break;
            default:
                throw new UserKeyManagementException( "The user's digital identity was read from an MSCAPI-based digital identity store in "
                                        + format + " format; digital identity management is not supported for MSCAPI-based digital identities of this format" );
        }
    }
        
    /**
     * @return true if there are bad certificate properties requiring repair in
     *         MS CAPI
     */
    boolean isRepairRequired()
    {
        return repairRequired;
    }

    void clearRepairRequired()
    {
        repairRequired = false;
    }

    // Helper for debugging messages.
    private static String formatChain( List chain ) {
        String string;
        // Null or empty gives "{null}"; otherwise, e.g., "{[CN=a]-->[CN=b]}", with "[null]" for a
        // subject that fails to render.
        if( (chain == null) || ( chain.size() <= 0 ) ) {
            string = "{null}";
        } else {
            StringBuffer buffer = new StringBuffer();
            buffer.append( "{" );
        for( Iterator iter = chain.iterator(); iter.hasNext(); ) {
                X509Certificate cert = (X509Certificate)iter.next();
                try {
                    buffer.append( "[" + cert.getSubjectDN().toString() + "]" );
                } catch( Exception e ) {
                    buffer.append( "[null]" );
            }
            if( iter.hasNext() ) {
                    buffer.append( "-->" );
                }
            }
            buffer.append( "}" );
            string = buffer.toString();
        }
        return( string );

    }
}
