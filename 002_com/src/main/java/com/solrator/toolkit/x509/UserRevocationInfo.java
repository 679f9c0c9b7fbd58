package com.solrator.toolkit.x509;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.provider.Initializer;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.PEMString;
import com.solrator.toolkit.util.PropertiesReader;
import com.solrator.toolkit.x509.revocation.CRLConfig;
import com.solrator.toolkit.x509.revocation.CollectionRS;
import com.solrator.toolkit.x509.revocation.MultiOCSPLocalRevocationChecker;
import com.solrator.toolkit.x509.revocation.OCSPConfiguration;
import com.solrator.toolkit.x509.revocation.OCSPRevocationChecker;
import com.solrator.toolkit.x509.revocation.RevocationManager;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Properties;

/**
 * The UserRevocationInfo holds the ordered revocation configuration item list (CRL, OCSP and OCSP group items)
 * that denotes how revocation checking should run, and builds the {@link RevocationManager} from it.
 * <p>
 * Configuration item types: 0 = CRL, 1 = OCSP, 2 = OCSP group.
 */
public class UserRevocationInfo {
    
    /**
     * This variable contains the default trace log for this class.
     */
    static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.credentials.UserRevocationInfo", "UserRevocationInfo");
    
    /**
     * This variable stores the trust cache interval in seconds.  The acceptable values lie between 0 and 86400 (inclusive).  
     * Any values outside this range will be reset to their respective minimum or maximum.
     */
    int trustCacheInterval = 0;

    /** This variable represents the default CRL config item, with CRL checking not mandatory. **/
    RevocationConfigItem defaultConfigItem = new RevocationConfigItem(0, Boolean.FALSE);

    /** The default revocation stores used for CRL checking **/
    private static String[] defaultRevocationStores = {"com.solrator.toolkit.x509.revocation.CachedCRLRS",
            "com.solrator.toolkit.x509.revocation.DirectoryCRLRS", "com.solrator.toolkit.x509.revocation.HttpCRLRS"};
    
    /** The list of all Configured Revocation Checkers **/
    ArrayList revocationConfigItems;
    
    /**
     * This is the KeyAndCertContainer that will be passed to the OCSP revocation checkers.
     */
    private KeyAndCertContainer keyAndCertContainer;
    
    // to keep track of the total number of certificates written
    private int certificatesWritten = 0;
    
    /**
     * This constructor takes no parameters.  It should be used if no OCSP request signing is needed.
     *
     */
    public UserRevocationInfo()
    {
        // need to load the Providers
        // Registers the toolkit's security providers through the Initializer singleton before the
        // list is created.
        Initializer.getInstance().setProviders();
        
        revocationConfigItems = new ArrayList();
        
    }
    
    /**
     * This constructor takes a KeyAndCertContainer parameter.  This parameter should contain the user's keys and certificates.  The 
     * container will be associated with all OCSP configurations that are added.
     * 
     * @param keyAndCertContainer KeyAndCertContainer object that contains keys and certificates to be used for OCSP requests.
     */
    public UserRevocationInfo(KeyAndCertContainer keyAndCertContainer)
    {
        this.keyAndCertContainer = keyAndCertContainer;
        revocationConfigItems = new ArrayList();
    }
    
    /**
     * Use this method to configure the interval for which crl caching will take place.  This is the amount of time that crls will be trusted after
     * they are downloaded.  This method can accept values between [0,86400].  For values
     * out of this range, no exception will be thrown but the value will be set to the closest acceptable value.
     * 
     * The default, if this method is not called, is 0 (no trust cache is set on the revocation manager).
     * 
     * @param cacheTimeInSeconds value in seconds that this handler will use as the interval where cached CRLs will be trusted.
     */
    public void setTrustCacheInterval (int cacheTimeInSeconds)
    {
        // Out-of-range values are clamped instead of rejected. For example, -5 becomes 0 and 90000
        // becomes 86400.
        if (cacheTimeInSeconds < 0)
            cacheTimeInSeconds = 0;
        
        if (cacheTimeInSeconds > 86400)
            cacheTimeInSeconds = 86400;
        
        // The stored value always lies in 0..86400.
        this.trustCacheInterval = cacheTimeInSeconds;
    }
    
    /**
     * Returns the interval where cached CRLs will be trusted.
     * 
     * @return int value in seconds
     */
    public int getTrustCacheInterval()
    {
        return this.trustCacheInterval;
    }
    
    /**
     * This method is used to add a revocation configuration item to a specific location in the Configuration list.  The UserRevocationInfo will
     * attempt to evaluate revocation checkers in the same order as they added.  However, if you would like to specify where the revocation configuration
     * should lie in this list, this method is useful.
     * <p>
     * There are three enforced rules when adding configuration items to the revocation list:
     * <li>If the specified index is out of bounds, the revocation config item will be appended to the list.  So 
     * a revocation configuration list with 2 configuration will only accept an insertion at index 0, 1 or 2. If you
     * were to try and add a configuration to an index greater than 2 the configuration would be appended to the list.
     * <li>If you already inserted a CRL configuration item, then no more CRL configuration items
     * will be added.
     * <li>An item that is already in the list is not added again.
     * 
     * @param item the revocation configuration item that will be added 
     * @param index the specific location the user would like to place this revocation configuration item in
     */
    public void addRevocationConfigItem(RevocationConfigItem item, int index)
    {
        // Only one CRL item may be in the list. A second CRL item is dropped without notice, even
        // if its mandatory flag or CRLConfig differs.
        if (item != null && item.getType() == 0)
        {
            // The list is copied into an array before scanning for an existing CRL item.
            RevocationConfigItem[] revConfigItems = (RevocationConfigItem[]) revocationConfigItems.toArray(new RevocationConfigItem[revocationConfigItems.size()]);
            
            for (int j=0; j<revConfigItems.length; j++)
                if (revConfigItems[j].getType() == 0 )
                    return;
        }

        // Duplicates are detected with the list's contains, which uses the equality
        // RevocationConfigItem defines.
        if (revocationConfigItems.contains(item))
            return;
        
        // Valid positions run from 0 to size inclusive. For example, with 2 items, index 2
        // appends, and -1 or 5 also append.
        if ( (index<0) || (index>revocationConfigItems.size()))
            revocationConfigItems.add(item);
        else
            revocationConfigItems.add(index, item);
        
    }
    
