/*
 * Creates or recovers a user's identity in software through the base class steps and hands the
 * result to the user's credential writer. read runs the eligibility check, session setup, password
 * rule check, key preparation and credential storage in that order. It confirms to the server on
 * success and reports the error on failure. authenticate only fetches policy settings to test a
 * password against its rules, without touching the session field.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.security.KeyException;
import java.security.cert.CertificateException;

class SoftwareEpfCreator extends BaseCredentialReader
{
  /**
   * Used as both the software and the hardware generator in prepareKeys; set through
   * setKeyGenerator.
   */
  private KeyGenerationUtil keyGenerator;

  SoftwareEpfCreator(final SecureStringBuffer password, final AuthorizationCode authCode, final CreationMode operationType)
  {
    super(password, authCode, operationType);
  }

  @Override
  void authenticate(final User user, final SecureStringBuffer password) throws UserBadPasswordException, CertificateException
  {
    ClientSettings clientSettings = null;
    try
    {
      // Opens its own transaction with the stored credentials only to read client settings; the
      // session field is left unchanged.
      clientSettings = PkixCmpTransaction.openTransaction(user.getManagerTransport(), this.passwordBuffer, this.authCode.getValidatedAuthorizationCode()).getClientSettings();
    }
    catch (final EntrustPKIXCMPException e)
    {
      throw new CertificateException("Unable to retrieve the user's policy-settings from the Security Manager: " + e.getMessageChain());
    }
    user.getClientSettings().init(clientSettings);
    clientSettings.getPasswordRuleTester().validatePassword(password);
  }

  @Override
  void read(final User user, final SecureStringBuffer password) throws UserFatalException, CertificateException, UserBadPasswordException
  {
    try
    {
      checkUserEligible(user);
      final CredentialWriterEngine credentialWriter = user.getCredentialWriter().getEngine();
      // Writer types mapped to cases 1 to 4 share one path; any other type is rejected with the
      // list of supported writers.
      switch (CredentialModeSwitchMap.writerOrdinalMap[credentialWriter.getType().ordinal()])
      {
      case 1:
      case 2:
      case 3:
      case 4:
        initSession(user);
        // The password is checked against the server's rules before it is stored or any keys are
        // made.
        this.session.getClientSettings().getPasswordRuleTester().validatePassword(password);
        setPassword(password);
        credentialWriter.loadFrom(this);
        prepareKeys(password, this.keyGenerator, this.keyGenerator);
        try
        {
          try
          {
            // Builds the in-memory credential set from the session and the password; a
            // KeyException becomes a fatal error so the handlers below report it.
            this.store = new CredentialSet(this.session, password);
          }
          catch (final KeyException e)
          {
            throw new UserFatalException("Unable to protect the user's private-keys in memory", e);
          }
          credentialWriter.configure(null, getCertTypeSettings(), true);
          finishOperation();
        }
        catch (final UserFatalException e)
        {
          handleFailure(e);
          throw e;
        }
        catch (final RuntimeException e)
        {
          handleFailure(e);
          throw e;
        }
        break;
      default:
        throw new UserFatalException("Unsupported credential writer; found: '" + credentialWriter.getType() + ", supported: ['" + CredentialWriterType.FILENAME_PROFILE_WRITER + "', '" + CredentialWriterType.PKCS12_WRITER + "', '" + CredentialWriterType.ROAMING_WRITER + "', '" + CredentialWriterType.STREAM_PROFILE_WRITER + "']");
      }
    }
    catch (final CertificateException e)
    {
      throw e;
    }
    catch (final UserBadPasswordException e)
    {
      throw e;
    }
    catch (final Exception e)
    {
      wipe();
      throw new UserFatalException("An error occurred while creating/recovering an Entrust Digital Identity in software using Entrust profile format (EPF)", e);
    }
  }

  @Override
  ReaderType getCredentialType()
  {
    // Maps the creation mode to the matching reader type; an unmapped mode is a logic error.
    switch (CredentialModeSwitchMap.operationOrdinalMap[this.operationType.ordinal()])
    {
    case 1:
      return ReaderType.CREDENTIAL_CREATOR;
    case 2:
      return ReaderType.CREDENTIAL_RECOVERER;
    case 3:
      return ReaderType.CREDENTIAL_CREATOR_OR_RECOVERER;
    default:
      throw new EntrustLogicError();
    }
  }

  final void setKeyGenerator(final KeyGenerationUtil keyGenerator)
  {
    this.keyGenerator = keyGenerator;
  }
}
