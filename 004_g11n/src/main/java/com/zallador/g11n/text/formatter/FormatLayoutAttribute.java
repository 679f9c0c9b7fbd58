package com.zallador.g11n.text.formatter;

/**
 * This object models attributes of Format Layout variations. The data
 * contained in instances of this class is read from the layout file.
 * <p>
 */
public class FormatLayoutAttribute {
	/**
	 * The attribute code specifies a unique key for an attribute that is defined 
	 * in the public StyleEntity class. It is used by the Formatter to establish
	 * the relationship between a value contained in the styleEntity passed 
	 * to the Formatter and its specific location in the layout.  
	 */
	private String _attributeCode;
	/**
	 * Stays 0 when the layout file omits BLANK_LINES_AFTER or gives it empty, because the reader
	 * only sets it for a non-empty value; the same holds for _blankLinesBefore.
	 */
	private int _blankLinesAfter;
	private int _blankLinesBefore;
	/**
	 * May hold null when the layout file has no DELIMITER_AFTER; the getters turn null into "" for
	 * both delimiters.
	 */
	private String _delimiterAfter;
	private String _delimiterBefore;
	private int _lineNumber;
	private int _position;
	private String _transformFuction;
	/**
	 * The three flags are kept as the raw attribute strings from the layout file and may be null;
	 * nothing here parses them.
	 */
	private String _upperCaseFlag;
	private String _useInitialFlag;
	private String _mandatoryFlag;

	/*  
	 * The constructor is not meant to be called by applications. It cannot be made "private", 
	 * since it is called by the FormatLayoutListReader during SAX parsing of the layout file.
	 */
	protected FormatLayoutAttribute() {

	}

	public final String getAttributeCode() {
		return _attributeCode;
	}

	public int getBlankLinesAfter() {
		return _blankLinesAfter;
	}

	public int getBlankLinesBefore() {
		return _blankLinesBefore;
	}

	/**
	 * Never returns null: a missing delimiter reads as "".
	 */
	public String getDelimiterAfter() {
		if (_delimiterAfter != null)
			return _delimiterAfter;
		else
			return "";
	}

	public String getDelimiterBefore() {
		if (_delimiterBefore != null)
			return _delimiterBefore;
		else
			return "";
	}

	public int getLineNumber() {
		return _lineNumber;
	}

	public int getPosition() {
		return _position;
	}
	
	/**
	 * Unlike the delimiter getters, this returns null when no transform function was read.
	 */
	public String getTransformFunction() {
		return _transformFuction;
	}
	
	public String getUpperCaseFlag(){
		return _upperCaseFlag;
	}
	public String getUseInitialFlag(){
		return _useInitialFlag;
	}
	
	public String getMandatoryFlag(){
		return _mandatoryFlag;
	}
	
	public void setAttributeCode(String attributeCode) {
		_attributeCode = attributeCode;
	}

	public void setBlankLinesAfter(int blankLinesAfter) {
		_blankLinesAfter = blankLinesAfter;
	}

	public void setBlankLinesBefore(int blankLinesBefore) {
		_blankLinesBefore = blankLinesBefore;
	}

	public void setDelimiterAfter(String delimiterAfter) {
		_delimiterAfter = delimiterAfter;
	}

	public void setDelimiterBefore(String delimiterBefore) {
		_delimiterBefore = delimiterBefore;
	}

	public void setLineNumber(int lineNumber) {
		_lineNumber = lineNumber;
	}

	public void setPosition(int position) {
		_position = position;
	}
	
	public void setTransformFunction(String transformFunction) {
		_transformFuction = transformFunction;
	}
	public void setUpperCaseFlag(String upperCaseFlag){
		_upperCaseFlag = upperCaseFlag;
	}
	
	public void setUseInitialFlag(String useInitialFlag){
		_useInitialFlag = useInitialFlag;
	}
	public void setMandatoryFlag(String mandFlag){
		_mandatoryFlag = mandFlag;
	}
}
