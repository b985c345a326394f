package it.garnerix.unitadicrisi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The web services: where each call goes, how it is sent, the request it carries and the fields
 * it needs. Host 1 serves the "d.*" calls, host 2 the country information.
 */
public class PMAdefineModel {

	/**
	 * Debug builds are never production, and release builds always are.
	 */
	public static final boolean _PROD_HOST_is = !BuildConfig.DEBUG;
	// no credential is made for the production host
	public static final String _PROD_AUTH = "";

	/** Setting that points both hosts at the machine where the web services listen. */
	public static final String _HOST_SETTING = "unitadicrisi.server";
	public static final String _HOST_DEFAULT = "http://localhost:8765";

	/**
	 * The host 1 calls sent by POST. Any other name is sent by GET.
	 */
	static final ArrayList<String> POST_SERVICES = new ArrayList<String>(Arrays.asList(
			"d.controllaUsername", "d.getDatiViaggiatore", "d.registraViaggiatore", "d.aggiornaViaggiatore",
			"d.getDatiViaggio", "d.registraViaggio", "d.aggiornaViaggio", "d.cancellaViaggio"));

	static final ArrayList<String> USER_FIELDS = new ArrayList<String>(Arrays.asList(
			"username", "password", "nome", "cognome", "dataNascita", "luogoNascita", "idStatoNascita",
			"idProvinciaNascita", "indirizzoResidenza", "civicoResidenza", "comuneResidenza",
			"idProvinciaResidenza", "capResidenza", "email", "cellulareItaliano", "cellulareEstero", "telefonoFisso"));

	/**
	 * Keys are field names as sent in requests. A field missing here shows its own name.
	 */
	static final Map<String, String> LABELS = new HashMap<String, String>() {{
		put("username", "Username"); put("password", "Password"); put("nome", "Nome"); put("cognome", "Cognome");
		put("dataNascita", "Data di nascita"); put("luogoNascita", "Luogo di nascita");
		put("idStatoNascita", "Stato di nascita"); put("idProvinciaNascita", "Provincia di nascita");
		put("indirizzoResidenza", "Indirizzo di residenza"); put("civicoResidenza", "Civico");
		put("comuneResidenza", "Comune di residenza"); put("idProvinciaResidenza", "Provincia di residenza");
		put("capResidenza", "CAP"); put("email", "Email"); put("cellulareItaliano", "Cellulare italiano");
		put("cellulareEstero", "Cellulare estero"); put("telefonoFisso", "Telefono fisso");
		put("dataInizioViaggio", "Data inizio viaggio"); put("dataFineViaggio", "Data fine viaggio");
		put("noteViaggio", "Tipo di viaggio"); put("tappe", "Tappe"); put("accompagnatori", "Accompagnatori");
		put("idPaese", "Paese"); put("idLocalita", "Località"); put("altroLocalita", "Altra località");
		put("dataArrivo", "Data di arrivo"); put("dataPartenza", "Data di partenza");
		put("nomeStruttura", "Struttura"); put("telefonoStruttura", "Telefono struttura");
	}};

	public static String getHostingFor(int host) {
		// Both hosts give the same address because host is not read. The property is read on every
		// call, so a change applies to the next request.
		return System.getProperty(_HOST_SETTING, _HOST_DEFAULT);
	}

	/**
	 * Host 1 takes the call name in "s"; outside production its parameters follow it, as
	 * "|key:value;key:value". Host 2 has a path for each call.
	 */
	public static String getUrlRequestFor(String type, int host) {
		// getUrlRequestFor("d.getDatiViaggio", 1) gives "/ws1/?s=d.getDatiViaggio". On host 2, "x"
		// gives "/ws2/x".
		return (host == 1) ? "/ws1/?s=" + type : "/ws2/" + type;
	}

	/** A call that sends data is a POST; the others are GET. */
	public static String getMethodRequestFor(String type, int host) {
		// A POST name on host 2 still gives GET.
		return (host == 1 && POST_SERVICES.contains(type)) ? PMAdataModel.METHOD_POST : PMAdataModel.METHOD_GET;
	}

	/**
	 * The XML request of a POST: each entry of postData an element under params, the lists
	 * tappe and accompagnatori as tappa and accompagnatore elements.
	 */
	public static String getModelRequestFor(String type, Map<String, Object> postData) {
		// For example, "d.cancellaViaggio" with {idViaggio: "A&B"} gives
		// ...<methodName>d.cancellaViaggio</methodName><params><idViaggio>A&amp;B</idViaggio></params></methodCall>.
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodCall><methodName>");
		xml.append(escapeXml(type)).append("</methodName><params>");
		appendXmlMap(xml, postData);
		return xml.append("</params></methodCall>").toString();
	}

