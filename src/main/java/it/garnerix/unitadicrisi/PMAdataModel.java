/*
 * Sends HTTP requests to web services configured by PMAdefineModel and hands each outcome, as a
 * parsed map, to a callback method chosen by name. requestWebS turns a parameter map into a query
 * string. requestWebService checks connectivity and required fields, builds the URL and headers,
 * and calls getRequestWithParam, which runs a synchronous GET, PUT or POST with Apache HttpClient.
 * Server bodies and synthesized XML error responses both go to parseResponceString, which converts
 * them to a map and calls actionCallBack by reflection on objectRef or else controller.
 * responceFromDict and resultFromDict then read the response and results sections of that map.
 */
package it.garnerix.unitadicrisi;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import evriLia.pooelConnectionUtility;
import evriLia.pooelDubugUtility;
import evriLia.pooelFileUtility;
import evriLia.pooelJsOnUtils;
import evriLia.pooelStringUtility;

public class PMAdataModel 
{
	/**
	 * Debug logger used for the verbose request and response traces below.
	 */
	pooelDubugUtility dub  =new pooelDubugUtility();


	/**
	 * Receives callbacks only when objectRef is null, and is the context handed to the connection
	 * check.
	 */
	public Context controller;
	/**
	 * Callback target that takes precedence over controller in actionCallBack.
	 */
	Object objectRef;
	
	int TIMEOUT_URL_REQUEST_ws=20;
	
	/**
	 * When true, results are logged before parsing, and POSTs to host 1 outside production also
	 * get _DEBUG_str appended to the URL.
	 */
	boolean _DEBUG_ws=false;
	String _DEBUG_str="&d=true";
	/**
	 * Appended to every POST URL outside production.
	 */
	String _POST_ws="&m=POST";
	
	
	/**
	 * Compared against the method name PMAdefineModel returns for a request type.
	 */
	public static final String  METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String   METHOD_PUT = "PUT";

	//create instance  of class
	public PMAdataModel(Context contr)
	{
		controller = contr;
		objectRef=null;
	}

	public PMAdataModel(Object obj){
		controller = null;
		objectRef=obj;		
	}
	public PMAdataModel(Object obj,Context contr){
		controller = contr;
		objectRef=obj;		
	}

	/**
	 * Asks the connection utility built on controller; when this is false, requestWebService sends
	 * nothing and reports code 9999 instead.
	 */
	public boolean  connected()
	{
		pooelConnectionUtility conU=new pooelConnectionUtility(controller);
		if(conU != null) return  conU.isConnected();
		else return true;
	}
	
	/**
	 * Builds the query suffix; an empty or null map gives "". For example, {a=1, b=2} gives
	 * "?a=1&b=2" in production or for other hosts, and "|a:1;b:2" for host 1 outside production,
	 * in the map's iteration order. type is only logged.
	 */
	public String  paramForRequest(String  type, int host, Map<String,Object> di)
	{
		dub.debug("paramForRequest :", "type:"+type+" host: "+host+" Map: "+di);
		String param="";
		int c=0; 

		if(di != null)
		{
			for (Map.Entry<String,Object> item : di.entrySet())
			{
				String sep;
				if (c==0)
				{
					sep="?";
				} else  
				{
					sep="&";
				}
				String equa="=";
				// outside production, host 1 uses "|key:value;key:value" parameters
				if(host==1 && !PMAdefineModel._PROD_HOST_is){
					if (c==0)
					{
						sep="|";
					} else  
					{
						sep=";";
					}
					equa =":";
				}
				// di.get(key) reads the same value as item.getValue().
				String paramtoadd=sep+ item.getKey() + equa + di.get(item.getKey())  ;

				if(host==1 && !PMAdefineModel._PROD_HOST_is){
					// Each piece is encoded on its own, separator included, so the whole string is
					// never encoded twice.
					paramtoadd=pooelStringUtility.stringByEncodingURLFormat(paramtoadd);
				}
				param=param+paramtoadd;
				c=c+1;
			}
		}
		return param;
	}