    /**
     * This method is used to append a revocation configuration item to this Revocation configuration list.
     * <p>
     * There are two enforced rules when adding configuration items to the revocation list:
     * <li>An item that is already in the list is not added again.
     * <li>If you already inserted a CRL configuration item, then no more CRL configuration items
     * will be added.
     * 
     * These rules also apply to the {@link UserRevocationInfo#addRevocationConfigItem(RevocationConfigItem, int) addRevocationConfigItem(RevocationConfigItem, int)} method.
     * 
     * @param item the revocation configuration item that will be added 
     */
    public void addRevocationConfigItem(RevocationConfigItem item)
    {
        if (item == null)
        {
            log.trace("addRevocationConfigItem:  A Null Revocation configuration cannot be configured");
            return;
        }
        
        // The same one-CRL rule as the indexed version applies here.
        if (item.getType() == 0 )
        {
            
            RevocationConfigItem[] revConfigItems = (RevocationConfigItem[]) revocationConfigItems.toArray(new RevocationConfigItem[revocationConfigItems.size()]);
            
            for (int j=0; j<revConfigItems.length; j++) {
                if (revConfigItems[j].getType() == 0 ) {
                    return;
                }
            }
        }
        
        // An item equal to one already in the list is not added again.
        if (!revocationConfigItems.contains(item))
            revocationConfigItems.add(item);
    }
    
    /**
     * This convenience method is used to add a CRL Configuration item to the revocation configuration list.
     * <p>
     * The boolean that this method accepts determines whether CRL Revocation checking is <code>mandatory</code>.
     * <p>
     * There are two enforced rules when adding configuration items to the revocation list:
     * <li>An item that is already in the list is not added again.
     * <li>If you already inserted a CRL configuration item, then no more CRL configuration items
     * will be added.
     * 
     * @param mandatory a boolean that determines whether the CRL configuration item is to be considered mandatory for the CRL configuration item.
     */
    public void addCRLRevocationChecking (boolean mandatory)
    {
        addRevocationConfigItem(new RevocationConfigItem(0, Boolean.valueOf(mandatory)));
    }
    
    /**
     * Use this method to add CRL revocation checking with full control over the configuration of this checker.
     * 
     * <p>
     * There are two enforced rules when adding configuration items to the revocation list:
     * <li>An item that is already in the list is not added again.
     * <li>If you already inserted a CRL configuration item, then no more CRL configuration items
     * will be added.
     * 
     * @param config the CRL configuration to use
     */
    public void addCRLRevocationChecking (CRLConfig config)
    {
        addRevocationConfigItem(new RevocationConfigItem(0, config));
    }
    
    /**
     * See the {@link UserRevocationInfo#addCRLRevocationChecking(boolean mandatory) addCRLRevocationChecking(boolean)} method for a description of the functionality supported by this method
     * 
     * <p>
     * There are two enforced rules when adding configuration items to the revocation list:
     * <li>If the specified index is out of bounds, the revocation config item will be appended to the list.  So 
     * a revocation configuration list with 2 configuration will only accept an insertion at index 0, 1 or 2. If you
     * were to try and add a configuration to an index greater than 2 the configuration would be appended to the list.
     * <li>If you already inserted a CRL configuration item, then no more CRL configuration items
     * will be added.
     */
    public void addCRLRevocationChecking (boolean mandatory, int index)
    {
        addRevocationConfigItem(new RevocationConfigItem(0, Boolean.valueOf(mandatory)), index);
    }
            
    /**
     * Returns a copy of the revocation configuration list.  Changing the returned array does not change the list used 
     * by this UserRevocationInfo object.
     * 
     * @return <code>RevocationConfigItem[]</code> An array of <code>RevocationConfigItem</code> that represent the current Revocation Configuration List
     */
    public RevocationConfigItem[] getRevocationConfigList ( )
    {
        return (RevocationConfigItem[]) revocationConfigItems.toArray(new RevocationConfigItem[revocationConfigItems.size()]);
    }

    /**
     * This method will remove reference of this configuration item from the revocation configuration list.
     * 
     * @param index int representing the index of the config item to remove
     * @return RevocationConfigItem that has been removed
     */
    public RevocationConfigItem removeRevocationConfiguration ( int index )
    {
        RevocationConfigItem tempItem = null;
        
        // An out-of-range index is only traced. The list stays unchanged and null is returned.
        try
        {
            tempItem = (RevocationConfigItem) revocationConfigItems.get(index);
            this.revocationConfigItems.remove(index);
        }
        catch (IndexOutOfBoundsException e)
        {
            log.trace("removeRevocationConfiguration: Could not remove configuration because index was out of bounds", TraceLevel.FINEST);
        }
        
        return tempItem;
    }
    
    
    //*************************** OCSPConfiguration Methods *****************************
    /**
     * This method is a convenience method that allows this handler to be configured from an {@link OCSPConfiguration} object.  Once added, this object will be used
     * to perform online certificate status queries.
     * <p>
     * An item that is already in the list is not added again.
     * 
     * @param configuration the configuration object that will be used to check the status of the certificate.
     */
    public void addOCSPConfiguration(OCSPConfiguration configuration)
    {
       if ( configuration == null)
       {
           log.trace("addOCSPConfiguration:  A Null OCSP configuration cannot be configured");
           return;
       }
       
       addRevocationConfigItem(new RevocationConfigItem(1, configuration));
    }
    
    /**
     * This method should be used if a particular order of revocation checking is required.  All configured OCSP configurations will be checked in the order they were specified.
     * 
     * <p>
     * If the specified index is out of bounds, the revocation config item will be appended to the list.  So 
     * a revocation configuration list with 2 configuration will only accept an insertion at index 0, 1 or 2. If you
     * were to try and add a configuration to an index greater than 2 the configuration would be appended to the list.
     * 
     * @param configuration the configuration object that will be used to check the status of the certificate.
     * @param index int representing the location to place this configuration item
     */
    public void addOCSPConfiguration(OCSPConfiguration configuration, int index)
    {
       if ( configuration == null)
       {
           log.trace("addOCSPConfiguration(int):  A Null OCSP configuration cannot be configured");
           return;
       }
       
       addRevocationConfigItem(new RevocationConfigItem(1, configuration), index);
    }
    