	@SuppressWarnings("unchecked")
	static void appendXmlMap(StringBuilder xml, Map<String, Object> map) {
		// A null map writes no parameters, leaving "<params></params>".
		if (map == null) return;
		// Elements follow the map's iteration order, which a HashMap does not fix.
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();
			// An empty key is skipped, since "<>" is no element.
			if (key.equals("")) continue;
			// Keys become element names as they stand, so each must be a valid XML name.
			xml.append("<").append(key).append(">");
			// Only ArrayList values become rows, and each row must be a Map. A list with any name
			// but tappe has its rows named accompagnatore.
			if (entry.getValue() instanceof ArrayList) {
				String item = key.equals("tappe") ? "tappa" : "accompagnatore";
				for (Object row : (ArrayList<?>) entry.getValue()) {
					xml.append("<").append(item).append(">");
					appendXmlMap(xml, (Map<String, Object>) row);
					xml.append("</").append(item).append(">");
				}
			} else {
				// Any other value is written as its toString(), and null writes an empty element.
				xml.append(escapeXml(entry.getValue() != null ? "" + entry.getValue() : ""));
			}
			xml.append("</").append(key).append(">");
		}
	}

	static String escapeXml(String s) {
		// "&" is replaced first, so the "&" of the entities added after it is not escaped again:
		// "<" gives "&lt;", not "&amp;lt;". An apostrophe is left as is.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The required fields of a call; a call with none gives null. */
	public static ArrayList<?> getUserRequiredFieldsRequestFor(String type, int host) {
		// Registering and updating need the same fields.
		if (host == 1 && (type.equals("d.registraViaggiatore") || type.equals("d.aggiornaViaggiatore"))) {
			return new ArrayList<String>(Arrays.asList("username", "password", "nome", "cognome", "dataNascita", "email"));
		}
		if (host == 1 && (type.equals("d.registraViaggio") || type.equals("d.aggiornaViaggio"))) {
			return new ArrayList<String>(Arrays.asList("dataInizioViaggio", "dataFineViaggio", "tappe"));
		}
		// Gives null, not an empty list, so callers must check for null.
		return null;
	}

	/** The required fields of each row of a list. */
	public static ArrayList<?> getUserRequiredFieldsRequestFor(String node) {
		if (node.equals("tappe")) {
			return new ArrayList<String>(Arrays.asList("idPaese", "idLocalita", "altroLocalita", "dataArrivo", "dataPartenza"));
		}
		// Unlike the overload above, an unknown node gives an empty list, not null.
		return new ArrayList<String>();
	}

	/** The parameters of the trip calls. */
	public static ArrayList<?> getRequireParamsRequestFor(String type, int host) {
		// host is not read, so these names match on either host.
		if (type.equals("d.registraViaggio") || type.equals("d.aggiornaViaggio")) {
			return new ArrayList<String>(Arrays.asList("idViaggio", "dataInizioViaggio", "dataFineViaggio", "noteViaggio"));
		}
		return new ArrayList<String>();
	}

	/** The fields of a stage (tappe) or a companion (accompagnatori). */
	public static ArrayList<?> keyForInternalNode(String node) {
		if (node.equals("tappe")) {
			// nomeStruttura and telefonoStruttura belong to a stage but are not among its required
			// fields.
			return new ArrayList<String>(Arrays.asList("idPaese", "idLocalita", "altroLocalita", "dataArrivo", "dataPartenza", "nomeStruttura", "telefonoStruttura"));
		}
		if (node.equals("accompagnatori")) {
			return new ArrayList<String>(Arrays.asList("nome", "cognome", "dataNascita"));
		}
		return new ArrayList<String>();
	}

	public static ArrayList<?> keyForUserInfo() {
		// Returns the shared list itself, so a caller that changes it changes it for every later
		// call.
		return USER_FIELDS;
	}

	/** The Italian label of a field, or the field's own name when it has none. */
	public static String tagKeyConvertUser(String key) {
		// tagKeyConvertUser("capResidenza") gives "CAP", and tagKeyConvertUser("x") gives "x".
		return (LABELS.get(key) != null) ? LABELS.get(key) : key;
	}

}
