/*
 * Drives a web-view form for registering, updating or deleting a travel made of stages (tappe) and
 * companions (accompagnatori). When a logged-in user has a stored travel in
 * navcontr.userTravelOld, it becomes dict, a location request is started for each stage's country,
 * and HTML templates are filled by replacing placeholder keys and then loaded into the page. Page
 * JavaScript calls back through switchAction to submit, pick a location or ask for a deletion.
 * Deletions are confirmed in an AlertDialog whose buttons reach actionSheet, with the pending
 * index parked in fields. Submit and delete go through PMAdataModel, whose responses arrive in the
 * didReceiveDict handlers that show feedback and update the stored travel, while a user who is not
 * logged in gets a dialog offering login or going back instead of the form.
 */
package it.garnerix.unitadicrisi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import evriLia.pooelStringUtility;
import evriLia.pooelWebViewKit;

/**
 * viewDidLoad, viewWillAppear, viewDidAppear, switchAction and datePickerOnDateSet override
 * pooelWebViewKit hooks, and helpers such as getModelHtml, loadStringHtml, runJavascript and
 * endEditing are inherited from it.
 */
public class PMAFormViewController extends pooelWebViewKit {

	/**
	 * The hosting activity, obtained by casting the constructor's Context, so any other kind of
	 * Context makes the constructor throw ClassCastException.
	 */
	PMANavViewController navcontr;
	/**
	 * Travel being edited: top-level travel fields plus lists under "tappe" and "accompagnatori";
	 * all rendering reads this field rather than the map passed to the render methods.
	 */
	Map<String,Object> dict;

	/**
	 * The two confirm fields hold the index of the stage or companion awaiting delete
	 * confirmation, -1 meaning none; circleservicedata is the stage cursor during the location
	 * requests.
	 */
	int confirm_deleted_target, confirm_deleted_friends, circleservicedata, typeForm;
	/**
	 * Replaced on each submit or delete, and the response handlers parse with whichever instance
	 * is current.
	 */
	PMAdataModel datamodel;
	
	/**
	 * Posted data kept between the request and its response, so a successful save can become
	 * navcontr.userTravelOld.
	 */
	Map<String,Object> TempDictSender;

	/**
	 * Both constructors start with no data and no pending deletion; they differ only in the
	 * typeForm value they set.
	 */
	public PMAFormViewController(Context ct) {
		super(ct);
		navcontr = (PMANavViewController)ct;
		dict = null;
		confirm_deleted_target = -1;
		confirm_deleted_friends = -1;
		circleservicedata = 0;
		typeForm = 1;
	}
	public PMAFormViewController(Context ct, int formType) {
		super(ct);
		navcontr = (PMANavViewController)ct;
		dict = null;
		confirm_deleted_target = -1;
		confirm_deleted_friends = -1;
		circleservicedata = 0;
		typeForm = 2;
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();

		TempDictSender = null;

		// Update wording when a logged-in user already has a stored travel, registration wording
		// otherwise.
		title = ((navcontr.isLogin && navcontr.userTravelOld != null)? "Aggiorna viaggio" : "Registra viaggio");
		navcontr.setTitle(title);

		animatingAlpha = true;
		loadStartLoading();

	}

	@Override 
	public void viewWillAppear(boolean animated) {
		super.viewWillAppear(animated);
		// Shows the loading state again on each return while logged in; viewDidAppear then reloads
		// the data.
		if(navcontr.isLogin){ loadStartLoading();  }
		navcontr.setTitle(title);
	}

	@Override 
	public void viewDidAppear(boolean animated) {
		super.viewDidAppear(animated);
		navcontr.setStateMenuActive(2);
		if (navcontr.isLogin) { 
			loadStartLoading();
			// new Handler() binds to the calling thread's Looper, so the load runs 300 ms later on
			// the same thread.
			new Handler().postDelayed(new Runnable() { public void run() {  getXmlData(); } }, 300); 
		} else {
			loadStartLoading();  
			// not logged in: ask to log in or register
			confirmDeleteAction(0, 0);  
		}
	}

	public void refreshList(){ getXmlData(); }


