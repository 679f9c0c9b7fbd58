package norsazo.onehub.test.util.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * A DocumentBuilderFactory whose parsers never load external DTDs, so documents that name a DTD
 * parse without fetching it. It hands on to the JDK's built-in factory, made with
 * newDefaultInstance so that the javax.xml.parsers.DocumentBuilderFactory system property, which
 * names this class, is not looked up again.
 */
public class NoDTDDocumentBuilderFactory extends DocumentBuilderFactory {

	private static final String LOAD_EXTERNAL_DTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

	private final DocumentBuilderFactory delegate = DocumentBuilderFactory.newDefaultInstance();

	public NoDTDDocumentBuilderFactory() {
		try {
			delegate.setFeature(LOAD_EXTERNAL_DTD, false);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		delegate.setNamespaceAware(isNamespaceAware());
		delegate.setValidating(isValidating());
		delegate.setIgnoringElementContentWhitespace(isIgnoringElementContentWhitespace());
		delegate.setExpandEntityReferences(isExpandEntityReferences());
		delegate.setIgnoringComments(isIgnoringComments());
		delegate.setCoalescing(isCoalescing());
		return delegate.newDocumentBuilder();
	}

	@Override
	public void setAttribute(String name, Object value) {
		delegate.setAttribute(name, value);
	}

	@Override
	public Object getAttribute(String name) {
		return delegate.getAttribute(name);
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException {
		delegate.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException {
		return delegate.getFeature(name);
	}
}
