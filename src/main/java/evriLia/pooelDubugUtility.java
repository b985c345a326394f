/*
 * Thin wrappers that send messages to Android's verbose log or to standard output.
 */
package evriLia;

import android.util.Log;

public class pooelDubugUtility {

	public static void d(String tagStr, String msgStr) {
		Log.v(tagStr,msgStr);
	}

	public void debug(String tagStr, String msgStr) {
		Log.v(tagStr,msgStr);
	}

	public void sysdebug(String msgStr) {
		System.out.println(msgStr);
	}
	
}
