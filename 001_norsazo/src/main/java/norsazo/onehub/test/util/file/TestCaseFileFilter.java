/*
 * Selects test input files by where they sit in a directory tree. The file name must end in
 * _in.dat, and four directory names counted back from the file are checked against the scenario,
 * doctype, sender and receiver filters. Any exception while splitting the path or matching a
 * filter is logged and rejects the file.
 */
package norsazo.onehub.test.util.file;

import java.io.File;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestCaseFileFilter implements IOFileFilter {

	private String channelFilter;
	private String scenarioFilter;
	private String doctypeFilter;
	private String senderFilter;
	private String receiverFilter;
	
	private static Log log = LogFactory.getLog(TestCaseFileFilter.class);
	
	public TestCaseFileFilter(String channelFilter, String scenarioFilter, String doctypeFilter, String senderFilter, String receiverFilter) {
		this.channelFilter = channelFilter;
		this.scenarioFilter = scenarioFilter;
		this.doctypeFilter = doctypeFilter;
		this.senderFilter = senderFilter;
		this.receiverFilter = receiverFilter;
	}
	
	/**
	 * Accepts files ending in "_in.dat" whose path has the form
	 * .../{scenario}/{doctype}/{sender}/{receiver}/{dir}/{file}
	 * and whose parts match the configured filters.
	 */
	@Override
	public boolean accept(File file) {
		try {
			if (!file.getName().endsWith("_in.dat")) { return false; }

			String sender = null;
			String receiver = null;
			String channel = null;
			String doctype = null;
			String scenario = null;

			// Splitting on both slash and backslash handles Unix and Windows paths alike.
			String[] fileParts = file.getAbsolutePath().split("[/\\\\]");
			// For /t/S/D/X/Y/in/a_in.dat, the last index holds the file name and the one before it
			// the skipped directory, so S, D, X and Y sit at length minus 6 through length minus
			// 3.
			scenario = fileParts[fileParts.length-6];
			doctype = fileParts[fileParts.length-5];
			sender = fileParts[fileParts.length-4];
			receiver = fileParts[fileParts.length-3];

			log.debug("filename: " + file.getAbsolutePath());
			log.debug("scenario: " + scenario);
			log.debug("doctype:  " + doctype);
			log.debug("sender:   " + sender);
			log.debug("receiver: " + receiver);


			// A part passes when it is literally .*, equals the filter ignoring case, or matches
			// the filter as a regular expression over the whole part.
			if (!scenario.equalsIgnoreCase(".*") && !scenario.equalsIgnoreCase(scenarioFilter) && !scenario.matches(scenarioFilter)) { return false; }
			if (!doctype.equalsIgnoreCase(".*") && !doctype.equalsIgnoreCase(doctypeFilter) && !doctype.matches(doctypeFilter)) { return false; }
			if (!sender.equalsIgnoreCase(".*") && !sender.equalsIgnoreCase(senderFilter) && !sender.matches(senderFilter)) { return false; }
			if (!receiver.equalsIgnoreCase(".*") && !receiver.equalsIgnoreCase(receiverFilter) && !receiver.matches(receiverFilter)) { return false; }

		} catch (Exception e) {
			log.error(e);
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public boolean accept(File dir, String name) {
		return true;
	}

}