	/**
	 * Entry point for callers holding a parameter map: it formats the map, then sends as
	 * requestWebService does.
	 */
	public void requestWebS (String type, int host, Map<String,Object> param, Map<String,Object> postData,String sel )
	{
		String paramREq = paramForRequest( type,  host, param);
		requestWebService(type, host, paramREq, postData, sel );
	}
	
	public void requestWebService (String type,  int host, String param, Map<String,Object> postData,String sel  )
	{

		if(this.connected())
		{
			// An empty string means all required fields are present; any other text becomes the
			// reason of a code 111 response and no request is made.
			String strAlert= PMAserviceMethod.preCheckRequiredField(type, postData, host);
			boolean isRequestOk = strAlert.equals("") ;
			if(!isRequestOk)
			{
				String responceConnection  ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
						"<methodResponse><methodName>service.requiredFields</methodName>"+
						"<response><code>111</code><reason>"+strAlert+"</reason></response></methodResponse >";
				parseResponceString(responceConnection,sel);
			}
			else
			{
				String method= PMAdefineModel.getMethodRequestFor(type, host);
				// URL is hosting + path + param + optional "&m=POST" + optional debug flag.
				// Example: a POST to host 1 outside production with _DEBUG_ws true ends with
				// param, then "&m=POST&d=true".
				String urlLocation= PMAdefineModel.getHostingFor(host) + PMAdefineModel.getUrlRequestFor(type, host) + param + ( method.equals(METHOD_POST)&& !PMAdefineModel._PROD_HOST_is ? _POST_ws :"") + (( _DEBUG_ws&& method.equals(METHOD_POST)&&host==1&& !PMAdefineModel._PROD_HOST_is) ? _DEBUG_str:"");

				Map<String, String> headerdata = null;
				// Only production requests carry the Authorization header; elsewhere headers stay
				// null.
				if(PMAdefineModel._PROD_HOST_is)
				{
					 headerdata = new HashMap<String,String>();
					headerdata.put("Authorization",PMAdefineModel._PROD_AUTH);
				}

				if(method.equals(METHOD_GET)|| method.equals(METHOD_PUT))
				{
					// Parameters are already in the URL, so no parameter map is passed.
					this.getRequestWithParam(urlLocation, sel,null,method,headerdata);
					dub.debug("NSHTTPURLResponse to url : ", urlLocation+" ");
				}
				else if (method.equals(METHOD_POST))
				{
					// The body is serialized by PMAdefineModel and stored under the key "body",
					// which getRequestWithParam sends raw in production or as a form field
					// otherwise.
					String postdataStr= PMAdefineModel.getModelRequestFor(type, postData);
					Map<String,String> postdata = new HashMap<String, String>();
					postdata.put("body",postdataStr);
					dub.debug("NSHTTPURLResponse to url :", urlLocation + " andpost: "+ postdataStr);
					this.getRequestWithParam(urlLocation, sel, postdata ,method,headerdata);
				}
			}
		}
		else
		{
			// Offline path: a code 9999 response goes to the callback without touching the
			// network.
			String responceConnection  ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
					"        <methodResponse>"+
					"        <methodName>service.connectionUtility</methodName>"+
					"        <response>"+
					"        <code>9999</code>"+
					"        <reason>No Internet Connection!</reason>"+
					"        </response>"+
					"        </methodResponse >";
			parseResponceString(responceConnection,sel);
		}
	}

