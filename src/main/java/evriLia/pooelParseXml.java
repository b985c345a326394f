/*
 * Turns an XML string into a list of pooelXmlDataModel objects, one for each element child of the
 * document root. parsePlist gets a DOM from convertStringIntoXML and then reads each top-level
 * element's children by three rules. An element with exactly one child node is stored as trimmed
 * text with putData. Any other node with children becomes a nested model built by
 * recursiveChildNodes, which applies the same rules at every depth. Attributes are gathered into a
 * map stored under the node name plus "@attributes".
 */
package evriLia;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class pooelParseXml {

	public ArrayList<pooelXmlDataModel> parsePlist(String xml){
		ArrayList<pooelXmlDataModel> dataModels = new ArrayList<pooelXmlDataModel>();
		
		Document doc = convertStringIntoXML(xml);
		// convertStringIntoXML returns null when parsing fails, so bad input gives an empty list
		// rather than an exception.
		if (doc == null) return dataModels;
		Log.v("DocumentXML",doc.toString());
		
		// Only direct children of the root are read here. Whitespace text nodes between elements
		// fail the Element check below and produce no model.
		NodeList nodeList = doc.getDocumentElement().getChildNodes();
		
		for (int i=0; i<nodeList.getLength();i++){
			Node node = nodeList.item(i);
			if (node instanceof Element){
				pooelXmlDataModel model = new pooelXmlDataModel();
				NodeList childNodes = node.getChildNodes();
				
				for (int j=0; j< childNodes.getLength();j++){
					boolean haveContent = false;
					Node cNode = childNodes.item(j);
					NodeList childNodesIn = cNode.getChildNodes();
					NamedNodeMap attrs = cNode.getAttributes();
            		
					// A single child element also passes this test, because getTextContent is
					// taken from the last child. So <a><b>x</b></a> is stored flat as "a" with the
					// value "x", and <name> Ann </name> becomes "name" with "Ann".
					if (cNode instanceof Element && cNode.getLastChild() != null && childNodesIn.getLength() == 1)
            		{
            			if (cNode.getLastChild().getTextContent() != null){
            				String content = cNode.getLastChild().getTextContent().trim(); // node content
            				String nodeLabel = cNode.getNodeName(); // content node Name
            				model.putData(nodeLabel, content);
            				haveContent = true;
            			}
            		}
					
            		// Nodes with several children, or with one child that gave no text, become a
            		// nested model instead of a text value.
            		if (childNodesIn.getLength() > 0 && haveContent == false){ // non content node
            			String keyV;
            			String nodeLabel = cNode.getNodeName();
            			// The clash test looks up the label in model.objdata. When it finds one,
            			// the child index j is prefixed, so a repeated item at position 3 is keyed
            			// "3_item".
            			if (model.objdata.get(nodeLabel) != null)
            				keyV = j + "_" + nodeLabel; // conflict label handling
            			else
            				keyV = nodeLabel;
            			
            			model.putDataObj(keyV, recursiveChildNodes(childNodesIn));
            		}
            		
            		// Text nodes return null from getAttributes, so this check lets only elements
            		// with at least one attribute add an entry.
            		if (attrs != null && attrs.getLength() > 0)
            		{
            			String keyV;
            			String nodeLabel = cNode.getNodeName();
            			// For example, <img src="a"/> at position 2 is keyed "img@attributes" with
            			// {src=a}. A second img whose base key is already taken is keyed
            			// "2_img@attributes".
            			if (model.childattributes.get(nodeLabel+"@attributes") != null)
            				keyV = j + "_" + nodeLabel; // conflict label handling
            			else
            				keyV = nodeLabel;
            			
            			Map<String,Object> attributeNode = new HashMap<String,Object>();
            			
            			for(int a=0; a<attrs.getLength(); a++){
            				 Attr attribute = (Attr) attrs.item(a);
                             if (attribute != null)
                            	 attributeNode.put(attribute.getName(), attribute.getValue());
            			}
            			
            			if (attributeNode != null)
            				model.putChildData(keyV+"@attributes", attributeNode);
            		}
				}
				
				dataModels.add(model);
			}
		}
		
		return dataModels;
	}
	
	/**
	 * Builds one model for a list of sibling nodes and recurses into any node whose children were
	 * not stored as text. The recursion depth therefore follows the nesting depth of the XML.
	 */
	private pooelXmlDataModel recursiveChildNodes(NodeList childNodes){
		pooelXmlDataModel model = new pooelXmlDataModel();
		
    	for (int j=0; j< childNodes.getLength(); j++)
    	{
    		boolean haveContent = false;
    		Node cNode = childNodes.item(j);
    		String keyV;
    		String nodeLabel;
    		
    		NodeList childNodesIn = cNode.getChildNodes();
    		NamedNodeMap attrs = cNode.getAttributes();
    		
    		if (cNode instanceof Element && cNode.getLastChild() != null && childNodesIn.getLength() == 1)
    		{
    			String content = cNode.getLastChild().getTextContent();
    			if (content != null){
    				content = content.trim();
            		nodeLabel = cNode.getNodeName();
            		keyV = nodeLabel;
         			
         			// Unlike parsePlist, the index prefix here is also applied to repeated text
         			// labels, so two <tag> text children at positions 0 and 1 are stored as "tag"
         			// and "1_tag".
         			if (model.objdata.get(nodeLabel) != null)
         				keyV = j+"_"+keyV;
            	
            		model.putData(keyV, content);
            		haveContent = true;
    			}
    		}
    			
    		if (childNodesIn.getLength() > 0 && haveContent == false){ // non content node
         		nodeLabel = cNode.getNodeName();
         		keyV = nodeLabel;
         			
         		if (model.objdata.get(nodeLabel) != null)
         				keyV = j+"_"+keyV;
            		
         		model.putDataObj(keyV, recursiveChildNodes(childNodesIn));
         	}
            		
        	if (attrs != null && attrs.getLength() > 0)
        	{
        		nodeLabel = cNode.getNodeName();
        		keyV = nodeLabel;

        		if (model.childattributes.get(nodeLabel+"@attributes") != null)
         				keyV = j+"_"+keyV;
        		
        		Map<String,Object> attributeNode = new HashMap<String,Object>();
    			
        		for(int a=0; a<attrs.getLength(); a++){
        			Attr attribute = (Attr) attrs.item(a);
        			if (attribute != null)
        				attributeNode.put(attribute.getName(), attribute.getValue());
        		}
        		if (attributeNode != null)
        				model.putChildData(keyV+"@attributes", attributeNode); // handling conflict node name
        	}
    	}
    		
    	return model;
	}
	
	/**
	 * Parses the whole string from a StringReader. It returns null after printing a message to
	 * standard output if the factory cannot be configured, the XML is malformed, or reading fails.
	 */
	private Document convertStringIntoXML(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // keep the DOCTYPE allowed, but never resolve external entities or DTDs
        disableFeature(dbf, "http://xml.org/sax/features/external-general-entities");
        disableFeature(dbf, "http://xml.org/sax/features/external-parameter-entities");
        disableFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            System.out.println("XML parse error: " + e.getMessage());
        } catch (SAXException e) {
            System.out.println("Wrong XML file structure: " + e.getMessage());
        } catch (IOException e) {
            System.out.println("I/O exeption: " + e.getMessage());
        }
 
        return doc;
    }

	/**
	 * Turns off one parser feature by name. A ParserConfigurationException is swallowed, so a
	 * feature the platform parser lacks keeps its default setting and does not stop parsing.
	 */
	private void disableFeature(DocumentBuilderFactory dbf, String feature) {
        try {
            dbf.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            // the platform parser does not know this feature
        }
    }
	
}
