package com.zallador.g11n.text.formatter;

import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This Handler collects the variations of the first FormatLayout element
 * whose StyleFormatCode corresponds to the requested one.
 *
 */
class FormatLayoutListReader extends DefaultHandler
{
    private static final String FORMAT_LAYOUT_STYLE = "FormatLayoutStyle";
	private static final String FORMAT_LAYOUT = "FormatLayout";
    private static final String FORMAT_LAYOUT_VARIATION = "FormatLayoutVariation";
	private static final String FORMAT_LAYOUT_VARIATION_ATTRIBUTE = "FormatLayoutVariationAttribute";
	/**
	 * STYLE_FORMAT_CODE of the enclosing FormatLayout element; null outside any FormatLayout.
	 */
	private String currentStyleFormatCode = null;
	private String searchStyleFormatCode = null;
	/**
	 * While inside a matching variation this holds its FormatLayout at the bottom and that
	 * variation's FormatLayoutAttribute objects above it.
	 */
	private Stack<Object> attrStack = null;
	private Vector<Object> fmtLayoutVars = null;	
        /**
         * currentStyle is the STYLE of the enclosing FormatLayoutStyle; foundStyle takes that
         * value when a matching variation is completed.
         */
        private String currentStyle = null;
        private String foundStyle = null;
	  /**
     * Construct a DefaultHandler object
     *
     *@param    styleFormatCode A String representing the StyleFormatCode referencing
     *the formatLayout to be searched (where applicable).
     */
	protected FormatLayoutListReader(String styleFormatCode)
    {
        super();
		searchStyleFormatCode = styleFormatCode;
		attrStack = new Stack<Object>();
		fmtLayoutVars = new Vector<Object>();
    }

    /**
     * Implment the required behavior for the startElement method
     *
     * @param uri the namespace of the element
     * @param localName the local name of the element
     * @param qName the qualified name of the element
     * @param attlist the list of the element's attributese
     * @exception org.xml.sax.SAXException if anything's wrong with the SAX parsing process
     */
    public void startElement(String uri, String localName,
                             String qName, Attributes attlist)
    throws SAXException
    {
		if (FORMAT_LAYOUT_STYLE.equalsIgnoreCase(qName)){
            currentStyle = attlist.getValue("STYLE");
        }
        // Element names are matched case-insensitively, as is the style format code.
        if (FORMAT_LAYOUT.equalsIgnoreCase(qName)){
			currentStyleFormatCode = attlist.getValue("STYLE_FORMAT_CODE");
		} else if (FORMAT_LAYOUT_VARIATION.equalsIgnoreCase(qName) &&
			searchStyleFormatCode != null && currentStyleFormatCode != null && 
			searchStyleFormatCode.equalsIgnoreCase(currentStyleFormatCode)){
			FormatLayout fmtLayout = new FormatLayout();
			String varStr = attlist.getValue("VARIATION_NUMBER");
			String rankStr = attlist.getValue("VARIATION_RANK");
			// Both values are required: a missing or non-numeric VARIATION_NUMBER or
			// VARIATION_RANK makes parseInt throw NumberFormatException, not SAXException.
			int variationNumber = Integer.parseInt(varStr);
			int rank = Integer.parseInt(rankStr);

			fmtLayout.setVariationNumber(variationNumber);
			fmtLayout.setRank(rank);

			fmtLayout.setSelectionCondition(attlist.getValue("SELECTION_CONDITION"));

			attrStack.push(fmtLayout);
		} else if (FORMAT_LAYOUT_VARIATION_ATTRIBUTE.equalsIgnoreCase(qName) &&
			searchStyleFormatCode != null && currentStyleFormatCode != null &&
			searchStyleFormatCode.equalsIgnoreCase(currentStyleFormatCode)){
			FormatLayoutAttribute fmtLayoutAttr = new FormatLayoutAttribute();
			String lineStr = attlist.getValue("LINE_NUMBER");
			String posStr = attlist.getValue("POSITION");
			String bLineAfterStr = attlist.getValue("BLANK_LINES_AFTER");
			String bLineBeforeStr = attlist.getValue("BLANK_LINES_BEFORE");

			fmtLayoutAttr.setAttributeCode(attlist.getValue("ATTRIBUTE_CODE"));
			// LINE_NUMBER and POSITION are required in the same way; the blank-line counts are
			// optional.
			fmtLayoutAttr.setLineNumber(Integer.parseInt(lineStr));
			fmtLayoutAttr.setPosition(Integer.parseInt(posStr));
			if  (bLineAfterStr != null && bLineAfterStr.length() > 0)
				fmtLayoutAttr.setBlankLinesAfter(Integer.parseInt(bLineAfterStr));
			if  (bLineBeforeStr != null && bLineBeforeStr.length() > 0)
				fmtLayoutAttr.setBlankLinesBefore(Integer.parseInt(bLineBeforeStr));

			fmtLayoutAttr.setDelimiterAfter(attlist.getValue("DELIMITER_AFTER"));
			fmtLayoutAttr.setDelimiterBefore(attlist.getValue("DELIMITER_BEFORE"));
			fmtLayoutAttr.setTransformFunction(attlist.getValue("TRANSFORM_FUNCTION"));
			fmtLayoutAttr.setUpperCaseFlag(attlist.getValue("UPPERCASE_FLAG"));
			fmtLayoutAttr.setUseInitialFlag(attlist.getValue("USE_INITIAL_FLAG"));
			fmtLayoutAttr.setMandatoryFlag(attlist.getValue("MANDATORY_FLAG"));			
			attrStack.push(fmtLayoutAttr);
		}
        return;
    }

