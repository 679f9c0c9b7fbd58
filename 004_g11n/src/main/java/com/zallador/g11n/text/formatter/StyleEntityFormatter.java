/*
 * Formats a StyleEntity into text lines by looking up layouts through a DataAccessObject and
 * applying them attribute by attribute. The public entry points pass the instance's settings into
 * formatData. formatData fills in missing reference, target and source locale codes, resolves a
 * style format code and fetches its candidate layouts. determineVariation picks one layout by
 * reflective Selection calls, and formatResult turns it into one string per output line, using
 * getFormattedEntityValue for each value and replaceWord for delimiters; inlineFormatData joins
 * those lines. The locale context is shared with callers and gets its missing codes written in
 * during formatting.
 */
package com.zallador.g11n.text.formatter;

import com.zallador.g11n.util.wmResourceBundleLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * This class is responsible for generating the formatted result from 
 * the unformatted entity based on the style format codes.
 **/
public class StyleEntityFormatter {
    private DefaultSetting _defaultSetting;
    /**
     * Source of default settings, style format codes, layouts and attribute lists; it is
     * protected, so subclasses and classes in the package can read it directly.
     */
    protected DataAccessObject _dao;
    /**
     * Loaded once when the class initialises, using the JVM default locale; it supplies only the
     * text of the error messages thrown below, by key.
     */
    private static ResourceBundle rs = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.FormatterResourceBundle", Locale.getDefault()); 
	/**
	 * Consulted only when no style format code is set; when this is also empty, the entity type's
	 * default style is looked up instead.
	 */
	private String _styleCode;
    /**
     * A non-empty code here skips the style code lookup and goes straight to fetching layouts.
     */
    private String _styleFormatCode;
    /**
     * Passed by reference into formatData, which writes missing codes into it, so codes filled in
     * by one call stay for later calls.
     */
    private StyleFormatLocaleContext _localeContext;
	/**
	 * Separator used only by the inline form; null means lines are joined with nothing between
	 * them.
	 */
	private String _lineBreak;
    /**
     * When non-null, this replaces each space inside attribute delimiters and is used as the text
     * of each blank line; null keeps delimiter spaces and uses a single space for blank lines.
     */
    private String _spaceReplace;
    
	/**
	 * Every setting starts null, so the other constructor supplies an XmlDataAccessObject and an
	 * empty locale context.
	 */
	public StyleEntityFormatter() {
        this(null, null, null, null, null, null);  
	} 
    
    
	/**
	 * Creates and instance of the StyleEntityFormatter class using the passed in parameters 
	 **/     
	public StyleEntityFormatter(DataAccessObject dao, String lineBreak, String spaceReplace, String styleCode, 
									   String styleFormatCode, StyleFormatLocaleContext localeContext) {
        _dao = (dao != null) ? dao : new XmlDataAccessObject();
        _styleCode = styleCode;
        _styleFormatCode = styleFormatCode;
        _lineBreak = lineBreak;
        _spaceReplace = spaceReplace;
        _localeContext = (localeContext != null) ? localeContext : new StyleFormatLocaleContext();
	}
    
