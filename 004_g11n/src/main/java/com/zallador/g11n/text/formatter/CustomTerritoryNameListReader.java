package com.zallador.g11n.text.formatter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a territory name list and finds the territory name for a territory code and language.
 */ 
class CustomTerritoryNameListReader extends DefaultHandler {
	protected static final String TERRITORY_NAME_LIST = "TerritoryNameList";
	protected static final String TERRITORY_NAME ="TerritoryName";
	protected String _foundTerrName = null;
	protected String _terrCode = null;
	protected String _languageShown = null;
	public CustomTerritoryNameListReader(String terrCode, String languageShown){
		_terrCode = terrCode;
		_languageShown = languageShown;
	}
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attlist)
		throws SAXException {
	   // Element names and attribute values are compared case-insensitively. _terrCode and
	   // _languageShown must not be null.
	   if(TERRITORY_NAME.equalsIgnoreCase(qName)){
			if (_terrCode.equalsIgnoreCase(attlist.getValue("TERRITORY_CODE")) &&
			    _languageShown.equalsIgnoreCase(attlist.getValue("LANGUAGE"))) {
				// Only the first matching entry is used. Throwing the exception that wraps
				// FoundException ends the parse, and the caller then reads getFoundTerritoryName,
				// which stays null when no entry matched.
				_foundTerrName = attlist.getValue("TERRITORY_SHORT_NAME");
				// Stops parsing once the name is found
				throw new SAXException(new FoundException());
			}
		}
	}
	public String getFoundTerritoryName() {
		return _foundTerrName;
	}
}
