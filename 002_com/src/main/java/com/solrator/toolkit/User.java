package com.solrator.toolkit;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustEventReason;
import com.solrator.toolkit.credentials.CredentialReader;
import com.solrator.toolkit.credentials.CredentialWriter;
import com.solrator.toolkit.credentials.DigitalIdentity;
import com.solrator.toolkit.credentials.FilenameProfileReader;
import com.solrator.toolkit.credentials.FilenameProfileWriter;
import com.solrator.toolkit.credentials.LogoutListener;
import com.solrator.toolkit.credentials.Options;
import com.solrator.toolkit.credentials.UserConfigSettings;
import com.solrator.toolkit.credentials.UserStatus;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.exceptions.UserRecoverException;
import com.solrator.toolkit.util.IniCertReader;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.ManagerTransport;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.ValidationInfo;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.directory.JNDIDirectory;
import com.solrator.toolkit.x509.directory.MultipleDirectories;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.revocation.CollectionRS;
import com.solrator.toolkit.x509.testlets.ExtensionTester;
import com.solrator.toolkit.x509.testlets.ExtensionTestlet;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.utils.Base64Exception;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class gives access to the capabilities of a single PKI user: login and logout,
 * access to the user's keys and certificates, certificate validation and key management.
 * <P>
 * Most public methods are synchronized, so a single instance may be shared between threads.
 * An application that lets several callers perform operations with the same {@link User}
 * at the same time must itself ensure that each operation and its related path validation
 * processing finishes before another one starts.
 */
public final class User implements KeyAndCertContainer
{
  /** The status event value specifying that the user's configuration settings were changed */
  public static final int WARNING_OPTIONS_CHANGED = 1;
  /** The status event value specifying that the user's configuration is not available */
  public static final int WARNING_OPTIONS_NOT_AVAILABLE = 2;
  /** The status event value specifying that the user's X.500 name was changed */
  public static final int WARNING_X500NAME_CHANGED = 4;
  /** The status event value specifying that the user's encryption key was updated */
  public static final int WARNING_ENC_KEY_UPDATED = 8;
  /** The status event value specifying that the user's signing key was updated */
  public static final int WARNING_SIGN_KEY_UPDATED = 16;
  /** The status event value specifying that the user's password expired */
  public static final int WARNING_PW_EXPIRED = 32;
  /** The status event value specifying that the user's signing key needs updating */
  public static final int WARNING_SIGNING_KEY_NEEDS_UPDATE = 64;
  /** The status event value specifying that the user's encryption key needs updating */
  public static final int WARNING_ENCRYPTION_KEY_NEEDS_UPDATE = 128;
  /** The status event value specifying that the user's password is no longer valid */
  public static final int WARNING_PW_NOT_VALID = 256;
  /** The status event value specifying that the user's DN was changed */
  public static final int WARNING_DN_CHANGED = 512;
  /** The status event value specifying that a change of the user's DN is required */
  public static final int WARNING_DN_CHANGE_REQUIRED = 1024;
  /** The status event value specifying that the directory is old */
  public static final int WARNING_DIRECTORY_IS_OLD = 2048;
  /** The INI file */
  private IniFile iniFile;
  /** The digitalIdentity */
  private DigitalIdentity digitalIdentity;
  /** Connection to the CA Manager */
  private ManagerTransport managerTransport;
  /** The directory */
  private LdapDirectory directory;
  /** Contains the policy certificate */
  private IniFile policyCertificate;
  /** The client settings */
  private ClientSettings clientSettings;
  /** The credential writer */
  private CredentialWriter credentialWriter;
  /** The credential reader */
  private CredentialReader credentialReader;
  /** Is the user connected to the directory */
  private boolean online;
  /** Is true if any user or verification key was updated */
  private boolean keyUpdated;
  /** Contains LogoutListeners */
  private Vector logoutListeners;
  /** Hashtable of registered ExtensionTestlets */
  private Hashtable extensionTestlets;
  /** The CertVerifier object */
  private CertVerifier certVerifier;
  /** The CA Certificate Chain */
  private X509Certificate[] caCertificateChain;
  /** Is ELI logout blocked ? */
  private boolean eliLogoutBlocked;
  /** Is an ELI logout pending ? */
  private boolean eliLogoutPending;
  /** Write CA certificate updates */
  private boolean writeCaUpdates;
  /** V2 user key pair upgrade enabled */
  private boolean v2KeyPairUpgradeEnabled;
  /** The user configuration settings */
  private UserConfigSettings userConfigSettings;
  /** The User Status object */
  private UserStatus userStatus;

  /**
   * Constructor.  No login, connection setup or writing of the user profile is performed here;
   * {@link #setConnections}, {@link #setCredentialWriter} and {@link #login} have to be
   * called for that.
   *
   * @see #setConnections
   * @see #setCredentialWriter
   * @see #login
   */
  public User()
  {
    // Equivalent to passing null, which also selects default settings.
    this(new UserConfigSettings());
  }

  /**
   * Constructor.  No login, connection setup or writing of the user profile is performed here;
   * {@link #setConnections}, {@link #setCredentialWriter} and {@link #login} have to be
   * called for that.
   *
   * @param settings         The user configuration settings; if null, default settings are used
   * @see #setConnections
   * @see #setCredentialWriter
   * @see #login
   */
  public User(UserConfigSettings settings)
  {
    // Both flags default to true; writeCaUpdates is passed to digitalIdentity.login.
    writeCaUpdates = true;
    v2KeyPairUpgradeEnabled = true;
    // A null argument is replaced by default settings, so getUserConfigSettings never returns
    // null.
    if (settings == null)
      this.userConfigSettings = new UserConfigSettings();
    else
      this.userConfigSettings = settings;
  }

  /** Constructor
   *
   * This convenience constructor is a shortcut for:
   * <PRE>
   *    User user = new User();
   *    user.setConnections(entrustIniFile);
   *    user.setCredentialWriter(new FilenameProfileWriter(profilePath));
   *    user.login(new FilenameProfileReader(profilePath), password);
   * </PRE>
   *
   * @param profilePath         Path and name of the credential file to use
   * @param password        The password for the credential
   * @param entrustIniFile  Path and name of the INI file to use to read connection information
   * @throws FileNotFoundException if the INI file could not be found
   * @throws UserBadPasswordException the wrong password was used
   * @throws UserFatalException unrecoverable exception occurred
   */
  public User(String profilePath, SecureStringBuffer password, String entrustIniFile) throws FileNotFoundException, UserBadPasswordException, UserFatalException
  {
    this();
    try
    {
    	// Connections are set up before the profile is read, so a missing INI file or an
    	// unreachable CA or directory fails before any login work.
    	userConfigSettings = new UserConfigSettings();
    	setConnections(entrustIniFile);
    	setCredentialWriter(new FilenameProfileWriter(profilePath));
    	login(new FilenameProfileReader(profilePath), password);
    }
    catch (CertificateException ce)
    {
      // The constructor does not declare CertificateException, so certificate failures from login
      // are wrapped.
      throw new UserFatalException("Error validating certificates", ce);
    }
  }