	public void getXmlData() {
		// Starting from empty lists means a new travel still renders one blank stage row and no
		// companion rows.
		dict = new HashMap<String,Object>();
		dict.put("tappe", new ArrayList<Object>());
		dict.put("accompagnatori", new ArrayList<Object>());
		if (navcontr.isLogin && navcontr.userTravelOld != null) { 
			// The stored map itself is used, not a copy, so dict and navcontr.userTravelOld are
			// the same object until either is reassigned.
			dict = navcontr.userTravelOld; 
			circleservicedata = 0;
			cicleServiceData();  
		} else { endCicleData();  }
	}

	public void cicleServiceData() {
		// A null stage also ends the pass early, leaving later stages without a request; the
		// recursion depth grows with the number of stages, and dict must hold a "tappe" list.
		ArrayList<Map<String, Object>> cicleArray = (ArrayList<Map<String, Object>>) dict.get("tappe"); 
		// Fetches the locality list one stage (tappa) at a time by recursing through
		// getStartServiceData until the index passes the end, then renders. getXmlData resets the
		// index, so each pass visits every stage.
		if (circleservicedata < cicleArray.size() && cicleArray.get(circleservicedata) != null) {
			dub.debug("getStartServiceData formtravel ", ""+cicleArray.get(circleservicedata));
			getStartServiceData(""+cicleArray.get(circleservicedata).get("idPaese"));  
		} else { endCicleData();  }
	}

	/**
	 * The trailing '|' gives getDictLocationTemp an empty select id, so the reply updates no page
	 * element; the cursor advances as soon as the request call returns, without waiting for its
	 * reply.
	 */
	public void getStartServiceData(String param) {
		getDictLocationTemp(param+"|"); 
		circleservicedata++; 
		cicleServiceData(); 
	}

	/**
	 * Both the empty-form path and the stored-travel path end here and render.
	 */
	public void endCicleData() { dub.debug("endCicleData formtravel ", ""); this.didReceiveDictFromStorageData(dict); }

	public void didReceiveDictFromStorageData(Map<String,Object> d) { replaceHtmlModelFromDict(d);  }

