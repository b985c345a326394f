/*
 * Shows a web-view login screen, or a registration and profile form, built from HTML templates.
 * Through the shared nav controller it sends login, register and update requests, each naming one
 * of the didReceive methods below as its callback. typeLogin picks the page: 1 is the login form
 * and 2 is the user form. switchAction changes typeLogin and re-renders the page. navcontr holds
 * the login state, stored credentials, user info and the nation, province and prefix lists used to
 * fill the selects. Page actions mostly wait 300 ms on a Handler before running. tempInfoUser
 * carries submitted form data from a register or update request to its response handler.
 */
package it.garnerix.unitadicrisi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import evriLia.pooelStringUtility;
import evriLia.pooelWebViewKit;

public class PMALoginViewController extends pooelWebViewKit{
	/**
	 * The hosting context cast to the nav controller; a context of any other type makes the
	 * constructors throw ClassCastException.
	 */
	PMANavViewController navcontr;
	/**
	 * Stored "username|password" text read at load; empty or null means there is nothing to log in
	 * with.
	 */
	String loadTempUserPass="";
	/**
	 * 1 renders the login template; 2 renders the profile template with form buttons and selects
	 * filled.
	 */
	public int typeLogin;
	/**
	 * Replaced by a new instance for each request, so response handlers always read through the
	 * latest one.
	 */
	PMAdataModel datamodel;
	boolean isFirstStart;
	/**
	 * Defaults to the login page.
	 */
	public PMALoginViewController(Context context){
		super(context);
		navcontr=(PMANavViewController)context;
		typeLogin=1;
	}
	public PMALoginViewController(Context context,int loginType){
		super(context);
		navcontr=(PMANavViewController)context;
		typeLogin=loginType;
	}
	@Override
	public void viewDidLoad(){
		super.viewDidLoad();
		isFirstStart=true;
		// Set before initRequest, which writes the same title into the template's "__title" key.
		title=typeLogin==1?"Login":"Registrazione utente";
		navcontr.setTitleLogin(title);
		animatingAlpha=true;
		// Shown before branching; on the stored-credentials path it stays up until the login
		// response arrives.
		loadStartLoading();
		if(typeLogin==1){
			loadTempUserPass=navcontr.loadData("temp_userpass");
			boolean existe_temp_userpass=!(loadTempUserPass==null || loadTempUserPass.equals(""));
			if(existe_temp_userpass){
				//load del web service per il get dei dati del profilo per aggiornarli facoltativo;
				checkForUpdateLog();
			}else{
				initRequest();
			}
		}
		// Both branches render the same form; being logged in only changes the title, and
		// initRequest then fills the form with the user's data.
		if(typeLogin==2){
			if(navcontr.isLogin){
				title="Info utente";
				navcontr.setTitleLogin(title);
				initRequest();
			}else{
				initRequest();
			}
		}
		
	}
	/**
	 * Replays the stored credentials through the same "login" action the page sends, so they also
	 * wait the 300 ms delay before getXmlData.
	 */
	public void checkForUpdateLog(){
		switchAction("login",loadTempUserPass);
	}