  /** Construct the Connections settings.  Uses the INI file to get the connection settings
   * and the certificates used to authenticate the connection to the Directory.
   *
   * @param entrustIniFile The name, including path, of the INI file describing how
   * to perform the connections
   * @throws UserFatalException If the connection could not be opened.
   * @throws FileNotFoundException If the INI file could not be found
   */
  public synchronized void setConnections(String entrustIniFile) throws FileNotFoundException, UserFatalException
  {
    // An explicit check, so a null name gives IllegalArgumentException and no INI file is opened.
    if (entrustIniFile == null)
      throw new IllegalArgumentException("'entrustIniFile' cannot be null");

    IniFile iniFile = new IniFile(entrustIniFile);
    applyIniFile(iniFile);
  }
  /** Construct the Connections settings.  Uses the INI file to get the connection settings
   * and the certificates used to authenticate the connection to the Directory.
   *
   * @param entrustIniFile An InputStream, representing the INI file describing how
   * to perform the connections
   * @throws UserFatalException If the connection could not be opened.
   */
  public synchronized void setConnections(InputStream entrustIniFile) throws UserFatalException
  {
    // The same null rule as for the file name.
    if (entrustIniFile == null)
      throw new IllegalArgumentException("'entrustIniFile' cannot be null");

    IniFile iniFile = new IniFile(entrustIniFile);
    applyIniFile(iniFile);
  }
  /**
   * Will set up the connection-related fields in this User such as
   * {@link #directory}, {@link #managerTransport} and {@link #iniFile}.  The
   * {@link #setConnections(LdapDirectory, ManagerTransport)} method will
   * also set the directory and manager transport.
   *
   * @param iniFile     The INI file describing how to perform
   * the connections
   * @throws UserFatalException If the connection could not be opened.
   */
  private void applyIniFile(IniFile iniFile) throws UserFatalException
  {
    // The INI file is stored before anything is parsed or checked, so if a later step throws, this
    // object keeps the new INI file alongside the previous transport and directory. The transport
    // is also replaced before the directory is parsed, so a directory error leaves the new
    // transport in place.
    this.iniFile = iniFile;
    String iniSectionEntrustSettings = "Entrust Settings";
    String iniSectionDirectoryConnectionSettings = "Directory Connection Settings";
    String iniNameCA = "Authority";
    String iniNameDirectory = "Server";
    String iniNameApplication = "Manager";

    // Set up the Authority's Manager transport.
    {
      ManagerTransport managerTransport = null;
      // "Authority" is read first and "Manager" is the fallback. iniNameCA follows the key
      // actually read, so the error below quotes it.
      String address = this.iniFile.getString(iniSectionEntrustSettings, iniNameCA);
      if (address.length() == 0)
      {
        iniNameCA = iniNameApplication;
        address = this.iniFile.getString(iniSectionEntrustSettings, iniNameApplication);
      }
      if (address.length() == 0)
        throw new UserFatalException("Entry specifying the connection to the CA ('Authority') is required in the Entrust INI file; it is either missing or empty");
      if (address.length() > 0)
      {
        try
        {
          // Only the part before the first comma is used as the address
          int comma = address.indexOf(',');
          if (comma != -1)
          {
            address = address.substring(0, comma);
          }

          int offset = address.indexOf('+');
          if (offset < 0)
            throw new ParseException("'+' character not found in PKI Address", 0);
          else if (offset == 0)
            throw new ParseException("'<IP>' is missing", 0);
          String ip = address.substring(0, offset).trim();
          // Check that the port is something
          if (offset + 1 == address.length())
            throw new ParseException("'<Port>' is missing", offset);
          String portStr = address.substring(offset + 1).trim();
          int port = 0;
          try
          {
            port = Integer.parseInt(portStr);
          }
          catch (NumberFormatException e)
          {
            throw new ParseException("'<Port>' must represent an integer", offset + 1);
          }

          managerTransport = new ManagerTransport(ip, port);
        }
        catch (ParseException e)
        {
          throw new UserFatalException("Invalid PKI Address found in Entrust INI file: found - " + iniNameCA + "=" + address + "', permitted - " + iniNameCA + "=<" + iniNameCA + " IP>+<" + iniNameCA + " Port>,<additional entries>: ", e);
        }
      }
      // managerTransport is non-null here; every path that would leave it null has already thrown.
      setManagerTransport(managerTransport);
    }

    // Set up the Directory parameters.
    {
      boolean secureLDAP = false;
      String secureLDAPFlag = this.iniFile.getString(iniSectionDirectoryConnectionSettings, "SecureLDAP");
      // Only the exact string "1" enables secure LDAP; "true" or " 1" do not.
      if (secureLDAPFlag.equals("1"))
        secureLDAP = true;

      // With SecureLDAP set, "SecureLDAPServer" fully replaces "Server", even when it is empty. An
      // empty value leaves no directory, and the user is offline. The key name is switched too, so
      // error messages name the entry actually read.
      String address = this.iniFile.getString(iniSectionEntrustSettings, iniNameDirectory);
      String alternateAddress = null;
      if (secureLDAP)
      {
        alternateAddress = this.iniFile.getString(iniSectionEntrustSettings, "SecureLDAPServer");
        address = alternateAddress;
        iniNameDirectory = "SecureLDAPServer";
      }

      LdapDirectory directory = null;

      // The PEM certificates are read from the INI file even when no directory address is
      // configured.
      X509Certificate[] certs = IniCertReader.readPEMCerts(iniFile, 100000);
      // An empty address leaves directory null, and setDirectory(null) marks the user offline.
      if (address.length() > 0)
      {
        try
        {
          // A ',' in the address selects the multi-directory mode
          int comma = address.indexOf(',');
          // With a comma in the address, MultipleDirectories takes its settings from the whole INI
          // file and the certificates. The single-address parsing, the SSL flag and the timeouts
          // below are not applied here.
          if (comma != -1)
          {
            directory = new MultipleDirectories(this.iniFile, certs);
          }
          else
          {
            // Look for the first occurrence of the "+".
            JNDIDirectory newDirectory = null;
            try
            {
              int offset = address.indexOf('+');
              if (offset < 0)
                throw new ParseException("'+' character not found in Directory Address", 0);
              else if (offset == 0)
                throw new ParseException("'<IP>' is missing", 0);
              String ip = address.substring(0, offset).trim();
              // Check that the port is something
              if (offset + 1 == address.length())
                throw new ParseException("'<Port>' is missing", offset);
              String portStr = address.substring(offset + 1).trim();
              int port = 0;
              try
              {
                port = Integer.parseInt(portStr);
              }
              catch (NumberFormatException e)
              {
                throw new ParseException("'<Port>' must represent an integer", offset + 1);
              }

              newDirectory = new JNDIDirectory(ip, port);

              if (secureLDAP)
              {
                newDirectory.getLDAPSConfig().setSSLEnabled(true);
              }
              // Trust certificates are added only when the INI file provided at least one.
              if (certs != null && certs.length > 0)
                newDirectory.getLDAPSConfig().addTrustCerts(certs);

            }
            catch (ParseException e)
            {
              throw new UserFatalException("Invalid Directory Address found in Entrust INI file: found - " + iniNameDirectory + "=" + address + "', permitted - " + iniNameDirectory + "=<" + iniNameDirectory + " IP>+<" + iniNameDirectory + " Port>,<additional entries>: ", e);
            }
            if (newDirectory != null)
            {
              // The INI values are seconds and the setters get milliseconds: the default 30
              // becomes 30000. The product is an int, so a setting above 2147483 seconds wraps
              // around.
              newDirectory.setConnectionTimeout(this.iniFile.getInt(iniSectionDirectoryConnectionSettings, "DirectoryConnectTimeLimit", 30) * 1000);
              newDirectory.setSearchTimeout(this.iniFile.getInt(iniSectionDirectoryConnectionSettings, "DirectoryOperationTimeLimit", 30) * 1000);
            }
            directory = newDirectory;
          }
        }
        catch (ParseException e)
        {
          // The inner catch already handles address parsing, so a ParseException here comes from
          // building MultipleDirectories or applying the timeouts.
          throw new UserFatalException("Invalid Directory configuration from in Entrust INI file", e);
        }
      }
      setDirectory(directory);
    }
  }
  /** Construct connections from separate objects, without the need for a complete INI file.
   *
   * @param directory The directory object describing to where the User will connect
   * @param managerTransport The transport object describing to where the managers are listening
   * @throws UserFatalException If the connection could not be opened.
   */
  public synchronized void setConnections(LdapDirectory directory, ManagerTransport managerTransport) throws UserFatalException
  {
    // The directory is set first, so an unreachable directory aborts before the manager transport
    // is changed.
    setDirectory(directory);
    setManagerTransport(managerTransport);
  }
  /** Sets the ManagerTransport object.
   * @param managerTransport The manager transport object, or
   * null if the Manager is not being used
   * @throws UserFatalException If the connection exists and could not be made.
   */
  private void setManagerTransport(ManagerTransport managerTransport) throws UserFatalException
  {
    // Verify the connection: System.getProperty() is used to query a system property, so that
    // this check can be turned off, if desired
    if (managerTransport != null)
    {
      // The CA reachability check runs unless the system property is set to something other than
      // "true" (case-insensitive), e.g. "false" or "".
      if ("true".equalsIgnoreCase(System.getProperty("com.solrator.toolkit.checkCAConnection", "true")))
      {
        if (!managerTransport.isAvailable())
          throw new UserFatalException("A connection with the CA '" + managerTransport.getAddress() + "' could not be opened; IP/port may be invalid or the CA may not be running");
      }
    }

    // The field is assigned only after the check passes, so a failed check keeps the previous
    // transport.
    this.managerTransport = managerTransport;
  }
  /** Sets the Directory object.
   * @param directory The directory object, or null
   * if the directory is not being used
   * @throws UserFatalException If the connection exists and could not be made.
   */
  private void setDirectory(LdapDirectory directory) throws UserFatalException
  {
    // A null directory is accepted without a check and means offline.
    if (directory != null && !directory.isAvailable())
      throw new UserFatalException("A connection with the Directory could not be opened; IP/port may be invalid or the Directory may not be running");

    this.directory = directory;

    // Having a directory means the user is "online"
    this.online = (directory != null);

    // If the CertVerifier has been created, let it know about the directory
    if (this.certVerifier != null)
    {
      // Before the first login certVerifier is null and only the fields change. Afterwards,
      // connection changes reach the verifier, and whether CRLs are required follows the online
      // state.
      this.certVerifier.setDirectory(this.directory);

      // CRLs are required only when online
      this.certVerifier.getRevocationStore().requireCRL(this.online);
    }
  }
  /** Closes the connections with the Directory and the CA.
   */
  public synchronized void closeConnections()
  {
    // The INI file is kept; only the live connections and the online flag are cleared.
    directory = null;
    managerTransport = null;
    online = false;

    // If the CertVerifier has been created, let it know about the directory
    if (this.certVerifier != null)
    {
      this.certVerifier.setDirectory(null);

      // CRLs are no longer required when offline
      this.certVerifier.getRevocationStore().requireCRL(false);
    }
  }
  /** Specifies whether the user is connected to the Directory.
   * @return Returns true if in an online state, false if in an offline state.
   */
  public synchronized boolean isOnline()
  {
    return online;
  }
  /** Specifies whether the user is logged in.
   * @return Returns true if logged in; false otherwise (not logged in)
   */
  public synchronized boolean isLoggedIn()
  {
    // Check to see whether there is a digital ID:
    if (digitalIdentity == null)
      return false;

    return digitalIdentity.isLoggedOn();
  }
  /**
   * Set the policy certificate.
   *
   * @param iniFile              The Policy Certificate ( in INI format )
   */
  public synchronized void setPolicyCertificate(IniFile iniFile)
  {
    this.policyCertificate = iniFile;
  }