	public void replaceHtmlModelFromDict(Map<String,Object> d) {

		String[] modJs = new String[]{"exec","formjs"};
		String model = getModelHtml("form", modJs);
		model = pooelStringUtility.replaceKey("select_idStato", PMAserviceMethod.getOptionFor_ArrayStati(navcontr.getNazioni, selectedInSelect("idStato",0)), model);
		model = pooelStringUtility.replaceKey("_user", (navcontr.isLogin ? TextUtils.htmlEncode(""+navcontr.userInfoDict().get("nome")) : ""), model);

		// These four keys switch between update and new-travel wording, and reveal the delete
		// control only when the stored travel has an idViaggio.
		model = pooelStringUtility.replaceKey("registrare", (navcontr.isLogin && navcontr.userTravelOld != null && navcontr.userTravelOld.get("idViaggio") != null? "aggiornare" : "registrare"), model);
		model = pooelStringUtility.replaceKey("display-delete", (navcontr.isLogin && navcontr.userTravelOld != null && navcontr.userTravelOld.get("idViaggio") != null? "" : "display-none"), model);
		model = pooelStringUtility.replaceKey("default_type_form", (navcontr.isLogin && navcontr.userTravelOld != null && navcontr.userTravelOld.get("idViaggio") != null? "update" : "new"), model);
		model = pooelStringUtility.replaceKey("invia", (navcontr.isLogin && navcontr.userTravelOld != null && navcontr.userTravelOld.get("idViaggio") != null? "aggiorna" : "invia"), model);

		String typeTravelSel = "";
		// Top-level travel fields are filled only for a logged-in user; each "_-_key" gets the
		// HTML-escaped value, with null written as empty.
		if(dict != null && navcontr.isLogin) { 
			for (Map.Entry<String, Object> indict : dict.entrySet()) {
				String keyDict = indict.getKey();
				model = pooelStringUtility.replaceKey("_-_"+keyDict, TextUtils.htmlEncode(""+(dict.get(keyDict) != null? dict.get(keyDict) : "")), model);
			}
			// noteViaggio is the value passed as the preselected travel type; when not logged in
			// an empty string is passed.
			typeTravelSel = ""+dict.get("noteViaggio");
		}

		model = pooelStringUtility.replaceKey("select_tipoViaggio", PMAserviceMethod.getOptionFor_TipoViaggioAndSelected(typeTravelSel), model);
		
		model = pooelStringUtility.replaceKey("__defaultTarget", getDefaultLiTarget(), model);
		// At least one stage row is counted: 3 stored stages give "3", none gives "1", matching
		// the blank row getLiTarget(dict, 0) produces for an empty list.
		model = pooelStringUtility.replaceKey("__lastIndexTarget", ""+(((ArrayList<Map<String, Object>>)dict.get("tappe")).size() > 0? ((ArrayList<Map<String, Object>>)dict.get("tappe")).size() : 1), model);
		model = pooelStringUtility.replaceKey("__firstTarget", getLiTarget(dict, 0), model);
		// Stage 0 is rendered on its own above, and cicleOtherTarget appends the rest starting at
		// index 1.
		model = pooelStringUtility.replaceKey("__otherTarget", (((ArrayList<Map<String, Object>>)dict.get("tappe")).size() > 1? cicleOtherTarget(dict, 1) : ""), model);

		model = pooelStringUtility.replaceKey("__defaultTarget", getModelHtml("lifriends"), model);
		model = pooelStringUtility.replaceKey("__defaultFriends", getDefaultLiFriends(), model);
		// Unlike stages, companions may number zero: a missing or empty list gives "0" and no
		// companion rows.
		model = pooelStringUtility.replaceKey("__lastIndexFriends", ""+(((ArrayList<Map<String, Object>>)dict.get("accompagnatori")) != null && ((ArrayList<Map<String, Object>>)dict.get("accompagnatori")).size() > 0? ((ArrayList<Map<String, Object>>)dict.get("accompagnatori")).size() : 0), model);
		model = pooelStringUtility.replaceKey("__firstFriends", (((ArrayList<Map<String, Object>>)dict.get("accompagnatori")) != null && ((ArrayList<Map<String, Object>>)dict.get("accompagnatori")).size() > 0? getLiFriends(dict, 0) : ""), model);
		model = pooelStringUtility.replaceKey("__otherFriends", (((ArrayList<Map<String, Object>>)dict.get("accompagnatori")) != null && ((ArrayList<Map<String, Object>>)dict.get("accompagnatori")).size() > 1? cicleOtherFriends(dict, 1) : ""), model);
		model = pooelStringUtility.replaceKey("__defaultFriends", getDefaultLiFriends(), model);

		dub.debug("replaceHtmlModelFromDict ", "4");
		// clear any placeholders left without a value
		ArrayList<?> paramTravel = PMAdefineModel.getRequireParamsRequestFor("d.aggiornaViaggio", 1);
		// Runs after every real value has been substituted, so only keys still unfilled are
		// blanked; the key list of the update request is used for new travels too.
		for(int k = 0; k < paramTravel.size(); k++) { 
			model = pooelStringUtility.replaceKey("_-_"+paramTravel.get(k), "", model);
		}

		loadStringHtml(model);

	}

	public String cicleOtherTarget(Map<String,Object> di, int ind) {
		String res = "";
		for(int i = ind; i < ((ArrayList<Map<String, Object>>)di.get("tappe")).size(); i++ ) {
			res += getLiTarget(di, i);
		}
		return res;
	}

	/**
	 * Empty stage row: index -1 makes selectedInSelect and getSelectedPrefixInNumber return "", so
	 * nothing is preselected, and the free-text location and cancel markers are cleared.
	 */
	public String getDefaultLiTarget() {
		String tar = pooelStringUtility.replaceKey("__select_idStato", PMAserviceMethod.getOptionFor_ArrayStati(navcontr.getNazioni, selectedInSelect("", -1)), getModelHtml("litarget"));
		tar = pooelStringUtility.replaceKey("__select_prefix_telefonoStruttura",  PMAserviceMethod.getOptionFor_ArrayPrefissiNotItaly(navcontr.getPrefissi, getSelectedPrefixInNumber("telefonoStruttura", -1, navcontr.getPrefissi)), tar);
		
		tar = pooelStringUtility.replaceKey("_altroLocDiv_ON", "", tar);
		tar = pooelStringUtility.replaceKey("display-cancel", "", tar);
		ArrayList<?> keyTag = PMAdefineModel.keyForInternalNode("tappe");
		for(int k = 0; k < keyTag.size(); k++) {
			tar = pooelStringUtility.replaceKey("_-_"+keyTag.get(k), "", tar);
		}
		return tar;
	}
	
