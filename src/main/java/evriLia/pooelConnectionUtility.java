/*
 * Reports whether the active network is connected, using the Context handed to the constructor.
 */
package evriLia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class pooelConnectionUtility {

	Context m_context;

	public pooelConnectionUtility(Context context) {
		m_context = context;
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and no active network both leave info null, which gives
		// false.
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

}
