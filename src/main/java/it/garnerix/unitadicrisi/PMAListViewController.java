/*
 * Shows country information in a web view. With no country code it loads a country picker; once a
 * code is set it requests the country sheet ("getInfoSchedaNazione"), then, on success, that
 * country's alerts ("getIntroAvvisi"). It stores the alerts in the sheet map under "avvisi" and
 * renders the "list" template. The two requests must run in that order, because the alert handler
 * writes into dict, which only the sheet handler fills. Page actions arrive through switchAction:
 * picking a country, going back, opening the form or opening an alert.
 */
package it.garnerix.unitadicrisi;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import evriLia.pooelStringUtility;
import evriLia.pooelWebViewKit;


public class PMAListViewController extends pooelWebViewKit {

	PMANavViewController navcontr;
	String title;
	PMAdataModel datamodel;
	String _Id;
	Map<String,Object> dict;
	
	
	/**
	 * _Id is the country ISO code; an empty string means none is chosen yet, so the picker form is
	 * shown.
	 */
	public PMAListViewController(Context nav,String _Id){
		
		super(nav);
		this.navcontr = (PMANavViewController)nav;
		this._Id = _Id;
		this.dict = null;
		
	}
	
	public PMAListViewController(Context nav){
		
		super(nav);
		this.navcontr = (PMANavViewController)nav;
		this._Id = "";
		this.dict = null;
		
	}
	
	
	public void viewDidLoad(){
		
			
		this.title = ("Info Paese");
		this.navcontr.setTitle(this.title);
		
	}
	
	public void viewWillAppear(boolean animated){
		
		this.navcontr.setTitle(this.title);
		
	}
	