  /**
   * Call this method to set credential writer.
   *
   * @param credentialWriter    Used to write credential file
   */
  public synchronized void setCredentialWriter(CredentialWriter credentialWriter)
  {
    this.credentialWriter = credentialWriter;
  }

  /** Executes the login process.  The user profile is read in and, unless the credential reader
   * creates or recovers a credential, required key management is performed.
   *
   * @param  credentialReader the credential reader
   * @param  password the password for the credential
   * @return The login status from the user's {@link UserStatus}.
   *
   * @exception  UserBadPasswordException   Authentication failed.<br>
   *             Probably because the password is invalid.
   * @exception  UserFatalException         An unspecified error occurred. Detail message describes the problem.
   * @exception  UserRecoverException      Recovery is required to complete the login.
   * @exception  CertificateException A certificate was not valid as per the certificate rules.
   */
  public synchronized int login(CredentialReader credentialReader, SecureStringBuffer password) throws UserFatalException, UserRecoverException, UserBadPasswordException, CertificateException
  {
    // The reader is required; a null reader fails before any state is reset.
    if (credentialReader == null)
      throw new IllegalArgumentException("'credentialReader' cannot be null");

    // Each login starts fresh: the reader, client settings and cached CA chain are reset and a new
    // DigitalIdentity replaces the previous one. Clearing caCertificateChain makes
    // getCaCertificateChain validate again for the new identity.
    this.credentialReader = credentialReader;
    clientSettings = new ClientSettings();
    caCertificateChain = null;

    digitalIdentity = new DigitalIdentity();

    // The status is taken from the new identity before digitalIdentity.login runs, so getStatus
    // reports this attempt even when login throws.
    this.userStatus = digitalIdentity.getUserStatus();
    digitalIdentity.login(credentialReader, this, password, writeCaUpdates);

    // The verifier is taken only after login succeeds.
    certVerifier = digitalIdentity.getCertVerifier();

    String credentialType = credentialReader.getType();
    // Readers that create or recover a credential, and "SingleLoginReader", skip key management.
    // Any other type, including a null type, runs it.
    if (!"CredentialCreator".equals(credentialType)
        && !"CredentialRecoverer".equals(credentialType)
        && !"CredentialCreatorOrRecoverer".equals(credentialType)
        && !"TokenCredentialCreator".equals(credentialType)
        && !"TokenCredentialRecoverer".equals(credentialType)
        && !"TokenCredentialCreatorOrRecoverer".equals(credentialType)
        && !"CapiCredentialCreator".equals(credentialType)
        && !"CapiCredentialRecoverer".equals(credentialType)
        && !"CapiCredentialCreatorOrRecoverer".equals(credentialType)
        && !"SingleLoginReader".equals(credentialType))
    {
      // Only recovery exceptions are passed on to the caller
      try
      {
        digitalIdentity.internalDoKeyManagement(null);
      }
      catch (UserRecoverException ure) // the recovery cases
      {
        // Recovery is the only key-management outcome that fails the login. Neither the key update
        // status nor the login counter is recorded in that case.
        throw ure;
      }
      catch (UserKeyManagementException ukme)
      {
        // Key management errors do not prevent a user from logging in
      }
      catch (UserFatalException ufe)
      {
        // Key management errors do not prevent a user from logging in
      }
    }
    // Key management during login can set the keyUpdated flag here.
    recordKeyUpdateStatus();
    // This is reached only when login completes.
    LoginCounter.getInstance().trigger(0);

    return this.userStatus.getLoginStatus();
  }
  /** Access the status of this User object
   *
   * @return Returns a UserStatus
   **/
  public UserStatus getStatus()
  {
    // This is null before the first login and is not synchronized.
    return this.userStatus;
  }