	/**
     * selects the appropriate variation 
     * perform variation
     */    
    private FormatLayout determineVariation(StyleEntity unformattedEntity, Vector formatLayouts,
                                            String styleCode, String styleFmtCode, StyleFormatLocaleContext localeCtxt, 
                                            DataAccessObject dao
                                            )
        throws  FormatterException {
        
        // Tries the layouts in vector order and returns the first one whose selection condition is
        // empty or evaluates true; an empty vector falls straight through to the error at the end.
        int layoutSize = formatLayouts.size();
        boolean selectCondResult = false;
        String className = "";
        String methodName = "";
        FormatLayout currentFmtLayout = null;
        
        for(int i=0; i<layoutSize; i++) {
            currentFmtLayout = (FormatLayout)formatLayouts.elementAt(i);
            String selectCond = currentFmtLayout.getSelectionCondition();
            // An empty condition acts as an unconditional match, so no layout after it is ever
            // tried.
            if(selectCond == null || selectCond.length() <= 0) {
                return currentFmtLayout;
            }
            else {
                // The condition has the form class#method and is split at the first '#': for
                // example "pkg.Sel#check" gives class "pkg.Sel" and method "check".
                className = selectCond.substring(0, selectCond.indexOf("#"));
                methodName = selectCond.substring(selectCond.indexOf("#") + 1);            
                if(className != null && className.length() > 0 && 
                   methodName != null && methodName.length() > 0) {
                    Class classDefinition = null;
					Selection object = null;
                    Constructor  constructor = null;
                     
                    try {
                        // The named class must have a public no-argument constructor and extend
                        // Selection; a fresh instance is built for each layout that is tried.
                        classDefinition = Class.forName(className);
                        constructor = classDefinition.getConstructor();
                        object = (Selection)constructor.newInstance(
                                        ); 
                        // The data access object, entity and locale context must be set before
                        // getSelectionCondition, which receives only the method name.
                        object.setStyleDataAccessObject(dao);
                        object.setStyleEntity(unformattedEntity);
                        object.setStyleFormatLocaleContext(localeCtxt);
                        selectCondResult = object.getSelectionCondition(methodName);
                    }
                    catch (InstantiationException e) {
						// Each reflective failure is rethrown as a FormatterException carrying
						// only the original message, so the cause's type and stack trace are not
						// kept.
						throw new FormatterException(e.getMessage());
                    }
                    catch (IllegalAccessException e) {
						throw new FormatterException(e.getMessage());
                    }
                    catch (ClassNotFoundException e) {
						throw new FormatterException(e.getMessage());
                    }
                    catch (SecurityException e) {
						throw new FormatterException(e.getMessage());
                    }
                    catch (NoSuchMethodException e) {
                        throw new FormatterException(e.getMessage());
                    } 
                    catch (IllegalArgumentException e) {
						throw new FormatterException(e.getMessage());
                    }
                    catch (InvocationTargetException e) {
                        throw new FormatterException(e.getMessage());
                    }
                }
                // This is also reached with false when the class or method part is empty, so such
                // a layout is passed over.
                if(selectCondResult == true) {
                    return currentFmtLayout;
                }
            }
        }
        
        // There is no such value matched
        throw new FormatterException(rs.getString("NO_VAL_SELECTED_ERR"));
    }
    
    /**
     * Runs the full formatting and collapses its lines into one string. For lines A and B, a line
     * break of "\n" gives "A\nB", while a null break gives "AB"; a null result from formatData
     * gives an empty string.
     */
    private String inlineFormatData(DataAccessObject dao, StyleEntity unformattedEntity, String lineBreak, 
                                    String spaceReplace, String styleCode, String styleFormatCode, StyleFormatLocaleContext localeContext) 
        throws FormatterException {
        Vector formmatedResults = formatData(dao, unformattedEntity, lineBreak,
                                             spaceReplace, styleCode, styleFormatCode, localeContext);
        if(formmatedResults == null)
            return "";
        StringBuffer buf = new StringBuffer();
        int resultSize = formmatedResults.size();
        if(lineBreak == null) {
            //join every formatted result without giving a line break
            for(int i=0; i<resultSize; i++) {
                buf.append((String)formmatedResults.elementAt(i));
            }
        }
        else {
        // Build the combined value for different lines
            for(int i=0; i<resultSize; i++) {
                // The break goes between lines only, never before the first line or after the
                // last.
                if(i > 0) {
                    // Add the line break before another line
                    buf.append(lineBreak).append((String)formmatedResults.elementAt(i));
                }
                else
                    buf.append((String)formmatedResults.elementAt(i));
            }
        }
        
        return buf.toString();
    }
    