    /**
     * This method is a convenience method that allows this handler to be configured with a series of {@link OCSPConfiguration} objects.  Once added, these objects will be used
     * to perform online certificate status queries.  If all of the OCSPConfiguration objects are null, the group is not added.
     * <p>
     * An item that is already in the list is not added again.
     * 
     * @param configurations the configuration objects that will be used to check the status of the certificate.
     */
    public void addOCSPGroup ( OCSPConfiguration[] configurations )
    {
        if (configurations == null)
        {
            log.trace("addOCSPGroup:  A Null OCSP configuration cannot be configured!", TraceLevel.FINEST);
            return;
        }
        
        // reject the group if every configuration in it is null
        
        if (removeNullConfigurations(configurations) == null)
        {
            log.trace("addOCSPGroup:  Cannot add OCSPGroup because all configurations were null!", TraceLevel.FINEST);
            return;
        }
        
        addRevocationConfigItem(new RevocationConfigItem(2, configurations));

    }
    
    /**
     * This method should be used if a particular order of revocation checking is required.
     * 
     * <p>
     * If the specified index is out of bounds, the revocation config item will be appended to the list.  So 
     * a revocation configuration list with 2 configuration will only accept an insertion at index 0, 1 or 2. If you
     * were to try and add a configuration to an index greater than 2 the configuration would be appended to the list.
     * 
     * @param configurations the array of OCSPConfiguration objects that will be configured 
     * @param index int representing the location to place this configuration item
     */
    public void addOCSPGroup ( OCSPConfiguration[] configurations, int index )
    {
        // Only a null array is rejected here. Its entries are not checked for null.
        if (configurations == null)
        {
            log.trace("addOCSPGroup:  A Null OCSP configuration list cannot be configured");
            return;
        }
        
        addRevocationConfigItem(new RevocationConfigItem(2, configurations), index);
        
    }

    
    //***************************************************************************************
    
    /**
     * This method creates the {@link RevocationManager} that is associated with this UserRevocationInfo object.
     * 
     * @param verifier the certVerifier object that this RevocationManager will be associated with
     * @return RevocationManager
     */
    RevocationManager createRevocationManager(CertVerifier verifier)
    {
        // Without a verifier, no manager can be built, so null is returned.
        if (verifier == null)
            return null;
        
        RevocationManager revocationManager = new RevocationManager(verifier);
        
        // A value of 0 means no trust cache is set on the manager at all.
        if ( trustCacheInterval > 0 )
            revocationManager.setTrustCache(trustCacheInterval);
        
        // if the user has not configured any revocation configuration items, then use the verifier's
        // revocation store as the only checker item
        
        if (revocationConfigItems.size() == 0)
        {
            CollectionRS revocationStore = verifier.getRevocationStore();
            
            revocationManager.addRevocationChecker(revocationStore);
            return revocationManager;
        }
        
        for (int index=0; index<revocationConfigItems.size(); index++)
        {
            RevocationConfigItem revocationConfigItem = (RevocationConfigItem) revocationConfigItems.get(index);
            // Items whose type is not 0, 1 or 2 match no case and add no checker.
            switch (revocationConfigItem.getType())
            {
            case 0: // CRL
                // Both CRL forms configure and add the verifier's own revocation store, so
                // settings made here change that store object itself.
                CollectionRS revocationStore = verifier.getRevocationStore();
                if (revocationConfigItem.getValue() instanceof Boolean)
                {
                    Boolean requireCRL = (Boolean) revocationConfigItem.getValue();
                    
                    // requireCRL is applied only to a non-null store, but the store is added as a
                    // checker either way.
                    if (revocationStore != null)
                        revocationStore.requireCRL(requireCRL.booleanValue());
                    
                    revocationManager.addRevocationChecker(revocationStore);
                }
                
                if (revocationConfigItem.getValue() instanceof CRLConfig)
                {
                    revocationStore.setCRLConfig((CRLConfig)revocationConfigItem.getValue());
                    
                    revocationManager.addRevocationChecker(revocationStore);
                }
                break;
                
            case 1: // OCSP
                // The checker gets the container that is set when the manager is built. A later
                // setKeyAndCertContainer only affects managers created after that call.
                revocationManager.addRevocationChecker(new OCSPRevocationChecker(((OCSPConfiguration)revocationConfigItem.getValue()), keyAndCertContainer, verifier));
                break;
                
            case 2: // OCSP group
                revocationManager.addRevocationChecker(new MultiOCSPLocalRevocationChecker( (OCSPConfiguration[])revocationConfigItem.getValue(), keyAndCertContainer, verifier));
                break;
                                
            }
        }
        
        return revocationManager;
    }
    
    /**
     * This method sets the keyAndCertContainer that this object is associated with 
     * 
     * @param keyAndCertContainer the container passed to the OCSP revocation checkers
     */
    public void setKeyAndCertContainer ( KeyAndCertContainer keyAndCertContainer )
    {
        // Checkers that were already built keep the container they were given. Only later calls to
        // createRevocationManager see this one.
        this.keyAndCertContainer = keyAndCertContainer;
    }
    
