package com.zallador.g11n.text.formatter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads format code locale maps from the xml files.
 *
 */
class FormatCodeLocaleMapReader extends DefaultHandler {
	private static final String FORMAT_STYLE = "FormatStyle";
	private static final String FORMAT_CODE_LOCALE =
		"FormatCodeLocale";
	private static final String DEFAULT_FORMAT_CODE =
		"DEFAULT_FORMAT_CODE";
	private static final String TERRITORY_CODE = "TERRITORY_CODE";
	private static final String LANGUAGE_CODE = "LANGUAGE_CODE";
	private static final String STYLE_FORMAT_CODE = "STYLE_FORMAT_CODE";
	private static final String STYLE_CODE = "STYLE_CODE";

	private String _currentStyleCode = null;
	private String _searchStyleCode = null;
	private String _searchLang = null;
	private String _searchTerr = null;
	private String _defaultFormatCode = null;
	private String _foundFormatCode = null;

	/**
	 *  Constructor
	 */
	protected FormatCodeLocaleMapReader(String styleCode, String lang, String terr) {
		_searchStyleCode = styleCode;
		_searchLang = lang;
		_searchTerr = terr;
	}

	/**
	 * Reports the start of an element. A format style element sets the current style code and its default format
	 * code. For a format code locale of the searched style: if there is no search language and territory, the
	 * default format code is taken; otherwise, if the element's territory and language match the search values,
	 * its style format code is taken. Parsing stops once a format code is found.
	 * @param namespaceURI String
	 * @param sname String
	 * @param rname String
	 * @param attributes Attributes
	 * @throws SAXException
	 */
	@Override
	public void startElement(
		String namespaceURI,
		String sname,
		String rname,
		Attributes attributes)
		throws SAXException {
		// A FormatStyle element must come before its FormatCodeLocale elements. Otherwise
		// _currentStyleCode is still null when compared below.
		if (FORMAT_STYLE.equalsIgnoreCase(rname)) {
			_currentStyleCode = attributes.getValue(STYLE_CODE);
			_defaultFormatCode = attributes.getValue(DEFAULT_FORMAT_CODE);
		} else if (
			FORMAT_CODE_LOCALE.equalsIgnoreCase(rname)
				&& _currentStyleCode.equalsIgnoreCase(_searchStyleCode)) {
			String currentStyleFormatCode =
				attributes.getValue(STYLE_FORMAT_CODE);
			String currentTerr = attributes.getValue(TERRITORY_CODE);
			String currentLang = attributes.getValue(LANGUAGE_CODE);
			// With neither a search territory nor a search language, the style's default format
			// code is returned at the first FormatCodeLocale of the searched style. A style with
			// no FormatCodeLocale children yields nothing.
			if ((_searchTerr == null || _searchTerr.length() == 0)
				&& (_searchLang == null || _searchLang.length() == 0)) {
				_foundFormatCode = _defaultFormatCode;
				throw new SAXException(new FoundException());
			} else if (
				(_searchTerr == null
					|| _searchTerr.length() == 0
					|| _searchTerr.equalsIgnoreCase(currentTerr))
					&& (_searchLang == null
						|| _searchLang.length() == 0
						|| _searchLang.equalsIgnoreCase(currentLang))) {
				_foundFormatCode = currentStyleFormatCode;
				throw new SAXException(new FoundException());
			}
		}

	}

	/**
	 * Set the search language
	 */
	public void setLang(String lang) {
		_searchLang = lang;
	}

	/**
	 * Set the search territory
	 */
	public void setTerr(String terr) {
		_searchTerr = terr;
	}

	/**
	 * Returns the format code that was found.
	 */
	public String getFormatCodeLocale() {
		return _foundFormatCode;
	}

	/**
	 * Returns the default format code of the last format style read.
	 */
	public String getDefaultFormatCodeLocale() {
		// This is the default of the last FormatStyle read, which is not necessarily the searched
		// style.
		return _defaultFormatCode;
	}

}