    /**
     * format the results, one element per output line
     */    
    private Vector<String> formatResult(StyleEntity unformattedEntity, Vector entityAttrs, FormatLayout fmtLayout, String lineBreak,
                             String spaceReplace, StyleFormatLocaleContext localeCtxt, 
                             DataAccessObject dao
                             ) 
        throws FormatterException {
        
        // curLine holds the line number of the text being built in curText; it starts at 1, so
        // attributes numbered 1 or lower never open a new line.
        int curLine = 1;
        int curIndex = 0;
        String curText = "";

        String formattedEntityValue = "";
        FormatLayoutAttribute curAttr = null;

        
        Vector<Object> layoutAttrs = fmtLayout.getFormatLayoutAttributes();
        Vector<String> formattedResult = new Vector<String>();

        int attrSize = layoutAttrs.size();
        
        // Attributes are walked from the last index to the first, so the vector's last entry
        // supplies the start of the output.
        for(int i=attrSize-1; i >= 0; i--) {
            curAttr = (FormatLayoutAttribute)layoutAttrs.elementAt(i);
            if(curAttr.getLineNumber() > curLine) {
                //New line
                if(curText != null && curText.length() > 0) {
                    // The current line has some values to display
                    curIndex++;
                    formattedResult.addElement(curText);
                    curText = "";
                }
                 
                //Add blank lines in
                int blankLineNum = curAttr.getBlankLinesBefore();
                // Blank lines come from the attribute's own count, not from the gap between line
                // numbers.
                if(blankLineNum > 0) {                     
                    for(int j=0; j<blankLineNum; j++) {                         
                        curIndex++;
                        if(spaceReplace != null)
                            formattedResult.addElement(spaceReplace);
                        else 
                            formattedResult.addElement(" ");
                    }
                }
                 
                // curLine changes only when the number increases, so a later attribute with an
                // equal or smaller line number keeps adding to this line.
                curLine = curAttr.getLineNumber();
            }
            // A null value means the entity has no usable value for this attribute, and its
            // delimiters are then dropped as well, so missing attributes leave no stray
            // separators.
            if((formattedEntityValue = getFormattedEntityValue(unformattedEntity, curAttr, localeCtxt, dao)) != null) {
                // A valid value must exists
                if(spaceReplace != null) {
                    // Only spaces in the delimiters are replaced; the value keeps its own spaces.
                    // With spaceReplace "_" and delimiter ", " the separator becomes ",_".
                    curText += replaceWord(curAttr.getDelimiterBefore(), " ", spaceReplace) + formattedEntityValue + 
                        replaceWord(curAttr.getDelimiterAfter(), " ", spaceReplace);
                }
                else
                    curText += curAttr.getDelimiterBefore() + formattedEntityValue + curAttr.getDelimiterAfter();
            }
        }
        
        // Only the final line is trimmed; earlier lines keep any leading or trailing delimiter
        // spaces.
        if(curText != null && curText.length() > 0) {
            //Last line
            curIndex++;
            formattedResult.addElement(curText.trim());
        }
        return formattedResult;
    }
    
