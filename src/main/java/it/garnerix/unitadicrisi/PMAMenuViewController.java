/*
 * A slide-out web menu: it loads the "menu" HTML model and turns clicks reported to switchAction
 * into calls on the navigation controller that owns it. The "registra" key becomes "aggiorna" when
 * navcontr holds a previous travel with an idViaggio, and openMenuNav applies the same rule to the
 * button label through JavaScript. currentActive remembers the last item chosen. For items 2 to 5
 * it means a repeat click only closes the menu, with no new navigation.
 */
package it.garnerix.unitadicrisi;

import android.content.Context;

import evriLia.pooelDubugUtility;
import evriLia.pooelStringUtility;
import evriLia.pooelWebViewKit;

public class PMAMenuViewController extends pooelWebViewKit {
	public static pooelDubugUtility dub = new pooelDubugUtility();
	boolean menuOpened = false ;
	int currentActive =0 ;
	PMANavViewController navcontr ;
	
	
	public PMAMenuViewController(Context ct) {
		super(ct);
		// The Context must be the PMANavViewController itself; any other Context throws
		// ClassCastException here.
		navcontr = (PMANavViewController)ct ;
		loadenable = false ;
	}
	
	public void setTitle( String t){
		
	}
	
	/*------------------------------------- HTML RES -----------------------------------------------*/
	public void viewDidLoad(){
		super.viewDidLoad() ;
		initRequest();
	}
	
	public void initRequest(){ // carica modello
		String[] modjs ={"exec"};
		String model = getModelHtml("menu", modjs)  ;
		// The label is fixed when the page loads; openMenuNav updates it later without reloading
		// the page.
		model = pooelStringUtility.replaceKey("registra", ( navcontr.userTravelOld!= null && navcontr.userTravelOld.get("idViaggio")!=null)?"aggiorna":"registra", model ) ;
		dub.debug("initRequest menu ", "") ;
		loadStringHtml(model) ;
	}
	
	/*------------------------------------- HTML RES -----------------------------------------------*/
	
	/*------------------------------------- ACTION VIEW  -----------------------------------------------*/
	
	public void goToLog(){
		navcontr.goToLog() ;
		// Marks item 1 as current, so a later menu click on item 1 is not treated as new.
		setStateActive(1); 
	}
	
	public void goToShare(){
		navcontr.otherSocialListClicked() ;
	}
	
	public void goToBack(){
		navcontr.popViewControllerAnimated(true) ;
		navcontr.setBackButton() ;
		// -1 matches no menu item, so after going back the next click on any item counts as new.
		setStateActive(-1);
	}
	
	/*------------------------------------- ACTION VIEW  -----------------------------------------------*/
	
	/*------------------------------------ ACTION SWITCH -----------------------------------------------*/
	
	@Override
	public void switchAction( String  type, String  param){
		dub.debug("switchActionCustom ","("+type+","+param+")") ;
		if (type.equals("menu")) {
	        // A non-numeric param throws NumberFormatException, which is not caught here.
	        int item = Integer.parseInt(param);
	        // Read before setStateActive overwrites currentActive: with currentActive 3, clicking
	        // 3 gives isnew false and the list is not opened again.
	        boolean isnew = item != currentActive ; // controlla se è un nuovo pulsante
	        setStateActive(item);
	        // Every branch below ends by asking the navigation controller to close the menu.
	        if (item==0) {
	        	superOpenMenu(false) ;
	        }
	        else if (item==1) {
	        	
	        	navcontr.goToLog() ;
	        	superOpenMenu(false);
	        }
	        else if (item==2) {
	            if (isnew) {
	                navcontr.goToForm(); 
	            }
	            superOpenMenu(false);
	        }
	        else if (item==3) {
	            if (isnew) {
	            	navcontr.goToListWithId("") ;
	            }
	            superOpenMenu(false);
	        }
	        else if (item==4) {
	            if (isnew) {
	            	navcontr.goToInfoPageType(1);
	            }
	            superOpenMenu(false);
	        }
	        else if (item==5) {
	            if (isnew) { 
	            	navcontr.goToInfoPageType(2);
	            }
	            superOpenMenu(false);
	        }
	        else if (item==6) {
	            // Items 1, 6, 11 and 13 navigate even when repeated, unlike items 2 to 5.
	            navcontr.goOnRoot();
	            superOpenMenu(false);
	        }
	        else if (item==11) {
	        	navcontr.goOnRootHome();
	            superOpenMenu(false);
	        }
	        else if (item==12) {
	        	superOpenMenu(false) ;
	        }
	        else if (item==13) {
	        	navcontr.goOnRootHome();
	            superOpenMenu(false);
	        }
	        else {
	        	superOpenMenu(false) ;
	        }
		}
	}
	
	
	@Override
	public void switchActionArray( String[] cmd){
		dub.debug("switchActionArrayCustom (%)",cmd.toString()) ;
	}
	
	/*------------------------------------- ACTION SWITCH -----------------------------------------------*/
	
	
	/*------------------------------------- ACTION BTN -----------------------------------------------*/
	
	public void onClickMenu(){
		
	}
	
	
	public void setStateActive( int tag ){
		currentActive = tag ;
	}
	
	public void moveSlider(){
		
	}
	
	public void superOpenMenu( boolean o){
		navcontr.menuOpenStatusChange(o) ;
	}
	
	public void openMenuNav(){
        
        if(menuOpened) {
            superOpenMenu(false) ;
        }
        else{
            superOpenMenu(false) ;
        }
        
		// Uses the same travel check as initRequest to keep the button text in step with the
		// stored travel.
		runJavascript((navcontr.userTravelOld!=null && navcontr.userTravelOld.get("idViaggio")!=null)?
				"idSetHtml('btn_reg_travel','aggiorna viaggio');":
				"idSetHtml('btn_reg_travel','registra viaggio');");
    }
}
