package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationException;
import com.solrator.toolkit.exceptions.UnknownURLProtocolException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.revocation.ocsp.net.OCSPProtocolHandler;
import com.solrator.toolkit.x509.revocation.ocsp.net.OCSPProtocolHandlerFactory;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.RevokedInfo;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.UnknownInfo;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.x509.ocsp.extensions.AcceptableResponses;
import iaik.x509.ocsp.extensions.Nonce;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * The OCSPRevocationChecker is used to check the revocation status of certificates
 * using the OCSP protocol.  The OCSPRevocationChecker uses an
 * OCSPConfiguration which dictates its properties.
 *  The OCSPRevocationChecker will send an OCSP Request to the responder
 * defined in the OCSPConfiguration (unless AIA checking is enabled).
 * If AIA checking is enabled, the AIA Responder information will be tried before
 * the locally configured responder.
 *
 * The OCSPRevocationChecker implements RevocationChecker.
 *
 *  A reference to the supplied OCSPConfiguration is held in this object.
 * This means that if any properties within the OCSPConfiguration are modified,
 * the changes will be reflected on the behavior of this OCSPRevocationChecker without the need to re-instanciate the OCSPRevocationChecker.
 *
 * @see OCSPConfiguration
 * @see RevocationChecker
 * @see com.solrator.toolkit.x509.ValidationInfo
 *
 */
public class OCSPRevocationChecker implements RevocationChecker
{

	OCSPConfiguration configuration;
	ValidationInfo validationInfo;

	private static ObjectID ID_KP_OCSP_SIGNING = new ObjectID("1.3.6.1.5.5.7.3.9",
			"id-kp-ocspSigning");

	private static ObjectID ID_PKIX_OCSP_NOCHECK = new ObjectID("1.3.6.1.5.5.7.48.1.5",
			"id-pkix-ocsp-nocheck");

	/* The issuer certificate associated with this certificate */
	X509Certificate issuerCertificate;

	HashMap responseCache = new HashMap();

	RevocationManager revocationManager = null;

	private static final String signingAlgorithmLabel = "DBRGusingSHA512";

	private static final int NONCE_LENGTH = 16;

	private static final String PROVIDER_NAME = "Entrust";

	private KeyAndCertContainer keyAndCertContainer;

	private static ThreadLocal validatingChains = new ThreadLocal();

	protected static final int CLOCK_SKEW = 4000000;

	/**
	 * The constructor for the OCSP checker.
	 *
	 * @param configuration the OCSPConfiguration which this OCSPRevocationChecker will use; must not be null.
	 * @param keyAndCertContainer can return a private key that can be used for request signing and retrieve
	 *	certificate chains
	 * @param validationInfo a reference to the ValidationInfo; must not be null.
	 *
	 * @see ValidationInfo
	 * @see OCSPConfiguration
	 */
	public OCSPRevocationChecker(OCSPConfiguration configuration,
			KeyAndCertContainer keyAndCertContainer, ValidationInfo validationInfo)
	{
		if (configuration == null)
		{
			throw new IllegalArgumentException(
					"The OCSPConfiguration cannot be null");
		}

		if (validationInfo == null)
		{
			throw new IllegalArgumentException("ValidationInfo cannot be null");
		}

		this.configuration = configuration;
		this.keyAndCertContainer = keyAndCertContainer;
		this.validationInfo = validationInfo;
	}

	/**
	 * Checks the revocation status of each certificate in the array.
	 *
	 * It is assumed that the certificate array
	 * is in the following format :  cert[i] is signed by cert[i-1] (cert[1] will be signed by cert[0].
	 *
	 * In order for valid revocation checking to succeed, the following criteria must be met:
	 * There must be access to revocation information for each of the certificates being revocation
	 *  checked i.e. the OCSPConfiguration or AIA data must be accessible for every certificate being checked.
	 *
	 * If the certs array is null, nothing is checked.
	 *
	 * @throws CertificationException if there is a checking revocation error.
	 *
	 */
	public void check(X509Certificate[] certs) throws CertificationException
	{

		if (certs == null)
		{
			return;
		}
		for (int i = certs.length - 1; i >= 0; i--)
		{
			if (i > 0)
			{
				issuerCertificate = certs[i - 1];
			}
			check(certs[i], certs);
		}
	}

	/**
	 * Checks the revocation status of a single certificate with array of certificates.
	 *
	 * In order for valid revocation checking to succeed, there must be access to revocation
	 * information for the certificate being revocation checked i.e. the OCSPConfiguration
	 * or AIA data must be accessible.
	 *
	 * If the certs array is supplied, the certificates in it are used to find
	 * the issuer of the certificate.
	 *
	 * @throws CertificationException if there is a checking revocation error.
	 */
	public void check(X509Certificate cert, X509Certificate[] certs, int jCurrentChainPosition)
			throws CertificationException
	{

		/*
		 * If the current chain position is > 0, then there is an issuer
		 * certificate available which needs to be initialized before
		 * calling check().
		 */
		if (jCurrentChainPosition > 0 && certs != null
				&& jCurrentChainPosition < certs.length)
		{
			issuerCertificate = certs[jCurrentChainPosition - 1];
		}

		check(cert, certs);
	}

	/**
	 * Checks the revocation status of a single certificate.
	 *
	 * In order for valid revocation checking to succeed, there must be access to revocation
	 * information for the certificate being revocation checked i.e. the OCSPConfiguration
	 * or AIA data must be accessible.
	 *
	 * @throws CertificationException if there is a checking revocation error.
	 */
	public void check(X509Certificate cert) throws CertificationException
	{
		X509Certificate[] certs = null;
		check(cert, certs);

	}

