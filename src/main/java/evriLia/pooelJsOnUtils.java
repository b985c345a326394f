package evriLia;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class pooelJsOnUtils {

	/**
	 * Turns an XML text into nested maps of strings, the root element's name as the only key.
	 * An element with only text gives its trimmed text; one with child elements or attributes
	 * gives a map, its attributes as entries and its text under "content"; a name that repeats
	 * among siblings gives a list. Malformed XML gives null.
	 */
	public static Map<String, Object> xmlToMap(String xml) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity references stay as their own nodes, and nodeValue skips them because it reads
			// only text and CDATA.
			dbf.setExpandEntityReferences(false);
			Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(doc.getDocumentElement().getNodeName(), nodeValue(doc.getDocumentElement()));
			return map;
		} catch (Exception e) {
			// Any failure, in parsing or in building the map, gives null.
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static Object nodeValue(Element el) {
		Map<String, Object> map = new HashMap<String, Object>();
		StringBuilder text = new StringBuilder();
		boolean hasChildren = false;
		NamedNodeMap attrs = el.getAttributes();
		for (int a = 0; a < attrs.getLength(); a++) {
			map.put(attrs.item(a).getNodeName(), attrs.item(a).getNodeValue());
		}
		NodeList nodes = el.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				hasChildren = true;
				Object value = nodeValue((Element) node);
				Object old = map.get(node.getNodeName());
				// A second sibling of the same name turns the entry into a list in document order,
				// and later ones are appended. An attribute with the same name as a child joins
				// that list.
				if (old == null) {
					map.put(node.getNodeName(), value);
				} else if (old instanceof ArrayList) {
					((ArrayList<Object>) old).add(value);
				} else {
					ArrayList<Object> list = new ArrayList<Object>();
					list.add(old);
					list.add(value);
					map.put(node.getNodeName(), list);
				}
			} else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(node.getNodeValue());
			}
		}
		// A bare leaf gives its text: <a> x </a> gives "x".
		if (!hasChildren && attrs.getLength() == 0) {
			return text.toString().trim();
		}
		// Text is kept only when there is no child element, so text mixed with elements is
		// dropped.
		if (!hasChildren) {
			map.put("content", text.toString().trim());
		}
		return map;
	}

}
