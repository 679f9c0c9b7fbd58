package com.solrator.toolkit.credentials;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

/**
 * Wrapper for Logout events
 */
final class EliLogoutListener implements LogoutListener 
{
	/**
	 * The channel name here differs from the one used by SingleLoginReader.
	 */
	private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.credentials.s","ELILogoutListener");

	JNIELI eli;

	/**
	 * Passes ELI logout requests to the Entrust Login Interface
	 * @param eli ELI
	 */
	EliLogoutListener(JNIELI eli) {
		this.eli = eli;
    }
	
    /**
     * Logout event for this digital identity
     */
    public void logout () {
    	log.trace("Logging out");
		// This logs out through the same JNIELI instance the reader logged in with.
		eli.logout();	
	}
}