	/**
	 * Empty companion row: the companion template with each known companion key blanked.
	 */
	public String getDefaultLiFriends() {
		String tar = getModelHtml("lifriends");
		ArrayList<?> keyTag = PMAdefineModel.keyForInternalNode("accompagnatori");
		for(int k = 0; k < keyTag.size(); k++) {
			tar = pooelStringUtility.replaceKey("_-_"+keyTag.get(k), "", tar);
		}
		return tar;
	}

	/**
	 * Builds the row for stage ind: __index is zero-based and __indexLabel one-based (index 2
	 * shows "3"), and the locality options come from navcontr for the stage's stored country.
	 */
	public String getLiTarget(Map<String,Object> di, int ind) {
		String tar = pooelStringUtility.replaceKey("__index", ""+ind, getModelHtml("litarget"));
		tar = pooelStringUtility.replaceKey("__indexLabel", ""+(ind+1), tar);
		tar = pooelStringUtility.replaceKey("__select_idStato", PMAserviceMethod.getOptionFor_ArrayStati(navcontr.getNazioni, selectedInSelect("idPaese",ind)), tar);
		tar = pooelStringUtility.replaceKey("__select_idLocalita",  PMAserviceMethod.getOptionFor_ArrayLocalita(navcontr.getGetListaLocalit(selectedInSelect("idPaese",ind)), selectedInSelect("idLocalita", ind)), tar);
		tar = pooelStringUtility.replaceKey("__select_prefix_telefonoStruttura",  PMAserviceMethod.getOptionFor_ArrayPrefissiNotItaly(navcontr.getPrefissi, getSelectedPrefixInNumber("telefonoStruttura", ind, navcontr.getPrefissi)), tar);
		// Only rows after the first get "display-block" for the cancel marker; row 0 gets an empty
		// string.
		tar = pooelStringUtility.replaceKey("display-cancel", (ind > 0 ? "display-block" : ""), tar);

		// The stage's map, or null when the stage list is empty or that slot is null.
		Map<String,Object> infotab = ((di.get("tappe") != null && ((ArrayList<Map<String, Object>>)dict.get("tappe")).size() > 0 && ((ArrayList<Map<String, Object>>)di.get("tappe")).get(ind) != null) ? ((ArrayList<Map<String, Object>>)di.get("tappe")).get(ind) : null);
		if(infotab != null) {
			for (Map.Entry<String, Object> indict : infotab.entrySet()) {
				String val = ""+indict.getValue();
				if(indict.getKey().equals("telefonoStruttura")) {
					// Stored numbers include their prefix; the text field gets only the local
					// part, while the prefix goes to the prefix select above.
					val = getExcludePrefixInNumber(val, navcontr.getPrefissi);
				}
				if(indict.getKey().equals("idLocalita")) {
					// a selected locality hides the free-text location field
					if(val != null && !val.equals("")) { 
						tar = pooelStringUtility.replaceKey("_altroLocDiv_ON", " display-none ", tar);
					}
					dub.debug("getLiTarget _altroLocDiv_ON"," display-none "+" _altroLocDivStyle_ON");
				}
				tar = pooelStringUtility.replaceKey("_-_"+indict.getKey(), TextUtils.htmlEncode(""+val), tar);
			}
		}
		// Must come after the loop: when no locality was set, the marker is still present and is
		// cleared here, so the free-text field stays visible.
		tar = pooelStringUtility.replaceKey("_altroLocDiv_ON", "", tar);
		// Stage keys absent from the stored map are blanked so no placeholder text reaches the
		// page.
		ArrayList<?> keyTag = PMAdefineModel.keyForInternalNode("tappe");
		for(int k = 0; k < keyTag.size(); k++) {
			tar = pooelStringUtility.replaceKey("_-_"+keyTag.get(k), "", tar);
		}
		return tar;
	}

	public void onLoadFinish() { }

