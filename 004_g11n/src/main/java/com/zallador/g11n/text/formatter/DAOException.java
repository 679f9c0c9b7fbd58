package com.zallador.g11n.text.formatter;

public class DAOException extends Exception {
		
	private String errMsg = "";
		
		/**
		* Constructor
		*
		* @param msg the error message
		*/
	public DAOException(String msg) {
		errMsg = msg;
	}
		
		/**
		* Returns the error message
		*
		* @return String containing the error message.
		*/
	@Override
	public String getMessage() {
		// Returns the message given to the constructor, not the message held by Exception.
		return errMsg;
	}
}
