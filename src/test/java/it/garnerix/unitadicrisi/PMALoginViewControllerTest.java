/*
 * Covers registration, login, logout and profile update through the login view's onClickWebView
 * links. Each test checks the activity's login state, the stored profile and credentials, the
 * dialogs and the calls host.stub recorded. Each test starts the app in @Before, and the base
 * class's register opens the registration page from the menu before sending the profile.
 */
package it.garnerix.unitadicrisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;

public class PMALoginViewControllerTest extends PMAAppTestBase {

	@Before
	public void start() {
		host.start();
	}

	@Test
	public void registrationLogsTheNewUserIn() {
		register();
		// Registering logs the user in directly and keeps the profile, with the phone prefix and
		// number joined as prefix|number.
		assertTrue(host.activity.isLogin);
		assertEquals(View.INVISIBLE, host.activity.frameLogin.getVisibility());
		assertEquals("Mario", host.activity.userInfoDict().get("nome"));
		assertEquals("0039|3331234567", host.activity.userInfoDict().get("cellulareItaliano"));
		// Credentials are stored under temp_userpass as username|password.
		assertEquals("mariorossi|segreta123", host.activity.loadData("temp_userpass"));
		assertTrue(host.stub.calls.contains("d.registraViaggiatore"));
	}

	@Test
	public void registrationChecksFieldsUsernameAndPassword() {
		openRegistration();
		host.link("login", "onClickWebView", "register," + PROFILE.replace("nome=Mario", "nome="));
		// A blank required field is caught before sending, so d.registraViaggiatore is never
		// called.
		assertEquals("signRequiredEmpty(\"formprofile\")", host.lastScript("login"));
		assertTrue(alert().startsWith("MESSAGE |  Alcuni campi obbligatori non sono compilati correttamente."));
		assertFalse(host.stub.calls.contains("d.registraViaggiatore"));
		assertFalse(host.activity.isLogin);

		// Names and passwords under 8 characters fail: corta and mario have 5 each, while the
		// 10-character name passes with no dialog.
		host.link("login", "onClickWebView", "password_exist,corta");
		assertEquals("ATTENZIONE |  la password deve avere almeno 8 caratteri", alert());
		host.link("login", "onClickWebView", "username_exist,mario|ipt_username");
		assertEquals("ATTENZIONE |  la username deve avere almeno 8 caratteri", alert());
		host.link("login", "onClickWebView", "username_exist,mariorossi|ipt_username");
		assertTrue(host.dialogs().isEmpty());

		// Once that name is registered, logging out and checking it again reports it taken and
		// clears the field through updateUsername_exist.
		host.link("login", "onClickWebView", "register," + PROFILE);
		host.link("menu", "onClickWebView", "menu,1");
		host.link("login", "onClickWebView", "logout,1");
		host.dialog(true);
		host.link("login", "onClickWebView", "gotoRegister,1");
		host.link("login", "onClickWebView", "username_exist,mariorossi|ipt_username");
		assertEquals("ATTENZIONE |  nome utente non disponibile", alert());
		assertEquals("updateUsername_exist(\"\",\"ipt_username\")", host.lastScript("login"));
	}

	@Test
	public void logoutAsksFirstThenForgetsTheUser() {
		register();
		host.link("menu", "onClickWebView", "menu,1");
		assertEquals("Info utente", host.activity.titleLabelLogin.getText().toString());
		host.link("login", "onClickWebView", "logout,1");
		// The negative button cancels the logout.
		host.dialog(false);
		assertTrue(host.activity.isLogin);
		host.link("login", "onClickWebView", "logout,1");
		assertEquals("Vuoi eseguire il logout per questo utente? |", PMAHost.describe(host.dialogs().get(0)));
		host.dialog(true);
		assertFalse(host.activity.isLogin);
		assertEquals(null, host.activity.userInfoDict());
		// After logout the stored credentials read back as an empty string, and the login form is
		// shown again.
		assertEquals("", host.activity.loadData("temp_userpass"));
		assertTrue(host.html("login").contains("ipt_password"));
	}

	@Test
	public void loginShowsTheServerReasonOrLogsIn() {
		register();
		host.link("menu", "onClickWebView", "menu,1");
		host.link("login", "onClickWebView", "logout,1");
		host.dialog(true);
		host.link("login", "onClickWebView", "login,mariorossi|sbagliata");
		// A wrong password shows the service's reason as an ERROR dialog.
		assertEquals("ERROR |  Username o password errati", alert());
		assertFalse(host.activity.isLogin);
		host.link("login", "onClickWebView", "login,mariorossi|segreta123");
		assertTrue(host.activity.isLogin);
		assertEquals(View.INVISIBLE, host.activity.frameLogin.getVisibility());
		assertEquals("d.getDatiViaggio", host.stub.calls.get(host.stub.calls.size() - 1));
	}

	@Test
	public void updateChangesTheProfileAndTheNextStartLogsInByItself() {
		register();
		host.link("menu", "onClickWebView", "menu,1");
		assertTrue(host.html("login").contains("value=\"Rossi\""));
		assertTrue(host.html("login").contains("value=\"3331234567\""));
		host.link("login", "onClickWebView", "update," + PROFILE.replace("Rossi", "Bianchi"));
		assertEquals("MESSAGE | dati viaggiatore aggiornati", alert());
		assertEquals("Bianchi", host.activity.userInfoDict().get("cognome"));

		// Clearing the log makes index 0 the first call after the restart, which logs in again
		// from the saved credentials.
		host.stub.calls.clear();
		host.restart();
		assertTrue(host.activity.isLogin);
		assertEquals("d.getDatiViaggiatore", host.stub.calls.get(0));
		assertEquals("Bianchi", host.activity.userInfoDict().get("cognome"));
		assertEquals(View.INVISIBLE, host.activity.frameLogin.getVisibility());
		assertTrue(host.html("page").contains("select_nazioni"));
	}
}