	/**
	 * Returns field type of stage index in dict as text, or "" for a negative index, no dict, no
	 * stages, or a missing stage or value; for stages [{idPaese=5}], ("idPaese", 0) gives "5".
	 */
	public String selectedInSelect(String type, int index) {
		dub.debug("selectedInSelect ("+index+") ",""+dict);
		return (index >= 0 ) && (dict != null) && ((ArrayList<Map<String, Object>>)dict.get("tappe")).size() > 0 && dict.get("tappe") != null && ((ArrayList<Map<String, Object>>)dict.get("tappe")).get(index) != null && ((ArrayList<Map<String, Object>>)dict.get("tappe")).get(index).get(type) != null ? ""+((ArrayList<Map<String, Object>>)dict.get("tappe")).get(index).get(type) : "";
	}

	/**
	 * Strips the prefix from a stored phone number. A "prefix|number" value returns the part after
	 * '|', so "0039|061234" gives "061234"; otherwise the first listed prefix that starts the
	 * number and is shorter than it is cut off, with "0039" also tried on each pass. An empty
	 * number or an empty prefix list returns the input unchanged.
	 */
	public String getExcludePrefixInNumber(String number, ArrayList<?> prefix) {
		String PrefixValue = "", defaultItaly = "0039";
		if(number.length() > 0) {
			for(int p = 0; p < prefix.size(); p++){
				
				// numbers stored as "prefix|number"
				String[] trySplit = number.split("\\|");
				if(trySplit != null && trySplit.length == 2){ return trySplit[1]; }
				Map<String, String> mp = (Map<String, String>)prefix.get(p);
				PrefixValue = ""+mp.get("content");

				if(PrefixValue.length() < number.length() && number.substring(0, PrefixValue.length()).equals(PrefixValue) ){ return number.substring(PrefixValue.length(),number.length()); }
				if(defaultItaly.length() < number.length() && number.substring(0, defaultItaly.length()).equals(defaultItaly) ){ return number.substring(defaultItaly.length(),number.length()); }
			}
		}
		return number;
	}

	/**
	 * Finds the prefix of stage index's stored number, used to preselect the prefix select;
	 * returns "" for a negative index, a missing or empty value, or no match.
	 */
	public String getSelectedPrefixInNumber(String type, int index, ArrayList<?> prefix) {
		String PrefixValue = "", defaultItaly = "0039"; 
		ArrayList<Map<?, ?>> arrayList = ((ArrayList<Map<?, ?>>)dict.get("tappe"));
		if(index >= 0 && arrayList != null && arrayList.size() > 0 && arrayList.get(index) != null && arrayList.get(index).get(type) != null && ((String)arrayList.get(index).get(type)).length() > 0) {
			String valueNumber = (String)arrayList.get(index).get(type);
			for(int p = 0; p < prefix.size(); p++) {
				String[] trySplit = valueNumber.split("\\|");
				// Keeps only the prefix and adds a space so the value is longer than the prefix
				// and the strict length checks can match: "0041|12345" becomes "0041 ", which then
				// matches a listed "0041". On later passes the split yields one part and the value
				// stays as it is.
				if(trySplit != null && trySplit.length == 2){ valueNumber = trySplit[0]+" "; }
				Map<String, String> mp = (Map<String, String>)prefix.get(p);
				PrefixValue = mp.get("content");
				if(PrefixValue.length() < valueNumber.length() && valueNumber.substring(0, PrefixValue.length()).equals(PrefixValue)  ){ return PrefixValue; }
				if(defaultItaly.length() < valueNumber.length() && valueNumber.substring(0, defaultItaly.length()).equals(defaultItaly) ){ return defaultItaly; }
			}
		}
		return "";
	}

	public String cicleOtherFriends(Map<String,Object> di, int ind) {
		String res = "";
		for(int i = ind; i < ((ArrayList<Map<String, Object>>)di.get("accompagnatori")).size(); i++ ) {
			res += getLiFriends(di, i);
		}
		return res;
	}