    /**
     * Resolves what a layout needs, in this order: locale codes, then the style format code, then
     * the chosen layout and the attribute list. It returns null when no style format code can be
     * found. It throws FormatterException for a missing or empty entity, for DAO failures and for
     * a missing style code.
     */
    private Vector formatData(DataAccessObject daObject, StyleEntity unformattedEntity, String lineBreak, 
                              String spaceReplace, String styCode, String fmtCode, StyleFormatLocaleContext localeCtxt) 
        throws FormatterException {
        DataAccessObject dao = daObject;
        String styleCode = styCode;
        String styleFormatCode = fmtCode;
        StyleFormatLocaleContext localeContext = localeCtxt;
        DefaultSetting df = null;
        Vector variations = null;
        FormatLayout fmtLayout = null;
        Vector entityAttrs = null;
        
        
        // An entity with no values is rejected here, before any lookups; the public methods check
        // only for null.
        if(unformattedEntity == null || unformattedEntity._entityValueTable.size() == 0) {
            throw new FormatterException(rs.getString("NO_STYLE_ENT_ERR"));  
        }
        
        // These fallbacks apply when the setters have stored null; a context created here is not
        // stored back on the formatter.
        if(dao == null)
            dao = new XmlDataAccessObject();
        

        if(localeContext == null)
            localeContext = new StyleFormatLocaleContext();
        
        String refTerr = localeContext.getRefTerritoryCode();
        String refLang = localeContext.getRefLanguageCode();

        // The DefaultSetting for the entity type is fetched at most once and reused by the later
        // checks that need it.
        if(refTerr == null || refTerr.length() <= 0)
        {
            try {
                df = dao.getDefaultSetting(unformattedEntity.getStyleEntityType());
                localeContext.setRefTerritoryCode(df.getReferenceTerr());
            }
            catch(DAOException daoE) {
                throw new FormatterException(daoE.getMessage());
            }
        }
        if(refLang == null || refLang.length() <= 0)
        {
            try {
                if(df == null)
                    df = dao.getDefaultSetting(unformattedEntity.getStyleEntityType());
                localeContext.setRefLanguageCode(df.getReferenceLang());
            }
            catch(DAOException daoE) {
                throw new FormatterException(daoE.getMessage());
            }
        }
        
        // Target and source codes left null default to the reference codes; unlike the reference
        // codes, an empty string here is kept.
        if(localeContext.getToTerritoryCode() == null) {
            localeContext.setToTerritoryCode(localeContext.getRefTerritoryCode());
        }
        if(localeContext.getToLanguageCode() == null) {
            localeContext.setToLanguageCode(localeContext.getRefLanguageCode());
        }
        if(localeContext.getFromTerritoryCode() == null) {
            localeContext.setFromTerritoryCode(localeContext.getRefTerritoryCode());
        }
        if(localeContext.getFromLanguageCode() == null) {
            localeContext.setFromLanguageCode(localeContext.getRefLanguageCode());
        }
        
        // A style format code from the caller skips the style lookup. Otherwise the style code, or
        // else the entity type's default style, is mapped to a format code for the target language
        // and territory.
        if(styleFormatCode == null || styleFormatCode.length() <= 0) {
            if(styleCode == null || styleCode.length() <= 0) {
                try {
                    if(df == null)
                        df = dao.getDefaultSetting(unformattedEntity.getStyleEntityType());
                    styleCode = df.getDefaultStyle();
                }
                catch(DAOException daoE) {
                    throw new FormatterException(daoE.getMessage());
                }                
            }
            if(styleCode == null || styleCode.length() <= 0) {
                throw new FormatterException(rs.getString("NO_STYLE_CODE_ERR"));
            }
            try {
                styleFormatCode = dao.getStyleFormatCode(styleCode, localeContext.getToLanguageCode(), localeContext.getToTerritoryCode());
            }
            catch(DAOException daoE) {
                throw new FormatterException(daoE.getMessage());
            }            
        }
        if(styleFormatCode != null && styleFormatCode.length() > 0) {
            try {
                variations = dao.getFormatLayouts(styleFormatCode);
            }
            catch(DAOException daoE) {
                throw new FormatterException(daoE.getMessage());
            }
            //Now evaluate the variation and get the right format layout
            if(variations == null)
                throw new FormatterException(rs.getString("INVALID_STYLE_FMT_CODE_ERR") + styleFormatCode);
            
            // Reached only with a non-null vector; an empty one still comes here, and
            // determineVariation then throws because nothing matched.
            fmtLayout = determineVariation(unformattedEntity, variations, styleCode, styleFormatCode, localeContext, dao);
            // Get a list of all the attributes
            try {
                entityAttrs = dao.getStyleEntityAttributes(unformattedEntity.getStyleEntityType());
            }
            catch(DAOException daoE) {
                throw new FormatterException(daoE.getMessage());
            }
            
            return formatResult(unformattedEntity, entityAttrs, fmtLayout, lineBreak, spaceReplace, localeContext, dao);
        }
        // Reached when the style code maps to no format code; getFormattedResult then returns null
        // and the inline form returns an empty string.
        return null;
    }
    
    
    