	/**
	 * Performs the request on the calling thread and delivers the outcome through onResultSuccess,
	 * onSettingError or onResultError; a null met means GET. A new client is built per call and
	 * shut down in finally.
	 */
	public void getRequestWithParam (String u,String sel, Map<String,String> param ,String met,Map<String,String> headers)
	{
		String method;
		if(met==null) method=METHOD_GET;
		else method =met;

		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse response=null;
		// only keys are logged: values may hold credentials
		String debParam;
		if(param != null)  debParam=param.keySet().toString();
		else debParam="NULL";
		String debHeaders;
		if(headers != null)  debHeaders=headers.keySet().toString();
		else debHeaders="NULL";


		Log.d("pooelRequestUtility ", "getRequestWithParam \n Url: "+ u + " \n Method: "+ method + " \n Post: "+ debParam + " \n headers: "+ debHeaders);

		try 
		{
			if(method.equals(METHOD_POST))
			{
					HttpPost httppost = new HttpPost(u);
					// For POST, param must not be null, since its size and entries are read here.
					int postSize =  param.size();
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(postSize);

					for (Map.Entry<String,String> entry : param.entrySet()) {
						// getKey Method of HashMap access a key of map
						String key = entry.getKey();
						// getValue method returns corresponding key's value
						String value = entry.getValue();

						nameValuePairs.add(new BasicNameValuePair(key, value));
					}
				// In production only the "body" value is sent, as an ISO-8859-1 string entity, and
				// other keys are ignored; with no body key no entity is set. Outside production
				// every pair is form-url-encoded.
				if (PMAdefineModel._PROD_HOST_is ) {
						if (param.get("body") != null) {

							String contents=  param.get("body") +"";

							StringEntity se = new StringEntity(contents,"ISO-8859-1") ;
							httppost.setEntity(se);

							// Only the body length is logged.
							Log.e("PMAdataModel httppost contents",contents.length()+"");
						}
					} else {
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					}


					if(headers != null)
					{
						for (Map.Entry<String,String> entry : headers.entrySet()) {
							// getKey Method of HashMap access a key of map
							String key = entry.getKey();
							// getValue method returns corresponding key's value
							String value = entry.getValue();
							httppost.setHeader(key, value);
						}
					}
					response = httpclient.execute(httppost);

			}
			else if(method.equals(METHOD_GET)|| method.equals(METHOD_PUT))
			{
				// For GET and PUT, any map entries are appended unencoded as "?k=v&k2=v2"; from
				// requestWebService the map is null, so the URL is unchanged.
				String paramInUrl="";
				String sep="?";
				String eq="=";
				if(param != null)
				{
					for (Map.Entry<String,String> entry : param.entrySet())
					{
						String key = entry.getKey();
						String value = entry.getValue();
						paramInUrl=paramInUrl+ sep+ key+eq+value;

						sep="&";
					}
					u=u+paramInUrl;
				}
				if(method.equals(METHOD_PUT))
				{
					HttpPut httpput = new HttpPut(u);
					if(headers != null)
					{
						for (Map.Entry<String,String> entry : headers.entrySet()) {
							// getKey Method of HashMap access a key of map
							String key = entry.getKey();
							// getValue method returns corresponding key's value
							String value = entry.getValue();

							httpput.setHeader(key, value);
						}
					}
					response = httpclient.execute(httpput);
				}
				else
				{
					HttpGet httpget = new HttpGet(u);

					if(headers != null)
					{
						for (Map.Entry<String,String> entry : headers.entrySet()) {
							// getKey Method of HashMap access a key of map
							String key = entry.getKey();
							// getValue method returns corresponding key's value
							String value = entry.getValue();

							httpget.setHeader(key, value);
						}
					}
					response = httpclient.execute(httpget);
				}
			}

			// response stays null only when met is none of GET, PUT or POST, which is reported as
			// a 403 setting error.
			if(response != null)
			{
				// get contents from the InputStream
				InputStream is = response.getEntity().getContent();
				// Status and body are passed on together, even for non-200 statuses.
				int codeStatus = response.getStatusLine().getStatusCode();
				String  result  =  pooelFileUtility.convertStreamToString(is);
				this.onResultSuccess(result,codeStatus,sel);
			}
			else
			{
				Log.e("PMAdataModel","Error Request settings");
				onSettingError("Error Request settings",HttpStatus.SC_FORBIDDEN, sel);
			}
		} catch (ClientProtocolException e) {
			Log.e("PMAdataModel",e.toString());
			onResultError(e.toString(),HttpStatus.SC_INTERNAL_SERVER_ERROR,sel);
		} catch (IOException e) {
			Log.e("PMAdataModel",e.toString());
			onResultError(e.toString(),HttpStatus.SC_INTERNAL_SERVER_ERROR,sel);
		} finally {
			// Runs after the callback has returned, because the callbacks are invoked inside the
			// try block.
			httpclient.getConnectionManager().shutdown();
		}

	}
	
