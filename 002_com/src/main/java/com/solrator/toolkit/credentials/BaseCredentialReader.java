/*
 * Runs an online creation or recovery of a user's credentials over a transaction with the Security
 * Manager. A subclass calls the steps in order. checkUserEligible also stores the user.
 * initSession opens the transaction and loads policy settings. prepareKeys builds one key request
 * per certificate definition and runs initialization or key recovery. The run ends with
 * finishOperation on success or handleFailure on error. The password and authorization code are
 * shared state that both closing methods wipe and set to null, which makes each instance usable
 * once.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustState;
import com.solrator.toolkit.exceptions.AuthorizationCodeException;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustPKIXCMPException;
import com.solrator.toolkit.exceptions.ExceptionWithInnerException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.policies.EntrustAsymKeyType;
import com.solrator.toolkit.x509.policies.EntrustCertDefnSettings;
import com.solrator.toolkit.x509.policies.EntrustCertTypeSettings;

import iaik.x509.X509Certificate;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

abstract class BaseCredentialReader extends AbstractCredential
{
  /**
   * Set to null once finishOperation or handleFailure has wiped it; checkUserEligible treats null
   * here as already used.
   */
  SecureStringBuffer  passwordBuffer;

  /**
   * Wiped and nulled together with passwordBuffer, and checked the same way by checkUserEligible.
   */
  AuthorizationCode   authCode;

  CreationMode        operationType;

  /**
   * Null until initSession assigns it; every method that calls into it needs initSession to have
   * succeeded first.
   */
  PkixCmpTransaction  session;

  boolean             altProtocol;

  /**
   * Checked before altProtocol in initSession, so when both flags are set the retry path wins.
   */
  boolean             retryProtocol;

  /**
   * Algorithm name to key type, filled by putAlgorithmSpec and passed to each request's
   * prepareKeys.
   */
  Map                 algorithmSpecs;

  /**
   * Certificate definition id to its key request; rebuilt from empty on every prepareKeys call and
   * handed whole to the session.
   */
  Map                 certReqInfos;

  BaseCredentialReader(final SecureStringBuffer passwordBuffer, final AuthorizationCode authCode, final CreationMode operationType)
  {
    this.passwordBuffer = passwordBuffer;
    this.authCode = authCode;
    this.operationType = operationType;
    this.algorithmSpecs = new HashMap();
    this.certReqInfos = new HashMap();
  }

  /**
   * Returns null rather than failing when initSession has not yet opened a session.
   */
  EntrustCertTypeSettings getCertTypeSettings()
  {
    if (this.session == null)
    {
      return null;
    }
    return this.session.getCertTypeSettings();
  }

  /**
   * If the confirmation fails, the exception is thrown before the wipe, so the caller must still
   * call handleFailure to clear the secrets.
   */
  void finishOperation() throws UserFatalException
  {
    try
    {
      this.session.sendConfirmation();
    }
    catch (final EntrustPKIXCMPException epx)
    {
      throw new UserFatalException("User creation/recovery failed", epx);
    }
    this.passwordBuffer.wipe();
    this.passwordBuffer = null;
    this.authCode.wipe();
    this.authCode = null;
  }

  /**
   * Reports the failure to the server with the full message chain; an error while sending is
   * swallowed so the secrets below are still wiped.
   */
  void handleFailure(final Exception cause)
  {
    try
    {
      this.session.sendError(ExceptionWithInnerException.getMessageChain(cause));
    }
    catch (final Exception e)
    {
      // ignore
    }
    this.passwordBuffer.wipe();
    this.passwordBuffer = null;
    this.authCode.wipe();
    this.authCode = null;
  }

  /**
   * Rejects the call before any network work: the user must be online and have a credential
   * writer, and this reader must not have been finished or failed yet. The user is stored last
   * because initSession reads this.user, so this check must run first.
   */
  void checkUserEligible(final User user) throws UserFatalException
  {
    if (!user.isOnline())
    {
      throw new UserFatalException("A user's digital identity cannot be created/recovered while the user is offline");
    }
    if (user.getCredentialWriter() == null)
    {
      throw new UserFatalException("When creating/recovering a user's digital identity a credential writer is required");
    }
    if ((this.passwordBuffer == null) || (this.authCode == null))
    {
      throw new UserFatalException("This credential reader can only be used once, but has already been used");
    }
    this.user = user;
  }

  /**
   * There are three ways to open a session. With retry, CmpKeyTransaction is tried first, then
   * EventServerTransaction. With altProtocol, only CmpKeyTransaction is used. Otherwise the static
   * PkixCmpTransaction.openTransaction is used.
   */
  void initSession(final User user) throws UserFatalException, AuthorizationCodeException
  {
    try
    {
      if (this.retryProtocol)
      {
        // Copies are taken before the first attempt so the fallback works on its own buffers, not
        // on the ones given to CmpKeyTransaction.
        final SecureStringBuffer altPasswordBuffer = new SecureStringBuffer(this.passwordBuffer);
        final AuthorizationCode altAuthCode = new AuthorizationCode(this.authCode.toStringBuffer());
        try
        {
          this.session = new CmpKeyTransaction(user.getManagerTransport());
          this.session.runGeneralMessageUninit(this.passwordBuffer, this.authCode.getValidatedAuthorizationCode(), true);
          // On success the fallback copies are not needed and are wiped at once.
          altPasswordBuffer.wipe();
          altAuthCode.wipe();
        }
        catch (final EntrustPKIXCMPException epx)
        {
          // fall back to the other transaction using the copied credentials
          try
          {
            this.session = new EventServerTransaction(user.getManagerTransport());
            this.session.runGeneralMessageUninit(altPasswordBuffer, altAuthCode.getValidatedAuthorizationCode(), false);
          }
          finally
          {
            // The session keeps the password copy and wipes it itself.
            altAuthCode.wipe();
          }
        }
      }
      else
      {
        if (this.altProtocol)
        {
          this.session = new CmpKeyTransaction(user.getManagerTransport());
          this.session.runGeneralMessageUninit(this.passwordBuffer, this.authCode.getValidatedAuthorizationCode(), false);
        }
        else
        {
          this.session = PkixCmpTransaction.openTransaction(user.getManagerTransport(), this.passwordBuffer, this.authCode.getValidatedAuthorizationCode());
        }
      }
    }
    catch (final EntrustPKIXCMPException epx)
    {
      // Only transaction errors from the three paths are wrapped as fatal; other declared
      // exceptions propagate unchanged.
      throw new UserFatalException("Unable to retrieve the user's policy-settings from the Security Manager", epx);
    }
    // Copies the server's policy into the user's settings and updates the user's policy
    // certificate cache; certificate type settings are optional and applied only when the session
    // has them.
    final ClientSettings clientSettings = this.session.getClientSettings();
    user.getClientSettings().init(clientSettings);
    clientSettings.updateUserPolicyCertCache(this.user);
    final EntrustCertTypeSettings certTypeSettings = this.session.getCertTypeSettings();
    if (certTypeSettings != null)
    {
      certTypeSettings.updateUserPolicyCertCache(user);
    }
  }

  void prepareKeys(final SecureStringBuffer password, final KeyGenerationUtil softwareKeyGenerator, final KeyGenerationUtil hardwareKeyGenerator) throws UserFatalException, EntrustPKIXCMPException
  {
    // Event state may be null; the creation and recovery cases accept null, but auto-detect needs
    // it.
    EntrustState eventState = this.session.getEventState();
    boolean newUser;
    // Case 1 is creation and needs the added state. Case 2 is recovery and needs keyrecover or
    // importkr. Case 3 picks between them from the state; for example, importkr in case 3 gives
    // newUser false.
    switch (ModeSwitchMap.modeOrdinals[this.operationType.ordinal()])
    {
    case 1:
      if ((eventState != null) && !eventState.equals(EntrustState.added))
      {
        throw new EntrustPKIXCMPException("User creation not possible due to incorrect user state; " + "supported user states: [" + EntrustState.added.toMessageString() + "], " + "actual user state: " + eventState.toMessageString());
      }
      newUser = true;
      break;
    case 2:
      if ((eventState != null) && !eventState.equals(EntrustState.keyrecover) && !eventState.equals(EntrustState.importkr))
      {
        throw new EntrustPKIXCMPException("User recovery not possible due to incorrect user state; " + "supported user states: [" + EntrustState.keyrecover.toMessageString() + ", " + EntrustState.importkr.toMessageString() + "], " + "actual user state: " + eventState.toMessageString());
      }
      newUser = false;
      break;
    case 3:
      if (eventState == null)
      {
        throw new EntrustPKIXCMPException("Unable to auto-detect the user operation type (user creation or user recovery); the user's state was not provided by " + "Security Manager in the PKIX-CMP general message transaction");
      }
      if (eventState.equals(EntrustState.added))
      {
        newUser = true;
      }
      else
      {
        if (!eventState.equals(EntrustState.keyrecover) && !eventState.equals(EntrustState.importkr))
        {
          throw new EntrustPKIXCMPException("User creation/recovery not possible due to incorrect user state; " + "supported user states: [" + EntrustState.added.toMessageString() + ", " + EntrustState.keyrecover.toMessageString() + ", " + EntrustState.importkr.toMessageString() + "], " + "actual user state: " + eventState.toMessageString());
        }
        newUser = false;
      }
      break;
    default:
      throw new EntrustLogicError();
    }
    final ClientSettings clientSettings = this.session.getClientSettings();
    final EntrustCertTypeSettings certTypeSettings = this.session.getCertTypeSettings();
    // Cleared so requests from an earlier call do not carry over into this run.
    this.certReqInfos.clear();
    if (certTypeSettings != null)
    {
      final Iterator certdefns = certTypeSettings.getCertdefns();
      final X509Certificate[] caCertificates = this.session.getCaCertificates();
      while (certdefns.hasNext())
      {
        final EntrustCertDefnSettings certDefnSettings = (EntrustCertDefnSettings) certdefns.next();
        final EntrustCertInfoId certDefnId = certDefnSettings.getCertdefn();
        // During recovery, except in the importkr state, a definition whose key is backed up and
        // not client-generated gets no new request.
        if ((!newUser) && !EntrustState.importkr.equals(this.session.getEventState()) && certDefnSettings.isKeyBackup() && !certDefnSettings.isKeyClientGen())
        {
          continue;
        }
        final EntrustPKIXCMPInjectedCertReqInfo certReqInfo = new EntrustPKIXCMPInjectedCertReqInfo(certDefnId);
        certReqInfo.prepareKeys(softwareKeyGenerator, clientSettings, certTypeSettings, caCertificates, this.algorithmSpecs);
        this.certReqInfos.put(certDefnId, certReqInfo);
      }
    }
    else
    {
      // Without certificate type settings a fixed Verification request is always made.
      EntrustCertInfoId certDefnId = new EntrustCertInfoId("Verification");
      EntrustPKIXCMPInjectedCertReqInfo certReqInfo = new EntrustPKIXCMPInjectedCertReqInfo(certDefnId);
      certReqInfo.prepareKeys(softwareKeyGenerator, clientSettings, null, null, this.algorithmSpecs);
      this.certReqInfos.put(certDefnId, certReqInfo);
      // Encryption is added for a new user, for the importkr state, or when key backup is not
      // allowed; for example, recovery in keyrecover state with backup allowed yields only
      // Verification.
      if (newUser || EntrustState.importkr.equals(this.session.getEventState()) || !clientSettings.getKeyBackupAllowed())
      {
        certDefnId = new EntrustCertInfoId("Encryption");
        certReqInfo = new EntrustPKIXCMPInjectedCertReqInfo(certDefnId);
        certReqInfo.prepareKeys(softwareKeyGenerator, clientSettings, null, null, this.algorithmSpecs);
        this.certReqInfos.put(certDefnId, certReqInfo);
      }
    }
    PublicKey software_pub = null;
    PrivateKey software_prv = null;
    // The session may return no key pair, in which case null keys are passed on to initialization
    // or recovery.
    final KeyPair keyPair = this.session.generateKeyPair(!newUser, this.certReqInfos.values().iterator(), hardwareKeyGenerator);
    if (keyPair != null)
    {
      software_pub = keyPair.getPublic();
      software_prv = keyPair.getPrivate();
    }
    if (newUser)
    {
      this.session.runInitialization(this.certReqInfos, software_pub, software_prv);
    }
    else
    {
      this.session.runKeyRecovery(this.certReqInfos, software_pub, software_prv);
    }
  }

  void setAltProtocol(final boolean indicator)
  {
    this.altProtocol = indicator;
  }

  void setRetryProtocol(final boolean indicator)
  {
    this.retryProtocol = indicator;
  }

  /**
   * A null spec is ignored. Any spec is stored under the single key ECDSA, so a later call
   * replaces an earlier one.
   */
  void putAlgorithmSpec(final AlgorithmParameterSpec algorithmSpec)
  {
    if (algorithmSpec == null)
    {
      return;
    }
    this.algorithmSpecs.put("ECDSA", EntrustAsymKeyType.getEcInstance(algorithmSpec));
  }

  /**
   * Declared final and left empty, so no subclass can add key management here.
   */
  @Override
  final void manageKeys() throws UserKeyManagementException
  {
  }
}
