package com.zallador.g11n.text.formatter;

import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads entity attributes from the xml files.
 *
 */
class EntityAttributeMapReader extends DefaultHandler {
	private static final String ENTITY_ATTRIBUTE_LIST =
		"EntityAttributeList";
	private static final String ENTITY_ATTRIBUTE = "EntityAttribute";

	private String currentStyleEntityCode = null;
	private String searchStyleEntityCode = null;
	private Stack<String> attrStack = null;
	private Vector<String> styleEntityAttributes = null;

	/**
	 *  Constructor
	 */
	protected EntityAttributeMapReader(String styleEntityCode) {
		searchStyleEntityCode = styleEntityCode;
		attrStack = new Stack<>();
		styleEntityAttributes = new Vector<>();
	}

	/**
	 * Reports the start of an element. An entity attribute list sets the current style entity code. If the current
	 * element is an entity attribute and the current style entity code matches the search key, the attribute name
	 * is pushed on a stack.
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
		// Each EntityAttributeList sets the current code. Its EntityAttribute children are
		// collected only while that code matches the searched code, compared case-insensitively.
		if (ENTITY_ATTRIBUTE_LIST.equalsIgnoreCase(rname)) {
			currentStyleEntityCode =
				attributes.getValue("STYLE_ENTITY_CODE");
		} else if (ENTITY_ATTRIBUTE.equalsIgnoreCase(rname)
			&& searchStyleEntityCode != null
			&& currentStyleEntityCode != null
			&& searchStyleEntityCode.equalsIgnoreCase(
				currentStyleEntityCode)) {
			attrStack.push(attributes.getValue("NAME"));
		}
	}

	/**
	 * Reports the end of an element. At the end of a matching entity attribute list the collected attributes are
	 * moved into the result; parsing stops once attributes have been found.
	 * @param namespaceURI String
	 * @param sname String
	 * @param rname String
	 * @throws SAXException
	 */
	@Override
	public void endElement(String namespaceURI, String sname, String rname)
		throws SAXException {
		if (ENTITY_ATTRIBUTE_LIST.equalsIgnoreCase(rname)
			&& searchStyleEntityCode != null
			&& currentStyleEntityCode != null
			&& searchStyleEntityCode.equalsIgnoreCase(
				currentStyleEntityCode)) {
			// Popping the stack reverses document order. For example, attributes A, B, C in the
			// file are stored as C, B, A.
			while (attrStack.size() > 0) {
				styleEntityAttributes.addElement(attrStack.pop());
			}
			// Clearing the current code stops later EntityAttribute elements from matching through
			// a leftover code.
			currentStyleEntityCode = null;
		} else if (
			!searchStyleEntityCode.equals(currentStyleEntityCode)
				&& styleEntityAttributes.size() > 0) {
			// Once attributes are collected, the next closing element outside a matching list ends
			// the parse through FoundException, and the collected vector is the result.
			throw new SAXException(new FoundException());
		}
	}

	/**
	 * Set the map key
	 */
	public void setStyleEntityCode(String styleEntityCode) {
		searchStyleEntityCode = styleEntityCode;
	}

	/**
	 * Get the attribute Vector
	 * @return attribute vector
	 */
	public Vector<String> getStyleEntityAttributes() {
		return styleEntityAttributes;
	}
}
