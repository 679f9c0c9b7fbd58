package com.zallador.g11n.text.formatter;

/**
 * The Formatter Exception will be thrown under all error conditions. The exception
 * is raised with a so-called "error message", which will define the specific error
 * that caused the exception. 
 */
public class FormatterException extends Exception {

	private String errMsg = "";

	public FormatterException(String msg){
		errMsg = msg;
	}
	
	public FormatterException() {
		
	}
	
	/**
	 * Returns "" rather than null when built with the no-argument constructor; the superclass
	 * message is never set.
	 */
	public String getMessage(){
		return errMsg;
	}
}