	/**
	 * A non-200 status with an empty or null body is replaced by a synthesized response. For
	 * example, 404 with "" gives code 404 and the localized reason for 404. Any body is otherwise
	 * parsed as is, whatever the status.
	 */
	public void onResultSuccess( String  result, int codeStatus, String sel)
	{
		if(_DEBUG_ws) dub.debug("UrlRequest responsePREDEBUG  : % ", result);

		if (codeStatus != HttpStatus.SC_OK)
		{
			if(result==null || result.equals("") )
			{
				String responceConnection  ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
						"<methodResponse><methodName>server.error.code</methodName>"+
						"        <response><code>"+codeStatus+"</code><reason>"+PMAserviceMethod.localizedErrorServer(codeStatus)+"</reason></response></methodResponse >";

				parseResponceString(responceConnection,sel);
			}
			else
			{
				// error status with a body: the body is parsed as is
				parseResponceString(result,sel);
			}
		}
		else
		{
			parseResponceString(result,sel);
		}


	}

	/**
	 * The reason comes from PMAserviceMethod.localizedErrorServer for codeStatus, not from the
	 * error text.
	 */
	public void onSettingError(String error,int codeStatus,String sel)
	{
		String responceConnection  ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
				"<methodResponse><methodName>server.error.code</methodName>"+
				"        <response><code>"+codeStatus+"</code><reason>"+PMAserviceMethod.localizedErrorServer(codeStatus)+"</reason></response></methodResponse >";

		parseResponceString(responceConnection,sel);
	}
	
	/**
	 * Same synthesized shape as onSettingError, with its reason also taken from the status code.
	 */
	public void onResultError(String error,int codeStatus,String sel)
	{
		String responceConnection  ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+
							"<methodResponse><methodName>server.error.code</methodName>"+
							"        <response><code>"+codeStatus+"</code><reason>"+PMAserviceMethod.localizedErrorServer(codeStatus)+"</reason></response></methodResponse >";

		parseResponceString(responceConnection,sel);
	}
	
	public String replaceSpecialsChar( String str)
	{
		return str;
	}
	/**
	 * Returns a canned XML response for five known type strings; any other type returns res
	 * unchanged.
	 */
	public String debugModeResult( String type,String res)
	{
		if(type.equals("d.getDatiViaggiatore"))
		{
			res="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<methodResponse>" +
					"<methodName>dovemondo.getDatiViaggiatore</methodName>" +
					"<response><code>0</code><reason></reason></response><results>" +
					"<idUtente>33</idUtente>" +
					"<username>mario</username>" +

					"<password>1234</password>" +
					"<nome>Mario</nome>" +
					"<cognome>Rossi</cognome>" +

					"<dataNascita>1900-01-01</dataNascita>" +
					"<luogoNascita>Roma</luogoNascita>" +
					"<idProvinciaNascita>33</idProvinciaNascita>" +

					"<idStatoNascita>313</idStatoNascita>" +
					"<indirizzoResidenza>via veneto</indirizzoResidenza>" +
					"<civicoResidenza>33</civicoResidenza>" +

					"<comuneResidenza>Roma</comuneResidenza>" +
					"<idProvinciaResidenza>33</idProvinciaResidenza>" +
					"<capResidenza>00100</capResidenza>" +

					"<email>emailemail.it</email>" +
					"<cellulareItaliano>3330000000</cellulareItaliano>" +
					"<cellulareEstero>3331111111</cellulareEstero>" +
					"<telefonoFisso>060000000</telefonoFisso>" +
					"</results>" +
					"</methodResponse>";
		}
		else if(type.equals("d.registraViaggiatore"))
		{
			res="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<methodResponse>" +
					"<methodName>dovemondo.registraViaggiatore</methodName>" +
					"<response>" +
					"        <code>0</code>" +
					"<reason>null</reason></response></methodResponse>";
		}
		else if(type.equals("d.registraViaggio"))
		{
			res="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<methodResponse>" +
					"<methodName>dovemondo.registraViaggio</methodName>" +
					"<response>" +
					"        <code>0</code>" +
					"<reason>null</reason></response></methodResponse>";
		}
		else if(type.equals("d.aggiornaViaggiatore") )
		{
			res="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<methodResponse>" +
					"<methodName>dovemondo.registraViaggiatore</methodName>" +
					"        <response>" +
					"<code>0</code>" +
					"<reason>null</reason></response></methodResponse>";
		}
		else if(type.equals("d.aggiornaViaggio"))
		{
			res="<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
					"<methodResponse>" +
					"<methodName>dovemondo.registraViaggio</methodName>" +
					"        <response>" +
					"        <code>0</code>" +
					"<reason>null</reason></response></methodResponse>";
		}
		return res;
	}
	
