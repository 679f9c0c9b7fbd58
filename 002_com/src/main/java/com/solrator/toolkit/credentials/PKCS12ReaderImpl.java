/*
 * Reads a password-protected PKCS#12 stream into a CredentialSet, pairing each private key with
 * its certificate and recording the CA chain above them. The constructors only parse the PKCS#12,
 * so a bad password or unreadable content shows up later, in read. read first checks the MAC with
 * the password and decrypts, then collects key and certificate bags and matches keys to
 * certificates by a sign-and-verify test. It then looks for the user's issuing CA, walks up to a
 * self-signed root, and adds intermediates to the shared CertificateGraph. Matched pairs become
 * KeyEntry objects in the store.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.certstore.CertificateGraph;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs12.AuthenticatedSafe;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs12.SafeBag;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a user's digital identity from a PKCS#12 file
 */
final class PKCS12ReaderImpl extends AbstractCredential
{
    /**
     * Parsed on construction and decrypted in place by read, so read can run only once per
     * instance.
     */
    private PKCS12 pkcs12 = null;
    /**
     * Optional certificates searched together with the file's own certificates when looking for
     * the user's CA chain; null entries are skipped.
     */
    private X509Certificate[] extraCertificates = null;

    /**
     * Instantiates a new PKCS#12 reader
     * @param pkcs12is the PKCS#12 file
     * @throws PKCSParsingException if there is a problem with the PKCS#12 file
     * @throws IOException if there is a problem with the PKCS#12 file
     */
    PKCS12ReaderImpl(InputStream pkcs12is) throws PKCSParsingException, IOException    
    {        
        pkcs12 = new PKCS12(pkcs12is);
    }

    /**
     * Instantiates a new PKCS#12 reader containing an array of certificates which are used to validate the user's certificate
     * @param pkcs12is the PKCS#12 file
     * @param extraCertificates additional certificates searched for the user's CA chain
     * @throws PKCSParsingException if there is a problem with the PKCS#12 file
     * @throws IOException if there is a problem with the PKCS#12 file
     */
    PKCS12ReaderImpl(InputStream pkcs12is, X509Certificate[] extraCertificates) throws PKCSParsingException, IOException    
    {        
        pkcs12 = new PKCS12(pkcs12is);
        this.extraCertificates = extraCertificates;
    }

    /**
     * Reports the PKCS#12 reader type whatever the file holds.
     */
    @Override
    ReaderType getCredentialType()
    {
        return ReaderType.PKCS12_READER;
    }

    /**
     * Authentication is done in the read since the password must be known to decrypt the PKCS#12.
     */
    @Override
    void authenticate(User user, SecureStringBuffer password) throws UserBadPasswordException, CertificateException
    {                
    }

