/*
 * Wraps an Android WebView so the app can load HTML built from asset templates, show a blocking
 * progress dialog while pages load, and run a fixed set of its own methods when a page navigates
 * to a "call-obj-c:name(arg)" URL. wbSettings must run first: it configures the view, attaches
 * pooelWebViewUtility as the WebViewClient and registers the JavaScript interface. That client
 * then calls back into loadStartLoading, loadStopLoading, setEnabledWb and the on* hooks here. The
 * last HTML string loaded is kept and replayed after a load error and on resume. switchAction,
 * switchActionArray and datePickerOnDateSet only log.
 */
package evriLia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.DatePicker;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

@SuppressLint({ "NewApi", "JavascriptInterface" })
public class pooelWebViewKit {

	// Prefix that pooelWebViewUtility also checks for; matching URLs reach
	// detectAndPerformSelectorFromJavascript after the prefix is stripped.
	private String SCHEMA_CALL_OBJ_C = "call-obj-c";
	// the only methods that a page may call through SCHEMA_CALL_OBJ_C
	private String[] SELECTORS_CALL_OBJ_C = { "onClickWebView", "alertObjC", "datePickerDialog", "openWebViewPageObjC" };

	public static pooelDubugUtility dub = new pooelDubugUtility();
	// Set by the two-argument constructor or by wbSettings; the load and loading-indicator methods
	// use it without a null check, so it must be set before they run.
	public WebView WebV = null;

	public String title;

	// When false, loadStartLoading shows no dialog and delayStopLoading leaves any existing dialog
	// open.
	public boolean loadenable = true;
	public boolean animatingAlpha = true;
	// Non-null while a dialog is held; the null check in loadStartLoading stops repeated resource
	// loads from stacking several dialogs.
	private ProgressDialog load = null;

	public pooelWebViewKit(Context context) {
		m_context = context;
		fileUtil = new pooelFileUtility(m_context);
		viewUtil = new pooelViewUtility();
	}

	public pooelWebViewKit(Context context, WebView wb) {
		m_context = context;
		this.WebV = wb;

		fileUtil = new pooelFileUtility(m_context);
		viewUtil = new pooelViewUtility();
	}

	// Needs m_context to be an Activity; if no view has focus, getCurrentFocus returns null and
	// the resulting exception is caught and printed.
	public void endEditing() {
		try{
			InputMethodManager inputMethodManager = (InputMethodManager) m_context.getSystemService(
					Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(((Activity)m_context).getCurrentFocus()
					.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void onResume(){
		// String loads use URL_STATIC as their base URL, so a different URL means the view has
		// navigated away and the kept HTML is loaded again.
		if(this.WebV!=null && this.WebV.getUrl()!=null && !this.WebV.getUrl().equals(URL_STATIC)){
			this.loadStringHtml(_TEMP_HTML_LOAD);
		}
	}

	public void viewDidLoad(){}

	public void viewWillAppear(boolean animated)
	{

	}

	public void viewDidAppear(boolean animated){}

	// Called by the client for every non-bridge resource, so only the first call of a load creates
	// a dialog; the view stays hidden until delayStopLoading.
	public void loadStartLoading(){

		if((load == null) && (loadenable)){
			this.WebV.setVisibility(View.INVISIBLE);
			load = new ProgressDialog(m_context);
			load.setMessage("Loading ...");
			load.setCancelable(false);

			load.show();

		}
	}

	public void loadStopLoading(){
		// pooelWebViewUtility already waits 300 ms after onPageFinished, so the view reappears
		// about 800 ms after the page finishes.
		new Handler().postDelayed(new Runnable() {
			public void run() {

				delayStopLoading();

			}
		}, 500);

	}

	public void delayStopLoading()
	{
		// The view is made visible even when loadenable is false, which undoes the hiding in
		// loadStartLoading.
		WebV.setVisibility(View.VISIBLE);

		if((load!=null && load.isShowing()) && (loadenable))
		{
			load.dismiss();
			load = null;

		}
	}

	// Replayed by onErrorLoad and onResume; it is "" until the first string load.
	private String _TEMP_HTML_LOAD = "";
	private Context m_context;

	public void wbSettings(WebView wb) {
		console.debug("wbSettings ", "wb");

		// The argument is used only when no view was given to the constructor; if both are null,
		// nothing is configured.
		if(this.WebV == null){
			if(wb == null){
				return;
			}
			this.WebV = wb;
		}

		this.WebV.setBackgroundColor(Color.TRANSPARENT);

		this.WebV.getSettings().setBuiltInZoomControls(false);

		this.WebV.getSettings().setSupportZoom(false);
		this.WebV.getSettings().setUseWideViewPort(false);
		this.WebV.getSettings().setJavaScriptEnabled(true);
		this.WebV.getSettings().setLoadsImagesAutomatically(true);

		this.WebV.getSettings().setDomStorageEnabled(true);
		this.WebV.getSettings().setAllowFileAccess(true);

		this.WebV.getSettings().setAppCacheEnabled(true);

		this.WebV.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		this.WebV.setHorizontalScrollBarEnabled(false);

		// Installs the client that routes navigations and drives the loading dialog through this
		// object's methods.
		this.WebV.setWebViewClient(new pooelWebViewUtility(m_context, this));

		// The custom-view callbacks only log.
		this.WebV.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				dub.debug("setWebChromeClient  onShowCustomView", "" + callback);
			}

			@Override
			public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback){

				dub.debug("setWebChromeClient  onShowCustomView", "" + callback);
			}

			@Override
			public void onHideCustomView()
			{
				dub.debug("setWebChromeClient  onHideCustomView", "0");
			}

		});

		// Page scripts reach pooelWebKitJSI as window.AndroidJSI; this needs JavaScript enabled,
		// which was set above.
		this.WebV.addJavascriptInterface(new pooelWebKitJSI(this.WebV, this), "AndroidJSI");

	}

