/*
 * Home screen web view. It builds the "home" HTML model from navigation-controller state alone:
 * the title, a Registra or Aggiorna label, and the nation options from navcontr.getNazioniIso.
 * getXmlData makes no request and passes null straight on to the rendering step. Each appearance
 * reloads the page after 300 ms unless navcontr.firstStart is set.
 */
package it.garnerix.unitadicrisi;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import evriLia.pooelStringUtility;
import evriLia.pooelWebViewKit;

public class PMAViewController  extends pooelWebViewKit {
	PMANavViewController navcontr;
	PMAdataModel datamodel;
	
	boolean firstStart = true ;
	String title;
	Map<?,?> dict;
	
	public PMAViewController(Context nc){
		super(nc);
		navcontr = (PMANavViewController)nc ;
	}
	
	
	public void viewDidLoad(){
		firstStart = navcontr.firstStart;
		title = "Unità di crisi" ;
		navcontr.setTitle(title) ;
	}
	
	public void viewWillAppear(boolean animated){
		super.viewWillAppear(animated) ;
		navcontr.setBackButton(true) ;
		
		// Reads the navigation controller's current flag, not the copy stored in viewDidLoad.
		if (!navcontr.firstStart) {
			refreshList() ;
		}
		// Updates the page already loaded. The delayed reload rebuilds the same label from the
		// "registra" key under the same travel check.
		runJavascript((navcontr.userTravelOld!=null && navcontr.userTravelOld.get("idViaggio")!=null)?
			"idSetHtml('btn_reg_travel','Aggiorna il<br>tuo viaggio');":
			"idSetHtml('btn_reg_travel','Registra il<br>tuo viaggio');");
	}
	
	public void viewDidAppear(boolean animated){
		// Runs the refresh and label update from here as well, so they happen again whenever this
		// method is called.
		viewWillAppear( animated) ;
		super.viewDidAppear(animated);		
		navcontr.setBackButton(true) ;
		navcontr.setStateMenuActive(0);
		navcontr.setTitle(title) ;
	}
	
	// MODEL HTML
	public void refreshList(){
		// The loading view is shown first, and the page is rebuilt 300 ms later.
		loadStartLoading() ;
		new Handler().postDelayed(new Runnable() {
     	   public void run() {
     	       getXmlData() ;
     	      }
			}, 300);
	}
	public void getXmlData(){
	
		didReceiveDictFromStorageData(null) ;
	}
	
	public void didReceiveDictFromStorageData(Map<String,Object> d) {
		replaceHtmlModelFromDict(d) ;
    }
	
	public void replaceHtmlModelFromDict(Map<String,Object> d){
		String[] modJs ={"exec"};
		String model = getModelHtml("home", modJs) ;
			
			model = pooelStringUtility.replaceKey("__title", title, model);
			model = pooelStringUtility.replaceKey("registra", ( navcontr.userTravelOld!= null && navcontr.userTravelOld.get("idViaggio")!=null)?"Aggiorna":"Registra", model ) ;
			model = pooelStringUtility.replaceKey("__select_nazioni", PMAserviceMethod.addOptionIsoNationOver(navcontr.getNazioniIso), model) ;
			loadStringHtml(model) ;
			
		
	}
	
	
	//------------------ACTION MVC -----------------------
	@Override
	public void switchAction(String type, String param){
		dub.debug("switchActionCustom ","("+type+","+param+")") ;
		
		// For info_national the param is passed on as the id of the list to open.
		if (type.equals("info_national")) {
			navcontr.goToListWithId(param);
		}
		if (type.equals("form")) {
			navcontr.goToForm() ;
        }
   
	}
	
	//------------------ACTION MVC -----------------------
	
}