	/**
	 * Companion counterpart of getLiTarget, with no selects or display markers; the companion list
	 * must have a slot at ind.
	 */
	public String getLiFriends(Map<String,Object> di, int ind) {
		String tar = pooelStringUtility.replaceKey("__index", ""+ind, getModelHtml("lifriends"));
		tar = pooelStringUtility.replaceKey("__indexLabel", ""+(ind+1), tar);
		Map<String,Object> infotab = ((di.get("accompagnatori") != null && ((ArrayList<Map<String, Object>>)di.get("accompagnatori")).get(ind) != null) ? ((ArrayList<Map<String, Object>>)di.get("accompagnatori")).get(ind) : null);
		if(infotab != null) {
			for (Map.Entry<String, Object> indict : infotab.entrySet()) {
				tar = pooelStringUtility.replaceKey("_-_"+indict.getKey(), TextUtils.htmlEncode(""+indict.getValue()), tar);
			}
		}
		ArrayList<?> keyTag = PMAdefineModel.keyForInternalNode("accompagnatori");
		for(int k = 0; k < keyTag.size(); k++) {
			tar = pooelStringUtility.replaceKey("_-_"+keyTag.get(k), "", tar);
		}
		return tar;
	}

	/**
	 * Replaces the whole page with the feedback template, inserting feed as given.
	 */
	public void modelFeedBack(String feed) {
		String[] modJs = new String[]{"exec","formjs"};
		String model = getModelHtml("formfeedback", modJs);
		model = pooelStringUtility.replaceKey("__feedback", feed, model);
		loadStringHtml(model);
	}

	@Override
	public void switchAction(String type, String param) {
		dub.debug("switchActionCustom ",type+","+param);
		// Dispatches actions sent by page JavaScript, ignoring unknown types. The two confirm
		// types need a decimal index in param or Integer.parseInt throws; select_location passes
		// param on unchanged as "countryId|selectId".
		if (type.equals("back")) { navcontr.popViewControllerAnimated(true); 
		} else if (type.equals("sendViaggio")) {		loadStartLoading(); getXmlDataSend(param); 
		} else if (type.equals("delete_travel")) {		confirmDeleteAction(3, 0); 
		} else if (type.equals("confirm_delete_target")) {		confirmDeleteAction(1, Integer.parseInt(""+param)); 
		} else if (type.equals("confirm_delete_friends")) {		confirmDeleteAction(2, Integer.parseInt(""+param)); 
		} else if (type.equals("select_location")) { 	endEditing();  getDictLocationTemp(param);		
		}
	}

	/**
	 * Without a second part after '|' the select id is "" and the reply changes no select. The
	 * double-brace map is an anonymous HashMap subclass holding the country id under idNazione.
	 */
	public void getDictLocationTemp(String param) {
		String [] paramArr = param.split("\\|");
		String idNaz = (paramArr[0] != null ? paramArr[0] : "");
		String div = (paramArr.length > 1 && paramArr[1] != null ? paramArr[1] : "");
		dub.debug("getDictLocationTemp paramArr[1] %", ""+div);
		PMATempLocData tempLoc = new PMATempLocData(navcontr);
		tempLoc.getLocServiceDataAndParam(new HashMap<String,Object>(){{put("idNazione",idNaz);}}, this, div);
		dub.debug("getDictLocationTemp param %", ""+param);
	}

	/**
	 * Builds locality options with nothing preselected; only a non-empty div makes the page
	 * replace that select.
	 */
	public void didReceiveLocServiceDataDataFromNav(ArrayList<?> d, String div) {
		dub.debug("didReceiveLocServiceDataDataFromNav(div %) % ", div+" "+d);
		endEditing();
		String optStr = PMAserviceMethod.getOptionFor_ArrayLocalita(d, "");
		if(!div.equals("")) {
			// Single quotes are escaped because the options are inlined in a single-quoted
			// JavaScript string, so value='3' becomes value=\'3\'.
			optStr = optStr.replace("'","\\'");
			runJavascript("updateSelect('"+optStr+"','"+div+"')");
			dub.debug("PMAserviceMethod.getOptionFor_ArrayLocalita ", ""+optStr);
		}
	}