  /** Executes the logout process.
   * @exception  UserNotLoggedInException  the user is not logged in.
   */
  public synchronized void logout() throws UserNotLoggedInException
  {
    // Inform the listeners that we are logging out
    if (logoutListeners != null)
    {
      for (int i = 0; i < logoutListeners.size(); ++i)
      {
        LogoutListener logoutListener = (LogoutListener)logoutListeners.elementAt(i);
        logoutListener.logout();
      }
      logoutListeners = null;
    }

    // Check that we are logged in
    ensureLoggedIn();

    // The login check above guarantees digitalIdentity is non-null here.
    digitalIdentity.logout();

    // Drop references to the Digital ID
    certVerifier = null;
    // Only the identity and verifier are dropped; client settings, user status and connections
    // remain.
    digitalIdentity = null;
  }

  /** Changes the password for the profile.
   *
   * @param currentPassword The current password
   * @param newPassword The new password
   * @exception  UserBadPasswordException If the password could not be changed.
   * @exception  UserFatalException An exception occurred, with details indicated in the message.
   * @exception  UserNotLoggedInException  the user is not logged in.
   */
  public synchronized void changePassword(SecureStringBuffer currentPassword,  SecureStringBuffer newPassword) throws UserNotLoggedInException, UserFatalException, UserBadPasswordException
  {
    ensureLoggedIn();

    digitalIdentity.changePassword(currentPassword, newPassword);
  }