	/**
	 * Checks the revocation status of a single certificate.
	 *
	 * In order for valid revocation checking to succeed, there must be access to revocation
	 * information for the certificate being revocation checked i.e. the OCSPConfiguration
	 * or AIA data must be accessible.
	 *
	 * If the certs array is supplied, the certificates in it are used to find
	 * the issuer of the certificate.
	 *
	 * @throws CertificationException if there is a checking revocation error.
	 */
	public void check(X509Certificate cert, X509Certificate[] certs) throws CertificationException
	{
		boolean bLocalCrlChecked = false;

		if (cert == null)
		{
			throw new CertificationException(
					"OCSRevocationChecker(): check() - The certificate being checked for revocation is null!");
		}

		URL locallyDefinedAccessLocation = configuration.getURLLocation();

		// Need to grab the local AccessLocation configuration.
		if (configuration.getAIAChecking() == false && locallyDefinedAccessLocation == null)
		{
			throw new CertificationException(
					"OCSRevocationChecker(): check() - AIA Revocation checking is not configured and "
							+ "no Locally configured accessLocation is specified.  "
							+ "OCSP Revocation checking cannot proceed with this configuration!");
		}

		if (configuration.getAIAChecking())
		{
			// Look at AIA location to determine where to send the OCSP request to

			GeneralNames aiaLocations = cert.getExtensionLocations(ObjectID.OCSP,
					AuthorityInfoAccess.oid);
			if (aiaLocations != null)
			{
				Enumeration e = aiaLocations.getNames();
				while (e.hasMoreElements())
				{
					URL currentLocation = null;

					currentLocation = OCSPConfiguration
							.convertAccessLocation((GeneralName) e.nextElement());

					// The OCSPConfiguration.convertAccessLocation() method will return a Null
					// object when the location cannot be used.
					if (null == currentLocation)
					{
						continue;
					}

					try
					{

						// Returns true if successful in processing the cert OCSP request.
						if (doProcessOCSP(cert, certs, currentLocation))
						{
							return;
						}
					}
					catch (CertificationException ce)
					{
						/*
						 * If the exception thrown is a REVOKE exception
						 * then throw it.  No need to check against the local configuration.
						 */
						if (ce instanceof RevocationException)
						{
							throw ce;
						}
						LOG
								.trace(
										"OCSPRevocationChecker(): check() - "
												+ "A problem occured when processing the OCSP Message: "
												+ ce.getMessage(), ce, TraceLevel.BASIC);
					}
					if (locallyDefinedAccessLocation != null
							&& locallyDefinedAccessLocation.equals(currentLocation))
					{
						bLocalCrlChecked = true;
					}

				}
			}
			else if (locallyDefinedAccessLocation == null)
			{
				throw new CertificationException(
						"OCSRevocationChecker(): check() - The Certificate does not contain an AIA extension that can be "
								+ "followed by this configuration "
								+ "and no local access location has been configured!");
			}
			else
			{
				LOG
						.trace(
								"OCSRevocationChecker(): check() - The Certificate does not contain an AIA extension that can be followed by this configuration",
								TraceLevel.FINER);
			}
		}

		// Fall back to the locally defined access location.
		if (locallyDefinedAccessLocation == null)
		{
			throw new CertificationException(
					"OCSRevocationChecker(): check() - No AccessLocation defined for this locally configured user.  OCSP Revocation cannot be checked!");
		}

		if (bLocalCrlChecked)
		{
			// this local access location has been checked by the AIA data first.
			throw new CertificationException(
					"OCSRevocationChecker(): check() - No need to check the locally defined Access Location, "
							+ "it has already been checked by the certificates AIA location");
		}

		// Check that the issuer is in the CA DN list of the local configuration, if one is set
		ArrayList cadnList = configuration.getCADNList();

		if (cadnList != null && cadnList.size() > 0)
		{
			boolean bFoundIssuerDN = false;
			for (int n = 0; n < cadnList.size(); n++)
			{
				if (cert.getIssuerDN().equals(cadnList.get(n)))
				{
					bFoundIssuerDN = true;
				}
			}
			if (bFoundIssuerDN == false)
			{
				throw new CertificationException("skipping local configuration "
						+ "because the following issuer DN " + cert.getIssuerDN() + " "
						+ "is not configured by this OCSPRevocationChecker");
			}
			else
			{
				doProcessOCSP(cert, certs, locallyDefinedAccessLocation);
			}
		}
		else
		{
			doProcessOCSP(cert, certs, locallyDefinedAccessLocation);
		}

	}

	/**
	 * Walks through the array of certificates and attempts to find the issuer.
	 * If no certificates are supplied it will use the certificate store to attempt to find it.
	 */
	private X509Certificate findIssuerCertificate(X509Certificate cert, X509Certificate[] certs)
	{
		X509Certificate issuerCert = null;

		if (null == cert)
		{
			return null;
		}

		if (cert.isSelfSigned())
		{
			return cert;
		}
		// Check the supplied certificates first
		if (certs != null)
		{
			for (int i = 0; i < certs.length; i++)
			{
				issuerCert = certs[i];
				if (cert.getIssuerDN().equals(issuerCert.getSubjectDN()))
				{
					if (X509Certificate.isIssuer(issuerCert, cert))
					{
						return issuerCert;
					}
				}
			}
			issuerCert = null;
		}
		if (null == issuerCert)
		{
			LOG
					.trace(
							"OCSPRevocationChecker: getValidIssuerCert(): The Certificate's issuer certificate was not found in the provided certificate chain; checking the certificate store",
							TraceLevel.FINEST);
			CertificateSet issuerCertSet = this.validationInfo.getCertificateStore().find(
					cert.getIssuerDN());

			X509Certificate[] issuerCertArray = null;
			int numberOfIssuerCertificates = 0;

			if (null != issuerCertSet)
			{
				issuerCertArray = issuerCertSet.getCertificates();
				numberOfIssuerCertificates = issuerCertArray.length;
			}

			boolean alreadyValidating = false;

			for (int count = 0; count < numberOfIssuerCertificates; ++count)
			{
				// Found an issuer certificate for this certificate.

				if (X509Certificate.isIssuer(issuerCertArray[count], cert))
				{

					// Chains already being validated on this thread, to avoid recursion
					List chains = (List) validatingChains.get();
					if (chains != null)
					{
						Iterator it = chains.iterator();
						while (it.hasNext())
						{
							X509Certificate[] chain = (X509Certificate[]) it.next();
							if (Arrays.equals(certs, chain))
							{
								alreadyValidating = true;
								break;
							}
						}
					}
					else
					{
						chains = new LinkedList();
						validatingChains.set(chains);
					}

					if (!alreadyValidating)
					{
						if (LOG.isFinerTraceEnabled())
						{
							LOG.trace("Found OCSP issuer certificate, attempting to validate");
						}

						chains.add(certs);
						try
						{
							if (LOG.isFinerTraceEnabled())
							{
								LOG
										.trace("  ********** NESTED OCSP ISSUER VALIDATION MESSAGES - START **********");
							}
							validationInfo.getCertificateStore().validate(
									issuerCertArray[count]);

							if (LOG.isFinerTraceEnabled())
							{
								LOG
										.trace("  ********** NESTED OCSP ISSUER VALIDATION MESSAGES - END   **********");
							}
						}
						catch (CertificationException e)
						{
							if (LOG.isFinerTraceEnabled())
							{
								LOG
										.trace("  ********** NESTED OCSP ISSUER VALIDATION MESSAGES - END   **********");
							}

							if (LOG.isFinerTraceEnabled())
							{
								LOG.trace("OCSP issuer certificate is not valid", e);
							}

							return null;
						}
						finally
						{
							chains.remove(certs);
						}
					}
					return issuerCertArray[count];
				}
			}
		}
		return null;
	} // end of getValidIssuerCert

	/**
	 * This method determines if the BasicResponse returned from the responder has a matching SingleResponse
	 * for the requested certificate.
	 *
	 * @param cert the certificate in question
	 * @param issuer  the issuer of the certificate(cert)
	 * @param basicResp the BasicResponse received from the responder
	 * @return returns SingleResponse matching the certificate in question if present in the BasicResponse.
	 *  returns Null otherwise
	 * @throws OCSPException if no matching SingleResponse can be obtained
	 */
	SingleResponse findSingleResponse(X509Certificate cert, X509Certificate issuer,
			BasicOCSPResponse basicResp) throws OCSPException
	{
		if (cert == null || basicResp == null)
		{
			return null;
		}

		return basicResp.getSingleResponse(cert, issuer);
	}

