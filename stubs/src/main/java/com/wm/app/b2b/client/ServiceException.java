package com.wm.app.b2b.client;

/**
 * Stand-in for the integration server client's exception: a call to the server failed.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
