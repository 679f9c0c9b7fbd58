/*
 * Gets a user's identity through a single login step (JNIELI) and then hands the real reading to
 * another credential reader. read logs in, registers a writer and a logout listener on the user,
 * and branches on what the login returns. For a profile it opens a stream or file profile reader
 * using keys from the login and wipes those keys afterwards. For a token it builds a list of
 * PKCS#11 libraries from one or two ini files, finds the slot whose stored path matches the
 * login's profile name, and reads through TokenProfileReader. getStore and getCredentialType
 * report state set by read, so read must run first.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserCancelledException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11Information;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.IniFile;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Imports a digital identity using the Entrust Login Interface (ELI)
 * This is an internal class and is not accessible using the Toolkit API
 */
final class SingleLoginReaderImpl extends AbstractCredential 
{
	/**
	 * The tracer is shared by all instances and records library search and token probing.
	 */
	private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.credentials.SingleLoginReader", "SingleLoginReader");	

	private String userName;
	private String iniFilePath;
	private String secondIniFilePath;
	/**
	 * Set only by read; getStore delegates to it.
	 */
	private AbstractCredential identityReader;
	/**
	 * Holds the open library connection of the matched token, for closeTokenConnection; it stays
	 * null on the profile path.
	 */
	private PKCS11LibraryConnection tokenConnection;
	private JNIELI eli;
	/**
	 * Set once read takes the token branch; getCredentialType reports from it.
	 */
	private boolean onToken;

  public SingleLoginReaderImpl(String userName, String iniFilePath, String secondIniFilePath)
  {    
		this.userName = userName;
		this.iniFilePath = iniFilePath;
		this.secondIniFilePath = secondIniFilePath;
		onToken = false;
  }

  @Override
  ReaderType getCredentialType()
  {
  	// Before read, or after a profile login, this reports the profile type.
  	return onToken ? ReaderType.SINGLE_LOGIN_READER_TOKEN : ReaderType.SINGLE_LOGIN_READER_EPF;
  }

	@Override
	CredentialSet getStore()
	{
		// Needs read to have run, since identityReader is assigned only there.
		return identityReader.getStore();
	}