	/**
	 * This method checks if the certificate which signed the OCSP response
	 * is itself revoked.
	 * @param responderCerts the authorized certificates which verified the response
	 * @param cert the certificate in question
	 * @param certs the certificate chain supplied for the certificate in question
	 * @return true if the revocation checking told it's not revoked, false otherwise
	 *
	 */
	boolean checkSignerRevocation(X509Certificate[] responderCerts, X509Certificate cert,
			X509Certificate[] certs) throws CertificationException
	{
		LOG
				.trace(
						"OCSPRevocationChecker: checkSignerRevocation() -  Checking revocation of the certificate which signed the OCSP response!",
						TraceLevel.FINER);

		if (responderCerts == null)
		{
			LOG
					.trace(
							"OCSPRevocationChecker: checkResponderCertRevocation() -  Cannot check revocation of the certificate which signed the OCSP response because the certificate(s) are null!",
							TraceLevel.FINER);
			return false;
		}

		CertificationException ce = null;
		RevocationException revoke = null;

		// This stack is used to trap circular certificate chains which would result in
		// an infinite loop when the chain is processed for revocation.
		ArrayList stack = this.validationInfo.getRevocationManager().getResponderCheckStack();

		for (int j = 0; j < responderCerts.length; j++)
		{
			if (responderCerts[j].equals(cert))
			{
				// The responder certificate and the certificate which the responder certificate is checking
				// are both the same.  This can be treated as a trusted certificate.
				stack.clear();
				LOG
						.trace(
								"OCSPRevocationChecker: checkResponderCertRevocation() - The certificate which signed the OCSP response matches certificate whose revocation has been requested.  Certificate has been authorized",
								TraceLevel.FINER);
				return true;
			}

			// Check the authorized certificate list for circular references
			if ((stack.contains(responderCerts[j])))
			{
				stack.clear();
				throw new CertificationException(
						"OCSPRevocationChecker: checkResponderCertRevocation() - Loop detected when trying to check revocation of the certificate which signed the OCSP response.");
			}

			stack.add(responderCerts[j]);

			//	Need to check that the certificate has not expired
			try
			{
				responderCerts[j].checkValidity();
			}
			catch (CertificateExpiredException cee)
			{
				LOG
						.trace(
								"OCSPRevocationChecker: checkResponderCertRevocation() - Revocation check of the certificate which signed the OCSP response failed! CertificateExpiredException was thrown with the following message: "
										+ cee.getMessage(), cee, TraceLevel.FINE);

				stack.clear();
				ce = new CertificationException(
						"The certificate which signed the OCSP response has expired: "
								+ cee.getMessage(), cee);
				continue;
			}
			catch (CertificateNotYetValidException cnyv)
			{
				LOG
						.trace(
								"OCSPRevocationChecker: checkResponderCertRevocation() - Revocation check of the certificate which signed the OCSP response signer "
										+ "failed! CertificateNotYetValidException thrown with the following message: "
										+ cnyv.getMessage(), cnyv, TraceLevel.FINE);
				stack.clear();
				ce = new CertificationException(
						"The certificate which signed the OCSP response is not yet valid: "
								+ cnyv.getMessage(), cnyv);
				continue;
			}

			// A responder certificate carrying the id-pkix-ocsp-nocheck
			// extension needs no further revocation checking.
			try
			{
				Object extension = responderCerts[j].getExtension(ID_PKIX_OCSP_NOCHECK);
				if (extension != null)
				{
					stack.clear();
					LOG
							.trace(
									"OCSPRevocationChecker: checkResponderCertRevocation() - Revocation check of the certificate which signed the OCSP response successful! "
											+ "Extended Key usage of the certificate which signed the OCSP response contains the id-pkix-ocsp-nocheck object id!",
									TraceLevel.FINEST);
					return true;
				}
				else
				{
					LOG
							.trace(
									"OCSPRevocationChecker: checkResponderCertRevocation() - The certificate which signed the OCSP response does not contain the id-pkix-ocsp-nocheck extension!",
									TraceLevel.FINEST);
				}
			}
			catch (X509ExtensionInitException xeie)
			{
				LOG
						.trace(
								"OCSPRevocationChecker: checkResponderCertRevocation(): Could not read the id-pkix-ocsp-nocheck extension properly.",
								xeie, TraceLevel.FINEST);
			}
			catch (Exception e)
			{
				LOG
						.trace(
								"OCSPRevocationChecker: checkResponderCertRevocation():  Unable to extract the id-pkix-ocsp-nocheck extension from the certificate: "
										+ e.getMessage(), e, TraceLevel.FINER);
			}

			// Now check if the certificate has been revoked using the
			// local revocation configuration.

			RevocationManager revocationManager = null;

			try
			{
				revocationManager = this.validationInfo.getRevocationManager();

				if (null != revocationManager)
				{
					LOG
							.trace(
									"OCSPRevocationChecker: checkResponderCertRevocation() - Using local Revocation configuration to try and find revocation information for the certificate which signed the OCSP response.",
									TraceLevel.FINEST);

					revocationManager.check(responderCerts[j], certs, 0);

					LOG
							.trace(
									"OCSPRevocationChecker: checkResponderCertRevocation() - Revocation check of signer successful!  "
											+ "Local revocation configuration was used to find revocation status of the certificate which signed the OCSP response",
									TraceLevel.FINEST);

					return true;
				}
			}
			catch (RevocationException re)
			{
				LOG
						.trace(
								"OCSPRevocationChecker: checkResponderCertRevocation() -  The OCSP responder Certificate with DN "
										+ re.getCertificate().getSubjectDN() + " is revoked! ",
								TraceLevel.FINER);
				revoke = re;
			}
			catch (CertificationException be)
			{
				LOG
						.trace(
								"OCSPRevocationChecker: checkResponderCertRevocation() -  Exception thrown when checking revocation of the certificate which signed the OCSP response: "
										+ be.getMessage(), TraceLevel.FINER);
				ce = be;
			}

		}
		stack.clear();
		LOG
				.trace(
						"OCSPRevocationChecker: checkResponderCertRevocation() -  Revocation check of all authorized responder certificates failed!",
						TraceLevel.FINEST);

		if (revoke != null)
		{
			throw revoke;
		}
		else if (ce != null)
		{
			throw ce;
		}
		return false;
	}

