/*
 * Downloads one URL to a local file path on a background thread and reports the percent done to an
 * optional notification and to overridable hook methods. The caller sets tickerStr and
 * cont_titleStr and then executes the task. onPreExecute shows the notification and calls
 * willPostExecute, and doInBackground calls whenPostExecute and streams the data. Each new percent
 * reaches whenUpdateExecute, and success ends in didPostExecute and didPostExecuteId.
 * progressCount holds the last percent shown and goes back to 0 at start, at finish and on
 * cancellation.
 */
package evriLia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class pooelDownloadUtility extends AsyncTask<Integer, Integer, Void> {

	Context context;
	Activity act;
	int idDownload;

	Boolean hideNotice = false;
	
	int progressCount = 0;
	/**
	 * Created only when notices are shown; every use checks hideNotice first.
	 */
	private pooelNotificationUtility mNotificationHelper;
	
	/**
	 * Read in onPreExecute, so it must be set before execute.
	 */
	public String tickerStr = "";
	public String cont_titleStr = "";
	public String urlDownload = "";
	public String urlDestination = "";

	pooelViewUtility viewUtil;
	
	SharedPreferences settings;
	SharedPreferences.Editor editor;

	public pooelDownloadUtility(Context context, Activity act, String uDow, String uDest, Boolean hideNot, int idDo  ) {
		
		this.context = context;
		this.urlDownload = uDow;
		this.urlDestination = uDest;
		this.act = act;
		progressCount = 0;
		this.idDownload = idDo;
		hideNotice = hideNot;
		if (!hideNotice) {
			this.mNotificationHelper = new pooelNotificationUtility(context);
		}
	}

	@Override
	protected void onPreExecute()
	{
		
		progressCount = 0;
		
		if (!hideNotice) mNotificationHelper.createNotification(tickerStr, cont_titleStr);
		
		willPostExecute();
	  	
	}
	
	@SuppressLint("NewApi")
	@Override
	protected Void doInBackground(Integer... args) 
	{
		
		// Runs on the background thread, unlike willPostExecute.
		whenPostExecute();
		
		publishProgress(0);
	    
	    // Relaxes the thread policy for this worker thread on SDK levels above Gingerbread.
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	      StrictMode.setThreadPolicy(policy);
	    }

		try
		{	
		    
		    // this will be useful to display download percentage
		    // might be -1: server did not report the length
		    
			URL url = new URL(urlDownload);
		
			URLConnection conexion = url.openConnection();
	        conexion.connect();
	        
	     // descargar el archivo
	        int lenghtOfFile = conexion.getContentLength();
	        Log.d("ANDRO_ASYNC", "Lenght of file: (" + urlDownload + ")" + lenghtOfFile);
	        try (InputStream input = new BufferedInputStream(url.openStream());
	        OutputStream output = new FileOutputStream(urlDestination)) {

		    byte data[] = new byte[1024];

		    long total = 0;
		    
		    int count = 0;
		    while ((count = input.read(data)) != -1) {
		        total += count;
		        
		        if (lenghtOfFile > 0) {
		            // Computed as a long before narrowing, so large files do not overflow: 512 of
		            // 2048 bytes gives 51200/2048 = 25.
		            int prog = (int) (total * 100 / lenghtOfFile);
		            publishProgress(prog);
		        }
		        output.write(data, 0, count);
		    }
	        
		    output.flush();
	
	        }
		  
		// a failed download is cancelled, so onCancelled runs instead of onPostExecute
		}catch (Exception e) { cancel(false); }
		return null;
	}

	public int getCountHere() {

		return this.progressCount;
	}
	
	@Override
	protected void onProgressUpdate(Integer...progress)
	{
		
		// Repeats are dropped, since many 1024-byte reads give the same percent; the first
		// publishProgress(0) is dropped too, because progressCount already starts at 0.
		if (progressCount != progress[0])
		{
			progressCount = progress[0];
			if (!hideNotice) mNotificationHelper.progressUpdate(progress[0]);
			
			whenUpdateExecute(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(Void result) 
	{
		progressCount = 0;
				
		if (!hideNotice) mNotificationHelper.completed();
	    
	    didPostExecute();
	    
	    didPostExecuteId(idDownload);
		
	}

	@Override
	protected void onCancelled()
	{
		progressCount = 0;
		if (!hideNotice) mNotificationHelper.cancel();
	}

	/**
	 * Empty hook for subclasses; it runs on the UI thread before the download starts.
	 */
	public void willPostExecute() {
		
	}
	
	public void whenPostExecute() {
		
	}

	public void whenUpdateExecute(int pr) 
	{
		
	}

	public void didPostExecute() 
	{
		
	}
	
	/**
	 * Gets the idDownload from the constructor, so one subclass can tell its downloads apart.
	 */
	public void didPostExecuteId(int idd) 
	{
		
	}

	
}
