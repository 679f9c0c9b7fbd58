package com.zallador.g11n.text.formatter;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Abstract access to the data that is used for formatting purposes.
 * Default settings, formatlayouts, format code and entity attributes are needed
 * for a successful presentation and addressing conversion.
 * @exclude
 */
public abstract class DataAccessObject {

	/*
	* HashTable to store default settings.
	*/
	protected static Hashtable<Object, Object> _defaultSettingTable;

	/*
	* HashTable to store FormatCodeLocaleMap
	*/
	protected static Hashtable<Object, Object> _formatCodeTable;

	/*
	* HashTable to store FormatLayout objects
	*/
	protected static Hashtable<Object, Object> _formatLayoutTable;

	/*
	* HashTable to store EntityAttributeMap
	*/
	protected static Hashtable<Object, Object> _layoutAttributeTable;

	/*
	* HashTable to store territory names
	*/
	protected static Hashtable<Object, Object> _territoryNameTable;

	//***************************************************************************
	// Initializer
	//***************************************************************************
	static {
		// The tables are static and created once, when the class loads, so they are shared by
		// every subclass and instance. Hashtable synchronizes each call and rejects null keys and
		// values.
		_defaultSettingTable = new Hashtable<>();
		_formatCodeTable = new Hashtable<>();
		_formatLayoutTable = new Hashtable<>();
		_layoutAttributeTable = new Hashtable<>();
		_territoryNameTable = new Hashtable<>();
	}

	//***************************************************************************
	// Getters
	//***************************************************************************

	/**
	 * Returns a vector of format layouts that are ranked according to style code.
	 * @param styleCode style code
	 * @return vector of format layouts
	 * @exception DAOException thrown if getting format layouts is not possible.
	 */
	public abstract Vector getFormatLayouts(String styleCode)
		throws DAOException;

	/**
	 * Returns a vector of attributes that are concatenated according to style entity code.
	 * @param styleEntityCode style entity code
	 * @return vector of entity attributes
	 */
	public abstract Vector getStyleEntityAttributes(String styleEntityCode)
		throws DAOException;

	/**
	 * Returns StyleFormatCode corresponding to a given StyleCode,ToLanguageCode and
	 * ToTerritoryCode combination.
	 * @param styleCode style code
	 * @param toLanguageCode the language to be matched
	 * @param toCountry the country to be matched
	 * @return StyleFormatCode
	 * @exception DAOException is thrown if style format code cannot be obtained 
	 */
	public abstract String getStyleFormatCode(
		String styleCode,
		String toLanguageCode,
		String toCountry)
		throws DAOException;
	/**
	 * Returns the default setting corresponding to a given entity
	 * @param entityType
	 * @return default setting
	 * @exception DAOException
	 */
	public abstract DefaultSetting getDefaultSetting(String entityType) throws DAOException;
	
	/**
	 * Returns the name of the territory code
	 * @param terrCode
	 * @param lang
	 * @return - name of the territory specified by terrCode in the language specified.
	 * @exception DAOException
	 */
	public abstract String getTerritoryName(String terrCode, String lang) throws DAOException;
	
    /**
	 * Returns a style for the appropriate entity
	 * @param entityType
	 * @return StyleCode for the given entity type
	 * @exception DAOException
	 */
	public abstract String getStyle(String entityType)  throws DAOException ;
   
}