	OCSPRequest generateOCSPRequest(X509Certificate cert, X509Certificate issuerCert, Nonce genNonce)
			throws OCSPException, X509ExtensionException, NoSuchAlgorithmException,
			InvalidKeyException
	{
		if (cert == null)
		{
			throw new OCSPException(
					"OCSPRevocationChecker: generateOCSPRequest() - "
							+ "The OCSP Request could not be generated because the target certificate was not supplied!");
		}

		if (this.configuration.getSignRequest() && this.keyAndCertContainer == null)
		{
			throw new OCSPException(
					"OCSPRevocationChecker: generateOCSPRequest() - "
							+ "This OCSPConfiguration is configured to sign OCSP requests, but no signing information is available!");
		}

		OCSPRequest request = new OCSPRequest();

		if (this.configuration.getSignRequest() || this.configuration.getIncludeRequestorName())
		{
			X509Certificate verificationCert = null;
			try
			{
				if (null != this.keyAndCertContainer)
				{
					verificationCert = this.keyAndCertContainer.getVerificationCertificate();
					if (verificationCert != null)
					{
						final GeneralName requestorName = new GeneralName(GeneralName.directoryName,
								this.keyAndCertContainer.getVerificationCertificate()
										.getSubjectDN());
						request.setRequestorName(requestorName);
					}
					else
					{
						LOG
								.trace(
										"OCSPRevocationChecker: generateOCSPRequest() - "
												+ "The supplied KeyAndCertContainer does not include a verification certificate which can be used to generate the Requestor Name!  "
												+ "No Requestor Name can be included in the OCSP request!",
										TraceLevel.FINER);
					}
				}
				else
				{
					LOG
							.trace(
									"OCSPRevocationChecker: generateOCSPRequest() - "
											+ "No Key material has been supplied which can be used to generate a requestor Name!  No Requestor Name will be included in the OCSP request!",
									TraceLevel.FINER);
				}

			}
			catch (UserNotLoggedInException e)
			{
				LOG
						.trace(
								"OCSPRevocationChecker: generateOCSPRequest() - "
										+ "The User is Not Logged in, so it was impossible to get access to the verification certificate which is used to generate the Requestor Name!   "
										+ "No Requestor Name will be included in the OCSP request!",
								e, TraceLevel.FINE);
			}
			catch (IllegalArgumentException e)
			{
				LOG
						.trace(
								"OCSPRevocationChecker: generateOCSPRequest() - "
										+ "An IllegalArgumentException was thrown when trying to include the requestor Name.  No requestor name will be included!",
								e, TraceLevel.FINE);
			}

		}

		if (genNonce != null)
		{
			request.addExtension(genNonce);
		}

		if (this.configuration.getIncludeAcceptableResponses())
		{
			try
			{
				AcceptableResponses acceptableResponses = new AcceptableResponses();
				ObjectID[] acceptableTypes = new ObjectID[1];
				acceptableTypes[0] = BasicOCSPResponse.responseType;
				acceptableResponses.setAcceptableResponseTypes(acceptableTypes);
				request.addExtension(acceptableResponses);
			}
			catch (X509ExtensionException xee)
			{
				LOG
						.trace(
								"OCSPRevocationChecker: generateOCSPRequest() - The AcceptableResponseTypes extension could not be added to the request: "
										+ xee.getMessage(), xee, TraceLevel.FINEST);
			}
		}

		CertID cs = null;
		try
		{
			cs = new CertID(this.configuration.getCertIDHashAlgorithm(), issuerCert, cert
					.getSerialNumber());
		}
		catch (NoSuchAlgorithmException nae)
		{
			throw new NoSuchAlgorithmException("The Certificate ID could not be created because the "
					+ "algorithm " + this.configuration.getCertIDHashAlgorithm()
					+ " was not defined: " + nae.getMessage());
		}
		catch (IllegalArgumentException ie)
		{
			throw new OCSPException("The Certificate ID could not be created because "
					+ "the issuer certificate " + cert.getIssuerDN() + " could not be found! "
					+ ie.getMessage());
		}
		final Request r = new Request(cs);

		Request[] requestList = new Request[1];
		requestList[0] = r;

		request.setRequestList(requestList);

		try
		{
			if (this.configuration.getSignRequest() && this.keyAndCertContainer != null
					&& this.keyAndCertContainer.getSigningKey() != null)
			{
				/*
				 * Note: the include certificates option does not refer to the signer certificate.
				 * It specifies any additional certificates which should be included in order to
				 * help verification if possible.
				 */
				final X509Certificate[] includeCerts = findSignerCertChain(
						this.keyAndCertContainer, this.configuration
								.getIncludeVerificationChain());

				if (includeCerts != null)
				{
					request.setCertificates(includeCerts);
				}
				else if (this.configuration.getIncludeVerificationChain() != 2)
				{
					LOG
							.trace(
									"OCSPRevocationChecker: generateOCSPRequest() - Could not include certificates because they were not available!",
									TraceLevel.FINE);
				}
				request.sign(this.configuration.getSigningAlgorithm(),
						this.keyAndCertContainer.getSigningKey(), PROVIDER_NAME);
			}
		}
		catch (InvalidKeyException e)
		{
			throw new InvalidKeyException("InvalidKeyException encountered when signing the OCSP Request: "
					+ e.getMessage());
		}
		catch (UserNotLoggedInException e)
		{
			throw new InvalidKeyException("UserNotLoggedInException encountered when signing the OCSP Request.  "
					+ "Cannot access the private signing key material: " + e.getMessage());
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new InvalidKeyException("NoSuchAlgorithmException encountered when signing the OCSP Request: "
					+ e.getMessage());
		}
		catch (OCSPException e)
		{
			throw e;
		}

		return request;
	}

	private X509Certificate[] findSignerCertChain(KeyAndCertContainer keyAndCertContainer,
			int includeVerificationChain) throws OCSPException
	{
		if (null == keyAndCertContainer)
		{
			LOG.trace("OCSPRevocationChecker(): findSignerCertChain() - "
					+ "The supplied key material is null!", TraceLevel.FINE);
			return null;
		}

		final ArrayList certList = new ArrayList();

		try
		{
			switch (includeVerificationChain)
			{
			// include only the verification certificate
			case 0:
				LOG
						.trace(
								"OCSPRevocationChecker: findSignerCertChain() - Will try to include verification certificate in OCSP request",
								TraceLevel.FINER);

				if (keyAndCertContainer.getVerificationCertificate() != null)
				{
					certList.add(keyAndCertContainer.getVerificationCertificate());
				}
				else
				{
					throw new OCSPException(
							"OCSPRevocationChecker(): findSignerCertChain() - "
									+ "Error:  No verification certificate found in supplied key container!");
				}
				break;

			// include the verification certificate and its CA chain
			case 1:
				LOG
						.trace(
								"OCSPRevocationChecker: findSignerCertChain() - Will try to including full verification certificate chain in OCSP request",
								TraceLevel.FINER);

				if (keyAndCertContainer.getVerificationCertificate() != null)
				{
					certList.add(keyAndCertContainer.getVerificationCertificate());

					final X509Certificate[] chain = keyAndCertContainer.getCaCertificateChain();

					if (chain != null)
					{
						for (int i = 0; i < chain.length; i++)
						{
							certList.add(chain[i]);
						}
					}
					else
					{
						LOG
								.trace(
										"OCSPRevocationChecker(): findSignerCertChain() - Warning:  No CA certificate chain available, cannot add to OCSP request!",
										TraceLevel.FINER);
					}
				}
				else
				{
					throw new OCSPException(
							"OCSPRevocationChecker(): findSignerCertChain() - "
									+ "Error:  No verification certificate found in supplied key container!");
				}
				break;

			// include no certificates
			case 2:
				LOG.trace(
						"OCSPRevocationChecker: findSignerCertChain() - No signer certificates will be included in OCSP request",
						TraceLevel.FINER);
				return null;

			default:
				break;
			}
		}
		catch (UserNotLoggedInException e)
		{
			LOG.trace("OCSPRevocationChecker(): findSignerCertChain() - "
					+ "Cannot get any certificates, user not logged in!", e, TraceLevel.FINER);
			return null;
		}
		catch (UserFatalException e)
		{
			LOG.trace("OCSPRevocationChecker(): findSignerCertChain() - "
					+ "Cannot build verification chain, only verification certificate will be returned", e,
					TraceLevel.FINER);
		}

		return (X509Certificate[]) certList.toArray(new X509Certificate[0]);
	}

	private static int requestFileIndex = 0;

	private static final int MAX_REQUEST_FILE_INDEX = 1000;

	OCSPResponse sendOCSPRequest(OCSPRequest request, URL url)
			throws com.solrator.toolkit.exceptions.UnknownURLProtocolException, IOException,
			InterruptedException, OCSPException

