/*
 * Shows a titled message in an alert whose single OK button only closes it.
 */
package evriLia;

import android.app.Activity;
import android.app.AlertDialog;

public class pooelViewUtility {

	public void addAlertDialog(Activity act, String title, String message) {
		new AlertDialog.Builder(act).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
	}

}
