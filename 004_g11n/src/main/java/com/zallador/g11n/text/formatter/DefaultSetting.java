package com.zallador.g11n.text.formatter;

/**
 * Default settings for entities that must be obtained depending on the environment.
 * Default reference language/territory code, and default style information may be
 * obtained using this class.
 * @exclude
 */
public class DefaultSetting {
	//***************************************************************************
	// Field variables
	//***************************************************************************

	private String _defaultStyle;
	/**
	 * "EN" and "US" are used until a setter replaces them. _defaultStyle has no default and stays
	 * null until it is set.
	 */
	private String _referenceLang = "EN";
	private String _referenceTerr = "US";

	//***************************************************************************
	// Constructors
	//***************************************************************************
    public DefaultSetting () { }

	//***************************************************************************
	// Getters
	//***************************************************************************

	/**
	 * Returns default style.
	 * @return default style
	 */
	public final String getDefaultStyle() {
		return _defaultStyle;
	}

	/**
	 * Returns default reference language.
	 * @return default reference language.
	 */
	public final String getReferenceLang() {
		return _referenceLang;
	}

	/**
	 * Returns default reference territory.
	 * @return default reference territory.
	 */
	public final String getReferenceTerr() {
		return _referenceTerr;
	}

	//***************************************************************************
	// Setters
	//***************************************************************************

	/**
	 * Sets default reference territory.
	 * @param refTerr default reference territory.
	 */
	public void setReferenceTerr(String refTerr) {
		_referenceTerr = refTerr;
	}

	/**
	 * Sets default reference language.
	 * @param refLang default reference language
	 */
	public void setReferenceLang(String refLang) {
		_referenceLang = refLang;
	}

	/**
	 * Sets default style.
	 * @param defaultStyle default style
	 */
	public void setDefaultStyle(String defaultStyle) {
		_defaultStyle = defaultStyle;
	}

}