	{

		int responseInStatus = 0;
		OCSPResponse ocspResponse = null;

		// Dump the request to a file when finest tracing is enabled
		if (LOG.isFinestTraceEnabled())
		{
			requestFileIndex++;
			FileOutputStream requestOut = new FileOutputStream("ocspRequest" + requestFileIndex + ".bin");
			try
			{
				request.writeTo(requestOut);
			}
			finally
			{
				requestOut.close();
			}
		}

		// Get protocol handler for the class
		OCSPProtocolHandler protocolHandler = null;

		try
		{
			protocolHandler = OCSPProtocolHandlerFactory.getOCSPProtocolHandler(url,
					this.configuration);
		}
		catch (UnknownURLProtocolException ue)
		{
			throw new UnknownURLProtocolException(
					"An Unknown protocol has been specified in the OCSP Access Location: " + url);
		}

		protocolHandler.setConnectTimeout(this.configuration.getConnectTimeout());
		protocolHandler.setReadTimeout(this.configuration.getReadTimeout());

		try
		{
			LOG
					.trace(
							"OCSPRevocationChecker: sendOCSPRequest() - Sending OCSP request to " + protocolHandler.getResponderURL(),
							TraceLevel.BASIC);
			// Send the OCSP Request
			responseInStatus = protocolHandler.sendRequest(request);
		}
		catch (UnknownResponseException e)
		{
			throw new UnknownResponseException(
					"An unknown Response Exception was thrown while sending the OCSP Request: " + e.getMessage(), e.getResponseType(),
					e.getUnknownResponse());
		}
		catch (IOException e)
		{
			if (e instanceof SocketTimeoutException)
			{
				throw new SocketTimeoutException("The Connection timed out with the following message: "
						+ e.getMessage());
			}
			throw new IOException("An IOException was encountered while sending the OCSP Request: "
					+ e.getMessage());

		}
		catch (InterruptedException e)
		{
			throw new InterruptedException("An InterruptedException was thrown while sending the OCSP Request: "
					+ e.getMessage());
		}
		catch (CodingException e)
		{
			LOG
					.trace(
							"A CodingException was thrown while sending the OCSP Request: "
									+ e.getMessage(), e, TraceLevel.FINEST);
		}

		if (responseInStatus != protocolHandler.getSuccessCode())
		{
			LOG.trace("OCSPRevocationChecker: sendOCSPRequest() - Error connecting to " + url
					+ ":" + protocolHandler.getResponseMessage(), TraceLevel.BASIC);
		}
		else
		{
			// Save the response
			LOG.trace("OCSPRevocationChecker: sendOCSPRequest() - Received response from "
					+ protocolHandler.getResponderURL(), TraceLevel.BASIC);
			ocspResponse = protocolHandler.getOCSPResponse();
		}

		if (ocspResponse == null)
		{
			throw new OCSPException("The Response received from the server is null");
		}

		if (LOG.isFinestTraceEnabled())
		{
			FileOutputStream responseOut = new FileOutputStream("ocspResponse" + requestFileIndex + ".bin");
			try
			{
				ocspResponse.writeTo(responseOut);
			}
			finally
			{
				responseOut.close();
			}

			if (requestFileIndex == MAX_REQUEST_FILE_INDEX)
			{
				requestFileIndex = 0;
			}
		}

		return ocspResponse;

	}

	boolean matchesRequest(SingleResponse sresp, Request request)
	{
		if (sresp == null || request == null)
		{
			return false;
		}
		// The response matches the request when
		// Response.SingleResponse.getCertID().equals(Request.getCertID())

		if (sresp.getCertID().equals(request.getCertID()))
		{
			return true;
		}
		return false;
	}

	/**
	 *
	 * This method ensures that the ThisUpdate time is valid.
	 * <pre><code>
	 *  If thisUpdateTime is null
	 *     -	return false
	 *  If thisUpdateTime (less the allowed clock skew) is in the future
	 *     -	return false
	 *  Else
	 *     return true
	 * </code></pre>
	 * @param sresp the SingleResponse received from the responder
	 * @return true if the ThisUpdate time is valid, false otherwise
	 */
	boolean checkThisUpdateTime(SingleResponse sresp)
	{
		if (sresp == null)
		{
			return false;
		}

		final Date thisUpdate = sresp.getThisUpdate();

		if (thisUpdate == null)
		{
			LOG.trace("OCSPRevocationChecker: checkThisUpdateTime() - The ThisUpdateTime field"
					+ " in the Single Response is null.  "
					+ "The OCSP response cannot be accepted!", TraceLevel.BASIC);
			return false;
		}

		LOG.trace("OCSPRevocationChecker: checkThisUpdateTime() -  ThisUpdateTime is "
				+ thisUpdate, TraceLevel.FINEST);

		final long now = (new Date()).getTime();

		// If thisUpdate time is in the past, then response is valid
		// If thisUpdate time is in the future, then response is invalid
		if (thisUpdate.getTime() - CLOCK_SKEW < now)
		{
			return true;
		}
		return false;
	}

	/**
	 * This method ensures that the NextUpdate time is valid.
	 * <pre><code>
	 *  If no NextUpdateTime is available
	 *     -	return null
	 *  If nextUpdateTime (plus the allowed clock skew) is in the past
	 *     -return false
	 *  Else
	 *    return true
	 * </code><pre>
	 *
	 * @param sresp the SingleResponse from the responder
	 * @return true if the NextUpdate time is valid, false otherwise, or null if not present
	 */
	Boolean checkNextUpdateTime(SingleResponse sresp)
	{
		if (sresp == null)
		{
			return new Boolean(false);
		}

		final Date nextUpdate = sresp.getNextUpdate();
		if (nextUpdate == null)
		{
			return null;
		}

		LOG.trace("OCSPRevocationChecker: checkNextUpdateTime() -  NextUpdateTime is "
				+ nextUpdate, TraceLevel.FINEST);

		final long now = (new Date()).getTime();

		// If nextUpdate time is in the past, then response is invalid
		// If nextUpdate time is in the future, then response is valid
		if (nextUpdate.getTime() + CLOCK_SKEW > now)
		{
			return new Boolean(true);
		}
		return new Boolean(false);
	}

	/**
	 * This method ensures that 1 or more of the certificates in the OCSP response are
	 * authorized to return status for a certificate.
	 *
	 * <pre><code>
	 * if 1 or more of the certs match a locally configured responder certificate
	 * or
	 * if 1 or more of the certs match the supplied issuer certificate
	 * or
	 * if any certs from the OCSP response are signed by the issuer of the cert and they
	 * have the ocspSigning extended key usage (OID 1.3.6.1.5.5.7.3.9) set
	 *
	 *  then the SingleResponse will be authorized,  if not authorized the method will return null
	 * </code></pre>
	 */