	/**
	 * Reads the user's digital identity using the Entrust Login Interface (ELI).
	 * The information returned by ELI is then used to open the user's Entrust Profile.
	 */
	@Override
	void read(User user, SecureStringBuffer secureStringBuffer) throws UserFatalException 
	{
		eli = new JNIELI();
	
		try 
		{
			// Any failure while setting the writer is ignored, so the login still goes ahead.
			user.setCredentialWriter(new SingleLoginWriter(eli));
		}
		catch (Exception e) {}

		// The listener is registered before login, so a later user logout reaches the same JNIELI
		// instance.
		user.addLogoutListener(new EliLogoutListener(eli));
	
		ELIInformation eliInformation = null;
		
		try 
		{
			eliInformation = eli.login(userName, iniFilePath, user);
		}
		catch (UserCancelledException e)
		{
			// A cancelled login is reported as fatal, not as a cancellation.
			throw new UserFatalException("User cancelled login!");
		}
		
		if (eliInformation.isProfileEPF())
		{
			byte[] passkey 		= eliInformation.getPassKey();		
			byte[] passKeyParms = eliInformation.getPassKeyParams();
			byte[] userKey    	= eliInformation.getUserKey();
	
			String ePFPath 		= eliInformation.getProfilePath();
			
			try 
			{
				// A roaming profile comes back from the login as bytes and is read from memory.
				// Otherwise it is opened from the returned file path.
				if (eliInformation.isRoaming()) 
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(eliInformation.getProfile());
					identityReader = new StreamProfileReaderImpl(bais,null,null);
					((StreamProfileReaderImpl)identityReader).openWithKeys(user, passkey, userKey, passKeyParms);
				}
				else
				{
					try 
					{
						identityReader = new FileProfileReader(ePFPath);
					}
					catch (FileNotFoundException e)
					{
						// A missing profile file becomes fatal and keeps the cause.
						throw new UserFatalException("Digital Identity store not found", e);
					}
					((FileProfileReader)identityReader).openWithKeys(user, passkey, userKey, passKeyParms);
				}
			} 
			finally
			{
	      	// Wipe all the keys        
  				SecureUtils.wipe(passkey);
  				// The finally block wipes the key material whether opening succeeded or threw.
  				SecureUtils.wipe(passKeyParms);
  				SecureUtils.wipe(userKey);
	      	
	      	passkey      = null;
	      	passKeyParms = null;
	      	userKey      = null;
      	}       
		}
		else
		{
			// Set before the search, so a failed search still reports the token type.
			onToken = true;

			byte[] password = eliInformation.getPassword();
			// The login's password bytes become a String using the platform default charset before
			// the raw array is wiped.
			SecureStringBuffer tokenPassword = new SecureStringBuffer( new StringBuffer(new String(password)));   
		
			// On this branch the profile name is the full token file path compared at 710.
			String tknFileFullPath = eliInformation.getProfileName();
			
	  	SecureUtils.wipe(password);
			
			password = null;

			IniFile iniFile = null;
			try 
			{
				iniFile = new IniFile(iniFilePath);
			}
			catch(Exception e)
			{
				throw new UserFatalException("Could not read the Entrust ini file: " + iniFilePath);    
			}

			// First get an instance of the token 		
			log.trace("Searching for cryptoki libraries in " + iniFilePath);
	     
			Vector vectLib = new Vector();
			
			// The OS name picks the ini key family: the Windows 95, 98 and ME names use the "95"
			// keys and every other OS uses the "NT" keys. The V2 key is tried first, with the V1
			// key as fallback.
			String osName = System.getProperties().getProperty("os.name");
			String cryptokiLibrary = null;
	
			if ( (osName.equalsIgnoreCase("Windows 95")) || (osName.equalsIgnoreCase("Windows 98")) || (osName.equalsIgnoreCase("Windows ME")) )
			{
				//Try the Windows 95/98 V2 library key
				cryptokiLibrary = iniFile.getString("Entrust Settings", "CryptokiV2Library95");
				
				// if it is empty try the Windows 95/98 V1 key
				if ( (cryptokiLibrary==null) || (cryptokiLibrary.length() == 0) )
					cryptokiLibrary = iniFile.getString("Entrust Settings", "CryptokiLibrary95");	
			}
			else
			{
				// Try the NT V2 library key
				cryptokiLibrary = iniFile.getString("Entrust Settings", "CryptokiV2LibraryNT");			
				
				// if it is empty try the NT V1 key
				if ((cryptokiLibrary==null) || (cryptokiLibrary.length() == 0))
	  	  	cryptokiLibrary = iniFile.getString("Entrust Settings", "CryptokiLibraryNT");
			}
	
	
			// a missing key is treated like an empty one
			cryptokiLibrary = (cryptokiLibrary == null) ? "" : cryptokiLibrary.trim();
	
			// The main ini's library, when present, is tried before any library from the second
			// ini.
			if (! cryptokiLibrary.equals(""))
			{
				vectLib.add(cryptokiLibrary);
				log.trace("- " + cryptokiLibrary);
			}
		
			// If we have a second ini file path.        
			if (secondIniFilePath != null)
			{
				log.trace("Searching for cryptoki libraries in " + secondIniFilePath);
	
				IniFile secondIniFile= null;
	
				try 
				{
					// The second ini is optional; if it cannot be read, only the main library list
					// is used.
					secondIniFile = new IniFile(secondIniFilePath);
				}
				catch(Exception e)
				{
					// just continue, secondIniFile is null
				}
				
				if (secondIniFile != null)  // just continue
				{
					Vector cryptokiLibraries=secondIniFile.getSection("CryptokiLibraries");      
							
					for(int i = 0; i < cryptokiLibraries.size(); i++)
					{
						// Get this entry
						String thisEntry = (String)(cryptokiLibraries.elementAt(i));                        
				
						// Tokenize it and get the associated keys
						StringTokenizer stk = new StringTokenizer(thisEntry, "=");
						// Each section line is split on "="; only the part before the first "=" is
						// the key.
						String key = ((String)(stk.nextElement())).trim();                       
	
						// Keys starting with ";" are treated as commented out.
						if (!key.startsWith(";")) 
						{                  
							// A key is used only when its suffix fits the OS family. Example:
							// "MyLibNT=c:\p11.dll" on Windows NT adds "c:\p11.dll", while
							// "MyLib95=..." is skipped.
							if((key.endsWith("Library95") && (osName.equalsIgnoreCase("Windows 95") || osName.equalsIgnoreCase("Windows 98") ||	osName.equalsIgnoreCase("Windows ME"))) || (key.endsWith("LibraryNT") && !(osName.equalsIgnoreCase("Windows 95") || osName.equalsIgnoreCase("Windows 98") || osName.equalsIgnoreCase("Windows ME")))) 
							{							
								String value = stk.hasMoreTokens() ? ((String)(stk.nextElement())).trim() : "";
		
								if(!value.equals("")) 
								{							
									vectLib.add(value);
									log.trace("- " + value);
								}
							}
						}
					} // for each value in "CryptokiLibraries"
				} // From iniFile section starting [CryptokiLibraries]
			} // from the secondIniFile section
		
			boolean tokenFound = false;
			PKCS11LibraryConnection libConnection = null;
			JNIPKCS11 jPkcs11 = null;	
			
			long pFSelSlot = 0;
	
			// Libraries are tried in list order, and the first slot that matches stops both loops.
			for (int i=0; i<vectLib.size() && !tokenFound; i++) 
			{     
				// Opens a session with the slot
				long inSession = 0;
	
				try 
				{
					cryptokiLibrary = (String)(vectLib.elementAt(i));
					log.trace("Attempting to connect to token using " + cryptokiLibrary + "... ");
	
					libConnection = new PKCS11LibraryConnection(cryptokiLibrary);               
	
					PKCS11Information pkcs11Info = new PKCS11Information(libConnection);
					
					// The slot list is queried with true, and a JNIPKCS11 handle is taken from the
					// connection for probing.
					long[] JNISlotIDs = pkcs11Info.getSlotList(true).getSlotIDs();
					jPkcs11 = libConnection.getJNIPKCS11(); 
	
					log.trace("OK");
	        
	          // Check for the desired slot
	        for (int idx=0; idx < JNISlotIDs.length && !tokenFound; idx++)
	        {
	            try {
					// open session
					inSession = jPkcs11.openSession(JNISlotIDs[idx], false);
					  					 
					// Get the hdRoot
					long idhRoot;
					String oHdRoot;
			
					// The token stores a root directory and a user name as two named string
					// objects, read through handles in this session.
					idhRoot = jPkcs11.getStringHandle(inSession, false, "Entrust Path");        
					oHdRoot = jPkcs11.getStringObject(inSession, idhRoot);

					// Get the User Name
					long idhUser;
					String oHdUser;
	
					idhUser = jPkcs11.getStringHandle(inSession, false, "Entrust User");        
					oHdUser = jPkcs11.getStringObject(inSession, idhUser);
	
					String fullPath = new File(oHdRoot, oHdUser + ".tkn").getAbsolutePath();
	
					if (tknFileFullPath.equals(fullPath)) 
					{
						pFSelSlot = JNISlotIDs[idx];
						tokenFound = true;
						log.trace("The Digital Identity was found on the token");
					} 
					else if (idx == JNISlotIDs.length - 1)
					{
						libConnection.closeConnection();
						log.trace("The Digital Identity could not be found on the token");
					}
				} 
				catch (Exception e) 
				{ 
					// skip this slot
				} 
				finally 
				{
					try {
						// Each probing session is closed, even for the matching slot.
						// TokenProfileReader later works from the slot id.
						jPkcs11.closeSession(inSession);
					} 
					catch (Exception ignored)
					{
					}
				}
	        } // slots
	        // Closes a connection left open when no slot in this library matched.
	        if (!tokenFound && libConnection.isConnectionOpen())
	        	libConnection.closeConnection();
			} 
			catch (Exception e) 
			{
				// A library that cannot be loaded or queried is logged and skipped, and the search
				// moves to the next one.
				log.trace ("Failed to access token", e);
				try 
				{
					libConnection.closeConnection();
				} 
				catch (Exception ignored)
				{
				}
				// continue on with next library
			}
		}    
		// All done looking for the right slot 
		
		if (! tokenFound)
			throw new UserFatalException("The token used to log into Entelligence could not be found");
	
		// libConnection still refers to the matching library, because the outer loop stops as soon
		// as tokenFound is set.
		identityReader = new TokenProfileReader(libConnection, pFSelSlot);
		tokenConnection = libConnection;
	
		TokenProfileReader profileReader = ((TokenProfileReader)identityReader);
		// The session is kept open after reading; tokenConnection keeps the connection so
		// closeTokenConnection can release it later.
		profileReader.setKeepSessionOpen();
	
		try 
		{
			profileReader.read(user, tokenPassword);
		}
		catch (UserBadPasswordException e)
		{
			// this should NOT happen since the password was taken straight from ELI
			throw new UserFatalException("Token password returned from ELI is incorrect.");
		}
		}

