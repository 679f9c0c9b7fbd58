package com.zallador.g11n.text.formatter;

/**
 * FoundException is used internally to break out of the SAX parser once the requested layout has been read.
 */
class FoundException extends Exception {
	private String errMsg = "";
	
	protected FoundException(String msg){
		errMsg = msg;
	}
	
	protected FoundException() {
		
	}
	
	/**
	 * Returns "" when built without a message; the exception only signals that the layout was
	 * found.
	 */
	public String getMessage(){
		return errMsg;
	}	
}