    /**
     * Looks up the entity's value for the attribute code, then applies an optional transform, then
     * upper casing, then the initial-only flag, in that order. For "smith" with both flags set,
     * the result is "S".
     */
    private String getFormattedEntityValue(StyleEntity unformattedEntity, FormatLayoutAttribute fmtLayoutAttr, 
                                           StyleFormatLocaleContext localeCtxt, DataAccessObject dao) throws FormatterException {      
        String tranFunc = fmtLayoutAttr.getTransformFunction();
        String upperCaseFlag = fmtLayoutAttr.getUpperCaseFlag();
        String useInitFlag = fmtLayoutAttr.getUseInitialFlag();
        // The value is cast to String, so any entity value reached here must be a String or null.
        String entityValue = (String)unformattedEntity.getEntityValue(fmtLayoutAttr.getAttributeCode());
        if(entityValue == null) {
            return null;
        }
        // The transform function uses the same class#method form as selection conditions. The
        // class must extend Transform and have a public no-argument constructor; an empty class or
        // method part leaves the value unchanged.
        if(tranFunc != null && tranFunc.length() > 0) {
            String className = tranFunc.substring(0, tranFunc.indexOf("#"));
            String methodName = tranFunc.substring(tranFunc.indexOf("#") + 1);
            if(className != null && className.length() > 0 && 
               methodName != null && methodName.length() > 0) {
                Transform object = null;
                Class classDefinition = null;
                Constructor  constructor = null;
                 
                try {
                    classDefinition = Class.forName(className);
                     constructor = classDefinition.getConstructor();
                     object = (Transform)constructor.newInstance(
                                     ); 
                     object.setStyleDataAccessObject(dao);
                     object.setStyleEntity(unformattedEntity);
                     object.setStyleFormatLocaleContext(localeCtxt);
                     // If the transform returns null, the flags below are skipped and formatResult
                     // drops the attribute as if it had no value.
                     entityValue = object.getTransformedValue(methodName, entityValue);
                }
                catch (InstantiationException e) {
                    throw new FormatterException(e.getMessage());
                }
                catch (IllegalAccessException e) {
                    throw new FormatterException(e.getMessage());
                }
                catch (ClassNotFoundException e) {
                    throw new FormatterException(e.getMessage());
                }
                catch (SecurityException e) {
                    throw new FormatterException(e.getMessage());
                }
                catch (NoSuchMethodException e) {
                    throw new FormatterException(e.getMessage());
                } 
                catch (IllegalArgumentException e) {
                    throw new FormatterException(e.getMessage());
                }
                catch (InvocationTargetException e) {
                    throw new FormatterException(e.getMessage());
                }           
            }
        }
         
        
        // A flag counts only when it equals Y in either case; any other value, including null,
        // leaves the text alone.
        if("Y".equalsIgnoreCase(upperCaseFlag) && entityValue != null) {
            //Convert it into upper case
            entityValue = entityValue.toUpperCase();
        }
        // This runs after upper casing, so the initial is already capitalised when both flags are
        // set; an empty value stays empty because the end index is the smaller of 1 and the
        // length.
        if("Y".equalsIgnoreCase(useInitFlag) && entityValue != null) {
            //Get the first letter
        	entityValue = entityValue.substring(0, Math.min(1, entityValue.length()));
        }
        return entityValue;
    }
        
    /**
     * Replaces each non-overlapping occurrence of findPattern, scanning left to right and copying
     * the gaps between matches. For example, replaceWord("a, b c", " ", "_") gives "a,_b_c".
     */
    private static String replaceWord(String originalStr, String findPattern, String replacement) 
        throws FormatterException {     
        if(findPattern.equals("")) {
            rs.getString("NO_FIND_PATRN_CTNT_ERR");
        }
        StringBuffer result = new StringBuffer();
        
        int startIdx = 0;
        int foundIdx = 0;
        while((foundIdx = originalStr.indexOf(findPattern, startIdx)) >= 0) {
            result.append(originalStr.substring(startIdx, foundIdx));
            result.append(replacement);
            // Resuming after the whole match, rather than one character past its start, keeps
            // matches from overlapping.
            startIdx = foundIdx + findPattern.length();
        }
        
        // Copies the tail after the last match, or the whole string when there was no match.
        result.append(originalStr.substring(startIdx));
        return result.toString();
    }
    
    /**
     * Returns one string per output line, or null when no style format code is found; the
     * instance's settings are read at call time, so setters affect the next call.
     */
    public Vector getFormattedResult( StyleEntity unformattedEntity) 
        throws FormatterException {
        Vector formmatedResults = null;
        if(unformattedEntity == null) {
            throw new FormatterException(rs.getString("NO_STYLE_ENT_ERR"));
        }
        formmatedResults = formatData(_dao, unformattedEntity, _lineBreak,                 
                                      _spaceReplace, _styleCode, _styleFormatCode, _localeContext);
        return formmatedResults;
    }
    