    /**
     * This method enables the loading of configuration information from a properties file.  The current revocation configuration list is replaced.
     * <p>
     * OCSP configurations are declared with <code>ocspconfig.name.N</code> (N counting up from 0 without gaps).  The revocation order is then read from
     * <code>localconfig.N</code>, <code>localgroup.N</code> (configuration names separated by ":") and <code>crlconfig.N</code>, with N counting up from 0;
     * reading stops at the first index for which none of these keys is present.  Only one CRL configuration is allowed.
     * <pre>
     * ocspconfig.name.0 = config0
     * config0.accesslocation = http://ocsp.example/ocsp
     * config0.aiachecking = true
     * config0.certidhashalgorithm = sha256
     * config0.includerequestorname = true
     * config0.includeacceptableresponse = true
     * config0.connecttimeout = 10000
     * config0.readtimeout = 20000
     * config0.retries = 3
     * config0.nonce = true
     *
     * # includecerts is one of none or all, anything else includes the verification chain
     * config0.signocsp = true
     * config0.signocsp.includecerts = none
     * config0.signocsp.algid = sha256WithRSAEncryption
     *
     * # files containing responder certificates
     * config0.respondercert.0 = responder.cer
     * config0.cadn.0 = CN=Example CA,C=US
     *
     * localconfig.0 = config0
     * localgroup.1 = config1:config2
     * crlconfig.2 = true
     *
     * crl.requirecrl = true
     * crl.enableofflinelookup = false
     * crl.revstore.0 = com.solrator.toolkit.x509.revocation.CachedCRLRS
     * crl.revstore.1 = com.solrator.toolkit.x509.revocation.DirectoryCRLRS
     * crl.revstore.2 = com.solrator.toolkit.x509.revocation.HttpCRLRS
     *
     * # when no crl.revstore.N is listed and crl.revstores is default (or missing), the default stores are used
     * crl.revstores = default
     * </pre>
     *  
     * @param propertiesInputStream a stream that the UserRevocationInfo object can read property configuration from; it is closed afterwards
     */
    public void parsePropertiesFile(InputStream propertiesInputStream) throws FileNotFoundException, IOException
    {
        try
        {
        Properties userRevocationInfoProperties = PropertiesReader.load(propertiesInputStream);
        
        // clear the current list
        revocationConfigItems = new ArrayList();
        
        // read and parse the OCSP part of the configuration file
        
        Hashtable ocspConfigTable = new Hashtable();
        
        // OCSP configurations must be numbered without gaps. With ocspconfig.name.0, .1 and .3,
        // name .3 is never read.
        for (int index=0; (userRevocationInfoProperties.getProperty("ocspconfig.name." + index) != null); index ++)
        {
            String ocspConfigName = userRevocationInfoProperties.getProperty("ocspconfig.name." + index);
            
            OCSPConfiguration ocspConfig = new OCSPConfiguration();
            
            // read and parse the configuration parameters for this specific name.
            
            String urlLocation = userRevocationInfoProperties.getProperty(ocspConfigName + ".accesslocation");
            if (urlLocation != null)
            {
                try 
                {
                    // A malformed URL is only traced, and the configuration keeps no access
                    // location.
                    ocspConfig.setURLLocation(new URL(urlLocation));
                }
                catch (MalformedURLException e)
                {
                    log.trace("UserRevocationInformation: parsePropertiesFile() - problem encountered when parsing accessLocation from properties file");
                }
            }
            
            String value = userRevocationInfoProperties.getProperty(ocspConfigName + ".includerequestorname");
            if (value != null)
            {
                // Any value other than "true", compared case-insensitively, sets the flag to
                // false.
                if (value.equalsIgnoreCase("true"))
                    ocspConfig.setIncludeRequestorName(true);
                else
                    ocspConfig.setIncludeRequestorName(false);
            }
            
            value = userRevocationInfoProperties.getProperty(ocspConfigName + ".includeacceptableresponse");
            if (value != null)
            {
                if (value.equalsIgnoreCase("true"))
                    ocspConfig.setIncludeAcceptableResponses(true);
                else
                    ocspConfig.setIncludeAcceptableResponses(false);
            }
            
            value = userRevocationInfoProperties.getProperty(ocspConfigName + ".certidhashalgorithm");
            ocspConfig.setCertIDHashAlgorithm(value);
            if (value != null)
                ocspConfig.setCertIDHashAlgorithm(value);
            
            value = userRevocationInfoProperties.getProperty(ocspConfigName + ".connecttimeout");
            // A value that is not a number makes Integer.parseInt throw NumberFormatException out
            // of this method. The same holds for readtimeout and retries.
            if (value != null)
                ocspConfig.setConnectTimeout(Integer.parseInt(value));
            
            value = userRevocationInfoProperties.getProperty(ocspConfigName + ".readtimeout");
            if (value != null)
                ocspConfig.setReadTimeout(Integer.parseInt(value));
            
            value = userRevocationInfoProperties.getProperty(ocspConfigName + ".retries");
            if (value != null)
                ocspConfig.setRetries(Integer.parseInt(value));
            
            value = userRevocationInfoProperties.getProperty(ocspConfigName + ".aiachecking");
            if (value != null)
            {
                if (value.equalsIgnoreCase("true"))
                    ocspConfig.setAIAChecking(true);
                else
                    ocspConfig.setAIAChecking(false);
            }
            
            value = userRevocationInfoProperties.getProperty(ocspConfigName + ".signocsp");
            // Request signing is turned on only by "true". Any other value leaves signing settings
            // alone.
            if (value != null && value.equalsIgnoreCase("true"))
            {
                String algid = null;
                // 0 = verification chain, 1 = all certificates, 2 = no certificates
                int verifChain = 0;
                String configPrefix = ocspConfigName + ".signocsp";
                value = userRevocationInfoProperties.getProperty(configPrefix+".includecerts");
                if (value !=null)
                {
                    // "none" maps to 2 and "all" maps to 1. Any other value keeps 0, the
                    // verification chain.
                    if (value.equalsIgnoreCase("none"))
                        verifChain = 2;
                    if (value.equalsIgnoreCase("all"))
                        verifChain = 1;
                }
                
                value = userRevocationInfoProperties.getProperty(configPrefix+".algid");
                if (value != null)
                algid = value;
                
                // algid stays null when the signocsp.algid key is absent.
                ocspConfig.setSignRequest(true, verifChain,algid);
                
            }
            
            // add responder certificates if any... Can add more than one.
            X509Certificate[] respCerts = loadResponderCertificates(ocspConfigName + ".respondercert", userRevocationInfoProperties);
            
            // loadResponderCertificates returns null when no certificate could be loaded.
            ocspConfig.addResponderCertificates(respCerts);
                        
            ArrayList cadns = new ArrayList();
            
            // CA names are read from cadn.0 upward and stop at the first gap. Each value is parsed
            // by the Name constructor.
            for (int cadnIndex = 0; userRevocationInfoProperties.getProperty(ocspConfigName + ".cadn." + cadnIndex) != null; cadnIndex ++)
            {
                String cadnValue = userRevocationInfoProperties.getProperty(ocspConfigName + ".cadn." + cadnIndex);
                cadns.add(new Name(cadnValue));
            }
            
            if (cadns != null)
                ocspConfig.addCADNList(cadns);
            
            String nonce = userRevocationInfoProperties.getProperty(ocspConfigName + ".nonce");
            if (nonce != null)
            {
                // Only "true" is acted on. Any other value leaves the nonce setting as
                // OCSPConfiguration has it.
                if (nonce.equalsIgnoreCase("true"))
                    ocspConfig.setUseNonce(true);
            }
            
            // now add the configuration
            ocspConfigTable.put(ocspConfigName, ocspConfig);
        }
        
        // now parse localconfig.xxx, localgroup.xxx and crlconfig.xxx, in index order,
        // inserting the matching configuration items into the revocation configuration list
        
        int count = 0;
        // Each pass handles one index N. The first key found among localconfig.N, localgroup.N and
        // crlconfig.N is used, and the other two at that index are ignored. Reading stops at the
        // first N with none of the three keys. For example, localconfig.0, localgroup.1 and
        // crlconfig.2 give the order OCSP, group, CRL.
        boolean revocationKeyFound = false;
        String key;
        do
        {
            revocationKeyFound = false;
            key = userRevocationInfoProperties.getProperty("localconfig." + count);
            if (key != null)
            {
                revocationKeyFound = true;
                
                OCSPConfiguration ocspConfiguration = (OCSPConfiguration) ocspConfigTable.get(key);
                if (ocspConfiguration == null)
                {
                    log.trace("No OCSPConfiguration was found for this LocalRevocation checker, no configuration can be added!");
                    // An unknown configuration name still counts as a found key, so the item is
                    // skipped but reading goes on to the next index.
                    count ++;
                    continue;
                }
                
                addOCSPConfiguration(ocspConfiguration);
                count ++;
                continue;
            }
            
            key = userRevocationInfoProperties.getProperty("localgroup." + count);
            if (key != null)
            {
                revocationKeyFound = true;
                
                // Group members are separated by ":". Names with no matching ocspconfig are
                // dropped. If no name matches, no group is added, but the index still counts.
                String[] ocspConfigurationNames = key.split(":");
                
                ArrayList ocspConfigList = new ArrayList();
                // add all of the groups to the list...
                for (int i=0; i<ocspConfigurationNames.length; i++)
                {
                    OCSPConfiguration ocspConfiguration = (OCSPConfiguration) ocspConfigTable.get(ocspConfigurationNames[i]);
                    if (ocspConfiguration == null)
                    {
                        log.trace("No OCSPConfiguration was found for this OCSP Group, no configuration can be added!");
                        continue;
                    }
                
                    ocspConfigList.add(ocspConfiguration);
                }
                
                if (ocspConfigList.size() > 0)                
                    addOCSPGroup((OCSPConfiguration[])ocspConfigList.toArray(new OCSPConfiguration[ocspConfigList.size()]));
                
                count ++;
                continue;
            }
            
            key = userRevocationInfoProperties.getProperty("crlconfig." + count);
            if (key != null)
            {
                // crlconfig.N marks the index as present even when its value is not "true". In
                // that case no CRL item is added, but the loop continues.
                revocationKeyFound = true;
                
                if (key.equalsIgnoreCase("true"))
                {
                    String returnValue;
                    
                    boolean requireCRL = false;
                    
                    // get requireCRL
                    returnValue = userRevocationInfoProperties.getProperty("crl.requirecrl");
                    if (returnValue != null)
                    {
                        if (returnValue.equalsIgnoreCase("true"))
                            requireCRL = true;
                    }
                    
                    boolean enableOfflineLookup = false;
                    
                    // get offline lookup
                    returnValue = userRevocationInfoProperties.getProperty("crl.enableofflinelookup");
                    if (returnValue != null)
                    {
                        if (returnValue.equalsIgnoreCase("true"))
                            enableOfflineLookup = true;
                    }
                    
                    LinkedHashSet stores = new LinkedHashSet();
                    int storeIndex = 0;
                    
                    // The LinkedHashSet drops repeated class names and keeps the first-seen order.
                    while ((returnValue = userRevocationInfoProperties.getProperty("crl.revstore." + storeIndex)) != null)
                    {
                        // get the revocation stores that were configured
                        stores.add(userRevocationInfoProperties.getProperty("crl.revstore." + storeIndex));
                        storeIndex ++;
                    }
                    
                    CRLConfig crlConfig = new CRLConfig((String[])stores.toArray(new String[]{}), requireCRL);
                    
                    // When no crl.revstore.N keys exist, the default stores are used if
                    // crl.revstores is "default" or missing. Any other value, such as "none",
                    // keeps the empty store list built above.
                    String revStores = userRevocationInfoProperties.getProperty("crl.revstores", "default");
                    
                    // no stores have been supplied, and default was specified (or nothing configured), so use the default stores
                    if ((storeIndex == 0) && (revStores.equalsIgnoreCase("default")))
                       crlConfig = new CRLConfig(defaultRevocationStores, requireCRL);
                        
                    crlConfig.setEnableOfflineLookup(enableOfflineLookup);

                    // Goes through addRevocationConfigItem, so a second crlconfig entry adds no
                    // CRL item.
                    addCRLRevocationChecking(crlConfig);
                 
                }
                
                count ++;
            }
        }
        while (revocationKeyFound);
        }
        finally
        {
        // The stream is closed whether or not parsing finishes normally.
        propertiesInputStream.close();
        }
    }
    
