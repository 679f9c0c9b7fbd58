/*
 * Reads a roaming profile by fetching the user's files with the password through a
 * RoamingFileRetriever, loading the roaming-profile file's bytes into the ProtectedIniFile, and
 * then handing off to the inherited stream reader. Retrieval and I/O failures both surface as
 * UserFatalException wrapping the cause.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserBadPasswordException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.roaming.EntrustFileContentType;
import com.solrator.toolkit.roaming.EntrustFiles;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;
import com.solrator.toolkit.roaming.RoamingFileRetriever;
import com.solrator.toolkit.util.SecureStringBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

class RoamingProfileReader extends StreamProfileReaderImpl {

	private String userName;
	private RoamingConfiguration configuration;
	private EntrustFiles files;

	RoamingProfileReader(String userName, RoamingConfiguration configuration) {
		this.configuration = configuration;
		this.userName = userName;
		// The profile starts empty and is filled only inside read, so the inherited parsing has
		// content only after retrieval.
		epfFile = new ProtectedIniFile();
	}

	String getUserName() {
		return userName;
	}

	RoamingConfiguration getConfiguration() {
		return configuration;
	}

	@Override
	ReaderType getCredentialType() {
		return ReaderType.ROAMING_READER;
	}

	@Override
	void read(User user, SecureStringBuffer password)
		throws UserFatalException, UserBadPasswordException {
		RoamingFileRetriever retriever =
		new RoamingFileRetriever(userName, configuration);
		try {
			// The same password unlocks the remote files here and is passed on to super.read; the
			// retrieved set is kept in a field.
			files = retriever.retrieveFiles(password);
		}
		catch (RoamingException e) {
			throw new UserFatalException("Could not read roaming digital identity",
				e);
		}
		byte[] wholeValue;
		try {
			wholeValue =
			files
				.getFile(EntrustFileContentType.entrustRoamingProfile)
				.getWholeValue();
		}
		catch (IOException ioe) {
			throw new UserFatalException("Could not read roaming digital identity",
				ioe);
		}
		// Loading must come before super.read, which parses the profile from epfFile.
		epfFile.readStream(new ByteArrayInputStream(wholeValue));
		super.read(user, password);
	}

}