	public void initRequest(){
		navcontr.setTitleLogin(title);
		String[] modJs={"exec","profilejs"};
		// Every typeLogin other than 1 loads the same template whether or not a user is logged in.
		String tyModel=typeLogin==1?"login":"profilelog";
		String model=getModelHtml(tyModel,modJs);
		model=pooelStringUtility.replaceKey("__title",title , model);
		// Inserted before the "_user" replacement below, so the "[_user]" text in the logged-in
		// intro is filled with the name; reversing the two steps would leave it unfilled.
		String introText=!navcontr.isLogin?
		"<h2>Nuovo utente <span class=\"editCancel normal\" ontouchstart=\"tSta(this);\" ontouchmove=\"tMov(this);\" ontouchend=\"tEnd(this,'gotoLogin',1)\"> ho già un account </span></h2><br>"+
        "        <p>"+
        "        Salve,"+
        "        segui i passi suggeriti in questa pagina per registrare il tuo utente e poter poi in seguito registrare i tuoi viaggi. </p><br>"
		:
		"<h2>Aggiorna utente </h2><br>"+
        "                 <p>"+
        "                 Gent.le [_user],"+
        "                 attraverso questa schermata potrai aggiornare i tuoi dati utente.</p><br>"
		;
		model=pooelStringUtility.replaceKey("_introText", introText, model);
		// HTML-escaped so characters such as < or & in the name show as text instead of breaking
		// the page markup.
		String nameUser=navcontr.isLogin?(String)navcontr.userInfoDict().get("nome"):"";
		if(nameUser!=null){
			nameUser=TextUtils.htmlEncode(nameUser);
		}
		model=pooelStringUtility.replaceKey("_user", nameUser, model);
		// The logged-in user sees the update button and submits "update"; a new user sees the send
		// button and submits "register". These strings come back as switchAction types.
		if(typeLogin==2){
			model=pooelStringUtility.replaceKey("display_update_btn", navcontr.isLogin?"":"display-none", model);
			model=pooelStringUtility.replaceKey("display_send_btn", navcontr.isLogin?"display-none":"", model);
			model=pooelStringUtility.replaceKey("_submit_action_form", navcontr.isLogin?"update":"register", model);
			// Each select is preselected from the stored user info; when logged out the selection
			// is empty.
			model=pooelStringUtility.replaceKey("select_idStatoNascita",
					PMAserviceMethod.getOptionFor_ArrayStatiItaly(navcontr.getNazioni,getSelectedInSelect("idStatoNascita")), model);
			model=pooelStringUtility.replaceKey("select_idProvinciaNascita",
					PMAserviceMethod.getOptionFor_ArrayProvince(navcontr.getProvince,getSelectedInSelect("idProvinciaNascita")), model);
			model=pooelStringUtility.replaceKey("select_idProvinciaResidenza",
					PMAserviceMethod.getOptionFor_ArrayProvince(navcontr.getProvince,getSelectedInSelect("idProvinciaResidenza")), model);
			model=pooelStringUtility.replaceKey("select_prefix_cellulareItaliano",
					PMAserviceMethod.getOptionFor_ArrayPrefissi(navcontr.getPrefissi,getSelectedPrefixInNumber("cellulareItaliano",navcontr.getPrefissi)), model);
			model=pooelStringUtility.replaceKey("select_prefix_cellulareEstero",
					PMAserviceMethod.getOptionFor_ArrayPrefissi(navcontr.getPrefissi,getSelectedPrefixInNumber("cellulareEstero",navcontr.getPrefissi)), model);
			model=pooelStringUtility.replaceKey("select_prefix_telefonoFisso",
					PMAserviceMethod.getOptionFor_ArrayPrefissi(navcontr.getPrefissi,getSelectedPrefixInNumber("telefonoFisso",navcontr.getPrefissi)), model);
			// Real values must be written before the loop below, which blanks every "_-_" key
			// still left in the template; this gives a new user empty fields.
			if(navcontr.isLogin){
				model=getInfoUserLoged(model,navcontr.userInfoDict());
			}
			ArrayList<?> keyTag=PMAdefineModel.keyForUserInfo();
			for(int k=0;k<keyTag.size();k++){
				model=pooelStringUtility.replaceKey("_-_"+keyTag.get(k), "", model);
			}
		}
		loadStringHtml(model);
	}
	/**
	 * Returns the user-info value as text, or "" when logged out or the key is missing.
	 */
	public String getSelectedInSelect(String type){
		String idSelect="";
		if(navcontr.isLogin && (navcontr.userInfoDict().get(type)!=null)){
			idSelect=""+navcontr.userInfoDict().get(type);
		}
		return idSelect;
	}
	/**
	 * Strips the prefix from a stored phone number for display, since the prefix has its own
	 * select. A value with exactly one bar returns the part after it, e.g. "0039|3331234567" gives
	 * "3331234567". Otherwise each list prefix is tried as a strictly shorter leading part, with
	 * "0039" as a fallback checked at each entry. An empty prefix list or a logged-out user
	 * returns the number unchanged.
	 */
	public String getExcludePrefixInNumber(String number,ArrayList<?> prefix){
		String defaultItaly="0039";
		if(navcontr.isLogin && number.length()>0){
			for(int p=0;p< prefix.size();p++){
				String[] trySplit=number.split("\\|");
				if(trySplit!=null && trySplit.length==2){
					return trySplit[1];
				}else{
					@SuppressWarnings("unchecked")
					Map<String,String> mp=(Map<String, String>) prefix.get(p);
					String PrefixValue=""+mp.get("content");
					if((PrefixValue.length()<number.length()) && number.substring(0, PrefixValue.length()).equals(PrefixValue)){
						return number.substring(PrefixValue.length(), number.length());
					}else if((defaultItaly.length()<number.length()) && number.substring(0, defaultItaly.length()).equals(defaultItaly)){
						return number.substring(defaultItaly.length(), number.length());
					}
				}
			}
		}
		return number;
	}
	/**
	 * Picks the prefix to preselect for a phone field. For "0039|3331234567" the part before the
	 * bar becomes "0039 ". The trailing space makes it longer than "0039", so the strictly-shorter
	 * test still matches an exact prefix and returns "0039". Without a bar, the whole number is
	 * compared against each list entry, then against "0039".
	 */
	public String getSelectedPrefixInNumber(String type,ArrayList<?> prefix){
		String idSelect="0039";
		if(navcontr.isLogin && (navcontr.userInfoDict().get(type)!=null) 
				&& ((String)navcontr.userInfoDict().get(type)).length()>0){
			for(int p=0;p< prefix.size();p++){
				String numberType=""+navcontr.userInfoDict().get(type);
				String[] trySplit=numberType.split("\\|");
				if(trySplit!=null && trySplit.length==2){
					numberType=""+trySplit[0]+" ";
				}
				@SuppressWarnings("unchecked")
				Map<String,String> mp=(Map<String, String>) prefix.get(p);
				String PrefixValue=mp.get("content");
				if((PrefixValue.length()<numberType.length()) && numberType.substring(0, PrefixValue.length()).equals(PrefixValue)){
					return PrefixValue;
				}else if((idSelect.length()<numberType.length()) && numberType.substring(0, idSelect.length()).equals(idSelect)){
					return idSelect;
				}
			}
		}
		// only landline and Italian mobile numbers default to the Italian prefix
		if(!type.equals("telefonoFisso") && !type.equals("cellulareItaliano")){
			idSelect="";
		}
		return idSelect;
	}
	/**
	 * Fills each "_-_key" placeholder with the escaped user-info value. The three phone fields
	 * first lose their prefix through getExcludePrefixInNumber.
	 */
	public String getInfoUserLoged(String model,Map<String,Object> userInfo){
		dub.debug("getInfoUserLoged response : % ",userInfo.keySet()+"");
		 Iterator<Entry<String, Object>> iterator = userInfo.entrySet().iterator();
		 String item="";
		 String val="";
		
		 while (iterator.hasNext()) {
				Entry<String, Object> entry = iterator.next();
				item=entry.getKey();
			    val=""+entry.getValue();
			    if(item.equals("cellulareItaliano") || item.equals("telefonoFisso") || item.equals("cellulareEstero")){
					val=getExcludePrefixInNumber(val,navcontr.getPrefissi);
				}
				model=pooelStringUtility.replaceKey("_-_"+item, TextUtils.htmlEncode(""+val), model);
		 }

		Map<String,Object> userLogDict=navcontr.userlogDict();
		
		// Credentials come from the login record, not from user info, so the form shows what was
		// used to log in.
		model=pooelStringUtility.replaceKey("_-_username", TextUtils.htmlEncode(""+userLogDict.get("username")), model);
		model=pooelStringUtility.replaceKey("_-_password", TextUtils.htmlEncode(""+userLogDict.get("password")), model);
		return model;
	}
	//-------------------------------------get xml data for login viaggiatore
	public void getXmlData(String userLog){
		// A fresh data model per request; didReceiveDictForLoginData reads the response through
		// this instance.
		loadStartLoading();
		datamodel=new PMAdataModel(this,navcontr);
		if(userLog!=null){
			// Stored before the value is parsed, so even a value that fails the split below
			// replaces the temporary credentials.
			navcontr.setUserPassTemp(userLog);
		}
		// Only a value with a bar that is not its last character, as "username|password", starts a
		// login request; it is split at its first bar, so the password may hold bars. Anything
		// else, null included, logs out and falls back to the first-start close or the login form.
		String[] userLogArr=userLog!=null?userLog.split("\\|(?!$)",2):null;
		if(userLogArr!=null && userLogArr.length==2){
			final String temp_username=userLogArr[0]!=null?userLogArr[0]:"";
			final String password=userLogArr[1]!=null?userLogArr[1]:"";
			// The response is handled by didReceiveDictForLoginData, named here as the callback.
			datamodel.requestWebS("d.getDatiViaggiatore",1,new HashMap<String,Object>(),
					new HashMap<String,Object>(){
				{put("username",temp_username);put("password",password);}
			},"didReceiveDictForLoginData");
		}else{
			navcontr.setLogout();
			if(navcontr.firstStart){
				dismissFirstOfAllAndCircle();
			}else{
				initRequest();
			}
		}
		
	}
	/**
	 * Success is a code equal to "0" or parsing to 0, so a code that is not "0" must be numeric.
	 * Every failure path logs out. On first start it closes silently; otherwise it re-renders the
	 * form and shows an alert.
	 */
	public void didReceiveDictForLoginData(Map<String,Object> data){
		dub.debug("didReceiveDictFromStorageData response : % ",data+"");
		Map<String,Object> responce=datamodel.responceFromDict(data);
		if( responce.get("code").equals("0") || Integer.parseInt(responce.get("code")+"")==0){
			Map<String,Object> result=datamodel.resultFromDict(data);
			if(result!=null){
				// isLogin is read after this call, so the branch follows the state left by storing
				// the result.
				navcontr.setUserInfoDict(result);
				if(navcontr.isLogin){
					if(navcontr.firstStart){
						dismissFirstOfAllAndCircle();
					}else{
						navcontr.refreshServiceData();
					}
				}else{
					navcontr.setLogout();
					if(navcontr.firstStart){
						dismissFirstOfAllAndCircle();
					}else{
						initRequest();
						alertObjC("ERROR, "+"login save error no result");
					}
				}
			}else{
				navcontr.setLogout();
				if(navcontr.firstStart){
					dismissFirstOfAllAndCircle();
				}else{
					initRequest();
					alertObjC("ERROR, "+"login save error");
				}
			}
		}else{
			navcontr.setLogout();
			if(navcontr.firstStart){
				dismissFirstOfAllAndCircle();
			}else{
				initRequest();
				alertObjC("ERROR, "+responce.get("reason"));
			}
		}
	}
	/**
	 * Closes the login and also calls closeModalAndcircleData; dismissFirstOfAll below only calls
	 * closeModal.
	 */
	public void dismissFirstOfAllAndCircle(){
		navcontr.openCloseLogin(false);
		navcontr.closeModalAndcircleData();
	}
	public void dismissFirstOfAll(){
		navcontr.openCloseLogin(false);
		navcontr.closeModal();
	}
	/**
	 * Dispatches actions sent from the page. endEditing runs first so typing is closed before the
	 * page changes. The delayed actions use a Handler bound to the calling thread's Looper.
	 */
	@Override
	public void switchAction(String type,final String param){
		dub.debug("switchActionCustom (",type);
		endEditing();
		 if(type.equals("login")){
			 loadStartLoading();
			 new Handler().postDelayed(new Runnable(){
			        public void run() {
			         	getXmlDataDelay(param);
			        };
				}, 300);
		}else if(type.equals("logout")){
			// Asks for confirmation; type 1 maps to tag 10001, which actionSheet treats as logout.
			confirmDeleteAction(1,0);
		}else if(type.equals("done")){
			dismissFirstOfAll();
			
		}else if(type.equals("gotoRegister")){
			// The mode changes before the delayed render, so initRequest builds the registration
			// form.
			typeLogin=2;
			loadStartLoading();
			 new Handler().postDelayed(new Runnable(){
			        public void run() {
			         	initRequest();
			        };
				}, 300);
		}else if(type.equals("gotoLogin")){
			typeLogin=1;
			loadStartLoading();
			 new Handler().postDelayed(new Runnable(){
			        public void run() {
			         	initRequest();
			        };
				}, 300);
		}else if(type.equals("register")){
			loadStartLoading();
			 new Handler().postDelayed(new Runnable(){
			        public void run() {
			         	getXmlDataRegisterInsert(param);
			        };
				}, 300);
		}else if(type.equals("update")){
			loadStartLoading();
			 new Handler().postDelayed(new Runnable(){
			        public void run() {
			         	getXmlDataRegisterUpdate(param);
			        };
				}, 300);
		}else if(type.equals("username_exist")){
			// Checked without the loading overlay, since it runs while the user is still typing in
			// the form.
			new Handler().postDelayed(new Runnable(){
					public void run() {
			     	 getUserExistTemp(param);
			        };
			        }, 300);
		}
		else if(type.equals("password_exist")){
			// Only the length of the text before the first bar is checked locally; no request is
			// sent.
			String[] paramArr=param.split("\\|");
			String password=paramArr[0]!=null?paramArr[0]:"";
			if(password.length()<8){
				alertObjC("ATTENZIONE, la password deve avere almeno 8 caratteri");
			}
		}
	}
	/**
	 * Expects "username|div", where div names the page element to reset. No server check is made
	 * when the name is shorter than 8 characters or is the logged-in user's own. Otherwise
	 * PMATempLocData checks it, and the result comes back through didReceiveUserExistDataFromNav
	 * with the same div.
	 */
	public void getUserExistTemp(String param){
		dub.debug("getUserExistTemp (%)",param);
		String[] paramArr=param.split("\\|");
		final String username=paramArr[0]!=null?paramArr[0]:"";
		final String div=paramArr[1]!=null?paramArr[1]:"";
		if((navcontr.isLogin && navcontr.userlogDict()!=null 
				&& username.equals(navcontr.userlogDict().get("username"))) || username.length()<8){
			if(username.length()<8){
				alertObjC("ATTENZIONE, la username deve avere almeno 8 caratteri");
			}
			
		}else{
			PMATempLocData tempLoc=new PMATempLocData(navcontr);
			tempLoc.getUsernameExistAndParam(
					new HashMap<String,Object>(){
						{put("username",username);}
					}
			, this,div);
			dub.debug("getUserExistTemp param ",param+"");
		}
	}
	/**
	 * A result of 0 with a named div means the name is taken. The field is reset to the user's own
	 * username, or to empty when logged out.
	 */
	public void didReceiveUserExistDataFromNav(String d,String div){
		dub.debug("didReceiveUserExistDataFromNav(div  ",div+" "+d);
		if(!div.equals("") && ((d.equals("0") || Integer.parseInt(d)==0))){
			alertObjC("ATTENZIONE, nome utente non disponibile");
			String resetUserName=(String)((navcontr.isLogin && navcontr.userlogDict()!=null && navcontr.userlogDict().get("username")!=null)?navcontr.userlogDict().get("username"):"");
			runJavascript("updateUsername_exist(\""+resetUserName+"\",\""+div+"\")");
		}
	}
	/**
	 * Runs from the delayed Runnable in switchAction.
	 */
	public void getXmlDataDelay(String userLog){
		getXmlData(userLog);
	}
	//---------------------------get xml data for resitrazione viaggiatore
	public void getXmlDataRegisterInsert(String userData){
		getXmlDataRegister(userData, "d.registraViaggiatore");
	}
	public void getXmlDataRegisterUpdate(String userData){
		getXmlDataRegister(userData, "d.aggiornaViaggiatore");
	}
	/**
	 * userData is a query string. A logged-in user with a positive idUser gets "idUtente=<id>&"
	 * prepended, so the server updates that record. Each non-empty phone is stored as
	 * "prefix|number", e.g. prefix_cellulareItaliano=0039 and cellulareItaliano=3331234567 give
	 * "0039|3331234567". That is the format the two prefix helpers split when the form is rendered
	 * again.
	 */
	public void getXmlDataRegister(String userData,String t){
		loadStartLoading();
		String add="";
		if(navcontr.isLogin && navcontr.idUser>0){
			add="idUtente="+navcontr.idUser+"&";
		}
		Map<String,Object> param=PMAserviceMethod.paramQueryToDictionary(add+userData);
		if(param.get("cellulareItaliano")!=null && !((""+param.get("cellulareItaliano")).equals(""))
				&& param.get("prefix_cellulareItaliano")!=null){
			param.put("cellulareItaliano",param.get("prefix_cellulareItaliano").toString()+"|"+param.get("cellulareItaliano").toString());
		}
		if(param.get("telefonoFisso")!=null && !((""+param.get("telefonoFisso")).equals(""))
				&& param.get("prefix_telefonoFisso")!=null){
			param.put("telefonoFisso",param.get("prefix_telefonoFisso").toString()+"|"+param.get("telefonoFisso").toString());
		}
		if(param.get("cellulareEstero")!=null && !((""+param.get("cellulareEstero")).equals(""))
				&& param.get("prefix_cellulareEstero")!=null){
			param.put("cellulareEstero",param.get("prefix_cellulareEstero").toString()+"|"+param.get("cellulareEstero").toString());
		}
		datamodel=new PMAdataModel(this,navcontr);
		// Kept so the response handlers can store the submitted data as user info without fetching
		// it again.
		tempInfoUser=param;
		datamodel.requestWebS(t,1,new HashMap<String,Object>(),param,
				t.equals("d.aggiornaViaggiatore")?"didReceiveDictForUpdateData":"didReceiveDictForRegisternData");
	}
	Map<String, Object> tempInfoUser;
	/**
	 * Red required-field marks are cleared before the result is checked, so only the latest errors
	 * stay marked. On success with an idUtente, the id and credentials are stored. A logged-in
	 * user then closes the screen, with a 300 ms delay on first start. Otherwise the login form
	 * returns with a sent message. Code 111 re-marks the missing required fields.
	 */
	public void didReceiveDictForRegisternData(Map<String,Object> data){
		dub.debug("didReceiveDictFromStorageData response :  ",data+"");
		Map<String,Object> responce=datamodel.responceFromDict(data);
		runJavascript("clearRequiredEmpty(\"formprofile\")");
		if( responce.get("code").equals("0") || Integer.parseInt(responce.get("code")+"")==0){
			Map<String,Object> result=datamodel.resultFromDict(data);
			if(result.get("idUtente")!=null){
				tempInfoUser.put("idUtente", result.get("idUtente"));
				if(tempInfoUser.get("username")!=null && tempInfoUser.get("password")!=null){
					navcontr.setUserPassTemp(tempInfoUser.get("username")+"|"+tempInfoUser.get("password"));
				}
				navcontr.setUserInfoDict(tempInfoUser);
				if(navcontr.isLogin){
					if(navcontr.firstStart){
						new Handler().postDelayed(new Runnable(){
						        public void run() {
						        	dismissFirstOfAllAndCircle();
						   }}, 300); 
							 
					}else{
						dismissFirstOfAll();
					}
				}else{
					typeLogin=1;
					initRequest();
					alertObjC("MESSAGE, registrazione viaggiatore inviata");
				}
			}else{
				typeLogin=1;
				initRequest();
				alertObjC("MESSAGE, registrazione viaggiatore inviata");
			}
		}else{
			loadStopLoading();
			if( responce.get("code").equals("111") || Integer.parseInt(responce.get("code")+"")==111){
				runJavascript("signRequiredEmpty(\"formprofile\")");
				alertObjC("MESSAGE, Alcuni campi obbligatori non sono compilati correttamente. Scorri "
						+ "per correggere i campi segnati in rosso. ");
			}else{
				alertObjC("ERROR, "+responce.get("reason"));
			}
			
		}
	}
	/**
	 * On success the submitted values are merged into the stored user info. The form is then
	 * rendered again so it shows them.
	 */
	public void didReceiveDictForUpdateData(Map<String,Object> data){
		dub.debug("didReceiveDictFromStorageData response :  ",data+"");
		Map<String,Object> responce=datamodel.responceFromDict(data);
		if( responce.get("code").equals("0") || Integer.parseInt(responce.get("code")+"")==0){
			datamodel.resultFromDict(data);
			if(tempInfoUser!=null){
				navcontr.updateUserInfoDict(tempInfoUser);
				initRequest();
				alertObjC("MESSAGE,dati viaggiatore aggiornati");
			}
		}else{
			loadStopLoading();
			if( responce.get("code").equals("111") || Integer.parseInt(responce.get("code")+"")==111){
				runJavascript("signRequiredEmpty(\"formprofile\")");
				alertObjC("ERROR,  Alcuni campi obbligatori non sono compilati correttamente.  Scorri "
						+ "per correggere i campi segnati in rosso.  ");
			}else{
				alertObjC("ERROR, "+responce.get("reason"));
			}
			
		}
	}
	
