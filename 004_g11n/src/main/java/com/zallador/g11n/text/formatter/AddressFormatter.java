package com.zallador.g11n.text.formatter;

import com.zallador.g11n.util.iContext;

import java.util.Vector;

/**
  *<p>AddressFormatter formats the components of an AddressStyleEntity object.
  * If the entity carries a country/region ID, it is used as the to-territory code
  * of the locale context before formatting.
  *</p>
  * <p>
  * Example:
  * <p>
  * {@sample.java snippet ID:/com/zallador/g11n/text/formatter/AddressFormatter/000.txt normal}
  * <p>$
  * 
  * @see StyleEntityFormatter#getFormattedResult(StyleEntity)
  */
public class AddressFormatter extends StyleEntityFormatter {
	
	//***************************************************************************
	// Constants
	//***************************************************************************
	
	private static final String DEFAULT_STYLECODE = "POSTAL_ADDR";

	//***************************************************************************
	// Constructors/Initializers
	//***************************************************************************

	/** 
	 * Creates a new Address Formatter object with the default StyleCode and no
	 * language codes, lineBreak and spaceReplaceString fields. These can be set
	 * later by setters.
	 * 
	 */
	public AddressFormatter() {
		
		// All nulls here: the style code becomes DEFAULT_STYLECODE and the locale context starts
		// with no language or territory codes.
		this(null, null, null, null, null, null, null);
	}

	/** 
	 * Creates a new Address Formatter instance with the specified properties. If User wants to
	 * set some of its properties later, default or null values may be specified.
	 * 
	 * @param lineBreak         Line Break String to be used
	 * @param spaceReplace      Space Replace String to be used
	 * @param styleCode         StyleCode of the formatter
	 * @param styleFormatCode   StyleFormatCode of the formatter
	 * @param toIContext		iContext object to provide ToLanguageCode and FromLanguageCode
	 *                          of the formatter locale context
	 */
	public AddressFormatter(String lineBreak,
						   String spaceReplace,
						   String styleCode,
						   String styleFormatCode,
						   iContext toIContext) {
		
		// toIContext must not be null. Its RFC3066 code is used as both the to-language and the
		// from-language, and the from-territory stays null.
		this(lineBreak, spaceReplace, styleCode, styleFormatCode, toIContext.getRfc3066(), toIContext.getRfc3066(), null);
	}


	/** 
	 * Creates a new Address Formatter instance with the specified properties. If User wants to
	 * set some of its properties later, default or null values may be specified.
	 * 
	 * @param lineBreak			Line Break String to be used
	 * @param spaceReplace		Space Replace String to be used
	 * @param styleCode			StyleCode of the formatter; the default StyleCode is used if null
	 * @param styleFormatCode	StyleFormatCode of the formatter
	 * @param toLanguageCode	ToLanguageCode of the formatter locale context
	 * @param fromLanguageCode	FromLanguageCode of the formatter locale context
	 * @param fromTerritoryCode FromTerritoryCode of the formatter locale context
	 */
	public AddressFormatter(String lineBreak,
						   String spaceReplace,
						   String styleCode,
						   String styleFormatCode,
						   String toLanguageCode,
						   String fromLanguageCode,
						   String fromTerritoryCode) {
		
		// The style code is given to super as passed. The null case is replaced with
		// DEFAULT_STYLECODE only afterwards, through setStyleCode.
		super(null, lineBreak, spaceReplace, styleCode, styleFormatCode, null);
		
		if (styleCode == null) {
			styleCode = DEFAULT_STYLECODE;
			setStyleCode(styleCode);
		}
			
		//Create a LocaleContext object and assign it to the base class
		StyleFormatLocaleContext localeContext =
			new StyleFormatLocaleContext(toLanguageCode, fromLanguageCode, null, fromTerritoryCode, null, null);
		setLocaleContext(localeContext);
	}

	
	/**
	 * Sets the to and from language codes using the RFC3066 code of an <code>iContext</code> instance.
	 *
	 * @param 	toIContext 	instance of iContext to set locale information.
	 */ 
	public void setIContext(iContext toIContext) {
		// Both language codes come from the same iContext. Territory codes are not touched.
		setToLanguageCode(toIContext.getRfc3066());
		setFromLanguageCode(toIContext.getRfc3066());
	}
	
	/** 
     * Returns the formatted lines of the given address entity.
     * 
     * @param unformattedEntity Object of which each component is to be formatted.
     * @return It returns a Vector object. Formatted lines are accessible by Vector API.
     * @throws FormatterException FormatterException wraps several exceptions during format process.
     */
    public Vector getFormattedResult(AddressStyleEntity unformattedEntity) throws FormatterException {

		// Use the entity's country as the target territory
        String toTerrCode = unformattedEntity.getCountryRegionID();
		// The entity's country replaces the to-territory before formatting. When the entity has no
		// country, the to-territory is left unchanged.
		if (toTerrCode != null) {
			setToTerritoryCode(toTerrCode);
		}
		return super.getFormattedResult(unformattedEntity);
    }
    
    /** 
     * Returns a formatted String. This method differs from getFormattedResult(AddressStyleEntity) 
     * by its String return type.
     * 
     * @param unformattedEntity Object of which each component will be formatted.
     * @return It returns a String object containing the formatted address.
     * @throws FormatterException FormatterException wraps several exceptions during format process.
     */
    public String getFormattedResultInline(AddressStyleEntity unformattedEntity) throws FormatterException {

		// Use the entity's country as the target territory
        String toTerrCode = unformattedEntity.getCountryRegionID();
		// Same territory handling as getFormattedResult, so both output forms use the same locale
		// context.
		if (toTerrCode != null) {
			setToTerritoryCode(toTerrCode);
		}
		return super.getFormattedResultInline(unformattedEntity);
    }
	
}