    /**
     * Imports the user's digital identity from a PKCS#12 formated file
     */
    @Override
    void read(User user, SecureStringBuffer password) throws CertificateException, UserFatalException, UserBadPasswordException
    {
        // Kept before any check, so the user stays recorded even when read fails.
        this.user = user;

        List keys = new ArrayList();
        List certs = new ArrayList();
        
        char[] charPassword=null;
        
        try
         {
            // A char copy is taken because the PKCS#12 API works on char arrays; the finally block
            // below wipes it on every path.
            charPassword = password.toCharArray();
           
            // The MAC check comes before decryption, so a wrong password gives
            // UserBadPasswordException and not a decryption error.
            if (!pkcs12.verify(charPassword))
                throw new UserBadPasswordException("Incorrect password.");
            
            pkcs12.decrypt(charPassword);
        }       
        catch (UserBadPasswordException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Any other parsing or decryption failure becomes fatal and keeps the library's
            // message.
            throw new UserFatalException(e.getMessage(),e);
        }
        finally {
			SecureUtils.wipe(charPassword);
			charPassword = null;
       	} 

        try
        {
            // The bags are read only after decryption, because encrypted safes give no bags before
            // that.
            collectBags(keys,certs);

            // Also covers a file with no authenticated safes, since collectBags then adds nothing.
            if (keys.size() == 0)
                throw new PKCSException("Did not find any keys.");

            // This also removes each matched certificate from certs, so the search below sees only
            // the file's other certificates plus the extras.
            KeyCertificatePair[] pairs = matchKeysToCertificates(keys,certs);
         
            if (extraCertificates != null)
                for (int i=0;i<extraCertificates.length;i++)
                    if (extraCertificates[i] != null)
                        certs.add(extraCertificates[i]);

            // The first key's certificate decides which CA is looked for; the loop at 244 then
            // makes every other pair share that issuer.
            X509Certificate first = pairs[0].certificate;            
            X509Certificate rootCert = null;
            X509Certificate selfIssuedCaCert = null;
            
            // A certificate is taken as the user's CA when its subject equals the user
            // certificate's issuer and it passes isValidCaCertificate. The search stops at the
            // first one that does.
            for (int i=0;i<certs.size() && rootCert == null;i++)
            {
                rootCert = (X509Certificate)certs.get(i);

                if (!first.getIssuerDN().equals(rootCert.getSubjectDN()))
                { 
                    rootCert = null;
                    continue;
                }

                // A self-issued CA is already the top of the chain, so no walk is needed and
                // selfIssuedCaCert stays null.
                if (rootCert.isSelfIssued())
                {
                    if (!isValidCaCertificate(rootCert))
                        rootCert = null;
                }
                else
                {
                    
                    if (!isValidCaCertificate(rootCert))
                        rootCert = null;
                    else
                    {
                        boolean foundSelfIssuer = false;
                        // For a CA that is not self-issued, the walk goes up by issuer name until
                        // it reaches a self-issued certificate.
                        Name lookFor = (Name)rootCert.getIssuerDN();
                        
                        while (foundSelfIssuer == false)
                        {
                            X509Certificate candidate = null;
                                                        
                            // Every certificate is scanned, so when several share the subject,
                            // candidate ends as the last match; the checks after the scan look
                            // only at that one.
                            for (int j=0;j<certs.size();j++)
                            {
                                X509Certificate tryThis = (X509Certificate)certs.get(j);
                         
                                if (tryThis.getSubjectDN().equals(lookFor))
                                {
                                    candidate = tryThis;
                                    
                                    // A self-signed match ends the walk and becomes the secondary
                                    // certificate. A self-issued match that is not self-signed is
                                    // only added to the graph.
                                    if (candidate.isSelfIssued())
                                    {
                                        if (candidate.isSelfSigned())
                                        {
                                            foundSelfIssuer = true;                
                                            selfIssuedCaCert = candidate;
                                        }                                        
                                         else
                                        {
                                            //                                                
                                            // just add it to the graph
                                            //                                                
                                            CertificateGraph.Graph().addCertificate(candidate);
                                        }
                                    }
                                }
                            }
                                                        
                            // No certificate with the wanted subject, or an invalid one, ends the
                            // read with a fatal error naming the chain problem.
                            if (candidate == null)
                                throw new UserFatalException("Unusable PKCS12 file: Could not find top-level root CA certificate.");
                            else if (!isValidCaCertificate(candidate))
                                throw new UserFatalException("Unusable PKCS12 file: Could not find valid top-level root CA certificate.");
                            else if (candidate.isSelfIssued())
                            {
                                // A self-issued candidate also ends the walk, even if it is not
                                // self-signed, when the scan found nothing self-signed.
                                if (foundSelfIssuer == false)
                                {
                                    foundSelfIssuer = true;
                                    selfIssuedCaCert = candidate;                                
                                }
                            }
                            else
                            {
                                // An intermediate is added to the graph and the walk moves on to
                                // its issuer. Example: user ← CA2 ← CA1 ← Root gives rootCert CA2,
                                // graph gets CA1, and selfIssuedCaCert is Root.
                                CertificateGraph.Graph().addCertificate(candidate);
                                lookFor = (Name)candidate.getIssuerDN();
                            }
                        }
                    }
                }
            }

            if (rootCert == null )
                throw new PKCSException("No valid CA certificate for this user");

            // Index 0 already fixed rootCert, so only pairs 1 and up are checked against its
            // subject.
            for (int i=1;i<pairs.length;i++)            
                if (pairs[i].certificate.getIssuerDN().equals(rootCert.getSubjectDN()) == false)
                    throw new PKCSException("User certificates are from different CAs.");                

            // The store is built from the same password buffer, which read does not wipe.
            store = new CredentialSet(password);

            for (int i=0;i<pairs.length;i++)
            {
                // Pairs keep key order, so entries follow the order in which keys were found in
                // the bags.
                KeyEntry keyInfo = new KeyEntry(pairs[i].privateKey,pairs[i].certificate);    
                store.addEntry(keyInfo);
            }
            // Named and indexed as the profile and CAPI readers name theirs: the key the store signs
            // with is the "Verification" key, the others "Encryption" keys, each the first of its stream.
            KeyEntry verification = store.getVerificationEntry();
            // Entries are read back by index 0..pairs.length-1, the same count added just above.
            for (int i=0;i<pairs.length;i++)
            {
                KeyEntry entry = (KeyEntry)store.getEntries().get(i);
                entry.getOtherData().setCdiName(entry == verification ? "Verification" : "Encryption");
                entry.getOtherData().setStreamIndex(new Integer(0));
            }

            // The primary certificate is the user's direct issuer. The secondary is the
            // self-signed root, which stays null when that issuer is itself self-issued.
            store.setPrimaryCertificate(rootCert);
            store.setSecondaryCertificate(selfIssuedCaCert);
        }             
        catch (UserFatalException e)
        {
            throw e;
        }    
        catch (Exception e)
        {
            // Only UserFatalException passes through unchanged; anything else, including the
            // PKCSExceptions thrown above, becomes "Invalid PKCS12 file".
            throw new UserFatalException("Invalid PKCS12 file",e);
        }        

        // Reached only when the whole read succeeded.
        setPassword(password); 
    }
        
