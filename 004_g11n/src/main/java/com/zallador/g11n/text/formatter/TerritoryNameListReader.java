/*
 * SAX handler that finds the trans-unit element whose id equals the given territory code and keeps
 * the last non-empty trimmed text of an element ending inside it. When that element closes, it
 * stops the parse by throwing a SAXException that wraps a FoundException, so the caller must catch
 * it and then call getFoundTerritoryName.
 */
package com.zallador.g11n.text.formatter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class TerritoryNameListReader
	extends DefaultHandler
{
    private static final String TRANS_UNIT = "trans-unit";

    private String _terrCode = null;
    private String _foundTerrName = null;
    private boolean _foundTarget = false;
    private String _currentName = null;
    private StringBuilder _text = new StringBuilder();

    public TerritoryNameListReader(String terrCode, String languageShown) 
    {
        _terrCode = terrCode;
    
    }

	public void startElement(String uri, String localName, 
							   String qName, Attributes attlist) throws SAXException 
	{
		_text.setLength(0);
		if (TRANS_UNIT.equalsIgnoreCase(qName)) 
		{ 
		    if(_terrCode.equals(attlist.getValue("id")))
		    {
		        _foundTarget = true;   
		        _currentName = null;
		    }
		}
    }

	public void characters(char[] chars, int start, int length) 
	{
		_text.append(chars, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
	    // Text is reset at each start and end tag, so for a unit holding a source of A and then a
	    // target of B, the name ends as B.
	    if (_foundTarget)
	    {
	        String text = _text.toString().trim();
	        if (text.length() > 0)
	        {
	            _currentName = text;
	        }
	    }
	    _text.setLength(0);
	    if (TRANS_UNIT.equalsIgnoreCase(qName) && _foundTarget == true)
	    {
	        _foundTerrName = _currentName;
	        _foundTarget = false;
	        // Stops parsing once the requested territory has been read
	        throw new SAXException(new FoundException());
	    }
	}
	
	public String getFoundTerritoryName() 
	{
	    return _foundTerrName;
	}
}
