/*
 * Shows one notice identified by _Id in the "tab" HTML model. Once the view appears it waits 300
 * ms, then asks the "getTestoAvviso" service for codiceAvviso=_Id, naming
 * didReceiveDictFromStorageData as the callback. The callback checks the response code: 0 fills
 * paese, testo and tstamp into the page, 9999 shows the server's reason, and any other code shows
 * a "not available" alert.
 */
package it.garnerix.unitadicrisi;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import evriLia.pooelStringUtility;
import evriLia.pooelWebViewKit;

public class PMATabViewController extends pooelWebViewKit {
	PMANavViewController navcontr;
	PMAdataModel datamodel;
	
	String title;
	Map<String,Object> dict;
	String _Id ;
	
	
	
	public PMATabViewController(Context ct, String id_){
		super(ct);
		_Id = id_ ;
		navcontr = (PMANavViewController)ct ;
	}
	public PMATabViewController(Context ct){
		super(ct);
		navcontr = (PMANavViewController)ct ;
		// Without an id the request is sent with a null codiceAvviso.
		_Id = null ;
		
	}
	
	
  
	
	public void viewDidLoad(){
		
		super.viewDidLoad() ;
		title =  "Scheda Avviso" ;
		navcontr.setTitle(title) ;
		loadStartLoading() ;
		
	}
	
	public void viewWillAppear(boolean animated){
		super.viewWillAppear(animated) ;
		navcontr.setTitle(title) ;		
	}
	
	public void viewDidAppear(boolean animated) {
        super.viewDidAppear(animated);
        navcontr.setStateMenuActive(99);
        // The 300 ms delay sends the request after the appearance work, and it repeats each time
        // the view appears.
        new Handler().postDelayed(new Runnable() {
     	   public void run() {
     		  getXmlData() ;
     	   }
        }, 300);
       
		
    }
	
	
	
	// MODEL HTML
	public void refreshList(){
		getXmlData() ;
	}
	public void getXmlData(){
		// A new model is made for each request, and the callback reads this field, so it must
		// still hold the model that sent the request.
		datamodel = new PMAdataModel(this,navcontr);
		Map<String,Object> param = new HashMap<String,Object>(){
			{ put("codiceAvviso",_Id) ;  }
		};
		// The callback is named by string and must keep matching the method below.
		datamodel.requestWebS("getTestoAvviso", 2, param,null, "didReceiveDictFromStorageData");
	}
	
	public void didReceiveDictFromStorageData(Map<String,Object> d) {
		dub.debug("didReceiveDictFromStorageData response : % ",""+ d) ;
		Map<String,Object> responce = datamodel.responceFromDict(d) ;
		// A missing code becomes the string "null", and parseInt then throws
		// NumberFormatException.
		if (Integer.parseInt(""+responce.get("code")) == 0) {
			replaceHtmlModelFromDict(datamodel.resultFromDict(d)) ;
		}
		else if (Integer.parseInt(""+responce.get("code")) == 9999) {
			alertObjC("ERROR, "+responce.get("reason")) ;
		}
		else {
			alertObjC("Message, Avviso non disponibile") ;
		}
				
    }
	
	public void replaceHtmlModelFromDict(final Map<String,Object> d){
		
		String[] modJs ={"exec"};
		String model = getModelHtml("tab", modJs) ;
			// A missing key leaves its placeholder replaced by an empty string. paese and tstamp
			// are HTML-encoded after tstamp is formatted.
			model = pooelStringUtility.replaceKey("paese", ((d.get("paese")!= null)? TextUtils.htmlEncode(""+d.get("paese")):""), model);
			model = pooelStringUtility.replaceKey("testo", ((d.get("testo")!= null)? ""+PMAserviceMethod.UTF8conv(""+d.get("testo")):""), model);
			model = pooelStringUtility.replaceKey("tstamp", ((d.get("tstamp")!= null)? TextUtils.htmlEncode(""+PMAserviceMethod.formatTimestamp(""+d.get("tstamp"))):""), model);
			
			loadStringHtml(model) ;
			
		
	}
	
	//------------------ACTION MVC -----------------------
	
	@Override
	public void switchAction( String type, String param){
		dub.debug("switchActionCustom (%,%)",type+","+param) ;
		// Any other action type is ignored.
		if (type.equals("back")) {
			navcontr.popViewControllerAnimated(true) ;
		}
	}
}