    /**
     * This method is used to write all revocation configuration to a properties file.  All entries will be written to the OutputStream specified, and
     * all responder certificates of the OCSP configurations will be written to files where possible.  The following is an example of what an OCSP configuration based UserRevocationInfo file will look like:
     * <pre>
     * # OCSP Configuration number: 0
     * ocspconfig.name.0 = config0
     * config0.AccessLocation = http://ocsp.example/ocsp
     * config0.AIAChecking = true
     * config0.ConnectTimeout = 10000
     * config0.ReadTimeout = 20000
     * config0.Retries = 3
     * config0.IncludeRequestorName = true
     * config0.IncludeAcceptableResponse = true
     * config0.Nonce = false
     * config0.SignOCSP = true
     * config0.SignOCSP.Algid = sha256WithRSAEncryption
     * config0.SignOCSP.IncludeCerts = none
     * config0.CertIDHashAlgorithm = sha1
     *
     * # Revocation configuration order defined below
     * localconfig.0 = config0
     * </pre>
     * 
     * @param output assumed to be the output stream of the properties file.  It is closed afterwards.
     * @param certificateDirectory the directory in which to place the responder certificates that are written.
     */
    public void writePropertiesFile(OutputStream output, String certificateDirectory)
    {
        if (output == null)
        {
            log.trace("writePropertiesFile: No OutputStream specified, nothing will be written");
            return;
        }
        
        // Works on a copy of the list, so the list itself is not changed while writing.
        RevocationConfigItem[] revocationConfigList = getRevocationConfigList();
        
        if ((revocationConfigList == null) || (revocationConfigList.length == 0))
        {
            log.trace("writePropertiesFile:  There is no current revocation order specified.  No configuration can be written");
            return;
        }
        
        // Closing this writer at the end also closes the caller's stream.
        PrintWriter propertiesWriter = new PrintWriter(output);
        
        certificateDirectory = Util.getPath(certificateDirectory);
        
        // write header
        propertiesWriter.println("#Revocation Configuration file written by Examplesoft");
        propertiesWriter.println("#Written on: " + new Date());
        
        // OCSP names come from one counter shared by single configurations and groups, so each
        // name is unique. For example, a single configuration, then a group of two, then another
        // single are named config0, config1:config2 and config3.
        int ocspConfigCount = 0;
        
        // the configuration name(s) written for each item, in list order
        ArrayList configLocations = new ArrayList();
        for (int i=0; i<revocationConfigList.length; i++)
        {
            switch (revocationConfigList[i].getType())
            {
            case 0: // CRL
                
                propertiesWriter.println("");
                propertiesWriter.println("# CRL Configuration: ");
                
                if (revocationConfigList[i].getValue() instanceof Boolean)
                {
                    Boolean configuredValueOfCRLConfig = (Boolean) revocationConfigList[i].getValue();
                    // A Boolean CRL item is written as a CRLConfig with the default stores and its
                    // mandatory flag.
                    CRLConfig config = new CRLConfig(defaultRevocationStores, configuredValueOfCRLConfig.booleanValue());
                    writeCRLConfig(config, propertiesWriter);
                }
                
                if (revocationConfigList[i].getValue() instanceof CRLConfig)
                    writeCRLConfig((CRLConfig)revocationConfigList[i].getValue(), propertiesWriter);
                
                // configLocations is kept parallel to revocationConfigList, so the order section
                // can look up an item's names with get(i). CRL items have no OCSP name, so they
                // add null to keep that alignment.
                configLocations.add(null);
                break;
                
            case 1: // OCSP
                OCSPConfiguration ocspc = (OCSPConfiguration)revocationConfigList[i].getValue();
                propertiesWriter.println("");
                propertiesWriter.println("# OCSP Configuration number: " + ocspConfigCount);
                configLocations.add(writeOCSPConfig(ocspc, ocspConfigCount, propertiesWriter,certificateDirectory));
                ocspConfigCount ++;
                break;
                
            case 2: // OCSP group
                OCSPConfiguration[] ocspConfigs = (OCSPConfiguration[])revocationConfigList[i].getValue();
                ocspConfigs = removeNullConfigurations(ocspConfigs);
                
                // A group whose entries are all null writes no configuration lines.
                if (ocspConfigs == null)
                {
                    configLocations.add(null);
                    break;
                }
                
                int j=0;
                StringBuffer configLocation = new StringBuffer();
                for (;j<ocspConfigs.length; j++)
                {
                    propertiesWriter.println("");
                    propertiesWriter.println("# OCSP Configuration number: " + (ocspConfigCount+j));
                    // Group members get consecutive numbers after the configurations already
                    // written.
                    configLocation.append(writeOCSPConfig(ocspConfigs[j], ocspConfigCount+j, propertiesWriter,certificateDirectory));
                    configLocation.append(":");
                }
                
                // delete the last separator
                if (configLocation.length() > 0)
                {
                    // Removes the trailing separator, so "config1:config2:" becomes
                    // "config1:config2".
                    configLocation.deleteCharAt(configLocation.length()-1);
                }
                configLocations.add(configLocation.toString());
                // j now equals the number of group members written, which advances the shared name
                // counter.
                ocspConfigCount += j;
                break;
            }
        }
        
        
        // now, all of the revocation order configuration items
        propertiesWriter.println("");
        propertiesWriter.println("");
        propertiesWriter.println("# Revocation configuration order defined below");
        
        int count = 0;
        
        // The order keys written here must run 0, 1, 2 without gaps, because parsePropertiesFile
        // stops at the first index that has none of them. Every item has exactly one of the types
        // 0, 1 or 2, so count goes up once per item and stays equal to i.
        for (int i=0; i<revocationConfigList.length; i++)
        {
            if (revocationConfigList[i].getType() == 1)
            {
                propertiesWriter.println(formatPropertyLine("localconfig." + i, (String)configLocations.get(i)));
                count ++;
            }
            
            if (revocationConfigList[i].getType() == 2)
            {
                propertiesWriter.println(formatPropertyLine("localgroup." + i, (String)configLocations.get(i)));
                count ++;
            }
            
            if (revocationConfigList[i].getType() == 0)
            {
                // A CRL item only writes "true" here. Its settings were written earlier under the
                // crl.* keys.
                propertiesWriter.println(formatPropertyLine("crlconfig." + count, "true"));
                count ++;
            }
        }
        
        propertiesWriter.flush();
        propertiesWriter.close();
    }
    
