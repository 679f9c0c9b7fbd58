/*
 * Produces key pairs for enrollment, either in software or inside a new MS CAPI key container.
 * generateKeyPair names the container from the request and has CapiCredentialWriterImpl choose a
 * provider and create the container with the stored password. It then picks a key spec from the
 * key usage, computes protection flags with keyProtectionFlags, and finally asks CryptKey to
 * generate the pair. randomName supplies a random string built from secure random bytes.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.capi.ProviderInfo;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.utils.Util;

import java.security.KeyPair;

class CapiKeyGenerator
    implements KeyGenerationUtil
{
    private String			profileName_;
    private String			locale_;
    private CapiCSPConfig			config_;
    private CredentialSet			credentialStore_;
    private SecureStringBuffer		password_;

    // String built from 12 random bytes
    static
    String
    randomName()
    {
	byte[]	rb;
	String	ret;

	// Twelve bytes from the toolkit's default SecureRandom are turned into a string by
	// Util.toString with an empty separator.
	rb = new byte[ 12 ];

      Entrust.getDefaultSecureRandomInstance().nextBytes( rb );

	ret = Util.toString( rb, "" );

	return( ret );
    }

    CapiKeyGenerator(
	String			locale,
	String			profileName,
	CapiCSPConfig		config,
	CredentialSet	store,
	SecureStringBuffer	password
    )
    {
	locale_ = locale;
	profileName_ = profileName;
	// A null config becomes a default configuration, so config_ is never null when selectProvider
	// receives it.
	config_ = (config == null) ? new CapiCSPConfigDefault( null ) : config;
	credentialStore_ = store;
	password_ = password;
    }
    /*
     * KeyGenerationUtil interface
     */
    public
    KeyPair
    generateKeyPair( KeyGenerationParams params )
	throws KeyGenerationException

    {
	KeyPair			key = null;

	// Software generation bypasses MSCAPI, so no container is named or created on this path.
	if( params.isGenerateInSoftware() )
	{
	    key = EventServerTransaction.generateSoftwareKeyPair( params.getKeyType() );
	}
	else
	{
	    try
	    {
		EntrustCertDefnSettings	ecds;
		EntrustCertTypeSettings	ects;
		String			containerName;

		ecds = params.getCertDefnSettings();
		ects = params.getCertTypeSettings();

		// Missing either the cert type or the cert definition settings selects the card-style name
		// built from profile, usage and index; with both present, the name carries their numeric
		// ids.
		if( (ects == null) || (ecds == null ))
		{
		    containerName = CardContainerName.buildName(
			profileName_,
			params.getKeyUsage(),
			params.getKeyIndex(),
			locale_
		    );
		}
		else
		{
		    containerName = EntrustContainerName.buildName(
			(ects.getCerttype().getId()).intValue(),
			(ecds.getCertdefn().getId()).intValue(),
			params.getKeyIndex(),
			locale_
		    );
		}
		KeySpec				keySpec;
		CryptProvider			provider;
		int					flags;
		ProviderInfo			providerType;

		providerType = CapiCredentialWriterImpl.selectProvider(
		    params.getCertDefnSettings(), 
		    credentialStore_, 
		    config_,
		    params.getKeyAlgorithm()
		);

		provider = CapiCredentialWriterImpl.createKeyContainer( 
		    containerName,
		    providerType,
		    password_
		);

		// Usage is compared case-insensitively: a verification key normally gets AT_SIGNATURE but
		// becomes AT_KEYEXCHANGE when the definition marks it for SCLO, and every other usage gets
		// AT_KEYEXCHANGE.
		if( params.getKeyUsage().equalsIgnoreCase( "verification" ) )
		{
		    // Use signing unless this is for SCLO,
		    // in which case we'll create a keyExchange key
		    if(
			( params.getCertDefnSettings() != null )
		       && ( (params.getCertDefnSettings()).isKeyCSPForSCLO() )
		    )
		    {
			keySpec = KeySpec.AT_KEYEXCHANGE;
		    }
		    else
		    {
			keySpec = KeySpec.AT_SIGNATURE;
		    }
		}
		else
		{
		    keySpec = KeySpec.AT_KEYEXCHANGE;
		}
		flags = keyProtectionFlags(
		    params.getCertDefnSettings(),
		    params.getClientSettings()
		);
		key = CryptKey.generateKeyPair(
		    provider,
		    params.getKeyType(),
		    keySpec,
		    flags
		);
	    }
	    catch( CapiException ce )
	    {
		throw new KeyGenerationException(
		    "Unable to generate '"
			+ params.getKeyType().getName()
			+ "' key in MSCAPI",
		    ce
		);
	    }
	}

	return( key );
    }

    static
    int
    keyProtectionFlags(
	EntrustCertDefnSettings	ecds,
	ClientSettings		cs
    )
    {
	int			flags;
	boolean		exportable;
	boolean		protect;
	boolean		useClientSettings;

	exportable = false;
	protect = true;
	useClientSettings = true;

	// Defaults are non-exportable and protected; definition settings override them, and client
	// settings override again only when there is no definition or the definition carries no
	// encoded policy certificate.
	if( ecds != null )
	{
	    exportable = ecds.isKeyCSPExport();
	    protect = ecds.isKeyCSPProtect();
	    useClientSettings = (ecds.getEncodedCertDefnPolicyCert() == null);
	}
	if( (cs != null) && useClientSettings )
	{
	    exportable = cs.getPrivateKeyExportFromCapi();
	    protect = ! cs.getAllowNoCapiProtection();
	}

	// Bit 1: exportable, bit 2: user protected
	flags = (exportable ? 1 : 0)
		    | (protect ? 2 : 0);

	// Example: a definition with export true, protect false and a policy certificate gives 1
	// whatever the client settings say; no definition plus client settings allowing export and
	// requiring protection gives 3.
	return( flags );
    }
}
