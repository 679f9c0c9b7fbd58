/*
 * Loads a profile file from a path into the ProtectedIniFile used by the inherited stream reader,
 * and takes identifier and alias from the path when the name contains ".epf".
 */
package com.solrator.toolkit.credentials;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

final class FileProfileReader extends StreamProfileReaderImpl {

	FileProfileReader(String fileSpec) throws FileNotFoundException {
		File f = new File(fileSpec);
		String fileName = f.getName();
		// The match ignores case, so "/data/id1.EPF" gives identifier "/data" and alias "id1";
		// without the extension both stay unset.
		int epfExtOffset = fileName.toLowerCase().lastIndexOf(".epf");
		if (epfExtOffset >= 0) {
			identifier = f.getParent();
			alias = fileName.substring(0, epfExtOffset);
		}
		FileInputStream in = new FileInputStream(fileSpec);
		try {
			epfFile = new ProtectedIniFile(in);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	@Override
	ReaderType getCredentialType() {
		return ReaderType.FILENAME_PROFILE_READER;
	}
}
