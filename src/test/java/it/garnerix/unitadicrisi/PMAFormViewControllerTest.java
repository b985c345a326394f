/*
 * Drives the trip form of the page view through host.link calls and checks the results: the title,
 * the page HTML, the last script run in the page, the dialogs, and the calls host.stub recorded.
 * Each host.link call names a view, a bridge method and its comma-joined argument. Every test
 * except the first registers a user through openFormLoggedIn, because a logged-out form only asks
 * to log in. Saved trips are checked after host.restart, which is expected to bring the trip back
 * into host.activity.userTravelOld.
 */
package it.garnerix.unitadicrisi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class PMAFormViewControllerTest extends PMAAppTestBase {

	/**
	 * A form-encoded trip with two stages and one companion, in indexed keys. Stage 0 picks
	 * locality 201 from a list, while stage 1 leaves idLocalita empty and gives its place in
	 * altroLocalita. idViaggio is empty, so sending this registers a new trip.
	 */
	static final String TRIP = "idViaggio=&dataInizioViaggio=2027-03-01&dataFineViaggio=2027-03-20&noteViaggio=Lavoro"
		+ "&tappe[0][idPaese]=2&tappe[0][idLocalita]=201&tappe[0][altroLocalita]=&tappe[0][dataArrivo]=2027-03-01"
		+ "&tappe[0][dataPartenza]=2027-03-05&tappe[0][nomeStruttura]=Hotel Lutetia&tappe[0][prefix_telefonoStruttura]=0033"
		+ "&tappe[0][telefonoStruttura]=145446060&tappe[1][idPaese]=3&tappe[1][idLocalita]=&tappe[1][altroLocalita]=Osaka"
		+ "&tappe[1][dataArrivo]=2027-03-06&tappe[1][dataPartenza]=2027-03-10&tappe[1][nomeStruttura]="
		+ "&tappe[1][prefix_telefonoStruttura]=&tappe[1][telefonoStruttura]=&accompagnatori[0][nome]=Anna"
		+ "&accompagnatori[0][cognome]=Rossi&accompagnatori[0][dataNascita]=1982-02-02&tappe[[__index]][idPaese]=";

	@Before
	public void start() {
		host.start();
	}

	void openFormLoggedIn() {
		register();
		host.link("page", "onClickWebView", "form,1");
	}

	/**
	 * Takes the first row of the loaded trip's tappe list; with no trip loaded, userTravelOld is
	 * null and this throws.
	 */
	Map<?, ?> firstStage() {
		return (Map<?, ?>) ((List<?>) host.activity.userTravelOld.get("tappe")).get(0);
	}

	@Test
	public void loggedOutFormAsksToLogIn() {
		host.link("page", "onClickWebView", "form,1");
		assertEquals("Registra viaggio", title());
		assertTrue(PMAHost.describe(host.dialogs().get(0)).startsWith("ATTENZIONE | Per registrare un nuovo evento"));
		// The negative button leaves the form for the home page; asked again, the positive button
		// opens the login panel instead.
		host.dialog(false);
		assertEquals("Unità di crisi", title());
		host.link("page", "onClickWebView", "form,1");
		host.dialog(true);
		assertEquals(View.VISIBLE, host.activity.frameLogin.getVisibility());
		assertEquals("Login", host.activity.titleLabelLogin.getText().toString());
	}

	@Test
	public void localitiesComeFromTheStandInOnceThenFromTheCache() {
		openFormLoggedIn();
		assertTrue(host.html("page").contains("Gent.le Mario, compila il modulo per registrare il tuo viaggio."));
		// The argument is a country id and the id of the select to fill, joined by a pipe; the app
		// answers with an updateSelect script.
		host.link("page", "onClickWebView", "select_location,2|ipt_tappe_0_idLocalita");
		String update = "updateSelect('<option value=\"201\" >Parigi</option><option value=\"202\" >Lione</option>','ipt_tappe_0_idLocalita')";
		assertEquals(update, host.lastScript("page"));
		// This is the same country for the other stage, and the frequency check shows
		// d.getListaLocalita ran only once, so this answer came from the app's cache.
		host.link("page", "onClickWebView", "select_location,2|ipt_tappe_1_idLocalita");
		assertEquals(update.replace("tappe_0", "tappe_1"), host.lastScript("page"));
		assertEquals(1, Collections.frequency(host.stub.calls, "d.getListaLocalita"));
		// A country with no localities gets an empty option list.
		host.link("page", "onClickWebView", "select_location,1|ipt_tappe_0_idLocalita");
		assertEquals("updateSelect('','ipt_tappe_0_idLocalita')", host.lastScript("page"));
	}

	@Test
	public void tripIsSentReopenedUpdatedAndDeleted() {
		openFormLoggedIn();
		host.link("page", "onClickWebView", "sendViaggio," + TRIP);
		assertTrue(host.html("page").contains("Viaggio inviato corretamente!"));
		assertTrue(host.stub.calls.contains("d.registraViaggio"));
		host.link("page", "onClickWebView", "back,0");

		// After a restart, the form reopens in update mode, filled from the saved trip.
		host.restart();
		assertEquals("Hotel Lutetia", firstStage().get("nomeStruttura"));
		host.link("page", "onClickWebView", "form,1");
		assertEquals("Aggiorna viaggio", title());
		String form = host.html("page");
		assertTrue(form.contains("value=\"Hotel Lutetia\""));
		assertTrue(form.contains("value=\"145446060\""));
		// The stored locality comes pre-selected, and the Tokyo option shows that stage 1's
		// country list was loaded too.
		assertTrue(form.contains("<option value=\"201\"  selected=\"true\" >Parigi</option>"));
		assertTrue(form.contains("<option value=\"301\" >Tokyo</option>"));
		assertTrue(form.contains("value=\"Osaka\""));
		assertTrue(form.contains("value=\"Anna\""));
		assertTrue(form.contains("<option value=\"Lavoro\"  selected=\"true\" >"));

		// Concatenating with an empty string turns the id into text, whatever type it was stored
		// as.
		String id = "" + host.activity.userTravelOld.get("idViaggio");
		// With the id filled in, the same form goes out as d.aggiornaViaggio, and the changed
		// structure name must survive the next restart.
		host.link("page", "onClickWebView", "sendViaggio," + TRIP.replace("idViaggio=", "idViaggio=" + id).replace("Lutetia", "Ritz"));
		assertTrue(host.html("page").contains("Viaggio aggiornato corretamente!"));
		assertTrue(host.stub.calls.contains("d.aggiornaViaggio"));
		host.restart();
		assertEquals("Hotel Ritz", firstStage().get("nomeStruttura"));

		host.link("page", "onClickWebView", "form,1");
		// Deleting asks first; once confirmed, the trip is gone locally and stays gone after a
		// restart.
		host.link("page", "onClickWebView", "delete_travel,0");
		assertEquals("ATTENZIONE | Confermi l'eliminazione di questo viaggio?", alert());
		assertTrue(host.html("page").contains("Il tuo viaggio è stato cancellato corretamente"));
		assertNull(host.activity.userTravelOld);
		host.restart();
		assertNull(host.activity.userTravelOld);
	}

	@Test
	public void missingStageFieldIsMarkedAndNothingIsSent() {
		openFormLoggedIn();
		// One blank required stage field stops the send: the page marks the empty fields and a
		// message appears.
		host.link("page", "onClickWebView", "sendViaggio," + TRIP.replace("tappe[1][dataPartenza]=2027-03-10", "tappe[1][dataPartenza]="));
		assertEquals("signRequiredEmpty('formViaggio')", host.lastScript("page"));
		assertTrue(alert().startsWith("MESSAGE |  Alcuni campi obbligatori non sono compilati correttamente."));
		assertFalse(host.stub.calls.contains("d.registraViaggio"));
		assertNull(host.activity.userTravelOld);
	}

	@Test
	public void deletingAStageOrCompanionAsksFirst() {
		openFormLoggedIn();
		// The index is zero-based in the script but one-based in the question, so index 1 reads as
		// tappa 2.
		host.link("page", "onClickWebView", "confirm_delete_target,1");
		assertEquals("ATTENZIONE | Confermi l'eliminazione della tappa 2", alert());
		assertEquals("deleteTarget(1)", host.lastScript("page"));
		host.link("page", "onClickWebView", "confirm_delete_friends,0");
		// Cancelling runs no script, so the last one is still the earlier deleteTarget.
		host.dialog(false);
		assertEquals("deleteTarget(1)", host.lastScript("page"));
		host.link("page", "onClickWebView", "confirm_delete_friends,0");
		assertEquals("ATTENZIONE | Confermi l'eliminazione dell'accompagnatore 1", alert());
		assertEquals("deleteFriends(0)", host.lastScript("page"));
	}

	@Test
	public void datePickersFillTheFieldAndKeepTheDatesInOrder() {
		openFormLoggedIn();
		// datePickerDialog takes a field id and a date, and the positive button writes the date
		// back. End dates also get coerenceChange, stage dates get coerenceChangeTarget with two
		// empty extra arguments, and birth dates get neither.
		host.link("page", "datePickerDialog", "ipt_dataFineViaggio,2027-04-02");
		host.dialog(true);
		assertEquals("updateDatePickerDialog('ipt_dataFineViaggio','2027-04-02');coerenceChange('ipt_dataFineViaggio','2027-04-02');", host.lastScript("page"));
		host.link("page", "datePickerDialog", "ipt_tappe_0_dataArrivo,2027-04-01");
		host.dialog(true);
		assertEquals("updateDatePickerDialog('ipt_tappe_0_dataArrivo','2027-04-01');coerenceChangeTarget('ipt_tappe_0_dataArrivo','2027-04-01','','')", host.lastScript("page"));
		host.link("page", "datePickerDialog", "ipt_accompagnatore_0_dataNascita,1982-02-02");
		host.dialog(true);
		assertEquals("updateDatePickerDialog('ipt_accompagnatore_0_dataNascita','1982-02-02');", host.lastScript("page"));
	}
}