	/**
	 * The tag is type plus 10000, so the buttons report back to actionSheet with that tag: index 0
	 * for "Si" and 1 for "No".
	 */
	public void confirmDeleteAction(int type,int ind){
		String tit="Confirm";
		switch(type){
		case 1:
			tit="Vuoi eseguire il logout per questo utente?";
			break;
		}
		final int actionSheet_tag=type+10000;
		AlertDialog.Builder builder=new AlertDialog.Builder(navcontr);
		builder.setTitle(tit);
		
		
		builder.setPositiveButton("Si",new DialogInterface.OnClickListener() {
            @Override  
            public void onClick(DialogInterface dialog, int which) {
				actionSheet(actionSheet_tag,0);
				dialog.dismiss();
            }
        });
		builder.setNegativeButton("No",new DialogInterface.OnClickListener() {
            @Override  
            public void onClick(DialogInterface dialog, int which) {
            	actionSheet(actionSheet_tag,1);
				dialog.dismiss();
            }
        });
		
		 
		 AlertDialog alert=builder.create();
		 alert.show();
	}
	/**
	 * Only the logout tag with the "Si" button acts: it logs out and shows the login form.
	 */
	public void actionSheet(int actionSheet_tag,Integer buttonIndex){
		if(actionSheet_tag==(1+10000)){
			if(buttonIndex==0){
				navcontr.setLogout();
				typeLogin=1;
				initRequest();
			}
		}
		
	}
	/**
	 * Passes the picked value to the page field named by referenceDatePicker. It then clears the
	 * reference, so a later pick needs a new one.
	 */
	@Override
	public void datePickerOnDateSet(String params){
		console.debug("datePickerOnDateSet ",referenceDatePicker+" "+params);
		runJavascript("updateDatePickerDialog('"+referenceDatePicker+"','"+params+"');");
		referenceDatePicker="";
	}

}