  /** Returns the user's Options object.
   * @return Returns the Options
   * @exception  UserNotLoggedInException  the user is not logged in.
   */
  synchronized Options getOptions() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getOptions();
  }
  /** Returns the value of the option of the specified name in the user's Options object.
   *
   * @param  name   The Name of the Option
   * @return Returns the value of the option
   * @exception  UserNotLoggedInException  the user is not logged in.
   */
  public synchronized String getOption(String name) throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getOptions().getOption(name);
  }

  /** Tests the password expiration.
   * @return null if there is no password timestamp. Otherwise a Date object set to the password expiration date is returned.
   * @exception  UserNotLoggedInException  the user is not logged in.
   * @exception  UserFatalException   An exception occurred, with details indicated in the message.
   */
  public synchronized Date getPasswordExpiryDate() throws UserNotLoggedInException, UserFatalException
  {
    ensureLoggedIn();

    // Without a password timestamp there is no expiry date.
    Integer tsMinutes = digitalIdentity.getPasswordTimestamp();
    if (tsMinutes == null)
      return null;

    try
    {
      // A failure reading the password rules from the client policy is reported as a fatal user
      // error.
      return clientSettings.getPasswordRuleTester().getExpirationDate(tsMinutes);
    }
    catch (CertificateException e)
    {
      throw new UserFatalException("Unable to extract the password rules from the client policy settings", e);
    }
  }

  /**
  * Checks whether the key of the verification certificate needs to be updated.
  *
  * @return true if an update is needed; false otherwise, also when there is no verification certificate.
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized boolean signingKeyUpdateRequired() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    X509Certificate sCert = digitalIdentity.getVerificationCertificate();
    if (sCert == null)
      return false;

    // Result filter
    EntrustEventReason res = digitalIdentity.isUserKeyUpdateRequired(sCert);

    // Only a null result means no update. Any event reason returned counts as required.
    return res != null;
  }

  /**
  * Checks whether the key of the encryption certificate needs to be updated.
  *
  * @return true if an update is needed; false otherwise, also when there is no encryption certificate.
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized boolean encryptionKeyUpdateRequired() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    X509Certificate eCert = digitalIdentity.getEncryptionCertificate();
    if (eCert == null)
      return false;

    // Same rule as for the signing certificate: non-null means an update is required.
    EntrustEventReason res = digitalIdentity.isUserKeyUpdateRequired(eCert);

    return res != null;
  }

  /**
  * Checks whether any of the user's keys needs to be updated.
  *
  * @return true in case of any key update needed; false otherwise.
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized boolean keyUpdateRequired() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.isUserKeyUpdateRequired();
  }
  /**
  * Checks whether the key of the given user certificate needs to be updated.
  *
  * @param certificate    A user certificate already in the profile.
  * @return true in case of update needed; false otherwise.
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized boolean keyUpdateRequired(X509Certificate certificate) throws UserNotLoggedInException
  {
    ensureLoggedIn();

    // The certificate is passed as given; null handling is left to the digital identity.
    EntrustEventReason res = digitalIdentity.isUserKeyUpdateRequired(certificate);

    return res != null;
  }
  /**
  * Returns the user certificates whose keys need to be updated.
  *
  * @return Each certificate needing update.
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized X509Certificate[] keyUpdatesRequired() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.isUserKeyUpdatesRequired();
  }

  /**
  * Updates the keys of the verification certificate.
  *
  * @return <b>true</b> if a key update was recorded; <b>false</b> if there is no verification certificate,
  * the update failed or no update was recorded.
  * @exception  UserNotLoggedInException  the user is not logged in.
  * @exception  UserRecoverException Recovery is required.
  */
  public synchronized boolean updateSigningKeys() throws UserNotLoggedInException, UserRecoverException
  {
    ensureLoggedIn();

    // This re-enters this object's lock, which Java allows for synchronized methods on the same
    // object.
    X509Certificate signatureCert = getVerificationCertificate();
    if (signatureCert == null)
      return false;

    try
    {
      // Only recovery is passed on; key-management and fatal errors turn into a false result.
      updateUserKeys(new X509Certificate[]{signatureCert});
    }
    catch (UserRecoverException rex)
    {
       throw rex;
    }
    catch (UserKeyManagementException mex)
    {
      return false;
    }
    catch (UserFatalException exu)
    {
      return false;
    }
    // True means one of the key-management statuses checked in recordKeyUpdateStatus is present in
    // the user status.
    return recordKeyUpdateStatus();
  }

  /**
  * Updates the keys of the encryption certificate.
  *
  * @return <b>true</b> if a key update was recorded; <b>false</b> if there is no encryption certificate,
  * the update failed or no update was recorded.
  * @exception  UserNotLoggedInException  the user is not logged in.
  * @exception  UserRecoverException Recovery is required.
  */
  public synchronized boolean updateEncryptionKeys() throws UserNotLoggedInException, UserRecoverException
  {
    ensureLoggedIn();

    X509Certificate encryptCert = getEncryptionCertificate();
    if (encryptCert == null)
      return false;

    try
    {
      // As for signing keys: only recovery is rethrown, and other failures return false.
      updateUserKeys(new X509Certificate[]{encryptCert});
    }
    catch (UserRecoverException rex)
    {
       throw rex;
    }
    catch (UserKeyManagementException mex)
    {
      return false;
    }
    catch (UserFatalException exu)
    {
      return false;
    }
    return recordKeyUpdateStatus();
  }

  /**
  * Updates the user keys and certificates corresponding to the given certificates.
  *
  * @param expiredCerts    One or more user certificates already in the credential.
  * @exception  UserNotLoggedInException  the user is not logged in.
  * @exception  UserKeyManagementException A key management error occurred.
  * @exception  UserFatalException An exception occurred, with details indicated in the message.
  * @exception  UserRecoverException Recovery is required.
  */
  public synchronized void updateUserKeys(X509Certificate[] expiredCerts) throws UserNotLoggedInException, UserKeyManagementException, UserFatalException, UserRecoverException
  {
    ensureLoggedIn();

    // All arguments are checked before any key is touched, so a null array, an empty array or any
    // null entry changes nothing.
    if (expiredCerts == null)
      throw new IllegalArgumentException("'certificates' cannot be null");
    int len = expiredCerts.length;
    if (len == 0)
      throw new IllegalArgumentException("'certificates' must contain at least one entry");
    for (int i=0; i<len; i++)
    {
      if (expiredCerts[i] == null)
        throw new IllegalArgumentException("'certificates' must NOT contain any null entries");
    }

    digitalIdentity.updateUserKeysAndCerts(expiredCerts);
    recordKeyUpdateStatus();
  }
  /**
  * Updates all user keys stored in the profile along with the corresponding certificates.
  *
  * @exception  UserNotLoggedInException  the user is not logged in.
  * @exception  UserKeyManagementException A key management error occurred.
  * @exception  UserFatalException An exception occurred, with details indicated in the message.
  * @exception  UserRecoverException Recovery is required.
  */
  public synchronized void updateAllKeys() throws UserNotLoggedInException, UserKeyManagementException, UserFatalException, UserRecoverException
  {
    ensureLoggedIn();

    digitalIdentity.updateAllUserKeysAndCerts();
    recordKeyUpdateStatus();
  }
  /**
  * Does all required key management operations for this User.
  *
  * @exception  UserNotLoggedInException  the user is not logged in.
  * @exception  UserKeyManagementException A key management error occurred.
  * @exception  UserFatalException An exception occurred, with details indicated in the message.
  * @exception  UserRecoverException Recovery is required.
  */
  public synchronized void doRequiredKeyManagement() throws UserNotLoggedInException, UserKeyManagementException, UserFatalException, UserRecoverException
  {
    ensureLoggedIn();

    digitalIdentity.doRequiredKeyManagement();
    recordKeyUpdateStatus();
  }
  /** Indicates whether a key update happened.  The flag is never cleared once set.
   *
   * @return Returns true if a user key or verification
   * key update was recorded during key management; false otherwise
   */
  public boolean keyUpdatePerformed()
  {
    return this.keyUpdated;
  }
  /** Records whether the user status shows that key management actions were performed.
   * @return true if such an action was found in the status
   */
  private boolean recordKeyUpdateStatus()
  {
    UserStatus userStatus = getStatus();
    // Any of these six statuses sets keyUpdated. Nothing in this class ever clears it, including
    // login and logout.
    if (userStatus.isStatusPresent("DN_CHANGE_OCCURRED") ||
        userStatus.isStatusPresent("ENCRYPTION_CERTIFICATE_UPDATE_OCCURRED") ||
        userStatus.isStatusPresent("USER_CERTIFICATE_SYNCHRONIZATION_OCCURRED") ||
        userStatus.isStatusPresent("USER_CERTIFICATE_UPDATE_OCCURRED") ||
        userStatus.isStatusPresent("USER_CERTIFICATION_OCCURRED") ||
        userStatus.isStatusPresent("VERIFICATION_CERTIFICATE_UPDATE_OCCURRED"))
    {
      this.keyUpdated = true;
      return true;
    }
    else
      return false;
  }

  /**
  * Writes the user's digital identity.
  *
  * @exception  UserNotLoggedInException  the user is not logged in.
  * @exception  UserFatalException An exception occurred, with details indicated in the message.
  */
  public synchronized void write() throws UserNotLoggedInException, UserFatalException
  {
    ensureLoggedIn();

    digitalIdentity.write();
  }

  /** Registers a Testlet that is used to test whether a certificate
   * extension should be processed during path validation
   *
   * @param testlet The Testlet to use to check whether an extension
   * should be processed
   * @param oid     The ObjectID of the extension to handle
   */
  public synchronized void registerExtensionTestlet(ExtensionTestlet testlet, ObjectID oid)
  {
    // If logged in, register with the ExtensionTester
    if (isLoggedIn())
    {
      // When logged in, the testlet goes straight to the current verifier as well as into the
      // table.
      this.certVerifier.getExtensionTester().addTestlet(testlet, oid);
    }

    // Keep a reference to the extension testlet
    if (extensionTestlets == null)
      extensionTestlets = new Hashtable();
    // A later registration for the same oid replaces the earlier one. Hashtable throws
    // NullPointerException on a null oid or testlet, by which point the verifier may already hold
    // it.
    extensionTestlets.put(oid, testlet);
  }
  /** Validates the certificate.
   *
   * @return Returns the validated certificate chain.
   * @param certificate The certificate to validate.
   * @exception  CertificationException  certification processing failed.
   * @throws UserNotLoggedInException If the user is not logged in
   */
  public X509Certificate[] validate(X509Certificate certificate) throws CertificationException, UserNotLoggedInException
  {
    ensureLoggedIn();

    // This method is not synchronized, so validation can overlap other calls. The class comment
    // leaves sequencing to the caller.
    return certVerifier.validate(certificate);
  }
  /** Blocks ELI logout, so that the user stays logged in; a logout requested meanwhile
   * is postponed until {@link #unblockELILogout} is called.
   * @exception UserNotLoggedInException if the user is not logged in
   */
  public synchronized void blockELILogout() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    // Blocking applies only to ELI logout; an explicit logout() still proceeds.
    eliLogoutBlocked = true;
  }
  /** Unblocks ELI logout and performs a logout that was postponed while it was blocked.
   * @exception UserNotLoggedInException if the user is not logged in
   */
  public synchronized void unblockELILogout() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    eliLogoutBlocked = false;
    // The postponed logout goes straight to the digital identity rather than through logout(), so
    // no logout listeners are called and certVerifier and digitalIdentity stay referenced.
    if (eliLogoutPending)
      digitalIdentity.logout();
  }
  /* Performs an ELI logout, or marks it as pending while ELI logout is blocked.
  */
  private void eliLogout()
  {
    // When not logged in nothing happens, and no logout is marked as pending.
    if (!isLoggedIn())
      return;
    // While blocked, the logout is only recorded; unblockELILogout performs it.
    if (eliLogoutBlocked)
      eliLogoutPending = true;
    else
      digitalIdentity.logout();
  }
  /** Adds the X509 certificate as a trusted root in the internal certificate store
   * @param trustedRoot trusted root certificate to add
   * @exception CertificationRootException thrown if the certificate could not be added.
   */
  public void addTrustedCertificate(X509Certificate trustedRoot) throws CertificationRootException
  {
    // Needs a completed login, because certVerifier is set only by login. There is no login check
    // and no lock here.
    certVerifier.getCertificateStore().addTrustedCertificate(trustedRoot);
  }
  /** Adds the X509 certificate as a trusted root in the internal certificate store.
   * If the check parameter is true, the certificate is first checked by the revocation manager.
   * @param trustedRoot trusted root certificate to add
   * @param check a boolean to deactivate or activate revocation checking
   * @exception CertificationException thrown if the certificate does not pass the checks
   */
  public void addTrustedCertificate(X509Certificate trustedRoot, boolean check) throws CertificationException
  {
    // The revocation check runs first, so a certificate that fails it is never added.
    if (check) certVerifier.getRevocationManager().check(trustedRoot);
    addTrustedCertificate(trustedRoot);
  }
  /** Sets if CRL checking is required; by default CRL checking is
   * required if there is a connection to the directory
   * @param required true means that CRL checking is required, false means that it is not required.
   * @throws UserNotLoggedInException If the user is not logged in
   */
  public synchronized void requireCRL(boolean required) throws UserNotLoggedInException
   {
    ensureLoggedIn();

    // This holds until the next setConnections, setDirectory or closeConnections, which reset it
    // to the online state.
    certVerifier.getRevocationStore().requireCRL(required);
  }
  /** Registers a listener that is notified when logout is invoked.
   * @param listener The listener to register with the user.
   */
  public synchronized void addLogoutListener(LogoutListener listener)
  {
    if (this.logoutListeners == null)
      this.logoutListeners = new Vector();

    // Duplicates are allowed and are notified once per registration. A null listener fails only
    // when logout runs.
    this.logoutListeners.addElement(listener);
  }

  /**
   * Ensures that the user is logged in.
   *
   * @throws UserNotLoggedInException if the user is not logged in
   */
  private void ensureLoggedIn() throws UserNotLoggedInException
  {
    if (!isLoggedIn())
      throw new UserNotLoggedInException("The user is not logged in!");
  }

  /**
   * Returns the INI file set by {@link #setConnections(String)} or {@link #setConnections(InputStream)}.
   *
   * @return the INI file
   */
  public IniFile getIniFile()
  {
    // This is null until an INI-based setConnections has run. The LdapDirectory overload and
    // closeConnections leave it unchanged.
    return iniFile;
  }
  /**
   * Access the directory
   *
   * @return Returns the directory
   */
  public synchronized LdapDirectory getDirectory()
  {
    return this.directory;
  }
  /**
   * @return Returns the manager transport
   */
  public synchronized ManagerTransport getManagerTransport()
  {
    return managerTransport;
  }
  /**
   * Returns the current policy certificate set on this object.
   * @return the current policy certificate set on this object.
   */
  public synchronized IniFile getPolicyCertificate()
  {
    return policyCertificate;
  }
  /**
   * Get the client settings
   *
   * @return Returns the client settings.
   */
  public synchronized ClientSettings getClientSettings()
  {
    return clientSettings;
  }

  /**
   * Returns the credential reader
   *
   * @return Returns a handle to the credential reader
   */
  public synchronized CredentialReader getCredentialReader()
  {
    return credentialReader;
  }

  /**
   * Returns the credential writer
   *
   * @return Returns a handle to the credential writer
   */
  public synchronized CredentialWriter getCredentialWriter()
  {
    return credentialWriter;
  }
  /** Gets the verification certificate of the user's signing key
   *
   * @return Returns the user's verification certificate.
   * @exception  UserNotLoggedInException  the user is not logged in.
   */
  public synchronized X509Certificate getVerificationCertificate() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getVerificationCertificate();
  }
  /** Gets the user's encryption certificate
   *
   * @return Returns the user's encryption certificate.
   * @exception  UserNotLoggedInException  the user is not logged in.
   */
  public synchronized X509Certificate getEncryptionCertificate() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getEncryptionCertificate();
  }
  /** Returns the user's valid user certificates.
   *
   * @return The user's <I>valid</I> user certificates.
   * @throws UserNotLoggedInException If the user is not logged in
   */
  public synchronized X509Certificate[] getUserCertificates() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getUserCertificates(false);
  }
  /**
   * Returns the user's user certificates.
   *
   * @return the user's user certificates.
   * @param return_all_certificates if true then all certificates are returned
   * @exception  UserNotLoggedInException  the user is not logged in.
   */
  public synchronized X509Certificate[] getUserCertificates(boolean return_all_certificates) throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getUserCertificates(return_all_certificates);
  }
  /**
  * @param issuerDN         the issuer name to look for
  * @param certificateSerialNumber   the serial number to look for
  * @return the  user's user certificate
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized X509Certificate getUserCertificate(Name issuerDN, BigInteger certificateSerialNumber) throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getUserCertificate(issuerDN,  certificateSerialNumber);
  }
  /** Gets the user certificates having
   * the given 'usage' bits set in their KeyUsage extension.
   *
   * @param usage bits to look for in the extension keyUsage
   * @return the user's user certificates
   * @exception  UserNotLoggedInException  the user is not logged in.
   */
  public synchronized X509Certificate[] getUserCertificates(KeyUsage usage) throws UserNotLoggedInException
  {
    ensureLoggedIn();

    // True accepts certificates that have at least these bits; getUserCertificatesByExactKeyUsage
    // passes false for an exact match.
    return digitalIdentity.getUserCertificates(usage, true);
  }
  /** Gets the user certificates having exactly
   * the given 'usage' bits set in their KeyUsage extension.
   *
   * @param usage bits to look for in the extension keyUsage
   * @return the user's user certificates
   * @exception  UserNotLoggedInException  the user is not logged in.
   */
  public synchronized X509Certificate[] getUserCertificatesByExactKeyUsage(KeyUsage usage) throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getUserCertificates(usage, false);
  }

  /**
  * Gets the user's signing key.
  *
  * @return the user private key
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized PrivateKey getSigningKey() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getSigningKey();
  }

  /**
  * Gets all the user decryption keys linked to this credential.
  *
  * @return The user's decryption keys.
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized PrivateKey[] getDecryptionKeys() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getAllDecryptionKeys();
  }

  /**
  * Gets the certificate serial numbers of the decryption keys.
  *
  * @return The serial numbers.
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized String[] getDecryptionSerialNumbers() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getDecryptionSerialNumbers();
  }
  /**
  * Gets the certificate issuers of the decryption keys.
  *
  * @return The issuer names.
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized Name[] getDecryptionIssuers() throws UserNotLoggedInException, CodingException, Base64Exception
  {
    ensureLoggedIn();

    return digitalIdentity.getDecryptionIssuers();
  }
  /**
  * Gets the user's current decryption key.
  *
  * @return The user's decryption key
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized PrivateKey getDecryptionKey() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getDecryptionKey();
  }
  /**
  * Gets the user decryption key corresponding to the given issuer and serial number.
  *
  * @param issuer the issuer of the private key
  * @param serialNumber the certificate serial number of the private key
  * @return the user's decryption key
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized PrivateKey getDecryptionKey(Name issuer, String serialNumber) throws UserNotLoggedInException
  {
    ensureLoggedIn();

    // The serial number is parsed as decimal: "1234" is 1234, while hex such as "4D2" throws
    // NumberFormatException, and null throws NullPointerException.
    return digitalIdentity.getDecryptionKey(issuer, new BigInteger(serialNumber));
  }
  /**
  * Gets the user private key matching the issuer and serial number of the given user certificate.
  *
  * @param cert    The user certificate.
  * @return User's private key corresponding to the given user X.509 certificate; null if cert is null.
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized PrivateKey getUserPrivateKey(X509Certificate cert) throws UserNotLoggedInException
  {
    ensureLoggedIn();

    // A null certificate yields null, but only after the login check.
    if (cert == null)
      return null;

    // The cast requires the certificate's issuer DN to be a Name; anything else throws
    // ClassCastException.
    Name issuer = (Name)cert.getIssuerDN();
    BigInteger serial = cert.getSerialNumber();
    return digitalIdentity.getUserKey(issuer, serial);
  }
  /**
  * Gets the user private key matching the given issuer and serial number.
  *
  * @param issuerDN the issuer of the private key
  * @param certificateSerialNumber the certificate serial number of the private key
  * @return User's private key corresponding to the given issuerDN and the certificateSerialNumber values.
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized PrivateKey getUserPrivateKey(Name issuerDN, BigInteger certificateSerialNumber) throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getUserKey(issuerDN, certificateSerialNumber);
  }
  /**
  * Returns the user's X.500 distinguished name.
  *
  * @return the user's X.500 distinguished name
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized Name getUserDN() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getUserDN();
  }
  /**
  * Returns the CA certificate.
  *
  * @return the Certification Authority's verification certificate.
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized X509Certificate getCaCertificate() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return digitalIdentity.getCaCertificate();
  }
  /**
  * Returns the root CA certificate, or the CA certificate if there is no root certificate.
  *
  * @return the Certification Authority's root verification certificate.
  * @exception  UserNotLoggedInException  the user is not logged in.
  */
  public synchronized X509Certificate getRootCaCertificate() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    X509Certificate cert = digitalIdentity.getRootCertificate();
    // Without a root certificate, the CA certificate itself is returned.
    if (cert != null)
      return cert;
    else
      return digitalIdentity.getCaCertificate();
  }
  /**
  * Validates the CA certificate and returns its chain in reverse order of the validated path.
  * The chain is cached until the next login.
  *
  * @return the Certification Authority's certificate chain.
  * @exception  UserNotLoggedInException  the user is not logged in.
  * @exception  UserFatalException An unrecoverable exception occurred, with details indicated in the message.
  */
  public synchronized X509Certificate[] getCaCertificateChain() throws UserFatalException, UserNotLoggedInException
  {
    // Calling getCertificateStore here enforces the login check, as it throws when the user is not
    // logged in.
    if (this.getCertificateStore() == null)
      throw new UserNotLoggedInException("The user is not logged in!");

    // The cached chain is returned until the next login clears it.
    if (caCertificateChain != null)
      return caCertificateChain;

    try
    {
      X509Certificate[] path = getCertificateStore().validate(this.getCaCertificate());
      int len = path.length;
      caCertificateChain = new X509Certificate[len];
      // The validated path is stored reversed, e.g. [A, B, C] becomes [A, B, C] read back as [C,
      // B, A].
      for (int i=0; i<len; i++)
      {
        caCertificateChain[i] = path[len-i-1];
      }
      return caCertificateChain;
    }
    catch (Exception e)
    {
      // Any failure, including a failed login check inside getCaCertificate, becomes a
      // UserFatalException carrying only the message; the original exception is not attached.
      throw new UserFatalException(e.getMessage());
    }
  }
  /**
   * Accesses the certificate store used by this User
   *
   * @return A CollectionCS object
   * @throws UserNotLoggedInException If the user is not logged in
   */
  public synchronized CollectionCS getCertificateStore() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return certVerifier.getCertificateStore();
  }
  /**
   * Accesses the revocation store used by this User
   *
   * @throws UserNotLoggedInException If the user is not logged in
   * @return a CollectionRS object
   */
  public synchronized CollectionRS getRevocationStore() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return certVerifier.getRevocationStore();
  }
  /** Accesses the certificate validator for this User
   *
   * @return      a ValidationInfo object.
   * @throws UserNotLoggedInException If the user is not logged in
   */
  public synchronized ValidationInfo getCertVerifier() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return certVerifier;
  }
  /** Accesses the extension tester for this User
   *
   * @return      An ExtensionTester object.
   * @throws UserNotLoggedInException If the user is not logged in
   */
  public synchronized ExtensionTester getExtensionTester() throws UserNotLoggedInException
  {
    ensureLoggedIn();

    return certVerifier.getExtensionTester();
  }
  /** Accesses the hashtable of registered ExtensionTestlets.
   * @return a Hashtable containing all the registrations of OIDs
   * and the associated ExtensionTestlet. Returns null if no Testlets
   * have been registered.
   */
  public Hashtable getExtensionTestlets()
  {
    return this.extensionTestlets;
  }
  /** Sets the flag that controls whether CA certificate updates are written
   * during login.
   * @param writeCaUpdates true to write CA certificate updates
   */
  public void setWriteCaUpdates(boolean writeCaUpdates)
  {
    // This takes effect at the next login, where it is passed to digitalIdentity.login.
    this.writeCaUpdates = writeCaUpdates;
  }
  /**
   * Completes the export of the user and then sets the given connections.
   *
   * @param directory     LDAP Directory
   * @param managerTransport      PKI Transport
   * @exception UserNotLoggedInException If the user has yet to login
   * @exception UserKeyManagementException If a key management error occurred.
   * @exception UserFatalException If the Directory is not available or an unrecoverable error occurred.
   * @exception UserRecoverException If recovery is required.
   */
  public void completeUserExport(LdapDirectory directory, ManagerTransport managerTransport) throws UserNotLoggedInException, UserKeyManagementException, UserFatalException, UserRecoverException
  {
    ensureLoggedIn();

    if (directory == null)
      throw new IllegalArgumentException("'directory' cannot be null");
    if (managerTransport == null)
      throw new IllegalArgumentException("'managerTransport' cannot be null");

    if (!directory.isAvailable())
      throw new UserFatalException("The Directory is not available");

    // Directory availability is checked before the export, so an unreachable directory stops
    // everything before the identity changes. setConnections afterwards checks the directory and
    // CA again, so a failure there comes after the export has completed.
    digitalIdentity.completeUserExport(managerTransport);
    setConnections(directory, managerTransport);
  }
  /** Sets the flag that controls whether or not to upgrade V1 user
   * key pairs to the V2 format
   * @param v2KeyPairUpgradeEnabled true to enable the upgrade
   */
  public void setV2KeyPairUpgradeEnabled(boolean v2KeyPairUpgradeEnabled)
  {
    this.v2KeyPairUpgradeEnabled = v2KeyPairUpgradeEnabled;
  }
  /** Access the flag that controls whether or not to upgrade V1 user
   * key pairs to the V2 format
   * @return boolean
   */
  public boolean isV2KeyPairUpgradeEnabled()
  {
    return this.v2KeyPairUpgradeEnabled;
  }

  /**
   * Checks whether the given password duplicates a previously used one.
   *
   * @param password the password to check
   * @return true if the password is a duplicate
   * @throws UserFatalException if the check failed
   * @throws UserNotLoggedInException if the user is not logged in
   */
  public boolean isDuplicatePassword(SecureStringBuffer password) throws UserFatalException, UserNotLoggedInException
  {
    ensureLoggedIn();

    return this.digitalIdentity.isDuplicatePassword(password);
  }
  /**
   * Returns the settings used for configuring the behaviour of the User.
   *
   * @return the user configuration settings
   * @see UserConfigSettings
   */
  public UserConfigSettings getUserConfigSettings()
  {
    return userConfigSettings;
  }
}