    /**
     * Fills the two caller lists in bag order across all safes. Bag types other than key and
     * certificate bags are ignored.
     */
    private void collectBags(List keys, List certs)
    {
        AuthenticatedSafe[] aSafes = pkcs12.getAuthenticatedSafes();

        // A file with no safes leaves both lists empty.
        if (aSafes == null)
            return;
        
        for (int i=0;i<aSafes.length;i++)
        {
            SafeBag[] bags = aSafes[i].getSafeBags();
            
            for (int j=0;j<bags.length;j++)
            {
                ObjectID id = bags[j].getBagType();
                
                // Shrouded and plain key bags are both read through KeyBag.getPrivateKey, since
                // decrypt has already run.
                if (id.equals(ObjectID.pkcs12_pkcs8ShroudedKeyBag))
                    keys.add(((KeyBag)bags[j]).getPrivateKey());
                else if (id.equals(ObjectID.pkcs12_keyBag))
                    keys.add(((KeyBag)bags[j]).getPrivateKey());
                else if (id.equals(ObjectID.pkcs12_certBag))
                    certs.add(((CertificateBag)bags[j]).getCertificate());
            }                
        }                                   
    }

    /**
     * Returns one pair per key, in the same order as keys. A key that matches no certificate fails
     * the whole call.
     */
    private KeyCertificatePair[] matchKeysToCertificates(List keys, List certs) throws PKCSException
    {
        // The signature object is chosen again for each key and certificate attempt, from the
        // key's algorithm name.
        KeyCertificatePair[] pairs = new KeyCertificatePair[keys.size()];
        
        Signature challenge = null;
        byte[] challengeText = "fixed string for signing".getBytes();
        
        for (int i=0;i<keys.size();i++)
        {
            boolean foundCorrespondingCert = false;
            
            // Each key tries the remaining certificates in order and takes the first one whose
            // public key verifies its signature.
            for (int j=0;j<certs.size();j++)
            {
                X509Certificate cert = (X509Certificate)certs.get(j);
                PrivateKey key = (PrivateKey)keys.get(i); 
                
                try
                {          
                    // RSA, DSA and EC/ECDSA keys are tested with their SHA-1 signature algorithm.
                    // Any other algorithm skips every certificate, so the key ends unmatched.
                    String alg = key.getAlgorithm();
                    
                    if ("RSA".equalsIgnoreCase(alg))
                        challenge = AlgorithmID.SignatureAlgs.sha1WithRSAEncryption.getSignatureInstance();
                    else if ("DSA".equalsIgnoreCase(alg))
                        challenge = AlgorithmID.SignatureAlgs.dsaWithSHA1.getSignatureInstance();
                    else if ("EC".equalsIgnoreCase(alg)||"ECDSA".equalsIgnoreCase(alg))
                        challenge = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getSignatureInstance();
                    else
                        continue;
                    
                    // A key belongs to a certificate when a signature made with the key over the
                    // fixed bytes verifies under the certificate's public key.
                    challenge.initSign(key);
                    challenge.update(challengeText);
                    
                    byte[] signed = challenge.sign();
                    
                    challenge.initVerify(cert.getPublicKey());
                    challenge.update(challengeText);    
                                                               
                    if (challenge.verify(signed))
                    {
                        pairs[i] = new KeyCertificatePair(null);

                        // The key is re-wrapped from its encoding as an exportable confined key,
                        // carrying the certificate's key-usage extension.
                        ConfinedPrivateKey.Exportable confinedKey = 
                            ConfinedPrivateKey.getExportableInstance(
                                key.getEncoded(),
                                cert.getKeyUsageExtension());                        
                        
                        pairs[i].privateKey = confinedKey;
                        pairs[i].certificate = cert;

                        foundCorrespondingCert = true;

                        // Removing the match stops a second key from taking the same certificate.
                        // Because this is the caller's list, it also keeps user certificates out
                        // of the CA search.
                        certs.remove(j);
                        break;
                    }
                }                                    
                catch (Exception e)
                {
                }
          }

            if (foundCorrespondingCert == false)
                throw new PKCSException("Could not match keys to certificates.");
        }

        return pairs;
    }

    private boolean isValidCaCertificate(X509Certificate candidate)
    {
        // The CA test is delegated to the IAIK certificate check, with the v1-certificate setting
        // read from CertVerifier on each call.
        return iaik.x509.X509Certificate.isCertIssuingCaCert(candidate, CertVerifier.readForceV1CertsAsCAUsage());
    }

    /**
     * Key Management is not supported in PKCS#12. Error
     */
    @Override
     void manageKeys() throws UserKeyManagementException
    {
        // Always throws, so key management is never offered for a PKCS#12 credential.
        throw new UserKeyManagementException("The user's digital identity was read "+
                                                "from a PKCS12-based digital identity store; "+
                                                "digital identity management is not supported for "+
                                                "PKCS12-based digital identities");                                                                                                
    }
}