    private String formatPropertyLine ( String key, String value )
    {
        return key.concat(" = " + value);
    }
    
    /**
     * Returns a new array of the non-null entries in their original order, for example [a, null,
     * b] becomes [a, b]. A null array, or one that is all null, gives null.
     */
    private OCSPConfiguration[] removeNullConfigurations ( OCSPConfiguration[] configs)
    {
        if (configs == null)
            return null;
        
        ArrayList configList = new ArrayList();
        for (int j=0; j<configs.length; j++)
        {
            if (configs[j] == null)
            {
                log.trace("Null OCSPConfiguration passed into OCSPGroup, removing from group!", TraceLevel.FINEST);
                continue;
            }
            
            configList.add(configs[j]);
        }
        
        // Callers treat null as "nothing usable", so an empty array is never returned.
        if (configList.size() == 0)
            return null;
        
        return (OCSPConfiguration[]) configList.toArray(new OCSPConfiguration[configList.size()]);
    }
    
    private void writeCRLConfig(CRLConfig config, PrintWriter propertiesWriter)
    {
        propertiesWriter.println(formatPropertyLine("crl.enableofflinelookup", config.getEnableOfflineLookup() ? "true" : "false"));
        propertiesWriter.println(formatPropertyLine("crl.requireCRL", config.getRequireCRL() ? "true" : "false"));
        
        int count = 0;
        // Store class names are numbered from 0 in the order CRLConfig returns them.
        for (; count<config.getRevocationStoreClassNames().length; count++)
            propertiesWriter.println(formatPropertyLine("crl.revstore." + count, config.getRevocationStoreClassNames()[count]));
        
        // With zero stores, "none" is written so the empty store list is not replaced by the
        // default stores when the file is read back.
        if (count == 0)
            propertiesWriter.println(formatPropertyLine("crl.revstores", "none"));
    }
    
