package com.zallador.g11n.text.formatter;

import com.zallador.g11n.util.iContext;
import com.zallador.g11n.util.iso639;

/**
 * The Name Formatter class allows applications to compose name fields e.g. of personal data, 
 * into a single string value following the conventions of the user's locale. 
 * Formatting of the send name fields must  follow the layout style specifications, 
 * which define the layout of the resulting string composition. Layout specifications for 
 * different cultures can be contained in separate layout files and retrieved by passing 
 * the appropriate parameters to the constructor.
 * <p>
 * Names are composed by substituting individual name fields by 
 * (string) values delivered via a NameStyleEntity, 
 * based on the parameters as defined by the style given at instantiation. 
 * 
 * @see iContext
 */
public class NameFormatter extends StyleEntityFormatter {

	
    /**
     * Used when the caller passes a null styleCode.
     */
    private static final String DEFAULT_STYLECODE = "CONCAT_NAME";
    /**
     * Default (no-arg) Constructor. Uses default line feed and space replacement. 
     * Uses CONCAT_NAME as default style.
     */
    public NameFormatter(){
    	
    	// All null: platform default line feed and space replacement, style CONCAT_NAME, and no
    	// language or territory.
    	this(null, null, null, null, null, null);
    }
    
    /**
     *  Constructor to be used when iContext is used.
     *
     *@param    lineBreak   line feed character(s) to be used by formatted results
     *@param    spaceReplace  character to be inserted in place of white space. 
     *If the String is empty, no character will replace white space.
     *If the String is null, the platform default will be used.
     *@param    styleCode  StyleCode according to which formatting is to be performed.
     *Passing null will set the styleCode to "CONCAT_NAME".
     *@param    styleFormatCode  format code of style, multiple variations of which 
	 *can be listed. If the String is null, variations will be selected 
	 *on the basis of (conditional) rank.
     *@param    toIContext	Target location settings.
     * 
    */
    
    public NameFormatter(String lineBreak, String spaceReplace, String styleCode,
    		String styleFormatCode, iContext toIContext) {
        
    	// toIContext must not be null. A null or blank country falls back to the default region of
    	// the ISO language, the same rule getCountryCode applies.
    	this(lineBreak, spaceReplace, styleCode, styleFormatCode, toIContext.getRfc3066(), 
    			toIContext.getISOCountry()!=null && toIContext.getISOCountry().trim().length()>0?toIContext.getISOCountry():iso639.getDefaultRegion(toIContext.getISOLanguage()));
    }
    
    /**
     *  Constructor to be used when rfc3066/1766 is used.
     *
     *@param    lineBreak   line feed character(s) to be used by formatted results
     *@param    spaceReplace  character to be inserted in place of white space. 
     *If the String is empty, no character will replace white space.
     *If the String is null, the platform default will be used.
     *@param    styleCode  StyleCode according to which formatting is to be performed.
     *Passing null will set the styleCode to "CONCAT_NAME".
     *@param    styleFormatCode  format code of style, multiple variations of which 
	 *can be listed. If the String is null, variations will be selected 
	 *on the basis of (conditional) rank.
     *@param    toLanguageCode	Target location Language settings in RFC3066/1766
     *@param    toTerritoryCode	Target location Territory settings
     *
     * 
    */ 
    public NameFormatter(String lineBreak, String spaceReplace, String styleCode,
    		String styleFormatCode, String toLanguageCode, String toTerritoryCode) {
        
    	// The superclass receives the styleCode as passed, possibly null. The default is applied
    	// afterwards because super must come first.
    	super(null, lineBreak, spaceReplace, styleCode, styleFormatCode, null);
    	
    	// Only null is replaced; an empty styleCode is kept as given.
    	if (styleCode == null) {
    		styleCode = DEFAULT_STYLECODE;
    		setStyleCode(styleCode);   
    	}
    	// Only language and territory are set; the other locale fields stay null.
    	StyleFormatLocaleContext localeContext = new StyleFormatLocaleContext(toLanguageCode, null,
    			toTerritoryCode, null,null, null);
        setLocaleContext(localeContext);
    }
    
    /*
     * (non-Javadoc)
     * @see com.zallador.g11n.text.formatter.StyleEntityFormatter#setIContext(com.zallador.g11n.util.iContext)
     */
    public void setIContext(iContext toIContext){
    	// Territory is derived through getCountryCode, so a missing country falls back to the
    	// language's default region.
    	setToLanguageCode(toIContext.getRfc3066());
    	setToTerritoryCode(getCountryCode(toIContext));
    }
    
   /**
     * Helper method to extract the ISO Country String. If none is found 
     * the default region of the language is used (@see iso639).
     * 
     * @param icontext iContext object of the requested Locale
     * @return String 
     */
	private static String getCountryCode(iContext icontext) {
		
		String country = icontext.getISOCountry();
		// A whitespace-only country counts as missing. For example, " " with language "de" yields
		// iso639.getDefaultRegion("de").
		if (country == null || "".equals(country.trim())){
			String lang = icontext.getISOLanguage();
			country =  iso639.getDefaultRegion(lang);
		}
		return country;
	}
}