	X509Certificate[] checkCertificateAuthorization(X509Certificate[] responseCertChain,
			X509Certificate requestCert, X509Certificate certificateWhoseStatusHasBeenRequested)
	{
		// check to ensure that certs were returned
		if (responseCertChain == null)
		{
			return null;
		}

		final ArrayList responderCerts = configuration.getResponderCertificateList();
		CertificateSet certSet = null;
		try
		{
			certSet = new CertificateSet();
		}
		catch (ClassNotFoundException cnfe)
		{
			LOG
					.trace(
							"OCSPRevocationChecker: checkCertificateAuthorization() - ClassNotFoundException thrown: "
									+ cnfe.getMessage());
			return null;
		}
		if (responderCerts != null && responderCerts.size() > 0)
		{
			for (int i = 0; i < responderCerts.size(); i++)
			{
				for (int j = 0; j < responseCertChain.length; j++)
				{
					if (responseCertChain[j].equals(responderCerts.get(i)))
					{
						certSet.addElement(responseCertChain[j]);
					}

				}
			}
		}

		for (int i = 0; i < responseCertChain.length; i++)
		{
			if (certificateWhoseStatusHasBeenRequested.equals(responseCertChain[i]))
			{
				certSet.addElement(responseCertChain[i]);
				break;
			}
		}

		ExtendedKeyUsage extKeyUsage = null;

		for (int jCounter = 0; jCounter < responseCertChain.length; jCounter++)
		{
			extKeyUsage = null;
			//Ensure that the OCSPSigning bit is set
			try
			{
				extKeyUsage = (ExtendedKeyUsage) responseCertChain[jCounter]
						.getExtension(ExtendedKeyUsage.oid);

				ObjectID ext_OID[] = extKeyUsage.getKeyPurposeIDs();

				for (int i = 0; i < ext_OID.length; i++)
				{
					if (ext_OID[i].equals(ID_KP_OCSP_SIGNING))
					{
						// Check that the responder certificate has the same issuer as the cert
						if (responseCertChain[jCounter].getIssuerDN().equals(
								requestCert.getIssuerDN()))
						{
							// Need to verify the signature
							if (X509Certificate.isIssuer(certificateWhoseStatusHasBeenRequested,
									responseCertChain[jCounter]))
							{
								certSet.addElement(responseCertChain[jCounter]);
							}
						}
					}
				}

			}
			catch (Exception e)
			{
				LOG
						.trace(
								"OCSPRevocationChecker: checkCertificateAuthorization() - Unable to extract ExtendedKeyUsage from the certificate: "
										+ e.getMessage(), e, TraceLevel.BASIC);
				continue;
			}
		}

		if (certSet.size() == 0)
		{

			LOG.trace("OCSPRevocationChecker: checkCertificateAuthorization() - "
					+ "The OCSP Response signer certificate could not be authorized.  "
					+ "The OCSP Responders signer certificate may need to be locally configured.", TraceLevel.FINEST);

			return null;
		}
		return certSet.getCertificates();
	}