	public void getXmlDataSend(String param) {
		loadStartLoading();
		datamodel = new PMAdataModel(this, navcontr);
		// Prepends idUtente to the page's query string before parsing it into the post map.
		Map<String, Object> postData = PMAserviceMethod.paramQueryToDictionary(new StringBuilder().append("idUtente="+navcontr.idUser).append("&").append(param).toString());
		
        // join prefix and number as "prefix|number"
        if(postData.get("tappe") != null && postData.get("tappe") instanceof ArrayList && ((ArrayList<Map<String, Object>>)postData.get("tappe")).size() > 0 ){
        	ArrayList<Map<?, ?>> newTappe = new ArrayList<Map<?, ?>>();
        	for(int t = 0; t < ((ArrayList<Map<String, Object>>)postData.get("tappe")).size(); t++){
        		Map<String, Object> tappItem = ((ArrayList<Map<String, Object>>)postData.get("tappe")).get(t);
        		// Only a non-empty number that has a prefix is joined: prefix 0039 and number
        		// 061234 become "0039|061234", the form both prefix helpers read back. The stage
        		// maps are changed in place.
        		if(tappItem.get("telefonoStruttura") != null && !(""+tappItem.get("telefonoStruttura")).equals("") && tappItem.get("prefix_telefonoStruttura") != null) {
        			tappItem.put("telefonoStruttura", tappItem.get("prefix_telefonoStruttura")+"|"+tappItem.get("telefonoStruttura"));
        		}
        		newTappe.add(tappItem);
			}
	        postData.put("tappe", newTappe);
        }
		dub.debug("getXmlDataSend, ", postData+"");

		TempDictSender = postData;
		
		// The presence of idViaggio on the stored travel picks the update request over
		// registration; the last argument is the name of the response handler below.
		datamodel.requestWebS((navcontr.userTravelOld != null && navcontr.userTravelOld.get("idViaggio") != null? "d.aggiornaViaggio" : "d.registraViaggio"), 1, new HashMap<String, Object>(), postData, "didReceiveDictForRegisternData");

	}

	public void didReceiveDictForRegisternData(Map<String, Object> d) {
		dub.debug("didReceiveDictForRegisternData response : % ", ""+d);
		loadStopLoading();
		runJavascript("clearRequiredEmpty(\"formViaggio\")");
		Map<String, Object> responce = datamodel.responceFromDict(d);

		// Code 0 is success, 111 marks missing required fields, and any other code shows the
		// server's reason; a non-numeric code makes parseInt throw.
		if (Integer.parseInt(""+responce.get("code")) == 0) {

			Map<String, Object> result = datamodel.resultFromDict(d);
			runJavascript("setDisplay('main-form','none')");
			// The message is chosen before userTravelOld is replaced, so it reflects whether this
			// submit was an update.
			modelFeedBack((navcontr.userTravelOld != null && navcontr.userTravelOld.get("idViaggio") != null? "Viaggio aggiornato corretamente!" : "Viaggio inviato corretamente!"));

			// The submitted map becomes the stored travel, so the next load fills the form from
			// what was sent, phones included as "prefix|number". A missing idViaggio is stored as
			// "", which the update checks still treat as present.
			navcontr.userTravelOld = TempDictSender;
			navcontr.userTravelOld.put("idViaggio",(result.get("idViaggio") != null ? result.get("idViaggio") : ""));
			
			dub.debug("updateUserTravelDict navcontr.userTravelOld (), % ", ""+navcontr.userTravelOld);
			TempDictSender = null;

		} else if (Integer.parseInt(""+responce.get("code")) == 111) {
			
			runJavascript("signRequiredEmpty('formViaggio')");
			alertObjC("MESSAGE, Alcuni campi obbligatori non sono compilati correttamente. Scorri per correggere i campi segnati in rosso.");
		
		} else { alertObjC("ERROR, "+responce.get("reason")); }
		// Cleared on every outcome, so a later response cannot reuse this data.
		TempDictSender = null;
	}

	/**
	 * Deletes by the idViaggio held in dict; the request body carries only that key.
	 */
	public void getXmlDataDelete() {
		loadStartLoading();
		datamodel = new PMAdataModel(this, navcontr);
		Map<String, Object> postData = PMAserviceMethod.paramQueryToDictionary("idViaggio="+dict.get("idViaggio"));
		dub.debug("getXmlDataDelete, %", postData+"");
		datamodel.requestWebS("d.cancellaViaggio", 1, new HashMap<String, Object>(), new HashMap<String, Object>(){{put("idViaggio", dict.get("idViaggio"));}}, "didReceiveDictForDeleteData");
	}