    private String writeOCSPConfig(OCSPConfiguration config, int index, PrintWriter propertiesWriter, String certificateDirectory)
    {
        // The prefix is the name under which this configuration is referenced in the order
        // section.
        String prefix = "config" + index;
        
        // A null configuration writes no lines and returns null.
        if (config == null)
            return null;
        
        propertiesWriter.println(formatPropertyLine("ocspconfig.name." + index, prefix));
        
        if (config.getAccessLocation() != null)
            propertiesWriter.println(formatPropertyLine(prefix + ".AccessLocation", config.getAccessLocation().getName().toString()));
        
        if (config.getAIAChecking())
            propertiesWriter.println(formatPropertyLine(prefix + ".AIAChecking", "true"));
        else
            propertiesWriter.println(formatPropertyLine(prefix + ".AIAChecking", "false"));
        
        propertiesWriter.println(formatPropertyLine(prefix + ".ConnectTimeout", Integer.toString( config.getConnectTimeout())));
        propertiesWriter.println(formatPropertyLine(prefix + ".ReadTimeout", Integer.toString(config.getReadTimeout())));
        propertiesWriter.println(formatPropertyLine(prefix + ".Retries", Integer.toString(config.getRetries())));
        
        if (config.getIncludeRequestorName())
            propertiesWriter.println(formatPropertyLine(prefix + ".IncludeRequestorName", "true"));
        else
            propertiesWriter.println(formatPropertyLine(prefix + ".IncludeRequestorName", "false"));
        
        if (config.getIncludeAcceptableResponses())
            propertiesWriter.println(formatPropertyLine(prefix + ".IncludeAcceptableResponse", "true"));
        else
            propertiesWriter.println(formatPropertyLine(prefix + ".IncludeAcceptableResponse", "false"));
        
        if (config.getUseNonce())
            propertiesWriter.println(formatPropertyLine(prefix + ".Nonce", "true"));
        else
            propertiesWriter.println(formatPropertyLine(prefix + ".Nonce", "false"));
        
             
        if (config.getSignRequest())
        {
            propertiesWriter.println(formatPropertyLine(prefix + ".SignOCSP", "true"));
            // A line is written only for the algorithms named below. Any other signing algorithm
            // produces no Algid line.
            AlgorithmID signingAlgid = config.getSigningAlgorithm();
            if (signingAlgid.equals(AlgorithmID.SignatureAlgs.sha256WithRSAEncryption))
                propertiesWriter.println(formatPropertyLine(prefix + ".SignOCSP.Algid", "sha256WithRSAEncryption"));
            if (signingAlgid.equals(AlgorithmID.SignatureAlgs.sha384WithRSAEncryption))
                propertiesWriter.println(formatPropertyLine(prefix + ".SignOCSP.Algid", "sha384WithRSAEncryption"));
            if (signingAlgid.equals(AlgorithmID.SignatureAlgs.sha512WithRSAEncryption))
                propertiesWriter.println(formatPropertyLine(prefix + ".SignOCSP.Algid", "sha512WithRSAEncryption"));
            if (signingAlgid.equals(AlgorithmID.SignatureAlgs.sha1WithRSAEncryption))
                propertiesWriter.println(formatPropertyLine(prefix + ".SignOCSP.Algid", "sha1WithRSAEncryption"));
            if (signingAlgid.equals(AlgorithmID.SignatureAlgs.dsaWithSHA1))
                propertiesWriter.println(formatPropertyLine(prefix + ".SignOCSP.Algid", "dsaWithSHA1"));
            if (signingAlgid.equals(AlgorithmID.SignatureAlgs.ecdsaWithSHA1))
                propertiesWriter.println(formatPropertyLine(prefix + ".SignOCSP.Algid", "ecdsaWithSHA1"));
                                        
            // This follows the same numbering as parsing: 0 is the verification chain, 1 is all
            // and 2 is none. "verification" is read back as 0 because parsing maps any unknown
            // value to 0.
            switch (config.getIncludeVerificationChain())
            {
            case 0:
                propertiesWriter.println(formatPropertyLine(prefix + ".SignOCSP.IncludeCerts", "verification"));
                break;
                
            case 1:
                propertiesWriter.println(formatPropertyLine(prefix + ".SignOCSP.IncludeCerts", "all"));
                break;
                
            case 2:
                propertiesWriter.println(formatPropertyLine(prefix + ".SignOCSP.IncludeCerts", "none"));
                break;
            }
        }
        
        writeResponderCertificates(config.getResponderCertificates(), ".ResponderCert.", propertiesWriter, index, certificateDirectory);
        
        AlgorithmID certIDHash = config.getCertIDHashAlgorithm();
        // Only the four digests listed below produce a CertIDHashAlgorithm line.
        if (certIDHash.equals(AlgorithmID.MessageDigestAlgs.id_sha1))
            propertiesWriter.println(formatPropertyLine(prefix + ".CertIDHashAlgorithm", "sha1"));
        if (certIDHash.equals(AlgorithmID.MessageDigestAlgs.id_sha256))
            propertiesWriter.println(formatPropertyLine(prefix + ".CertIDHashAlgorithm", "sha256"));
        if (certIDHash.equals(AlgorithmID.MessageDigestAlgs.id_sha384))
            propertiesWriter.println(formatPropertyLine(prefix + ".CertIDHashAlgorithm", "sha384"));
        if (certIDHash.equals(AlgorithmID.MessageDigestAlgs.id_sha512))
            propertiesWriter.println(formatPropertyLine(prefix + ".CertIDHashAlgorithm", "sha512"));
        
        // A name that cannot be turned into RFC 2253 form is skipped after its stack trace is
        // printed.
        Name[] cadns = config.getCADNs();
        int cadnCount = 0;
        for (int j=0; j<cadns.length; j++)
        {
            try
            {
                propertiesWriter.println(formatPropertyLine(prefix + ".CADN." + cadnCount, cadns[j].getRFC2253String()));
                cadnCount ++;
            }
            catch (RFC2253NameParserException e)
            {
                e.printStackTrace();
            }
        }
        
        return prefix;
    }
    