	/**
	 *  the OCSP operation consists of building a request, sending it to the OCSP responder,
	 *	getting the response and then evaluating it.
	 * @param cert the certificate which is to be status checked
	 * @param certs the certificate chain supplied for the certificate, used to find its issuer
	 * @param url the URL to which the OCSP request is  going to be sent
	 * @return true if certificate is not revoked, false otherwise
	 * @throws CertificationException
	 */
	boolean doProcessOCSP(X509Certificate cert, X509Certificate certs[], URL url)
			throws com.solrator.toolkit.exceptions.CertificationException
	{
		boolean certificateIsNotRevoked = false;

		if (cert == null)
		{
			throw new CertificationException("No Certificate was supplied for revocation checking.");
		}

		SingleResponse sresp = null;
		OCSPResponse response = null;
		BasicOCSPResponse bresp = null;
		Nonce nonce = null;
		Exception signerStatusFailure = null;
		/* first, check cache */
		if (!this.configuration.getUseNonce())
		{
			sresp = checkCache(cert);
		}

		X509Certificate[] responderCerts = null;

		if (sresp == null)
		{
			X509Certificate issuerCert = findIssuerCertificate(cert, certs);
			if (issuerCert == null)
			{
				throw new CertificationException(
						"Could not find Issuer of the certificate being checked for revocation: "
								+ cert.getSubjectDN());
			}
			OCSPRequest request = null;
			boolean success = false;
			/* Build request */
			try
			{
				if (this.configuration.getUseNonce())
				{
					nonce = createNonce();
				}
				request = generateOCSPRequest(cert, issuerCert, nonce);

				response = null;
			}
			catch (InvalidKeyException ike)
			{
				throw new CertificationException(
						"Caught an InvalidKeyException when generating the OCSPRequest.  "
								+ "The Exception contained the following message: "
								+ ike.getMessage());
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new CertificationException(
						"Caught a NoSuchAlgorithmException when generating the OCSPRequest.  "
								+ "The Exception contained the following message: "
								+ e.getMessage());
			}
			catch (X509ExtensionException e)
			{
				throw new CertificationException(
						"Caught a X509ExtensionException when generating the OCSPRequest.  "
								+ "The Exception contained the following message: "
								+ e.getMessage());
			}
			catch (OCSPException e)
			{
				throw new CertificationException(
						"Caught an OCSPException when generating the OCSPRequest.  "
								+ "The Exception contained the following message: "
								+ e.getMessage());
			}

			try
			{
				// Send request to OCSP server
				response = sendOCSPRequest(request, url);
				// sendOCSPRequest will throw the appropriate exceptions at this point
				// If the reponese is not valid.
				int jRetries = this.configuration.getRetries();
				do
				{
					switch (response.getResponseStatus())
					{

					// The response was successful
					case 0:
						// The response is an instance of a BasicOCSPResponse.
						bresp = (BasicOCSPResponse) response.getResponse();
						jRetries = 0;
						success = true;
						LOG
								.trace(
										"OCSPRevocationChecker(): doProcessOCSP() - The responder sent an OCSP Response type of Successful."
												+ "  Response will now be processed.",
										TraceLevel.BASIC);
						break;

					// The request sent was invalid.
					case 1:
						LOG
								.trace(
										"OCSPRevocationChecker(): doProcessOCSP() - The responder sent an OCSP Response type of malformedRequest."
												+ "  Request will be attempted "
												+ jRetries + " more times", TraceLevel.BASIC);
						break;

					// The OCSP Responder encountered an internal error.
					case 2:
						LOG
								.trace(
										"OCSPRevocationChecker(): doProcessOCSP() - The responder sent an OCSP Response type of internalError."
												+ "  Request will be attempted "
												+ jRetries + " more times", TraceLevel.BASIC);
						break;

					// The OCSP responder asked for the request to be sent again later.
					case 3:
						LOG
								.trace(
										"OCSPRevocationChecker(): doProcessOCSP() - The responder sent an OCSP Response type of tryLater."
												+ "  Request will be attempted "
												+ jRetries + " more times", TraceLevel.BASIC);
						break;

					//  The OCSP Request needs to be signed
					case 5:
						throw new CertificationException(
								"The Responder has send a Response status of 'Signature "
										+ "Required' - The OCSP Request needs to be "
										+ "signed.  Make sure the OCSPConfiguration in use is "
										+ "configured for signing for this OCSP Responder");

					// The requestor is not authorized for the type of OCSP request being sent
					case 6:
						throw new CertificationException(
								"The Responder has sent a Response status of 'Unauthorized' - This "
										+ "means that either the requestor name was excluded from the request "
										+ "or the requestor name was included in the request but the OCSP responder is not "
										+ "permitted to respond to requests from this requestor");

					default:
						break;
					}
					// If the reponse is not OK then re-sent the request
					if (jRetries > 0)
					{
						response = sendOCSPRequest(request, url);
					}
					jRetries--;

				}
				while (!success && jRetries >= 0);

			}
			catch (Exception e)
			{
				throw new CertificationException(
						"OCSPRevocationChecker(): doProcessOCSP() - The following error "
								+ "occured when sending the OCSPRequest: " + e.getMessage());
			}
			if (success == false)
			{
				throw new CertificationException(
						"The OCSPResponseStatus has not returned a successful response after "
								+ this.configuration.getRetries() + " retries."
								+ "  Revocation status cannot be determined at this time.");
			}
			if (bresp == null)
			{
				throw new CertificationException(
						"The OCSP response did not contain an id-pkix-ocsp-basic responce "
								+ "that could be validated");
			}

			// Get a singleResponse, and check the serial numbers of the cert in question
			// And the certificate id inside the single response.
			// If successful, the SingleResponse will be returned
			SingleResponse singleResponses[] = bresp.getSingleResponses();
			if (singleResponses != null)
			{
				if (singleResponses.length != 1)
				{
					LOG
							.trace(
									"OCSPRevocationChecker(): doProcessOCSP() - More than 1 singleResponse was contained in the BasicResponse."
											+ "  Only the first request matching the certificate in question "
											+ "will be processed. ", TraceLevel.BASIC);
				}
			}

			try
			{
				// find single response matching the certificate and its issuer
				sresp = findSingleResponse(cert, issuerCert, bresp);
			}
			catch (OCSPException oe)
			{
				throw new CertificationException(
						"The OCSP response returned does not match the certificate "
								+ "whos status has been requested: " + oe.getMessage());
			}
			if (!checkThisUpdateTime(sresp))
			{
				throw new CertificationException(
						"The Single Response was updated at a future date.  "
								+ "The reponse cannot be trusted. Check the system time on the current machine.");
			}

			Boolean nextUpdateValid = checkNextUpdateTime(sresp);
			if (nextUpdateValid != null)
			{
				if (nextUpdateValid.booleanValue() == false)
				{
					throw new CertificationException(
							"The Next Update Time indicates that the response should "
									+ "already have been updated!  The reponse cannot be trusted.");
				}
				else if (!this.configuration.getUseNonce())
				{
					responseCache.put(cert, sresp);
				}
			}
			else
			{
				LOG
						.trace(
								"OCSPRevocationChecker(): doProcessOCSP() -  No NextUpdateTime was specified in the OCSP response",
								TraceLevel.FINEST);
			}
			LOG
					.trace(
							"OCSPRevocationChecker(): doProcessOCSP() - "
									+ "ThisUpdate and NextUpdate times are valid in the OCSP response",
							TraceLevel.BASIC);

			try
			{
				responderCerts = checkResponseValid(bresp, cert, issuerCert);

				if (responderCerts == null || responderCerts.length == 0)
				{
					throw new CertificationException(
							"No authorized OCSP responder certificate could be found for the OCSP response!  The response cannot be validated!");
				}

			}
			catch (Exception e)
			{
				responseCache.remove(cert);
				throw new CertificationException(
						"An Exception was thrown when trying to validate the OCSP response: "
								+ e.getMessage());
			}
			try
			{
				// Verify that the certificate which signed the OCSP Response is not revoked.
				if (!checkSignerRevocation(responderCerts, cert, certs))
				{
					// The revocation status of the signer could not be determined; flag a failure

					signerStatusFailure = new CertificationException(
							"The revocation status of the certificate which signed"
									+ " the OCSP response could not be determined");
				}

			}
			catch (RevocationException re)
			{
				LOG
						.trace(
								"OCSPRevocationChecker(): doProcessOCSP() - The OCSP Responder Certificate "
										+ "was revoked and contained the following data: "
										+ re.getMessage(), TraceLevel.BASIC);

				signerStatusFailure = re;

			}
			catch (CertificationException e)
			{
				LOG
						.trace(
								"OCSPRevocationChecker(): doProcessOCSP() - The OCSP Responder Certificate "
										+ "status is unknown " + e.getMessage(), TraceLevel.BASIC);

				signerStatusFailure = e;
			}

			LOG
					.trace(
							"OCSPRevocationChecker(): doProcessOCSP() - The OCSP Response Signature has been validated!",
							TraceLevel.BASIC);
			if (this.configuration.getUseNonce())
			{
				try
				{
					final Nonce toServerNonce = (Nonce) bresp.getExtension(Nonce.oid);

					if (toServerNonce == null)
					{
						throw new CertificationException(
								"The OCSP Response did not contain a nonce value!  The Response cannot be trusted.",
								signerStatusFailure);
					}
					if (!Arrays.equals(toServerNonce.getValue(), nonce.getValue()))
					{
						throw new CertificationException(
								"The Nonce values of the sent and received response did not match!"
										+ "  The Response cannot be trusted.", signerStatusFailure);
					}
					LOG
							.trace(
									"OCSPRevocationChecker(): doProcessOCSP() - The Nonce values of the sent and received response matched!",
									TraceLevel.FINEST);
				}
				catch (X509ExtensionInitException ee)
				{
					throw new CertificationException(
							"An X509ExtensionInitException was thrown when attempting to retrieve the Nonce from the singleResponse: "
									+ ee.getMessage(), signerStatusFailure);
				}
				LOG.trace(
						"OCSPRevocationChecker(): doProcessOCSP() - The Nonce has been processed Successfully!",
						TraceLevel.BASIC);
			}
		}
		// Check Cert Status to verify if the certificate has/or not been revoked
		CertStatus certStatus = sresp.getCertStatus();
		if (certStatus == null)
		{
			responseCache.remove(cert);
			throw new CertificationException(
					"The OCSP response did not contain certificate status information!",
					signerStatusFailure);
		}
		switch (certStatus.getCertStatus())
		{
		// good
		case 0:
			// If bCertflag remains null at this point, then the certificate has been verified.
			if (signerStatusFailure != null)
			{
				responseCache.remove(cert);
				throw new CertificationException(
						"The revocation status of certificate with DN " + cert.getSubjectDN()
								+ " is Good but the revocation status of the responder certificate was the"
								+ " following: " + signerStatusFailure.getMessage(), signerStatusFailure);
			}
			LOG.trace("The Certificate Status is Good.  Revocation Check complete!",
					TraceLevel.BASIC);
			if (!this.configuration.getUseNonce())
			{
				responseCache.put(cert, sresp);
			}
			certificateIsNotRevoked = true;
			break;
		// revoked
		case 1:
			RevokedInfo revokedInfo = certStatus.getRevokedInfo();
			ReasonCode rc = revokedInfo.getRevocationReason();
			RevokedCertificate crl = new RevokedCertificate(cert, revokedInfo.getRevocationTime());
			try
			{
				if (rc == null)
				{

					rc = new ReasonCode(0);

				}
				crl.addExtension(rc);
			}
			catch (X509ExtensionException roe)
			{
				LOG.trace("Could not add the revocation reason into the Certificate.");
			}

			if (!this.configuration.getUseNonce())
			{
				responseCache.put(cert, sresp);
			}
			throw new RevocationException("The revocation status of certificate with DN "
					+ cert.getSubjectDN() + " was revoked on " + revokedInfo.getRevocationTime()
					+ " for reason: " + rc.getReasonCodeName(), signerStatusFailure, cert, crl);

		// unknown
		case 2:
			UnknownInfo unknownInfo = certStatus.getUnknownInfo();
			String unknownInfoString = "No UnknownInfo specified";
			if (unknownInfo != null)
			{
				unknownInfoString = unknownInfo.toString();
				if (unknownInfoString.length() == 0)
				{
					unknownInfoString = "No UnknownInfo specified";
				}
			}
			if (!this.configuration.getUseNonce())
			{
				responseCache.put(cert, sresp);
			}
			throw new CertificationException("The revocation status of certificate with DN "
					+ cert.getSubjectDN() + " Unknown reason specified as the following: "
					+ unknownInfoString, signerStatusFailure);
		default:
			break;
		}
		return certificateIsNotRevoked;
	}

	/*
	 * Creates a nonce of random bytes for the OCSP request.
	 */
	private Nonce createNonce()
	{
		SecureRandom random = null;
		byte[] nonceBytes = null;
		random = Entrust.getDefaultSecureRandomInstance();

		nonceBytes = new byte[NONCE_LENGTH];
		random.nextBytes(nonceBytes);
		return new Nonce(nonceBytes);

	}

	/**
	 * Checks the response cache for a SingleResponse stored for the supplied cert.
	 *
	 * @param cert the certificate which has been passed to the OCSPRevocationChecker to determine whether or not it is revoked
	 * @return SingleResponse cached for the cert if it is still current, null otherwise
	 */