	public void runJavascript(String scripted){
		// The script is appended unescaped to a javascript: URL and runs in the current page.
		this.WebV.loadUrl("javascript:"+scripted);
	}

	public String getModelHtml(String modelname){
		// Reads the asset "<modelname>.html" and fills __userInterfaceIdiom with CSS class names.
		// For example, "home" on a phone receives "iphone android q_phone".
		String result=fileUtil.loadAssetTextAsString(modelname+".html");

        if(pooelAppUtility.isTablet(this.m_context)){
            result=pooelStringUtility.replaceKey("__userInterfaceIdiom", "ipad android q_tablet", result);
        }else{
            result=pooelStringUtility.replaceKey("__userInterfaceIdiom", "iphone android q_phone", result);
        }

		return result;
	}

	public String getModelJs(String modelname){
		return fileUtil.loadAssetTextAsString(modelname+".js");
	}

	public String getModelCss(String modelname){
		return fileUtil.loadAssetTextAsString(modelname+".css");
	}

	public String getModelHtml(String maintmp,String applydata){
		// Builds a page: __style gets the asset android.css ("" when missing), and __js_script
		// gets the template named by applydata, with the same idiom substitution.
		String main = getModelHtml(maintmp);
		String apply = getModelHtml(applydata);
		String cssmodelandroid = getModelCss("android");
		if(cssmodelandroid == null) cssmodelandroid = "";

		main = pooelStringUtility.replaceKey("__style", cssmodelandroid, main);
		main = pooelStringUtility.replaceKey("__js_script", apply, main);
		return pooelStringUtility.replaceKey("__js_script", "", main);
	}

	public String getModelHtml(String maintmp,String[] applyarray){
		String main = getModelHtml(maintmp);
		String apply = "";

		String cssmodelandroid = getModelCss("android");

		if(cssmodelandroid == null) cssmodelandroid = "";
		main = pooelStringUtility.replaceKey("__style", cssmodelandroid, main);

		// Inserts the templates in array order; for example, {"a","b"} inserts a.html followed by
		// b.html, and an empty array inserts "".
		for(int i=0; i<applyarray.length; i++){
			apply = apply + getModelHtml(applyarray[i]);
		}
		main = pooelStringUtility.replaceKey("__js_script", apply, main);
		return pooelStringUtility.replaceKey("__js_script", "", main);
	}
	public void switchAction(String cmd, String objid){

		console.debug("switchAction ", "switchAction("+cmd+","+objid+")");
	}

