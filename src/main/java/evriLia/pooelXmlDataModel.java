/*
 * Holds parsed XML data in two string-keyed maps: objdata gets text values and nested models, and
 * childattributes gets maps of child attributes. A later put under the same key replaces the
 * earlier value.
 */
package evriLia;

import java.util.HashMap;
import java.util.Map;

public class pooelXmlDataModel {

	public Map<String, Object> childattributes = null;
	public Map<String, Object> objdata = new HashMap<String, Object>();
	public pooelXmlDataModel(){
		super();
		childattributes = new HashMap<String, Object>();
	}
	
	public void putData(String name, String value){
		this.objdata.put(name, value);
	}
	
	public void putDataObj(String name, pooelXmlDataModel value){
		this.objdata.put(name, value);
	}
	
	public void putChildData(String name, Map<String, Object> value){
		this.childattributes.put(name, value);
	}
	
}
