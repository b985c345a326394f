/*
 * A WebViewClient that forwards page events to a pooelWebViewKit. shouldOverrideUrlLoading always
 * returns true, so the WebView follows no link navigation itself; the URL only decides which kit
 * hook is told. "call-obj-c" URLs are passed to the kit 300 ms later. onLoadResource shows the
 * kit's dialog and disables the view, and onPageFinished undoes this after a delay.
 */
package evriLia;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.InputEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class pooelWebViewUtility extends WebViewClient{

    /**
     * Must match the prefix in pooelWebViewKit for bridge calls to be recognised.
     */
    private String SCHEMA_CALL_OBJ_C = "call-obj-c";

    private pooelWebViewKit webKit;
    private Context m_context;
    private pooelViewUtility viewUtil;
    private pooelDubugUtility console;
    private ProgressDialog progressDialog;

    public pooelWebViewUtility(Context context) {
        m_context = context;
        // Without a kit, onRequestOut and onRequestCallObjectiveC forward nothing.
        webKit = null;
        viewUtil = new pooelViewUtility();
        console = new pooelDubugUtility();
    }
    public pooelWebViewUtility(Context context, pooelWebViewKit webKit) {
        m_context = context;
        this.webKit = webKit;
        viewUtil = new pooelViewUtility();
        console = new pooelDubugUtility();
    }

    private String urlSchemaPrivate(String url){
        console.debug("shouldOverrideUrlLoading ", url);
        // Returns the text before the first colon, so "call-obj-c:x(y)" gives "call-obj-c"; a URL
        // without a colon is returned whole.
        return url.split(":")[0];
    }

    public void onScaleChanged (WebView view, float old, float newScale){
        console.debug("NoScaleWebViewClient", "Scale changed: "+old+" => "+newScale);
        // Sets the initial scale back to the previous factor as a percentage; for example, old 1.5
        // becomes 150.
        int oldScaleRefr = Math.round(old * 100);
        view.setInitialScale(oldScaleRefr);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url){
        boolean result = true;

        boolean urlschemaObjC = false;

        console.debug("shouldOverrideUrlLoading ", url);
        String[] urldict = url.split(":");
        String urlschema = urldict[0];


        // The prefix is detected anywhere in the URL, so an http URL that contains "call-obj-c:"
        // still takes the call branch below.
        String schemaObjCStr = url.replace(SCHEMA_CALL_OBJ_C+":", "");


        if(schemaObjCStr.equals(url)){
            // NOT OBJ-C
        } else {
            urlschemaObjC = true;
        }

        if(urlschema != null){
            if((urlschema.equals("http") || urlschema.equals("https")) && !urlschemaObjC){
                result = onRequestOut(url);
            } else if(urlschema.equals("file") && !urlschemaObjC){
                result = onRequestOut(url);
            } else if(urlschema.equals(SCHEMA_CALL_OBJ_C) || urlschemaObjC){
                result = onRequestCallObjectiveC(url);
            }
        }

        return result;
    }

    @SuppressLint("Override")
    public void onUnhandledInputEvent(WebView view, InputEvent event){
        console.debug("InputEvent ", ""+event);
    }

    public boolean onRequestOut(String url){

        if(this.webKit != null){
            this.webKit.onRequestOut(url);
        }
        return true;
    }

    public boolean onRequestCallObjectiveC(final String url){

        console.debug("onRequestCallObjectiveC PRE ", ""+url);

        if(this.webKit != null){

            // The Handler is created on the calling thread; navigation returns at once while the
            // call runs 300 ms later.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    webKit.onRequestCallObjectiveC(url);
                }
            }, 300);

        }
        console.debug("onRequestCallObjectiveC POST ", ""+url);
        return true;
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url){

        console.debug("shouldInterceptRequest ( "+urlSchemaPrivate(url)+"="+SCHEMA_CALL_OBJ_C+" )",  url);

        // Bridge URLs are only logged here, and any other URL goes to the default implementation.
        if(urlSchemaPrivate(url).equals(SCHEMA_CALL_OBJ_C)){
            console.debug("onLoadResource stopLoading", "");
            return null;
        } else {
            return super.shouldInterceptRequest(view, url);
        }

    }

    public void onLoadResource(WebView view, String url){

        console.debug("onLoadResource ", "");

        // A bridge URL stops the current load so it is not fetched. Any other resource shows the
        // dialog and disables the view until onPageFinished.
        if(urlSchemaPrivate(url).equals(SCHEMA_CALL_OBJ_C)){
            console.debug("onLoadResource stopLoading", ""+urlSchemaPrivate(url));
            webKit.WebV.stopLoading();
        } else {
            this.webKit.loadStartLoading();
            this.webKit.setEnabledWb(false);
            this.webKit.onLoadResource();
        }

    }

    public void onPageStarted (WebView view, String url, Bitmap favicon){
        console.debug("onPageStarted ", "");
        this.webKit.onStartLoad();
    }

    public void onPageFinished(WebView view, String url){
        console.debug("onPageFinished ", "");
        this.webKit.onEndLoad();

        // Waits 300 ms; loadStopLoading then waits a further 500 ms before showing the view.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                webKit.loadStopLoading();
                webKit.setEnabledWb(true);

            }
        }, 300);

    }

    public void onReceivedError(WebView view, int errorCod, String description, String failingUrl){
        console.debug("onReceivedError ["+errorCod+"]", description);
        // The kit reacts by reloading the last HTML string it loaded.
        this.webKit.onErrorLoad(errorCod, description, failingUrl);

    }
}
