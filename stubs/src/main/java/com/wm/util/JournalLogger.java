package com.wm.util;

/**
 * Stand-in for the integration server's journal (server log): writes one line per entry to
 * standard error.
 */
public class JournalLogger {

	public static void log(int messageId, int facility, int level, String text) {
		System.err.println("[" + facility + "." + messageId + "." + level + "] " + text);
	}
}
