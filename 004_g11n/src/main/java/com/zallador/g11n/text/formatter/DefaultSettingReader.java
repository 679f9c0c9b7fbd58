package com.zallador.g11n.text.formatter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads default style of entities from the xml files.
 *
 */

class DefaultSettingReader extends DefaultHandler {
	
	private static final String DEFAULT_SETTING_ENTRY_ELEMENT_NAME =
		"DefaultSettingEntry";

	private String defaultRefLang = null;
	private String defaultRefTerr = null;
	private String entityType = null;
	private String defaultStyleName = null;
	private String defaultStyle = null;

	protected DefaultSettingReader(String entType) {
		entityType = entType;
		// The default-style entry is found by a derived name. For example, an entity type "ADDR"
		// looks for the entry named "DEFAULT_ADDR_STYLE".
		defaultStyleName = "DEFAULT_" + entityType + "_STYLE";
	}

	/**
	 * Reports the start of an element. If the name identifies the element as default reference territory, or default reference
	 * language, or default style, parses the relevant attribute value.
	 * @param uri String
	 * @param localName String
	 * @param qName String
	 * @param attlist Attributes
	 * @throws SAXException
	 */
	@Override
	public void startElement(
		String uri,
		String localName,
		String qName,
		Attributes attlist)
		throws SAXException {

		if (DEFAULT_SETTING_ENTRY_ELEMENT_NAME.equalsIgnoreCase(qName)) {
			// This check is independent of the REF_LANG and REF_TERR checks. Parsing does not stop
			// here, so a later entry with the same NAME overwrites an earlier one. Values that are
			// never found stay null.
			if (defaultStyleName.equalsIgnoreCase(attlist.getValue("NAME"))) {
				defaultStyle = attlist.getValue("VALUE");
			}
			if ("REF_LANG".equalsIgnoreCase(attlist.getValue("NAME"))) {
				defaultRefLang = attlist.getValue("VALUE");
			} else if ("REF_TERR".equalsIgnoreCase(attlist.getValue("NAME"))) {
				defaultRefTerr = attlist.getValue("VALUE");
			}

		}
	}

	/**
	 * Returns the default style.
	 * @return default style
	 */
	public String getDefaultStyle() {
		return defaultStyle;
	}

	/**
	 * Returns the default reference language
	 * @return default reference language
	 */
	public String getDefaultRefLang() {
		return defaultRefLang;
	}

	/**
	 * Returns the default reference territory.
	 * @return default reference territory
	 */
	public String getDefaultRefTerr() {
		return defaultRefTerr;
	}

}