	public void didReceiveDictForDeleteData(Map<String, Object> d) {

		dub.debug("didReceiveDictForDeleteData response : % ", ""+d);
		runJavascript("clearRequiredEmpty(\"formViaggio\")");
		
		Map<String, Object> responce = datamodel.responceFromDict(d);
		
		// Success drops both the local and the stored travel, so the next getXmlData starts a
		// blank new travel.
		if (Integer.parseInt(""+responce.get("code")) == 0) { 
			runJavascript("setDisplay('main-form','none')");
			dict = null;
			navcontr.userTravelOld = null;
			modelFeedBack("Il tuo viaggio è stato cancellato corretamente");
		} else { alertObjC("ERROR, "+responce.get("reason")); loadStopLoading(); }
	}

	/**
	 * Shows a yes/no dialog: type 0 is the login prompt, 1 a stage, 2 a companion, 3 the whole
	 * travel. The index to delete stays parked in a field until a button is pressed.
	 */
	public void confirmDeleteAction(int type, int ind) {
		String tit = "Confirm";
		// Reset first so an index left from an earlier dialog cannot be acted on.
		confirm_deleted_target = -1;
		confirm_deleted_friends = -1;
		switch (type) {
		case 0:
			tit = "Per registrare un nuovo evento devi registrare un utente o se sei già registrato devi effetture il login. Vuoi procedere con il login o registrazione?";
			break;
		case 1:
			tit = "Confermi l'eliminazione della tappa "+(ind + 1);
			confirm_deleted_target = ind;
			break;
		case 2:
			tit = "Confermi l'eliminazione dell'accompagnatore "+(ind + 1);
			confirm_deleted_friends = ind;
			break;
		case 3:
			tit = "Confermi l'eliminazione di questo viaggio?";
			break;
		default :
			break;
		}
		// Tags 10000 to 10003 carry the dialog type to actionSheet.
		final int actionSheet_tag = type + 10000;

		AlertDialog.Builder builder = new AlertDialog.Builder(navcontr);
		builder.setTitle("ATTENZIONE");
		builder.setMessage(tit);
		builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				actionSheet(actionSheet_tag, 0); dialog.dismiss(); 
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				actionSheet(actionSheet_tag, 1); dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Yes arrives as buttonIndex 0 and No as 1.
	 */
	public void  actionSheet(int tag,Integer buttonIndex) {
		if (tag == 10000) {
			// Login prompt: Yes goes to login, No goes back.
			if (buttonIndex == 0) { loadStopLoading();  delayGotoLog();  	} 
			else { loadStopLoading();  navcontr.goToBack();  }
		}
		if (tag > 10000) {
			if (buttonIndex == 0) {
				// A stage index of 0 does not pass this check: type 1 with index 0 leaves the
				// companion index at -1, and tag 10001 is not 10003, so Yes runs nothing.
				if (confirm_deleted_target > 0) { 	runJavascript("deleteTarget("+confirm_deleted_target+")");  } 
				else if (confirm_deleted_friends >= 0) { 	runJavascript("deleteFriends("+confirm_deleted_friends+")");  } 
				else if (tag == 10003) { getXmlDataDelete();  }
			}
		}
		// Cleared after any button so the next dialog starts with nothing pending.
		confirm_deleted_target = -1;
		confirm_deleted_friends = -1;
	}

	public void delayGotoLog() { navcontr.goToLog(); }

	/**
	 * Sends the picked date to the page for the field named in referenceDatePicker, together with
	 * a coherence call for most fields.
	 */
	@Override 
	public void datePickerOnDateSet(String params) { 
		console.debug("datePickerOnDateSet ", referenceDatePicker+" "+params);
		// The travel start and end dates use coerenceChange; any other field id is passed to
		// coerenceChangeTarget.
		String coerenceCall = (!referenceDatePicker.equals("ipt_dataInizioViaggio") && !referenceDatePicker.equals("ipt_dataFineViaggio") ? "coerenceChangeTarget('"+referenceDatePicker+"','"+params+"','','')" : "coerenceChange('"+referenceDatePicker+"','"+params+"');");
		// != compares the String object returned by replace with the id object, not their text;
		// whenever they differ the coherence call is dropped and only updateDatePickerDialog runs.
		coerenceCall = (referenceDatePicker.replace("accompagnatore", "") != referenceDatePicker ? "" : coerenceCall);
		runJavascript("updateDatePickerDialog('"+referenceDatePicker+"','"+params+"');"+coerenceCall); 
		// Cleared so that a later picker result needs a new reference to be set.
		referenceDatePicker = "";
	}



}
