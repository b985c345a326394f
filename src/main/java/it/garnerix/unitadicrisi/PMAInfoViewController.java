/*
 * Shows either an info page or a credits page in a web view, chosen by typeView (1 gives info, any
 * other value gives credits). The lifecycle hooks set the navigation title, mark a menu entry as
 * active, start the loading indicator, then build HTML from the "info" template and load it. Page
 * actions come back through switchAction, where "back" pops this controller.
 */
package it.garnerix.unitadicrisi;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import evriLia.pooelDubugUtility;
import evriLia.pooelStringUtility;
import evriLia.pooelWebViewKit;

public class PMAInfoViewController extends pooelWebViewKit {
	
	public static pooelDubugUtility dub = new pooelDubugUtility();
	PMAdataModel datamodel;
	PMANavViewController navcontr;
	int typeView;
	
	/**
	 * typeView selects the page: 1 gives the info title and text, any other value gives the
	 * credits ones.
	 */
	public PMAInfoViewController(Context nav,int typeView){
		super(nav);
		this.navcontr = (PMANavViewController)nav;
		this.typeView = typeView;
	}
	
	/**
	 * Defaults to the info page; the context must be a PMANavViewController or the cast throws
	 * ClassCastException.
	 */
	public PMAInfoViewController(Context nav){
		
		super(nav);
		this.navcontr = (PMANavViewController)nav;
		this.typeView = 1;
	}
	
	public void viewDidLoad(){
		super.viewDidLoad();
		this.title = ((this.typeView == 1)?"Info":"Credits");
		this.navcontr.setTitle(this.title);
		this.animatingAlpha = true;
		
	}
	
	public void viewWillAppear(boolean animated){
		super.viewWillAppear(animated);
		this.navcontr.setTitle(this.title);
		
	}
	
	public void viewDidAppear(boolean animated){
		super.viewDidAppear(animated);
		// The menu index is offset by 3, so the info page (typeView 1) marks entry 4 and typeView
		// 2 marks entry 5.
		this.navcontr.setStateMenuActive(this.typeView + 3);
		this.loadStartLoading();
		this.getXmlData();
	}
	
	public void refreshList(){
		this.getXmlData();
	}
	
	
	/**
	 * No request is made here; an empty map goes straight to the handler, so the page content
	 * comes only from the templates.
	 */
	public void getXmlData(){
		
		this.didReceiveDictFromStorageData(new HashMap<String,Object>());
	}
	
	public void didReceiveDictFromStorageData(Map<String,Object> d){
		dub.debug("didReceiveDictFromStorageData response : % " , d.toString());

		this.replaceHtmlModelFromDict(d);
		
	}
	
	public void replaceHtmlModelFromDict(Map<String,Object> d){
		
		String[] modJs = {"exec"};
		String model = this.getModelHtml("info",modJs);
		
		// Only the info page gets a super title; the credits page gets an empty string.
		model = pooelStringUtility.replaceKey("_superTitle",((this.typeView == 1)? "Informazioni utili" :""), model);
		
		model = pooelStringUtility.replaceKey("testo",((this.typeView == 1)? this.getModelHtml("info_text") : this.getModelHtml("credits_text")), model);
		
		this.loadStringHtml(model);
	}
	
	
	
	public void switchAction(String type , String param){
		
		dub.debug("switchActionCustom " , "(" + type + "," +param+")" );
		
		
		
		if(type.equals("back")) this.navcontr.popViewControllerAnimated(true);
		
	}
	
	
	
	
		
}
