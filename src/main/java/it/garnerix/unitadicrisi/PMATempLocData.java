/*
 * Runs service requests for another controller and hands back results by reflection. The caller
 * passes a target object and a div selector, which are kept in tempCt and divSelector. Results go
 * to the target's public didReceiveLocServiceDataDataFromNav(ArrayList, String) or
 * didReceiveUserExistDataFromNav(String, String). Localities are cached per nation id in
 * navcontr.getListaLocalit, so a repeated idNazione skips the web service. The target, selector
 * and id are single fields, so a second request made before the first answer overwrites them.
 */
package it.garnerix.unitadicrisi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import evriLia.pooelDubugUtility;

public class PMATempLocData {
	pooelDubugUtility dub = new pooelDubugUtility();
	String divSelector;
	Object tempCt;
	
	PMAdataModel datamodel;
	
	PMANavViewController navcontr = null  ;
	int tempIdLoc ;
	public PMATempLocData(PMANavViewController nc){
		navcontr = nc ;
	}
	public void getLocServiceDataAndParam(Map<String,Object> param, Object ct,String div){
		divSelector = div ;
		tempCt = ct ;
		// idNazione must be a String holding an integer. When it is absent, -1 is used, and
		// results are cached under the key "-1".
		tempIdLoc = (param.get("idNazione") != null)?Integer.parseInt((String) param.get("idNazione")):-1;
		if (navcontr.getListaLocalit!=null && navcontr.getListaLocalit.get(""+tempIdLoc) != null) {
			dub.debug("::EXIST navcontr.getListaLocalit.get( tempIdLoc) ",navcontr.getListaLocalit.get(""+tempIdLoc).toString()) ;
			actionForTempControllerLoc((ArrayList<?>)navcontr.getListaLocalit.get(""+tempIdLoc)) ;
		}
		else{
			// On a cache miss the answer arrives later in didReceiveLocServiceDataData.
			datamodel = new PMAdataModel(this,navcontr);
			datamodel.requestWebS("d.getListaLocalita", 1, param,null, "didReceiveLocServiceDataData");
		}
	}
	
	public void didReceiveLocServiceDataData(final Map<String,Object> d) {
		dub.debug("didReceiveLocServiceDataData result %",d.toString()) ;
		Map<String,Object> responce = datamodel.responceFromDict(d) ;
		// Result rules: a non-zero code delivers this empty list, and code 0 without "localita"
		// delivers null.
		ArrayList<?> resultFinal =  new ArrayList<Map<?,?>>();
	  	if (Integer.parseInt(""+responce.get("code")) == 0) {
	  		resultFinal = null ;
	  		Map<String,Object> result = datamodel.resultFromDict(d) ;
			if (result!= null && result.get("localita") != null) {
				// A single locality can arrive as a map instead of a list. It is then wrapped in a
				// one-element list so the caller always gets a list.
				if (datamodel.resultFromDict(d).get("localita") instanceof ArrayList<?>) {
					resultFinal = (ArrayList<Map<?,?>>)datamodel.resultFromDict(d).get("localita");
				}
				else{
					resultFinal = new ArrayList<Map<?,?>>(){{
						add((Map<String,Object>)datamodel.resultFromDict(d).get("localita")) ; 
						}
					};
				}
				// The cache is created lazily on the first successful answer; only code-0 answers
				// with localities are cached.
				navcontr.getListaLocalit = (navcontr.getListaLocalit==null)?new HashMap<String,Object>():navcontr.getListaLocalit ;
				navcontr.getListaLocalit.put(""+tempIdLoc, resultFinal)  ;
				dub.debug("navcontr.getListaLocalit %",navcontr.getListaLocalit.toString()) ;
			}
	  	}
		// The target is notified on every path, including errors.
		actionForTempControllerLoc(resultFinal) ;
    }
	
	// controlla se esiste l'utente
	public void getUsernameExistAndParam(Map<String,Object> param, Object ct,String div){
		divSelector = div ;
		tempCt = ct ;
		datamodel = new PMAdataModel(this,navcontr);
		datamodel.requestWebS("d.controllaUsername", 1, null,param, "didReceiveUsernameExistData");
	}
	public void didReceiveUsernameExistData(final Map<String,Object> d) {
		dub.debug("didReceiveUsernameExistData result %",d.toString()) ;
		Map<String,Object> responce = datamodel.responceFromDict(d) ;
		// Defaults to "1" when the code is not 1 or fAvailable is missing.
		String resultFinal = "1" ; 
	  	// This service counts code 1 as success, unlike the code 0 checked for localities.
	  	if (Integer.parseInt(""+responce.get("code")) == 1) {
	  		Map<String,Object> result = datamodel.resultFromDict(d) ;  
	  		if (result!= null) {
	  			dub.debug("didReceiveUsernameExistData result %",result.toString()) ; 
	  			if (result.get("fAvailable")!=null) {
	  				resultFinal = ""+result.get("fAvailable") ;
	  			}
	  		}
	  	}
	  	actionForTempUserExist(resultFinal) ;
    } 
	
	
	public void actionForTempUserExist(String available){
		 Method method;
		 try {
			 // getMethod finds only public methods with exactly these parameter types. A missing
			 // method, a null tempCt or an exception thrown by the target is printed and
			 // swallowed, so the caller is never notified.
			 method = tempCt.getClass().getMethod("didReceiveUserExistDataFromNav", String.class,String.class);
			 method.invoke(tempCt,available,divSelector);
		 } catch (Exception e) {   
				e.printStackTrace();
        }
	}
	public void actionForTempControllerLoc(ArrayList<?> localita){
		 Method method;
		 try {
			 method = tempCt.getClass().getMethod("didReceiveLocServiceDataDataFromNav", ArrayList.class,String.class);
			 method.invoke(tempCt,localita,divSelector);
		 } catch (Exception e) {   
				e.printStackTrace();
			 }
	}
}