	/**
	 * A null or empty response yields a null map, and the callback is still invoked with it; a
	 * non-empty string that fails to convert is logged and also passed on as null.
	 */
	public void parseResponceString( String responce,String sel)
	{
		
		if(responce!=null)
		{
			dub.debug("UrlRequest response :  ", responce);
		}

		Map<String,Object> map =null;

		if(responce == null || responce.equals(""))
		{
			map= null;
		}
		else
		{
			map = this.xmlToDictionary(responce);
		}
		
		if (map==null && responce!=null && !responce.equals("") ) 
		{
			dub.debug("parseResponceString error : % ", "");
		}


		actionCallBack(sel,map);
	}
	
	 
	 
	/**
	 * Delegates non-null text to the XML-to-map utility; null yields an empty map.
	 */
	private Map<String,Object> xmlToDictionary(String Responce)
	{
		Map<String,Object> result=null;
		
		if(Responce != null)
		{
			 result=pooelJsOnUtils.xmlToMap(Responce);
		}
		else result = new HashMap<String, Object>();
		
		return result;
	}

	/**
	 * Returns the methodResponse.response map, or a default with code "9999" and reason "Server
	 * error" when the input is null or lacks that path.
	 */
	public Map<String,Object>  responceFromDict( Map<String,Object> di)
	{
		Map<String,Object> responcemethodRes = new HashMap<String,Object> ();

		if(di != null &&  di.get("methodResponse")!=null && (di.get("methodResponse") instanceof Map) &&  ((Map<String,Object>)di.get("methodResponse")).get("response") != null )
		{
			responcemethodRes=(Map<String, Object>) ((Map<String,Object>)di.get("methodResponse")).get("response");
		}
		else
		{
			responcemethodRes = new HashMap<String, Object>() {{ put("code","9999"); put("reason", "Server error");}};
		}

		return responcemethodRes;
	}


	/**
	 * Returns the methodResponse.results map, or an empty map; the result is never null.
	 */
	public Map<String,Object>  resultFromDict( Map<String,Object> di)
	{

		Map<String,Object> resultValue;
		if(di != null)
		{
			if(di != null &&  di.get("methodResponse")!=null && (di.get("methodResponse") instanceof Map) &&  ((Map<String,Object>)di.get("methodResponse")).get("results") != null )
			{

				resultValue= (Map<String, Object>)((Map<String,Object>)di.get("methodResponse")).get("results");


			}
			else
			{
				//no results
				resultValue= new HashMap<String,Object>();
			}
		}
		else
		{
			//no results
			resultValue= new HashMap<String,Object>();
		}
		return resultValue;
	}

	// calls the method named sel, taking a Map, on objectRef or else on controller
	public void actionCallBack(String sel,Map<String,Object> res)
	{
		if( objectRef != null )
		{
			Method meth ;
			try
			{
				// getMethod finds only a public method, inherited or declared, whose single
				// parameter type is exactly Map. A missing method or an exception thrown by the
				// callback is printed and swallowed; with both targets null nothing is called.
				meth =objectRef.getClass().getMethod(sel,Map.class);
				meth.invoke(objectRef,res);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
		}

		else if( objectRef == null && controller != null)
		{
			Method meth ;
			try 
			{
				meth = controller.getClass().getMethod(sel,Map.class);
				meth.invoke(controller,res);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			} 
		}
	}
	 
}