    /**
     * Implment the required behavior for the endElement method
     *
     * @param uri the namespace of the element
     * @param localName the local name of the element
     * @param qName the qualified name of the element
     * @exception org.xml.sax.SAXException if anything's wrong with the SAX parsing process
     */
    public void endElement(String uri, String localName, String qName)
    throws SAXException
    {
		// Once variations have been collected and the current code no longer equals the searched
		// one, parsing stops by throwing FoundException wrapped in SAXException. Callers must
		// treat that as success, not as an error.
		if (fmtLayoutVars != null && fmtLayoutVars.size() > 0 && !searchStyleFormatCode.equalsIgnoreCase(currentStyleFormatCode)) {
			throw new SAXException(new FoundException());
		}
		// Clearing the code on leaving a FormatLayout keeps later variations outside it from
		// matching.
		if (FORMAT_LAYOUT.equalsIgnoreCase(qName)){
			currentStyleFormatCode = null;
		} else if (FORMAT_LAYOUT_VARIATION.equalsIgnoreCase(qName) &&
			searchStyleFormatCode != null && currentStyleFormatCode != null &&
			searchStyleFormatCode.equalsIgnoreCase(currentStyleFormatCode)) {

			Vector<Object> fmtLayoutVarAttrs = new Vector<Object>();
			// Pops everything above the bottom FormatLayout, so attributes end up in reverse
			// document order. For example, A, B, C pushed gives the vector C, B, A.
			while (attrStack.size() > 1) {
				fmtLayoutVarAttrs.addElement(attrStack.pop());
			}
			
			// The bottom element is always the FormatLayout pushed by the matching startElement.
			FormatLayout fmtLayout = (FormatLayout)attrStack.pop();
			fmtLayout.setFormatLayoutAttributes(fmtLayoutVarAttrs);
			fmtLayoutVars.addElement(fmtLayout);
                        // Records the style of the most recently completed matching variation.
                        foundStyle = currentStyle;
		} else if (searchStyleFormatCode != null && currentStyleFormatCode != null && 
				   !searchStyleFormatCode.equalsIgnoreCase(currentStyleFormatCode) && 
				   fmtLayoutVars.size() > 0) {
			// Second exit path: the end of another element inside a non-matching layout after
			// matches were found.
			throw new SAXException(new FoundException());
		}

        return;
    }
    
    /**
     * Sets a new Style format code that is to be searched
     * @param styleFormatCode the Style format code
     */
    public void setStyleFormatCode(String styleFormatCode) {
   	    // Collected variations and the found style are kept, not reset.
   	    searchStyleFormatCode = styleFormatCode;       
    }
    
    /**
     * Returns all Format Layout variations found 
     * @return vector   
     */
    public Vector<Object> getFormatLayoutVariations() {
    	// Returns the internal vector itself, so later parsing adds to what the caller holds.
    	return fmtLayoutVars;       
    }
    /**
     * Null until a matching variation has ended.
     */
    public String getStyle() {
    	return foundStyle;
    }
}
