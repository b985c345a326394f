package it.garnerix.unitadicrisi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app in its host, with the web-service stand-in serving it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PMAAppTestBase {

	/**
	 * replace changes every occurrence, so a test that edits one field of this body relies on that
	 * text appearing only in that field.
	 */
	static final String PROFILE = "username=mariorossi&password=segreta123&nome=Mario&cognome=Rossi&dataNascita=1980-05-01"
		+ "&luogoNascita=Roma&idStatoNascita=1&idProvinciaNascita=58&idProvinciaResidenza=58&email=m@example.it"
		+ "&prefix_cellulareItaliano=0039&cellulareItaliano=3331234567&prefix_telefonoFisso=0039&telefonoFisso=";

	PMAHost host = new PMAHost();

	@Before
	public void serve() throws Exception {
		host.serve();
	}

	@After
	public void stop() {
		// @After runs even when the test fails, so the stub's server is stopped either way.
		host.stub.stop();
	}

	void openRegistration() {
		host.link("menu", "onClickWebView", "menu,1");
		host.link("login", "onClickWebView", "gotoRegister,1");
	}

	void register() {
		openRegistration();
		host.link("login", "onClickWebView", "register," + PROFILE);
	}

	String title() {
		return host.activity.textTitle.getText().toString();
	}

	/** The text of the dialog showing, which is then closed with its positive button. */
	String alert() {
		// Only the first dialog is read, and one must be showing or get(0) throws.
		String text = PMAHost.describe(host.dialogs().get(0));
		host.dialog(true);
		return text;
	}
}
