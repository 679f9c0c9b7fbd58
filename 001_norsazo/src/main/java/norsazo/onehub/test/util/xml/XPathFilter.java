package norsazo.onehub.test.util.xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XPathFilter {

	/**
	 * Replaces the content of the nodes selected by all system properties starting with
	 * "ignore.xml" by '--IGNORED--'. Each property value is an XPath expression, eg.
	 * props.put("ignore.xml.1", "//Header/CreationDate") or "//Order/@timestamp"; an element
	 * keeps its name and gets '--IGNORED--' as its only content, an attribute as its value.
	 *
	 * @param xml
	 * @return xml with the ignored nodes cleared, or the input unchanged when no rule is set
	 */
	public static String clearIgnoredNodes(String xml) throws Exception {
		ArrayList<String> ignoredNodes = new ArrayList<String>();
		for (Map.Entry<Object, Object> configEntry : System.getProperties().entrySet()) {
			if (((String) configEntry.getKey()).startsWith("ignore.xml")) {
				ignoredNodes.add((String) configEntry.getValue());
			}
		}
		if (ignoredNodes.isEmpty()) {
			return xml;
		}

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		for (String ignoredNode : ignoredNodes) {
			NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(ignoredNode, doc, XPathConstants.NODESET);
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node instanceof Attr) {
					((Attr) node).setValue("--IGNORED--");
				} else {
					node.setTextContent("--IGNORED--");
				}
			}
		}

		StringWriter writer = new StringWriter();
		javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(doc), new StreamResult(writer));
		return writer.toString();
	}
}