    /**
     * Makes the same lookups as getFormattedResult and joins the lines with the configured line
     * break.
     */
    public String getFormattedResultInline( StyleEntity unformattedEntity) 
        throws FormatterException {
        if(unformattedEntity == null) {
            throw new FormatterException(rs.getString("NO_STYLE_ENT_ERR"));
        }
        return inlineFormatData(_dao, unformattedEntity, _lineBreak,                 
                                _spaceReplace, _styleCode, _styleFormatCode, _localeContext);
    }

    public DefaultSetting getDefaultSetting() {
        return _defaultSetting;
    }

	public StyleFormatLocaleContext getLocaleContext() {
		return _localeContext;
	}

	public void setDataAccessObject(DataAccessObject dao) {
		_dao = dao;
	}

	public void setStyleCode(String styleCode) {
		_styleCode = styleCode;
	}

	public void setStyleFormatCode(String styleFormatCode) {
		_styleFormatCode = styleFormatCode;
	}

	public void setLineBreak(String lineBreak) {
		_lineBreak = lineBreak;
	}

	public void setSpaceReplace(String spaceReplace) {
		_spaceReplace = spaceReplace;
	}

	public void setLocaleContext(StyleFormatLocaleContext localeContext) {
		_localeContext = localeContext;
	}

	public void setDefaultSetting(DefaultSetting df) {
		_defaultSetting = df;
	}

	public DataAccessObject getDataAccessObject() {
		return _dao;
	}

	public String getStyleCode() {
		return _styleCode;
	}

	public String getStyleFormatCode() {
		return _styleFormatCode;
	}

	public String getLineBreak() {
		return _lineBreak;
	}

	public String getSpaceReplace() {
		return _spaceReplace;
	}
    /**
     * Each locale accessor first creates an empty context when none is set, so codes can be read
     * or set before any formatting call.
     */
    public String getToLanguageCode() {
        if(_localeContext == null) {
            setLocaleContext(new StyleFormatLocaleContext());
        }
        return _localeContext.getToLanguageCode();
    }
    public void setToLanguageCode(String langCode) {
        if(_localeContext == null) {
            setLocaleContext(new StyleFormatLocaleContext());
        }
        _localeContext.setToLanguageCode(langCode);
    }
    public String getFromLanguageCode() {
        if(_localeContext == null) {
            setLocaleContext(new StyleFormatLocaleContext());
        }
        return _localeContext.getFromLanguageCode();
    }
    public void setFromLanguageCode(String langCode) {
        if(_localeContext == null) {
            setLocaleContext(new StyleFormatLocaleContext());
        }
        _localeContext.setFromLanguageCode(langCode);
    }
    public String getToTerritoryCode() {
        if(_localeContext == null) {
            setLocaleContext(new StyleFormatLocaleContext());
        }
        return _localeContext.getToTerritoryCode();
    }
    public void setToTerritoryCode(String terrCode) {
        if(_localeContext == null) {
            setLocaleContext(new StyleFormatLocaleContext());
        }
        _localeContext.setToTerritoryCode(terrCode);
    }
    public String getFromTerritoryCode() {
        if(_localeContext == null) {
            setLocaleContext(new StyleFormatLocaleContext());
        }
        return _localeContext.getFromTerritoryCode();
    }
    public void setFromTerritoryCode(String terrCode) {
        if(_localeContext == null) {
            setLocaleContext(new StyleFormatLocaleContext());
        }
        _localeContext.setFromTerritoryCode(terrCode);
    }
    public String getRefLanguageCode() {
        if(_localeContext == null) {
            setLocaleContext(new StyleFormatLocaleContext());
        }
        return _localeContext.getRefLanguageCode();
    }
    public void setRefLanguageCode(String langCode) {
        if(_localeContext == null) {
            setLocaleContext(new StyleFormatLocaleContext());
        }
        _localeContext.setRefLanguageCode(langCode);
    }
    public String getRefTerritoryCode() {
        if(_localeContext == null) {
            setLocaleContext(new StyleFormatLocaleContext());
        }
        return _localeContext.getRefTerritoryCode();
    }
    public void setRefTerritoryCode(String terrCode) {
        if(_localeContext == null) {
            setLocaleContext(new StyleFormatLocaleContext());
        }
        _localeContext.setRefTerritoryCode(terrCode);
    }
}