		// For an online login, the user's connections are set up from the main ini file.
		if (eliInformation.isOnline()) 
		{
			try 
			{
				user.setConnections(iniFilePath);
			} 
			catch (FileNotFoundException e)
			{
				throw new UserFatalException("Could not read the Entrust ini file: " + iniFilePath);
			}
		}
	}
	
  /**
   * Authentication has already been done in ELI
   */
	@Override
	void authenticate(User user, SecureStringBuffer password) 
	{        
	}
	
	/**
	 * Does nothing when no token was used or the connection is already closed; a close failure
	 * becomes fatal.
	 */
	void closeTokenConnection() throws UserFatalException
	{
		if (tokenConnection != null && tokenConnection.isConnectionOpen())
		{
			try 
			{
				tokenConnection.closeConnection();
			}
			catch (Exception e)
			{
				throw new UserFatalException("Unable to close the connection with the token", e);
			}
		}
	}

	JNIELI getEli()
	{
		return eli;
	}

	/**
	 * Digital identity editing is not supported when the identity was imported via ELI
	 */
	@Override
	void manageKeys() throws UserKeyManagementException
	{
		// Always throws, so key management is never offered for identities read this way.
		throw new UserKeyManagementException("The user's digital identity was read "+
											 "using the Entrust Login Interface (ELI); "+
											 "digital identity management is not support for "+
											 "digital identities read using ELI");                                                                                                
	}
}
