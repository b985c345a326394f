/*
 * Checks the start-up cycle, the offline case and the menu entries. Unlike the other test classes,
 * this one starts the app inside each test, which lets the offline test cut the network before
 * start.
 */
package it.garnerix.unitadicrisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PMANavViewControllerTest extends PMAAppTestBase {

	@Test
	public void startUpCycleFillsTheListsAndTheHomePage() {
		host.start();
		// Start-up asks for exactly these four lists, in this order.
		assertEquals(Arrays.asList("d.getNazioni", "d.getProvince", "d.getPrefissi", "getNazioni"), host.stub.calls);
		assertEquals(4, host.activity.getNazioni.size());
		assertEquals(4, host.activity.getProvince.size());
		assertEquals(4, host.activity.getPrefissi.size());
		assertEquals(4, host.activity.getNazioniIso.size());
		assertEquals("Unità di crisi", title());
		assertTrue(host.html("page").contains("<option value=\"FRA\">Francia</option>"));
		assertTrue(host.html("menu").contains("registra viaggio"));
		assertTrue(host.dialogs().isEmpty());
	}

	@Test
	public void offlineShowsTheAlertAndSendsNothing() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the app makes no call and shows the connection alert.
		shadowOf(cm).setActiveNetworkInfo(null);
		host.start();
		assertTrue(host.stub.calls.isEmpty());
		assertEquals("ATTENZIONE! | Non è stato possibile recuperare alcuni dati. Si prega di controllare la connessione internet e riavviare l'App",
			PMAHost.describe(host.dialogs().get(0)));
	}

	@Test
	public void menuEntriesReachTheirScreens() {
		host.start();
		// Pairs of a menu entry number and the title it shows; the menu hides after each. Entry 2,
		// the trip form while logged out, leaves the log-in question open, which dialog(false)
		// dismisses.
		String[][] entries = { { "4", "Info" }, { "11", "Unità di crisi" }, { "5", "Credits" }, { "6", "Unità di crisi" },
			{ "3", "Info Paese" }, { "13", "Unità di crisi" }, { "2", "Registra viaggio" } };
		for (String[] entry : entries) {
			host.link("menu", "onClickWebView", "menu," + entry[0]);
			assertEquals(entry[1], title());
			assertEquals(View.INVISIBLE, host.activity.frameMenu.getVisibility());
		}
		host.dialog(false);
		host.link("menu", "onClickWebView", "menu,1");
		assertEquals(View.VISIBLE, host.activity.frameLogin.getVisibility());
		assertEquals("Login", host.activity.titleLabelLogin.getText().toString());
	}
}
