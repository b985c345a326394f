package evriLia;

import android.webkit.WebView;

/**
 * The object that pages reach as "AndroidJSI"; they talk to the app through call-obj-c links.
 */
public class pooelWebKitJSI {

	WebView webView;
	pooelWebViewKit webKit;

	/**
	 * Keeps the web view and kit that the page's calls act on.
	 */
	public pooelWebKitJSI(WebView wb, pooelWebViewKit kit) {
		webView = wb;
		webKit = kit;
	}

}