	private SingleResponse checkCache(X509Certificate cert)
	{
		if (cert == null)
		{
			return null;
		}
		SingleResponse sr = null;

		// the cache is keyed by the certificate
		if (responseCache.get(cert) instanceof SingleResponse)
		{
			// following code will check if the response is current and return null if not
			sr = (SingleResponse) responseCache.get(cert);
			if (sr != null)
			{

				if (!checkThisUpdateTime(sr))
				{
					LOG
							.trace(
									"OCSPRevocationChecker: checkCache() - The Single Response contained in the OCSP response cache was updated at a future date.  "
											+ "The reponse cannot be trusted. Check the system time on the current machine.",
									TraceLevel.FINER);
					responseCache.remove(cert);
					return null;
				}

				Boolean nextUpdateValid = checkNextUpdateTime(sr);

				if (nextUpdateValid == null)
				{
					LOG
							.trace(
									"OCSPRevocationChecker: checkCache():  No NextUpdateTime was specified by the cached SingleResponse.  "
											+ "SingleResponse will be removed from the cache",
									TraceLevel.FINER);
					responseCache.remove(cert);
					return null;
				}
				else if (nextUpdateValid.booleanValue() == false)
				{
					LOG
							.trace(
									"OCSPRevocationChecker: checkCache() -The Next Update Time indicates that the response should already have been updated!  The reponse cannot be trusted.",
									TraceLevel.FINER);
					responseCache.remove(cert);
					return null;
				}
			}
		}
		if (sr != null)
		{
			LOG
					.trace(
							"OCSPRevocationChecker: checkCache():  A valid SingleResponse "
									+ "for certificate with DN " + cert.getSubjectDN()
									+ " was found in the OCSP single response cache!",
							TraceLevel.FINER);
		}

		return sr;
	}

	/**
	 * Checks the certificate(s) from the OCSP response or configuration
	 * to determine if can be authorized,
	 * 	then validates that the signature on the OCSP response/BasicOCSPResponse is valid
	 *
	 *	@param basicResp BasicOCSPResponse received from OCSP responder
	 *	@param cert the certificate whose status has been requested
	 *	@param issuer  issuer of the certificate(cert)
	 */
	X509Certificate[] checkResponseValid(BasicOCSPResponse basicResp, X509Certificate cert,
			X509Certificate issuer)
	{
		if (basicResp == null)
		{
			return null;
		}
		X509Certificate[] responderCerts = null;
		X509Certificate[] authorizedCerts = null;
		X509Certificate[] authenticatedCerts = null;

		responderCerts = basicResp.getCertificates();
		if (responderCerts != null)
		{
			authorizedCerts = checkIssuers(responderCerts, cert);
			if (authorizedCerts != null && authorizedCerts.length > 0)
			{
				authorizedCerts = checkCertificateAuthorization(authorizedCerts, cert, issuer);
				if (authorizedCerts != null && authorizedCerts.length > 0)
				{
					authenticatedCerts = validateSignature(basicResp, authorizedCerts);
					if (authenticatedCerts != null && authenticatedCerts.length > 0)
					{
						return authenticatedCerts;
					}
					else
					{
						LOG
								.trace(
										"OCSPRevocationChecker: checkResponseValid(): The certificates in the OCSP Response "
												+ "could not be authorized",
										TraceLevel.FINER);
					}
				}
			}
		}
		authorizedCerts = configuration.getResponderCertificates();

		if (authorizedCerts != null)
		{
			authorizedCerts = checkIssuers(authorizedCerts, cert);
			if (authorizedCerts != null && authorizedCerts.length > 0)
			{
				authenticatedCerts = validateSignature(basicResp, authorizedCerts);
				if (authenticatedCerts != null && authenticatedCerts.length > 0)
				{
					return authenticatedCerts;
				}
				else
				{
					LOG
							.trace(
									"OCSPRevocationChecker: checkResponseValid(): The locally configured certificates could not verify "
											+ "the OCSP Responce",
									TraceLevel.BASIC);
				}
			}
		}
		if (issuer != null)
		{

			authenticatedCerts = validateSignature(basicResp, new X509Certificate[]
			{ issuer });
			if (authenticatedCerts != null && authenticatedCerts.length > 0)
			{
				return authenticatedCerts;
			}
		}
		else
		{
			LOG
					.trace(
							"OCSPRevocationChecker: checkResponseValid(): The OCSP response could not be validated.  No authorized certificates"
									+ " could verify the OCSP Response",
							TraceLevel.BASIC);
		}
		return null;
	}

	/**
	 * Returns the certificates which have the same issuer DN as the supplied cert.
	 */
	private X509Certificate[] checkIssuers(X509Certificate certs[], X509Certificate cert)
	{

		if (certs == null || cert == null)
		{
			LOG.trace("OCSPRevocationChecker: checkIssuers() - No signer certificates available",
					TraceLevel.FINEST);
			return null;
		}
		List result = new ArrayList();
		for (int i = 0; i < certs.length; i++)
		{
			if (certs[i].getIssuerDN().equals(cert.getIssuerDN()))
			{
				result.add(certs[i]);
			}
		}
		LOG.trace("OCSPRevocationChecker: checkIssuers() - found " + result.size()
				+ " issuers for certificate with DN " + cert.getIssuerDN(), TraceLevel.FINEST);

		return (X509Certificate[]) result.toArray(new X509Certificate[0]);
	}

	/**
	 * Checks to see if any of the supplied certificates can verify the OCSP response.
	 *
	 * @param signerCerts the candidate signer certificates
	 * @return the certificates which verified the response signature
	 */
	X509Certificate[] validateSignature(BasicOCSPResponse basicResp, X509Certificate[] signerCerts)
	{
		if (signerCerts == null)
		{
			return null;
		}
		if (basicResp == null)
		{
			return null;
		}

		List results = new ArrayList();

		for (int i = 0; i < signerCerts.length; i++)
		{
			try
			{
				basicResp.verify(signerCerts[i].getPublicKey(), PROVIDER_NAME);
				LOG
						.trace(
								"OCSPRevocationChecker: validateSignature():  Signature was verified by Cert with DN: "
										+ signerCerts[i].getSubjectDN(), TraceLevel.BASIC);
				results.add(signerCerts[i]);
			}
			catch (InvalidKeyException ike)
			{
				LOG
						.trace(
								"InvalidKeyException thrown when attempting to locate OCSP response signer certificate: "
										+ ike.getMessage(), ike, TraceLevel.BASIC);
			}
			catch (NoSuchAlgorithmException nsae)
			{
				LOG
						.trace(
								"NoSuchAlgorithmException thrown when attempting to locate OCSP response signer certificate: "
										+ nsae.getMessage(), nsae, TraceLevel.BASIC);
			}
			catch (SignatureException se)
			{
				LOG
						.trace(
								"SignatureException thrown when attempting to locate OCSP response signer certificate: "
										+ se.getMessage(), se, TraceLevel.BASIC);
			}
		}
		return (X509Certificate[]) results.toArray(new X509Certificate[0]);

	}

	/**
	 * Allows the user to test to see if two OCSPRevocationChecker instances have been configured the same way.
	 *
	 * @param obj the object which is to be compared to this
	 * @return if the configuration is the same in the supplied object then returns true, false otherwise
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj == null || obj.getClass() != this.getClass())
		{
			return false;
		}
		if (!((OCSPRevocationChecker) obj).configuration.equals(this.configuration))
		{
			return false;
		}
		return true;
	}
}