	/////// pooel UTILITY /////

	public pooelStringUtility strUtil = new pooelStringUtility();
	public pooelFileUtility fileUtil = null;
	public pooelDubugUtility console = new pooelDubugUtility();
	public pooelViewUtility viewUtil = null;

	public void switchActionArray(String[] cmd){
		console.debug("switchActionArray ", "switchActionArray("+cmd.toString()+")");
	}

	/////// WEBVIEW LOADER DATA ///////
	public String URL_STATIC = "file:///android_asset/indexasset.html";
	// Same as loadStringHtml. The base URL makes relative links in the HTML resolve inside the
	// assets folder.
	public void loadHtmlData(String data){

		this._TEMP_HTML_LOAD = data;

		this.WebV.setBackgroundColor(Color.TRANSPARENT);

		this.WebV.loadDataWithBaseURL(URL_STATIC, data, "text/html", "utf-8", null);
	}
	public void loadStringHtml(String data){

		this._TEMP_HTML_LOAD = data;

		this.WebV.setBackgroundColor(Color.TRANSPARENT);
		this.WebV.loadDataWithBaseURL(URL_STATIC, data, "text/html", "utf-8", null);

	}
	public void loadHtmlUrl(String url){
		console.debug("loadHtmlUrl ", url);
		this.WebV.loadUrl(url);
	}

	public void loadHtmlUrlPost(String url, String postval){
		console.debug("loadHtmlUrl ", url);
		this.WebV.loadUrl(url);
	}

	public void loadHtmlAsset(String asseturl){
		String url = "file:///android_asset/"+asseturl;
		console.debug("loadHtmlAsset ", asseturl);
		this.WebV.loadUrl(url);
	}

	public void setEnabledWb(boolean en){
		// The client disables the view when a resource starts loading and enables it again after
		// the page finishes.
		this.WebV.setEnabled(en);
	}

	/////// ACTION /////

	public void onStartLoad(){
		console.debug("onStartLoad ", "");
	}
	public void onEndLoad(){
		console.debug("onEndLoad ", "");
	}
	public void onErrorLoad(int errorCod, String description, String failingUrl){
		console.debug("onErrorLoad ", "");
		// Reloads the kept HTML string, which is an empty page if no string was loaded yet.
		this.loadStringHtml(this._TEMP_HTML_LOAD);
	}
	public void onLoadResource(){
		console.debug("onLoadResource ", "");

	}
	public boolean onRequestOut(String url){
		// pooelWebViewUtility ignores this return value and decides the navigation itself.
		console.debug("onRequestOut ", url);
		return true;
	}
	public boolean onRequestLocalHost(String url){
		console.debug("onRequestLocalHost ", url);
		return true;
	}

	// Runs on the client's Handler 300 ms after the bridge URL was seen.
	public boolean onRequestCallObjectiveC(String url){
		console.debug("onRequestCallObjectiveC ", url);
		detectAndPerformSelectorFromJavascript(url);
		return true;
	}