    private void writeResponderCertificates(X509Certificate[] responderCerts, String propertiesEntryText, PrintWriter propertiesWriter, int currentConfigName, String certificateDirectory)
    {
        if (responderCerts == null)
            return;
        
        int count = 0;
        // Certificates go into certificateDirectory only if it names an existing directory or
        // file. Otherwise they are written to the working directory.
        boolean writeToDirectory = false;
        
        if (certificateDirectory != null)
        {
            File certificateDirectoryFile = new File(certificateDirectory);
            if (certificateDirectoryFile.isDirectory())
                writeToDirectory = true;
            
            if (certificateDirectoryFile.isFile())
            {
                certificateDirectory = certificateDirectoryFile.getPath();
                writeToDirectory = true;
            }
        }
        
        // write each certificate to a file and reference that file in the properties file
        try
        {
            OutputStream fileout = null;
                        
            for (int i=0; i<responderCerts.length; i++)
            {
                // Each file name is the PEM form of the issuer DN, a comma and the decimal serial
                // number. For example, serial 4660 gives "<pem>,4660.cer".
                String respName = getCertificateFileBaseName(responderCerts[i]);
                
                if (writeToDirectory)
                        fileout = new FileOutputStream(certificateDirectory + respName + ".cer");
                    else
                        fileout = new FileOutputStream(respName + ".cer");
                
                try
                {
                    responderCerts[i].writeTo(fileout);
                }
                finally
                {
                    fileout.close();
                }
                propertiesWriter.println(formatPropertyLine("config" + currentConfigName + propertiesEntryText + count, (writeToDirectory ? certificateDirectory : "") + respName + ".cer"));
                count ++;
                
                // count the certificates written
                certificatesWritten ++;
            }
        }
        catch (IOException e)
        {
            // stop writing certificates on the first failure
        }
    }
    
    private String getCertificateFileBaseName (X509Certificate cert)
    {
        // A null certificate is rejected with IllegalArgumentException.
        if (cert == null)
            throw new IllegalArgumentException("'certificate' cannot be null");
        
        String dn;
        try
        {
            dn = ((Name)cert.getIssuerDN()).getRFC2253String();
        }
        catch (RFC2253NameParserException e)
        {
            // A DN that cannot be turned into RFC 2253 form still gets a file name, using
            // "invalidDN".
            dn = "invalidDN";
        }
        dn = new PEMString(dn).getPemString();
        
        return dn + "," + cert.getSerialNumber();
    }
    
    private X509Certificate[] loadResponderCertificates(String respCertName, Properties properties)
    {
        ArrayList responderCerts = new ArrayList();
        int count = 0;
        
        // Files are read from .0 upward and stop at the first missing number.
        while (properties.getProperty(respCertName + "." + count) != null)
        {
            String certFile = properties.getProperty(respCertName + "." + count);
            
            X509Certificate respCert = null;
            
            try {
                FileInputStream certIn = new FileInputStream(certFile);
                try
                {
                    respCert = new X509Certificate(certIn);
                }
                finally
                {
                    certIn.close();
                }
            }
            catch (CertificateException ce)
            {
                log.trace("UserRevocationInfo(): getCertsFromProperties - Error when trying to read certificates from properties file: " + ce.getMessage() + ce.fillInStackTrace());
            }
            catch (FileNotFoundException fnfe)
            {
                log.trace("UserRevocationInfo(): getCertsFromProperties - The Certificate file specified in the configured properties file could not be found: " + fnfe.getMessage());
            }
            catch (IOException ioe)
            {
                log.trace("UserRevocationInfo(): getCertsFromProperties - A IOException occured while trying to read the certificate from the file: " + ioe.getMessage());
            }
            
            // A file that cannot be read is traced and skipped, and the numbering still goes on.
            if (respCert != null)
                responderCerts.add(respCert);

            count++;
        }
        
        X509Certificate[] responders = new X509Certificate[responderCerts.size()];
        
        for (int i=0; i<responderCerts.size(); i++)
            responders[i] = (X509Certificate) responderCerts.get(i);
        
        // When no certificate was loaded, null is returned instead of an empty array.
        if (responderCerts.size() == 0)
            return null;
        
        return responders;
    }
}
