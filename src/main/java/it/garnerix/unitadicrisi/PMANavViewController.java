/*
 * Hosts the app's navigation stack inside one full-screen activity, using three WebView panes: a
 * controller area that every pushed page renders into, a side menu that slides sideways and a
 * login overlay that slides vertically. On creation it binds the views and builds the root
 * controller. It then either opens the login overlay, when a saved username|password pair exists,
 * or starts a chain of service requests that fetches lookup lists one at a time. Each reply
 * advances circleservicedata and requests the next step, and the end of the chain builds the menu.
 * Login state lives in userInfo, idUser, isLogin and temp_userpass, and the last of these is also
 * kept in SharedPreferences. Push, pop and login transitions blank the shared WebView when their
 * animation ends, then let the controller now in view load into it.
 */
package it.garnerix.unitadicrisi;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import evriLia.pooelAppUtility;
import evriLia.pooelFileUtility;
import evriLia.pooelNavigationViewController;
import evriLia.pooelViewUtility;
import evriLia.pooelWebViewKit;

public class PMANavViewController extends pooelNavigationViewController {
	
/*** class additional data ***/
WebView webviewController,webviewMenu,webviewLogin;
/**
 * loginView is null whenever the login overlay is closed, because openCloseLogin clears it, and
 * onBackPressed, onKeyDown and the close button test exactly that; menuView stays null until
 * addMenu runs.
 */
PMALoginViewController loginView;
PMAViewController rootViewContr;
PMAMenuViewController menuView;
/**
 * Replaced on every getStartServiceData call, so the reply handler parses each reply with the
 * model of the latest request.
 */
PMAdataModel datamodel;
pooelViewUtility viewUtil;
ImageButton btnback,btnlogin,btnmenu,btnshare,closeLabelLogin;
FrameLayout frameLogin,frameController,frameMenu;
ImageView imageView1,imageView2,imageView3;
/**
 * isLogin is false and idUser is -1 whenever no user is logged in; setUserInfoDict sets both from
 * idUtente and setLogout resets them.
 */
boolean isLogin;
/**
 * userTravelOld holds the last travel record, with tappe and accompagnatori already turned into
 * lists; setLogout resets it to null.
 */
Map<String, Object> userInfo,userTravelOld;
int idUser,tempIdLoc;
boolean firstStart,isFresh;
/**
 * temp_userpass is the "username|password" pair; setUserInfoDict stores it under the key
 * temp_userpass, and viewDidLoad reads it back to decide whether login opens on start.
 */
String temp_userpass;
Context tempCt;
pooelFileUtility utilFile;
TextView textTitle,titleLabelLogin;
ImageButton menuTopClone;
Map<String, Object> getListaLocalit;
/**
 * Lookup lists filled by the startup chain; endCicleData warns when getNazioni, getPrefissi or
 * getProvince is still null or empty.
 */
ArrayList<?> getNazioni,getNazioniIso,getProvince,getPrefissi;

/**
 * Horizontal offset of the menu frame at its off position, used by menuOpenStatusChange; addMenu
 * replaces this starting value with one computed from the frame and button widths.
 */
int wibox=-235;
/**
 * Name of the SharedPreferences file shared by saveData, loadData and removeData.
 */
public String _DEFINE_PREFERENCES = "_DEFINE_PREFERENCES";
/*** class additional data ***/
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes before
        // the layout is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);                 
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        // Phones are locked to portrait, while tablets may rotate and so reach
        // onConfigurationChanged.
        if(!pooelAppUtility.isTablet(this)) {
        	this.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        utilFile = new pooelFileUtility(this);
        viewUtil = new pooelViewUtility();
        setContentView(R.layout.activity_fullscreen);
        // init looks its views up with findViewById, so it must run after setContentView.
        init();
        rootViewContr = new PMAViewController(this);
        initWithRootViewController(rootViewContr);
        viewDidLoad();
    }
	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dub.debug("onConfigurationChanged ",""+newConfig);
        // Both orientations get the same handling: the menu is slid to its wibox position, its
        // flag is cleared and each WebView is scrolled back to the top.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	if(menuView != null) {
        		menuOpenStatusChange(false);
        		menuView.menuOpened=false;
        		webviewMenu.scrollTo(0, 0);
        		dub.debug("onConfigurationChanged [webviewMenu]",""+newConfig);
        	}
        	if(webviewController != null) {
        		webviewController.scrollTo(0, 0);
        		dub.debug("onConfigurationChanged [webviewController]",""+newConfig);
        	}
        	if(webviewLogin != null) {
        		webviewLogin.scrollTo(0, 0);
        		dub.debug("onConfigurationChanged [webviewLogin]",""+newConfig);
        	}
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        	if(menuView != null) {
        		menuOpenStatusChange(false);
        		menuView.menuOpened=false;
        		webviewMenu.scrollTo(0, 0);
        		dub.debug("onConfigurationChanged [webviewMenu]",""+newConfig);
        	}
        	if(webviewController != null) {
        		webviewController.scrollTo(0, 0);
        		dub.debug("onConfigurationChanged [webviewController]",""+newConfig);
        	}
        	if(webviewLogin != null) {
        		webviewLogin.scrollTo(0, 0);
        		dub.debug("onConfigurationChanged [webviewLogin]",""+newConfig);
        	}
        }
    }
	
	
	@Override
	public void init() {
		// Resets all login and startup state before the views are bound, so a fresh run starts
		// logged out with firstStart true.
		super.init();
		loginView=null;
		menuView=null;
		isLogin=false;
		idUser=-1;
		userInfo=null;
		firstStart=true;
		tempCt=null;
		tempIdLoc=-1;
		getListaLocalit=null;
		temp_userpass=null;
		userTravelOld=null;
		isFresh=false;
		
		imageView1 = (ImageView)  findViewById(R.id.imagelogo1);
		imageView2 = (ImageView)  findViewById(R.id.imagelogo2);
		imageView3 = (ImageView)  findViewById(R.id.imagelogo3);
		frameLogin = (FrameLayout)  findViewById(R.id.frameLogin);
		frameMenu = (FrameLayout)  findViewById(R.id.frameMenu);
		
		frameController = (FrameLayout)  findViewById(R.id.frameController);
		
		webviewController = (WebView) findViewById(R.id.webviewController);
		webviewMenu = (WebView) findViewById(R.id.webviewMenu);
		webviewLogin = (WebView) findViewById(R.id.webviewLogin);
		
		btnback = (ImageButton) findViewById(R.id.btnback);
		btnback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {onBackPressed();}
		});
		menuTopClone = (ImageButton) findViewById(R.id.menuTopClone);
		menuTopClone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {menuOpenClose();}
		});
		btnmenu = (ImageButton) findViewById(R.id.btnmenu);
		btnmenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {menuOpenClose();}
		});
		
		btnlogin = (ImageButton) findViewById(R.id.btnlogin);
		btnlogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(menuView != null && menuView.menuOpened != true) {menuView.superOpenMenu(false);}
				goToLog();
			}
		});
		
		btnshare = (ImageButton) findViewById(R.id.btnshare);
		btnshare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {otherSocialListClicked();}
		});
		textTitle = (TextView) findViewById(R.id.textTitle);
		
		titleLabelLogin = (TextView) findViewById(R.id.titleLabelLogin);
		closeLabelLogin = (ImageButton) findViewById(R.id.closeLabelLogin);
		closeLabelLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {if(loginView != null) {loginView.dismissFirstOfAll();}}
		});
		
		// The login overlay starts hidden; openCloseLogin shows it as its slide-in begins.
		frameLogin.setVisibility(View.INVISIBLE);
	}
	
	
	@Override
	public void setViewVisible() {
		// Every controller draws into the one shared webviewController, so the controller in view
		// reapplies its settings to it on each change. The bottom logo then follows the controller
		// type: root 1, form 2, list or tab 3, and any other type hides all three.
		if(webviewController != null) { ((pooelWebViewKit) visibleViewController).wbSettings(webviewController); }
		if(visibleViewController instanceof PMAViewController) { changeBottonLogoImage(1); 
		} else if(visibleViewController instanceof PMAFormViewController) { changeBottonLogoImage(2); 
		} else if(visibleViewController instanceof PMAListViewController || visibleViewController instanceof PMATabViewController) { changeBottonLogoImage(3); 
		} else { changeBottonLogoImage(0); }
    }
    
	
	/**
	 * Only the image whose number matches type is visible; type 0
	 * hides all three.
	 */
	public void changeBottonLogoImage(int type) {
		imageView1.setVisibility(type==1 ? View.VISIBLE : View.INVISIBLE);
		imageView2.setVisibility(type==2 ? View.VISIBLE : View.INVISIBLE);
		imageView3.setVisibility(type==3 ? View.VISIBLE : View.INVISIBLE);
	}
	
	
	
	/** GESTIONE UTENTE UTILITIES **/
	public void setUserPassTemp(String tuserpass) {
		temp_userpass=tuserpass;
	}
	
	
	public void updateUserInfoDict(final Map<String, Object> dict) {
		// Only updates an existing userInfo, so the call does nothing while no user is logged in.
		// Each value from dict is stored in its string form, e.g. an Integer 5 becomes "5".
		if(userInfo != null) {
			for(final Map.Entry<String, Object> key : dict.entrySet()) { 
				if(userInfo.get(key.getKey())!=null && !userInfo.get(key.getKey()).equals(key.getValue())) {
					userInfo.put(key.getKey(), ""+key.getValue());
				} else { userInfo.put(key.getKey(), ""+key.getValue()); }
			}
			// When both credentials are present, the pair is rebuilt as "username|password" in
			// memory only; it is not written to preferences here.
			if(dict.get("username")!=null && dict.get("password")!=null) {temp_userpass=dict.get("username")+"|"+dict.get("password");}
		}
	}
	public void updateUserTravelDict(final Map<String, Object> dict) {
		// Same merge for the travel record: nothing happens while userTravelOld is null, and each
		// value of dict is stored as a string.
		if(userTravelOld != null) {
			for(final Map.Entry<String, Object> key : dict.entrySet()) { 
				if(userTravelOld.get(key.getKey())!=null && userTravelOld.get(key)!=key.getValue()) {
					userTravelOld.put(key.getKey(), ""+key.getValue());
				} else { userTravelOld.put(key.getKey(), ""+key.getValue()); }
			}
		}
	}
	
	public void setUserInfoDict(Map<String, Object> dict) {
		// userInfo receives a copy of dict's entries, so later additions to or removals from dict
		// do not reach it.
		if(userInfo == null) {userInfo = new HashMap<String, Object>();}
		userInfo.clear();
		userInfo.putAll(dict);
		if(userInfo != null && userInfo.get("idUtente")!=null) {
			// idUtente may arrive as a string or a number and is parsed through its string form; a
			// non-numeric value throws NumberFormatException.
			idUser = Integer.parseInt(""+userInfo.get("idUtente"));
			isLogin=true;
			btnlogin.setVisibility(1);
			// The credential pair is persisted only on a successful login, so the next start can
			// reopen login by itself.
			saveData("temp_userpass",temp_userpass);
		} else { setLogout(); }
	}
	
	/**
	 * temp_userpass holds "username|password", split at its first bar, so the password may contain
	 * '|'. With no password both fields come back empty. temp_userpass must not be null here.
	 */
	public Map<String, Object> userlogDict() {
		String temp_username="",password=""; 
			// An empty pair, as left by setLogout, goes straight to the empty result.
			if(!temp_userpass.equals("")) {
			// The lookahead ignores a bar at the very end, and limit 2 keeps later bars in the
			// password. For example, "ana|p|w" gives "ana" and "p|w", while "ana" alone gives one
			// part and falls through to the empty result.
			String[] userLogArr = temp_userpass.split("\\|(?!$)",2);
			if(userLogArr.length==2){
				if(userLogArr[0]!=null){temp_username=userLogArr[0];}
				if(userLogArr[1]!=null){password=userLogArr[1];}
				final String temp_usernameFinal=temp_username;
				final String passwordFinal=password;
				return new HashMap<String, Object>() {{
					put("username", temp_usernameFinal);
					put("password", passwordFinal);
				}};
			}
		}        
		return new HashMap<String, Object>() {{ put("username", ""); put("password", ""); }};
	}
	
	public Map<String, Object> userInfoDict() {
		// Returns the stored map itself, or null after logout, so changes made by a caller affect
		// the logged-in user.
		return userInfo;
	}
	
	public void setLogout() {
		btnlogin.setVisibility(View.VISIBLE);
		// Blanking rather than nulling the pair keeps userlogDict usable after logout; a pair that
		// was never set stays null.
		if(temp_userpass!=null) { temp_userpass=""; }
		userInfo = null;
		idUser = -1;
		isLogin=false;
		userTravelOld=null;
		// Blanks the saved pair, so loadData returns "" for it and the next start does not reopen
		// login.
		removeData("temp_userpass");
		goOnRootHome();
	}
	/** GESTIONE UTENTE UTILITIES **/
	
	
	/** navigationView Changed **/
	public void goToBack() { popViewControllerAnimated(true); setBackButton(); }
	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
		((pooelWebViewKit) visibleViewController).viewDidAppear(true);
	}
    /** navigationView Changed **/
    
    
	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		rootViewContr.viewDidLoad();
		// The root controller is read back from the stack's first entry once the base setup has
		// run.
		rootViewContr = (PMAViewController) viewControllers.get(0);
		idUser=-1;
		userInfo = null;
		isLogin=false;
		circleservicedata=0;
		firstStart=true;
		boolean existe_temp_userpass = false;
		String loadTempUserPass = loadData("temp_userpass");
		// loadData returns "" for a missing key, so both an absent pair and a blanked pair count
		// as no saved login.
		if(loadTempUserPass!=null && !loadTempUserPass.equals("")) {
			existe_temp_userpass=true;
		}
		
		// isLogin was just reset to false, so only the saved pair decides. With a pair, login
		// opens after 300 ms; without one, the loading view shows and the request chain starts
		// after 300 ms.
		if(isLogin==false && existe_temp_userpass==true) {
			new Handler().postDelayed(new Runnable() {
				public void run() {goToLog();}
			}, 300);
		} else {
			rootViewContr.loadStartLoading();
			new Handler().postDelayed(new Runnable() {
				public void run() {cicleServiceData();}
			}, 300);
		}
	}
	
	
	/** CICLO INIT **/
	int circleservicedata=0;
	/**
	 * Requests the service at index circleservicedata, or ends the chain once the index reaches
	 * the list size. A logged-in user gets a fifth step, d.getDatiViaggio at index 4. Only the
	 * reply handler advances the index, so each reply drives the next request; for a guest, the
	 * reply to index 3 raises it to 4, which equals the list size and calls endCicleData.
	 */
	public void cicleServiceData() {
		ArrayList<?> cicleArray = null;
		if(isLogin) { 
			cicleArray = new ArrayList<String>(Arrays.asList("d.getNazioni","d.getProvince","d.getPrefissi","getNazioni","d.getDatiViaggio")); 
		} else { 
			cicleArray = new ArrayList<String>(Arrays.asList("d.getNazioni","d.getProvince","d.getPrefissi","getNazioni")); 
		}
		if(circleservicedata<cicleArray.size()) {
			dub.debug("circleservicedata<cicleArray.size ",""+circleservicedata);
			getStartServiceData(""+cicleArray.get(circleservicedata),null);
		} else {dub.debug("circleservicedata endCicleData ",""+circleservicedata);endCicleData();}
	}
	
	
	/** REFRESH UTENTE **/
	public void refreshServiceData() {
		// Runs only after the first pass and while logged in. Its reply raises circleservicedata
		// past the list end, e.g. from 4 to 5 after a start that ended before login, so
		// cicleServiceData calls endCicleData. That call skips the first-run work and, because
		// isFresh is set, closes the login overlay.
		if(firstStart==false && isLogin) {isFresh=true;getStartServiceData("d.getDatiViaggio",null);}
	}
	/** REFRESH UTENTE **/
	
	public void endCicleData() {
		dub.debug("endCicleData ","");
		// Lookup checks, menu creation and the root refresh happen only on the first pass; later
		// passes come from refreshServiceData or closeModalAndcircleData.
		if(firstStart) {
			dub.debug("endCicleData getNazioni ",""+getNazioni);
			dub.debug("endCicleData getPrefissi ",""+getPrefissi);
			dub.debug("endCicleData getProvince ",""+getProvince);
			if(getNazioni==null || getNazioni.size()==0 || getPrefissi==null || getPrefissi.size()==0 || getProvince==null || getProvince.size()==0) {
				alertMsg("ATTENZIONE!","Non è stato possibile recuperare alcuni dati. Si prega di controllare la connessione internet e riavviare l'App");
			}
			addMenu();
			rootViewContr.viewDidAppear(true);
			rootViewContr.refreshList();
		}
		firstStart=false;
		// A refresh started by refreshServiceData closes the login overlay once its reply has been
		// handled.
		if(isFresh) {openCloseLogin(false);isFresh=false;}
	}
	
	public ArrayList<?> getGetListaLocalit(String key) {
		ArrayList<?> alTemp =null;
		// Never returns null: a missing map or a missing key yields a new empty list.
		if(getListaLocalit!=null && getListaLocalit.get(key)!=null) {
			alTemp = (ArrayList<?>) getListaLocalit.get(key);
		} else { alTemp = new ArrayList<Object>(); }
		return alTemp;
	}
	
	
	
	
	public void getStartServiceData(String service,final Map<String, Object> param) {
		datamodel = new PMAdataModel(this);
		Map<String, Object> postData=null;
		// Only the travel request carries a body, and only while logged in: the user id as a
		// string, e.g. idUser 42 sends idUtente "42".
		if(service.equals("d.getDatiViaggio") && isLogin) { 
			postData = new HashMap<String, Object>() {{
				put("idUtente", ""+idUser);
			}};
		}
		// getNazioni is requested with 2 rather than 1, unlike the d.-prefixed services; every
		// reply goes to didReceiveStartServiceDataData, the handler below.
		if(service.equals("getNazioni")) {
			datamodel.requestWebS(service,2,param,postData,"didReceiveStartServiceDataData");
		} else {
			datamodel.requestWebS(service,1,param,postData,"didReceiveStartServiceDataData");
		}
	}
	/**
	 * Handles each startup reply by its code. On code 0 the result's key tells which list arrived,
	 * and the index moves on; code 1 also moves on. Code 9999 shows an alert and requests nothing,
	 * so the chain stops there. A null result or any other code requests the same index again,
	 * except at index 4, the travel step, which is skipped so the chain can end.
	 */
	public void didReceiveStartServiceDataData(Map<String, Object> dict) {
		Map<String, Object> responce = datamodel.responceFromDict(dict);
    	// The code may come as the string "0" or as a number; the string test runs first, so a
    	// string "0" never reaches parseInt.
    	if(responce.get("code").equals("0") || Integer.parseInt(""+responce.get("code"))==0) {
    		dub.debug("didReceiveStartServiceDataData responce ",""+responce.toString());
    		Map<String, Object> result = datamodel.resultFromDict(dict);
    		if(result != null) {
    			dub.debug("didReceiveStartServiceDataData result ",""+result.toString());
    			if(result.get("nazione") != null) {
    				getNazioni = (ArrayList<?>) result.get("nazione");
    				circleservicedata++;cicleServiceData();
    			} else if(result.get("prefisso") != null) {
    				getPrefissi = (ArrayList<?>) result.get("prefisso");
    				circleservicedata++;cicleServiceData();
    			} else if(result.get("provincia") != null) {
    				getProvince = (ArrayList<?>) result.get("provincia");
    				circleservicedata++;cicleServiceData();
    			} else if(result.get("paese") != null) {
    				getNazioniIso = (ArrayList<?>) result.get("paese");
    				circleservicedata++;cicleServiceData();
    			} else if(result.get("idViaggio") != null) {
    				// "tappe" and "accompagnatori" arrive wrapped in a map holding one item or a list; flatten them to lists
    				Map<String, Object> copyTravel=result;
    				dub.debug("result.get(idViaggio) ",""+copyTravel.toString());
    				
    				// copyTravel is the same map as result, so the lists replace the wrapped
    				// values in place. A tappe of {tappa: x} becomes [x], {tappa: [a, b]} becomes
    				// [a, b], and a tappe that is missing, is not a map or has no tappa becomes an
    				// empty list.
    				if(copyTravel.get("tappe") != null && (copyTravel.get("tappe") instanceof Map)) {
    					if(((Map<?, ?>)copyTravel.get("tappe")).get("tappa")!=null) {
    						dub.debug("copyTravel.get(tappe) ",""+copyTravel.get("tappe").toString());
    						if(((Map<?, ?>)copyTravel.get("tappe")).get("tappa") instanceof ArrayList) { 
    							copyTravel.put("tappe",((Map<?, ?>)copyTravel.get("tappe")).get("tappa"));
    						} else {
    							copyTravel.put("tappe",new ArrayList<>(Arrays.asList(((Map<?, ?>)copyTravel.get("tappe")).get("tappa"))));
    						}
    					} else { copyTravel.put("tappe",new ArrayList<Map<String, Object>>()); }
					} else { copyTravel.put("tappe",new ArrayList<Map<String, Object>>()); }
    				
    				
    				// accompagnatori is flattened the same way through its accompagnatore key.
    				if(copyTravel.get("accompagnatori") != null && (copyTravel.get("accompagnatori") instanceof Map)) {
    					if(((Map<?, ?>)copyTravel.get("accompagnatori")).get("accompagnatore")!=null) {
    						dub.debug("copyTravel.get(accompagnatori) ",""+copyTravel.get("accompagnatori").toString());
    						if(((Map<?, ?>)copyTravel.get("accompagnatori")).get("accompagnatore") instanceof ArrayList) { 
    							copyTravel.put("accompagnatori",((Map<?, ?>)copyTravel.get("accompagnatori")).get("accompagnatore"));
    						} else {
    							copyTravel.put("accompagnatori",new ArrayList<>(Arrays.asList(((Map<?, ?>)copyTravel.get("accompagnatori")).get("accompagnatore"))));
    						}
    					} else { copyTravel.put("accompagnatori",new ArrayList<Map<String, Object>>()); }
					} else { copyTravel.put("accompagnatori",new ArrayList<Map<String, Object>>()); }
    				
        			// The flattened record becomes the stored travel and replaces any earlier one.
        			userTravelOld=copyTravel;
    				circleservicedata++;
    				cicleServiceData();
    				
    			} else { circleservicedata++;cicleServiceData(); }
    		} else {
    			// At index 4, the travel step, an empty result is skipped so the chain reaches
    			// endCicleData. An earlier index is requested again, and the alert is shown after
    			// that new request is sent.
    			if(circleservicedata==4) {circleservicedata++;}
    			cicleServiceData();
    			if(circleservicedata<4) { alertMsg("ATTENZIONE!","Non è stato possibile recuperare alcuni dati. Si prega di controllare la connessione internet e riavviare l'App"); }
    		}
    	} else if(responce.get("code").equals("9999") || Integer.parseInt(""+responce.get("code"))==9999) { 
    		// This reply requests no next step, so the chain stops and endCicleData is not
    		// reached.
    		alertMsg("ATTENZIONE!","Non è stato possibile recuperare alcuni dati. Si prega di controllare la connessione internet e riavviare l'App");
    	} else if(responce.get("code").equals("1") || Integer.parseInt(""+responce.get("code"))==1) {
    		circleservicedata++;cicleServiceData();
    	} else {
    		dub.debug("didReceiveStartServiceDataData ERROR ",""+responce.get("reason"));
    		if(circleservicedata==4) {circleservicedata++;}
    		cicleServiceData();
    		// Same skip-or-repeat rule as an empty result, but here the reply's reason is shown
    		// through the root controller.
    		if(circleservicedata<4) { rootViewContr.alertObjC("ERROR, "+responce.get("reason")); }
    	}
	}
	/** CICLO INIT **/
	
	
	/** gestione menu **/
	public void addMenu() {
		// Built once; later calls, such as refreshListRoot, do nothing while menuView exists.
		if(menuView==null) {
			menuView = new PMAMenuViewController(this);
			menuView.menuOpened=false;
			menuView.wbSettings(webviewMenu);
			menuView.viewDidLoad();
 			frameMenu.setVisibility(View.INVISIBLE);
			// The off offset is the frame width minus the menu button width and 10 px, then
			// negated: a 720 px frame with a 96 px button gives wibox -614.
			int calcWidth=frameMenu.getWidth()-btnmenu.getWidth()-10;
			wibox=-(calcWidth);
			// Runs the first slide, so the menu ends at its wibox position with the clone button
			// shown.
			menuOpenStatusChange(false);
			// The login button stays hidden for a guest; setLogout makes it visible again.
			if(!isLogin) {btnlogin.setVisibility(View.INVISIBLE);}
		}
	}
	public void menuOpenClose() {
		if(menuView==null) {return;}
		// The current flag is passed straight through: a true flag slides the menu in from wibox
		// to 0, and a false one slides it out to wibox.
		boolean endStatusOpen = menuView.menuOpened;
		menuView.menuOpened = endStatusOpen;
		menuOpenStatusChange(endStatusOpen);
	}
	public void menuOpenStatusChange(boolean opened) {
		// false slides the frame from 0 to wibox and true slides it from wibox to 0; with wibox
		// -614, false moves the frame 614 px left. When the slide ends, menuView.menuOpened holds
		// the inverse of the argument.
		int startPos=(!opened) ? 0 : wibox;
		int endPos=(!opened) ? (wibox) : 0;
		dub.debug("menuOpenStatusChange getX opened="+((opened) ? "YES" : "NO")+" ",""+frameMenu.getX()+" final:"+endPos);
		final boolean endStatusOpen=!opened;
		Animation anim = new TranslateAnimation( startPos, endPos, 0, 0 );
		anim.setDuration(300);
		// A TranslateAnimation without fill-after snaps the view back to its layout position when
		// it ends, so visibility is toggled instead. The frame is shown as a slide to 0 starts,
		// and it is hidden, with the clone button shown, once a slide to wibox ends.
		anim.setAnimationListener(new AnimationListener() {
		    public void onAnimationStart(Animation animation) {
		    	if(endStatusOpen==false) {menuTopClone.setVisibility(View.INVISIBLE);frameMenu.setVisibility(View.VISIBLE);}
		    }
		    
		    public void onAnimationRepeat(Animation animation) {}
		    
		    public void onAnimationEnd(Animation animation) {
		    	if(endStatusOpen==true) {menuTopClone.setVisibility(View.VISIBLE);frameMenu.setVisibility(View.INVISIBLE);}
		    	
		    	menuView.menuOpened = endStatusOpen;
		        dub.debug("menuView.menuOpened="+((menuView.menuOpened) ? "YES" : "NO")+" ","");
		        
		    }
		});
		frameMenu.startAnimation(anim);
    }
	public void setBackButton(boolean force) {
		 // force true hides the back button and false shows it, whatever is on screen.
		 btnback.setVisibility(((force) ? View.INVISIBLE : View.VISIBLE));
	}
	public void setBackButton() {
		// Hidden only when the controller in view is a PMAViewController, the root type.
		boolean bo = visibleViewController instanceof PMAViewController;
		btnback.setVisibility(((bo) ? View.INVISIBLE : View.VISIBLE));
	}
	public void setTitle(String title) {textTitle.setText(title);}
	public void setTitleLogin(String title) {titleLabelLogin.setText(title);}
	public void refreshListRoot() {addMenu();}
	/** gestione menu **/
	
	
	/** NAVIGATION OVERRIDES **/
	@Override
	public void popViewControllerAnimated(boolean animated) {
		// The stack changes first, so the animation only slides the frame right by its width over
		// 400 ms.
		super.popViewControllerAnimated(animated);
		
		float startPos = 0;
		float endPos = frameController.getWidth();
    	Animation animation = new TranslateAnimation( startPos, endPos, 0, 0 );
        animation.setDuration(400);
        animation.setAnimationListener(new AnimationListener() {
		    public void onAnimationStart(Animation animation) {
		    	
		    }
		    public void onAnimationRepeat(Animation animation) {
		    	
		    }
		    public void onAnimationEnd(Animation animation) {
		    	// Blanking the shared WebView after the slide clears the popped page before the
		    	// new top controller's viewDidAppear runs.
		    	webviewController.loadUrl("about:blank");
        		webviewController.setVisibility(View.VISIBLE);
		    	((pooelWebViewKit) visibleViewController).viewDidAppear(true);
		    }
		});
        frameController.startAnimation(animation);
	}
	
	@Override
	public void popToRootViewControllerAnimated(boolean animated) {
		super.popToRootViewControllerAnimated(animated);
		
		float startPos = 0;
		float endPos = frameController.getWidth();
    	Animation animation = new TranslateAnimation( startPos, endPos, 0, 0 );
        animation.setDuration(400);
        animation.setAnimationListener(new AnimationListener() {
		    public void onAnimationStart(Animation animation) {
		    	
		    }
		    public void onAnimationRepeat(Animation animation) {
		    	
		    }
		    // Same as a pop, except that the root controller is the one told it appeared.
		    public void onAnimationEnd(Animation animation) {
		    	webviewController.loadUrl("about:blank");
        		webviewController.setVisibility(View.VISIBLE);
		    	((pooelWebViewKit) rootViewController).viewDidAppear(true);
		    }
		});
        frameController.startAnimation(animation);
	}
	
	@Override
	public void pushViewController(Object viewController, boolean animated) {
		
		super.pushViewController(viewController, animated);
		
		float startPos = 0;
		// A push slides the old page left, the opposite direction to a pop.
		float endPos = -frameController.getWidth();
    	Animation animation = new TranslateAnimation( startPos, endPos, 0, 0 );
        animation.setDuration(400);
        animation.setAnimationListener(new AnimationListener() {
		    public void onAnimationStart(Animation animation) {
		    	
		    }
		    public void onAnimationRepeat(Animation animation) {
		    	
		    }
		    public void onAnimationEnd(Animation animation) {
		    	// The pushed controller gets viewDidLoad and then viewDidAppear only after the
		    	// slide, once the WebView has been blanked.
		    	webviewController.loadUrl("about:blank");
        		webviewController.setVisibility(View.VISIBLE);
		    	((pooelWebViewKit) visibleViewController).viewDidLoad();
		    	((pooelWebViewKit) visibleViewController).viewDidAppear(true);
		    }
		});
        frameController.startAnimation(animation);
	}
	
	@Override
	public void presentModalViewController(Object viewController, boolean animated) {super.presentModalViewController(viewController, animated);}
	/** NAVIGATION OVERRIDES **/
	
	
	/**
	**GO ON HOME PAGE
	**/
	public void goOnRootHome() {
		popToRootViewControllerAnimated(true);
		setBackButton();
	}
	
	/**
	**DEFINE MENU ACTIVE
	 */
	public void setStateMenuActive(int state) {if(menuView!=null) {menuView.setStateActive(state);}}
	/**
	 * Pops only when something sits above the root, and does so without animation; the back button
	 * is updated either way.
	 */
	public void goOnRoot() {if(viewControllers.size()>1) {popToRootViewControllerAnimated(false);} setBackButton();}
	public void otherSocialListClicked(){
		addShare("Sto usando l'app Unitadicrisi per Android!","Condividi Unità di Crisi su:");
	}
	
	public void goToLog() {
		// An existing login controller is reused, and a new one gets type 2 when logged in, 1
		// otherwise. The type is then set again, so a reused controller matches the current login
		// state.
		loginView =(loginView==null) ? new PMALoginViewController(this, isLogin ? 2 : 1)  : loginView;
		loginView.typeLogin = ((!isLogin) ? 1: 2);
		loginView.wbSettings(webviewLogin);
		openCloseLogin(true);
	}
	
	/**
	**GO ON/ADD LIST
	 */
	public void goToListWithId(String _Id) {
		PMAListViewController listView = new PMAListViewController(this,_Id);
		pushViewController(listView,true);
		// After the push, the menu is passed to superOpenMenu(false) when its flag is false;
		// goToInfoPageType does not do this.
		if(menuView!=null && !menuView.menuOpened) {menuView.superOpenMenu(false);}
		setBackButton();
	}
	/**
	**GO ON/INFOPAGE
	 */
	public void goToInfoPageType(int type) {
		PMAInfoViewController infoView = new PMAInfoViewController(this,type);
		pushViewController(infoView,true);
		setBackButton();
	}
	public void goToForm() {
		PMAFormViewController infoView = new PMAFormViewController(this);
		pushViewController(infoView,true);
		if(menuView!=null && !menuView.menuOpened) {menuView.superOpenMenu(false);}
		setBackButton();
	}
	 
	public void closeModalAndcircleData() {
		// After the modal closes, the chain resumes 500 ms later from the current index. Once
		// logged in, a start that ended at 4 before login now requests the travel step at index 4.
		dismissModalViewControllerAnimated(true);
		rootViewContr.loadStartLoading();
		new Handler().postDelayed(new Runnable() {
			public void run() {cicleServiceData();}
		}, 500);
	}
	public void closeModal() {dismissModalViewControllerAnimated(true);}
	
	private boolean saveData(String key,String val) {
		// commit writes synchronously and returns whether the write succeeded.
		SharedPreferences.Editor spe = getSharedPreferences(_DEFINE_PREFERENCES, MODE_PRIVATE).edit();
		spe.putString(key, val);
		return spe.commit();
	}
	
	public String loadData(String key) {
		SharedPreferences spe = getSharedPreferences(_DEFINE_PREFERENCES, MODE_PRIVATE);
		// A missing key reads as the default "".
		return spe.getString(key, "");
	}
	
	private boolean removeData(String key) {
		SharedPreferences.Editor spe = getSharedPreferences(_DEFINE_PREFERENCES, MODE_PRIVATE).edit();
		// The key is blanked and committed, so loadData returns "" for it afterwards; the method
		// returns true whatever the commit result.
		spe.putString(key,"");
		spe.commit();
		spe.remove(key);
		return true;
	}
	
	@SuppressWarnings("deprecation")
	public void openCloseLogin(boolean opened) {
		// Vertical slide by the frame height: opening moves from the height to 0 and closing from
		// 0 to the height, so with a 1200 px frame, closing moves it 1200 px down.
		float startPos=(opened) ? frameLogin.getHeight() : 0;
		float endPos=(!opened) ? frameLogin.getHeight() : 0;
    	Animation animation = new TranslateAnimation( 0, 0, startPos, endPos );
        animation.setDuration(400);
        animation.setAnimationListener(new AnimationListener() {
		    public void onAnimationStart(Animation animation) {
		    	if(opened) {frameLogin.setVisibility(1);setTitleLogin("Area utente");}
		    	
		    }
		    public void onAnimationRepeat(Animation animation) {
		    	
		    }
		    public void onAnimationEnd(Animation animation) {
		    	webviewLogin.loadUrl("about:blank");
        		// Closing hides the frame and clears loginView, which onBackPressed and onKeyDown
        		// read as closed, then runs viewDidAppear on the controller in view. Opening lets
        		// the login controller load only after the slide.
        		if(!opened) { frameLogin.setVisibility(View.INVISIBLE); loginView=null; ((pooelWebViewKit) visibleViewController).viewDidAppear(true);}
	    		 else { 
	    			loginView.viewDidLoad();
	    			loginView.viewDidAppear(true);
	    		}
		    }
		});
        frameLogin.startAnimation(animation);
		
	}
	
	
	@Override
	public void onBackPressed() {
		// Back closes an open login overlay instead of leaving the stack.
		if(loginView!=null) {openCloseLogin(false);}
		else {super.onBackPressed();}
	}
	@Override
	protected void onResume() {
	    if(webviewController!=null) {webviewController.onResume();}
	    if(webviewLogin!=null) {webviewLogin.onResume();}
	    if(webviewMenu!=null) {webviewMenu.onResume();}
	    super.onResume();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		dub.debug("onPrepareDialog  ",""+dialog);
		 // Date pickers shown by this activity close only through their buttons, not through back
		 // or a touch outside.
		 if(dialog instanceof DatePickerDialog) {
			 dub.debug("onPrepareDialog  DatePickerDialog",""+dialog);
			 dialog.setCancelable(false);
			 dialog.setCanceledOnTouchOutside(false);
		 }
	}
	
	public void addShare(String message, String sharemsg){
		// Plain text goes to a chooser titled sharemsg, so the user picks the target app each
		// time.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(share, sharemsg));
	}
	
	public void alertMsg(String title,String msg) {viewUtil.addAlertDialog(this,title,msg);}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 return true;
	 }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch(keyCode) {
	        // The hardware menu key toggles the side menu only while the login overlay is closed,
	        // and the event is still passed to the base class.
	        case KeyEvent.KEYCODE_MENU:if(loginView==null) {menuOpenClose();}break;
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