	public boolean detectAndPerformSelectorFromJavascript(String url){
		console.debug("this.WebV.getUrl() ", this.WebV.getUrl());


		// For example, "call-obj-c:alertObjC(Hi%20there)" gives "alertObjC(Hi%20there)". Splitting
		// on "(" gives a name and a remainder; a URL with no "(" calls nothing.
		String seletorFunc = url.replace(SCHEMA_CALL_OBJ_C+":", "");
		console.debug("detectAndPerformSelectorFromJavascript ","seletorFunc "+seletorFunc);
		String[] sepFunctionParam = seletorFunc.split("\\(");

		console.debug("detectAndPerformSelectorFromJavascript ","sepFunctionParam "+sepFunctionParam);
		if((sepFunctionParam != null) && (sepFunctionParam.length > 1)){
			String selectorStr = sepFunctionParam[0];
			String paramsClear = sepFunctionParam[1];

			console.debug("detectAndPerformSelectorFromJavascript ","paramsClear "+paramsClear);


			// Rebuilt by removing "name(" from the whole string so that parentheses inside the
			// argument are kept. The last character, the closing ")", is then dropped, and the
			// rest is URL-decoded, giving "Hi there".
			paramsClear = seletorFunc.replace(sepFunctionParam[0]+"(", "");
			paramsClear = paramsClear.substring(0, paramsClear.length()-1);

			paramsClear=pooelStringUtility.stringByDecodingURLFormat(paramsClear);

			// "name(arg)" calls the method "name" of SELECTORS_CALL_OBJ_C with the decoded argument
			if (!Arrays.asList(SELECTORS_CALL_OBJ_C).contains(selectorStr)) return true;
			try {
				// Only public methods that take one String can be found; lookup or invocation
				// failures are caught and printed.
				Method method = pooelWebViewKit.class.getMethod(selectorStr, String.class);
				method.invoke(this, paramsClear);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return true;
	}

	public void onCallMethodUrl(String url, String data){
		console.debug("onCallMethodUrl ", url+" || "+data);
	}



	/////// CLICK ... ///////

	public void onClickWebView(String cmds){
		// The argument is already URL-decoded. Three or more comma parts go to switchActionArray,
		// and exactly two go to switchAction(cmd, objid), as "open,42" gives
		// switchAction("open","42"). A single part does nothing.
		String[] seppar = cmds.split(",");
		if(seppar.length > 2){
			console.debug("webViewClicked ", "webViewClicked "+cmds);
			switchActionArray(seppar);
		} else if(seppar.length > 1) {
			String objid = seppar[1];
			String cmd = seppar[0];
			console.debug("webViewClicked ", "webViewClicked "+cmd+","+objid);
			switchAction(cmd, objid);
		}
	}

	/////// WebView page ///////

	public void openWebViewPageObjC(String urltarget) {

	}

	public void alertObjC(String diagmess) {
		// "Title,Body" shows a dialog titled Title with text Body, and a single part is titled
		// "MESSAGE". Each part is URL-decoded a second time. Three or more parts show nothing. The
		// context must be an Activity.
		String[] seppar = diagmess.split(",");
		if(seppar.length == 2){
			console.debug("alertObjC ", "alertObjC "+diagmess);
			String objid = seppar[1];
			String cmd = seppar[0];
			viewUtil.addAlertDialog((Activity)this.m_context, URLDecoder.decode(cmd), URLDecoder.decode(objid));
		} else if(seppar.length == 1){
			viewUtil.addAlertDialog((Activity)this.m_context, "MESSAGE", URLDecoder.decode(diagmess));
		}
	}

	// Changed only when datePickerDialog gets two parts; otherwise it keeps the previous value,
	// and datePickerOnDateSet reports it with the chosen date.
	public String referenceDatePicker = null;
	public void datePickerDialog(String querydate){

		// "birth,2020-03-15" stores "birth" and opens on 15 March 2020. Without two parts, the
		// dialog opens on today's date. A malformed date makes parseInt or the index throw, and
		// this is not caught.
		String[] seppar = querydate.split(",");
		String dateinit = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		if(seppar.length == 2){
			console.debug("datePickerDialog ", " "+querydate);
			dateinit = seppar[1];
			this.referenceDatePicker = seppar[0];
		}

		String[] sepe = dateinit.split("-");

		DatePickerDialog dp = new DatePickerDialog(this.m_context, new DatePickerDialog.OnDateSetListener() {


			public void onDateSet(DatePicker dpi, int year, int monthOfYear,
					int dayOfMonth) {
				// DatePicker months are zero-based, so year 2020, month index 2 and day 5 become
				// "2020-03-05".
				int m = monthOfYear+1;

				String mnth = m < 10 ? ("0" + m) : (m+"");
				String dy = dayOfMonth < 10 ? ("0" + dayOfMonth) :
							(dayOfMonth+"");
				String dateCom = (year+"")+"-"+mnth+"-"+dy;
				datePickerOnDateSet(dateCom);
			}
		}, Integer.parseInt(sepe[0]), Integer.parseInt(sepe[1])-1, Integer.parseInt(sepe[2]));

		dp.setCancelable(false);
		dp.setCanceledOnTouchOutside(false);
		dp.show();

	}

	public void datePickerOnDateSet(String dateSelect){
		console.debug("datePickerOnDateSet ", this.referenceDatePicker+" "+dateSelect);
	}

}