	public void viewDidAppear(boolean animated){
		
		this.navcontr.setStateMenuActive(3);
		this.loadStartLoading();
					
		if(this._Id.equals("")){
			
			// Both branches defer loading by 300 ms on a Handler bound to the calling thread's
			// Looper.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getFormSelect();
				}
			}, 300);
		}
		else{
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getXmlData();
				}
			}, 300);
		}
	}
	
	
	public void getFormSelect(){
		
		String[] modJs = {"exec","listjs"};
		String model = this.getModelHtml("listnoid",modJs);
		
		model = pooelStringUtility.replaceKey("__title",this.title,model);
		
		// The select options are built from the nav controller's getNazioniIso list.
		model = pooelStringUtility.replaceKey("__select_nazioni",PMAserviceMethod.addOptionIsoNationOver(this.navcontr.getNazioniIso),model);
		
		this.loadStringHtml(model);
		
		
	}
	
	
	public void refreshList(){	
	
		this.loadStartLoading();
		this.getXmlData();
		
	}
	
	public void getXmlData(){
		
		// The last argument names the handler method below as a string, so the two must be kept in
		// step when either is renamed.
		this.datamodel = new PMAdataModel(this,this.navcontr);
		this.datamodel.requestWebS("getInfoSchedaNazione", 2, new HashMap<String,Object>(){{
			put("codiceIso", PMAListViewController.this._Id);
			put("codiceRawText", "0");
		}} , null, "didReceiveDictFromStorageData");
				
	}
	
	public void didReceiveDictFromStorageData(Map<String,Object> d){
		
		dub.debug("didReceiveDictFromStorageData response :  " , d.toString());

		final Map<String,Object> responce = this.datamodel.responceFromDict(d);
		
		
		// The code is checked both as the string "0" and as a parsed integer, so "00" also counts
		// as success; a non-numeric code other than "0" makes parseInt throw
		// NumberFormatException.
		if(responce.get("code").equals("0") || Integer.parseInt( "" + responce.get("code")) == 0){
			
			this.dict = this.datamodel.resultFromDict(d);
						
			this.getXmlDataAlert();		
						
		}
		else if (!responce.get("code").equals("9999") && Integer.parseInt( "" + responce.get("code")) != 9999){
				
			this.alertObjC("Message, Scheda non disponibile");
			this._Id = "";
			this.getFormSelect();
		
		}else{
			this.alertObjC("ERROR," + responce.get("reason"));
		}
	}
	
	
	
	public void getXmlDataAlert(){
		
		this.datamodel = new PMAdataModel(this,this.navcontr);
		this.datamodel.requestWebS("getIntroAvvisi", 2, new HashMap<String,Object>(){{
			put("codiceIsoNazione", PMAListViewController.this._Id);
			put("timeLastUpdate", "1");
			put("codiceRawText", "1");
		}} , null, "didReceiveDictFromAlertData");
				
	}
	
	public void didReceiveDictFromAlertData(Map<String,Object> d){
		
		dub.debug("didReceiveDictFromStorageData response : % " , d.toString());
		
		final Map<String,Object> responce = this.datamodel.responceFromDict(d);
		
		
		// If the alert request fails, the sheet is still rendered, only without a merged alert
		// list.
		if(responce.get("code").equals("0") || Integer.parseInt("" + responce.get("code")) == 0){
			
			final Map<?,?> arrRers = this.datamodel.resultFromDict(d);
			
		    ArrayList<?> al = new ArrayList<Object>();
		    
		    // a single alert arrives as a map instead of a list
		    if( arrRers.get("avviso") instanceof ArrayList  ){
		    	
		    	al = (ArrayList<?>)arrRers.get("avviso");
		    }
		    else{
		    	
		    	// A single alert is wrapped in a one-element list, so rendering always receives a
		    	// list.
		    	al = new ArrayList<Map<?,?>>(){{
    					add((Map<?,?>)arrRers.get("avviso"));
    			}};
		    }
		   
		    
		    dict.put("avvisi",al);
			this.replaceHtmlModelFromDict(this.dict);
			
		}else{
			this.replaceHtmlModelFromDict(this.dict);
		}	
		
	}
	
	
	public void replaceHtmlModelFromDict(final Map<String,Object> d){
		
		String[] modJs = {"exec","listjs"};
		String model = this.getModelHtml("list",modJs);
		
		model = pooelStringUtility.replaceKey("__nation",PMAserviceMethod.detectNameNationalOver(this._Id,this.navcontr.getNazioniIso),model);
		
		// A missing section is replaced with an empty string, so the placeholder never stays in
		// the page.
		model = pooelStringUtility.replaceKey("info.generali",(d.get("generali") != null)? PMAserviceMethod.UTF8conv( (String)d.get("generali")): "" ,model);
		model = pooelStringUtility.replaceKey("info.sanita",(d.get("sanita") != null)? PMAserviceMethod.UTF8conv( (String)d.get("sanita")): "",model);
		model = pooelStringUtility.replaceKey("info.sicurezza",(d.get("sicurezza") != null)? PMAserviceMethod.UTF8conv( (String)d.get("sicurezza")) : "",model);
		model = pooelStringUtility.replaceKey("info.viabilita",(d.get("viabilita") != null)? PMAserviceMethod.UTF8conv(  (String)d.get("viabilita")): "",model);	
		
		ArrayList<?> al = null;
	    
		if(d.get("avvisi") != null)
			al = (ArrayList<?>)d.get("avvisi");
		
		model = pooelStringUtility.replaceKey("_avvisi",this.recursiveAvvisiLi(al), model);
		// The alert box gets the display-none class only when the map has no "avvisi" entry.
		model = pooelStringUtility.replaceKey("displayAlert",(d.get("avvisi") != null)? "" : " display-none ", model);
			
		this.loadStringHtml(model);
	}
	
	
	/**
	 * Concatenates one liNotice fragment per alert map, filling intro, id and the formatted
	 * tstamp. A null list yields a "no alerts found" paragraph; an empty list yields an empty
	 * string.
	 */
	public String recursiveAvvisiLi(ArrayList<?> alerts){
		
		String option = "";
		
		if(alerts == null){
			
			return "<p class=\"p-no-result\">Nessun avviso trovato</p>";
		}
		
		
		dub.debug("alerts " ,  alerts.toString() );
		
		
		for(int i=0;i<alerts.size();i++){
					
			String li = this.getModelHtml("liNotice");
			li = pooelStringUtility.replaceKey("intro","" + PMAserviceMethod.UTF8conv("" + ((Map<?,?>)alerts.get(i)).get("intro")),li);
			String timestampConvStr = PMAserviceMethod.formatTimestamp("" + ((Map<?,?>)alerts.get(i)).get("tstamp"));
			li = pooelStringUtility.replaceKey("id","" + ((Map<?,?>)alerts.get(i)).get("id"),li);
			li = pooelStringUtility.replaceKey("tstamp",""+timestampConvStr,li);
			option += li;
					
		}
			
		
		return option ;
	}
	
	
	public void switchAction(String type , String param){
		
		dub.debug("switchActionCustom " , "(" + type + "," +param+")" );
		
		// The checks are separate ifs rather than else-ifs, so every type is tested; for
		// "info_national", param is the chosen country code and the sheet is fetched for it.
		if(type.equals("info_national")){
			
			this.loadStartLoading();
			this._Id = param;
			this.getXmlData();
		}
		
		
		if(type.equals("back")) this.navcontr.popViewControllerAnimated(true);
		
		if(type.equals("getRegister")) this.navcontr.goToForm();
		
		if(type.equals("alertInfo")) {
			
			// param is the alert id selected on the page. It is passed to the tab controller that is
			// pushed.
			final PMATabViewController tabAlert = new PMATabViewController(this.navcontr,param);
			this.navcontr.pushViewController(tabAlert, true);
			
		}
		
		
	}
	
}
