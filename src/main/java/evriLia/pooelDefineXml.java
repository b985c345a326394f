/*
 * Reads an XML resource once, in the constructor, into a map from each string element's name
 * attribute to its value attribute, and then answers lookups from that map.
 */
package evriLia;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class pooelDefineXml {
 
    public final int xmlPrefFileId;    
    public final Context context;
    
    public XmlResourceParser xrp;
    public Map<String, Object> objdata;
    
    
    
    public pooelDefineXml(Context cont, int filePref) throws XmlPullParserException {
    
    	xmlPrefFileId = filePref;    
        context = cont;
        
        objdata = new HashMap<String, Object>();
        
        putInMapObj();
        
    }
    
    private void putInMapObj() throws XmlPullParserException {

        xrp = context.getResources().getXml(xmlPrefFileId);
        
        if (xrp == null) return ;
        
        // The loop runs to the end of the document; an IOException ends it early and keeps the
        // pairs read so far, and the parser is closed either way.
        try {
			xrp.next();
			int eventType = xrp.getEventType();
	        while (eventType != XmlResourceParser.END_DOCUMENT)  {
	            if (eventType == XmlResourceParser.START_TAG) {
	 	           	String name1 = xrp.getName();
	            	
	                // Only elements named string, in any letter case, are kept; a repeated name
	                // overwrites the earlier value.
	                if (name1.equalsIgnoreCase("string")) {
	 	 	           	String name = xrp.getAttributeValue(null,"name");
	 	 	           	String value = xrp.getAttributeValue(null, "value");
	 	        		
	 	        		objdata.put(name, value);
	                }
	            }
	            eventType = xrp.next();
	        }
		} catch (IOException e) {
		} finally {
			xrp.close();
		}

    }


    public final String getKey(String k) {

    	
        // Returns null for a name that was never read.
        return ( ( objdata.get(k) != null ) ? objdata.get(k).toString() : null );


    }
    
    
}
