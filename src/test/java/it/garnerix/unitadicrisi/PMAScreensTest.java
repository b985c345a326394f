/*
 * Checks the content screens and the activity's own buttons after a plain start: country sheets
 * and notices, the info and credits pages, back navigation, sharing, the menu and rotation. Pages
 * open through onClickWebView links, while host.tap, back, menuKey and rotate act on the activity
 * directly.
 */
package it.garnerix.unitadicrisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;

public class PMAScreensTest extends PMAAppTestBase {

	@Before
	public void start() {
		host.start();
	}

	@Test
	public void countrySheetShowsItsNoticesOrSaysThereAreNone() {
		// info_national takes a country's ISO code; France has a sheet and a notice.
		host.link("page", "onClickWebView", "info_national,FRA");
		assertEquals("Info Paese", title());
		String page = PMAHost.text(host.html("page"));
		assertTrue(page.contains("Francia"));
		assertTrue(page.contains("Capitale Parigi."));
		assertTrue(page.contains("Rete stradale e ferroviaria efficiente."));
		// The notice is linked by its id through alertInfo.
		assertTrue(host.html("page").contains("onClickWebView('alertInfo', '102')"));
		assertFalse(page.contains("Nessun avviso trovato"));

		// Japan has a sheet but no notices, so the page says none were found.
		host.link("page", "onClickWebView", "info_national,JPN");
		assertTrue(PMAHost.text(host.html("page")).contains("Capitale Tokyo."));
		assertTrue(PMAHost.text(host.html("page")).contains("Nessun avviso trovato"));
	}

	@Test
	public void unknownCountryShowsTheSelectorAgain() {
		// A country without a sheet gets a message and the country selector again.
		host.link("page", "onClickWebView", "info_national,KEN");
		assertEquals("Message |  Scheda non disponibile", PMAHost.describe(host.dialogs().get(0)));
		assertTrue(host.html("page").contains("Scegli il paese di cui vuoi leggere la scheda."));
		assertTrue(host.html("page").contains("<option value=\"JPN\">Giappone</option>"));
	}

	@Test
	public void noticeShowsItsText() {
		host.link("page", "onClickWebView", "info_national,FRA");
		host.link("page", "onClickWebView", "alertInfo,102");
		assertEquals("Scheda Avviso", title());
		assertTrue(PMAHost.text(host.html("page")).contains("Sono previste manifestazioni nel centro di Parigi"));
		host.link("page", "onClickWebView", "back,0");
		assertEquals("Info Paese", title());
	}

	@Test
	public void infoAndCreditsShowTheirTexts() {
		host.link("menu", "onClickWebView", "menu,4");
		assertTrue(PMAHost.text(host.html("page")).startsWith("Indietro Informazioni utili L'Unità di Crisi aiuta"));
		host.link("page", "onClickWebView", "back,0");
		host.link("menu", "onClickWebView", "menu,5");
		assertEquals("Credits", title());
		assertTrue(PMAHost.text(host.html("page")).contains("Applicazione realizzata da Garnerix."));
	}

	@Test
	public void backPopsOneScreenAndClosesTheLoginFirst() throws Exception {
		host.link("page", "onClickWebView", "info_national,FRA");
		host.link("page", "onClickWebView", "alertInfo,101");
		// The on-screen back button pops one page and stays visible while pages remain below.
		host.tap("btnback");
		assertEquals("Info Paese", title());
		assertEquals(View.VISIBLE, host.activity.btnback.getVisibility());
		host.link("menu", "onClickWebView", "menu,1");
		assertEquals(View.VISIBLE, host.activity.frameLogin.getVisibility());
		// The system back key first closes the open login panel, leaving the page as it was.
		host.back();
		assertEquals(View.INVISIBLE, host.activity.frameLogin.getVisibility());
		assertEquals("Info Paese", title());
		// The next back reaches the home page, where the back button hides and the activity keeps
		// running.
		host.back();
		assertEquals("Unità di crisi", title());
		assertEquals(View.INVISIBLE, host.activity.btnback.getVisibility());
		assertTrue(host.html("page").contains("select_nazioni"));
		assertFalse(host.activity.isFinishing());
	}

	@Test
	public void shareOpensTheChooserWithTheMessage() throws Exception {
		host.tap("btnshare");
		// Share starts a chooser that wraps a text intent carrying the message.
		Intent chooser = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Sto usando l'app Unitadicrisi per Android!", shared.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuOpensAndClosesAndRotationClosesItAndScrollsToTop() throws Exception {
		// The menu key opens the menu, btnmenu closes it and menuTopClone opens it again.
		host.menuKey();
		assertEquals(View.VISIBLE, host.activity.frameMenu.getVisibility());
		host.tap("btnmenu");
		assertEquals(View.INVISIBLE, host.activity.frameMenu.getVisibility());
		host.tap("menuTopClone");
		assertEquals(View.VISIBLE, host.activity.frameMenu.getVisibility());
		// Scrolling first makes the reset to the top visible after rotating.
		host.activity.webviewController.scrollTo(0, 200);
		PMANavViewController before = host.activity;
		host.rotate();
		// Rotation keeps the same activity instance, yet closes the menu and scrolls the page back
		// to 0.
		assertSame(before, host.controller.get());
		assertEquals(View.INVISIBLE, host.activity.frameMenu.getVisibility());
		assertEquals(0, host.activity.webviewController.getScrollY());
	}
}
