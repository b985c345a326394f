package it.garnerix.unitadicrisi.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the app's two web services, which can't be had here. It listens on this machine
 * only and answers every call of PMAdefineModel in the form PMAdataModel sends it: host 1 under
 * /ws1/?s=NAME|key:value;... (a POST carries its XML request in the form field "body"), host 2
 * under /ws2/NAME?key=value&... Users and trips live in memory; the lists, country sheets and
 * notices come from stubs/data.xml. Replies are methodResponse XML; code 1 means no results.
 * Run alone: java ... PMAWebServiceStub [port] (default 8765).
 */
public class PMAWebServiceStub {

	final Element data;
	final List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
	final Map<String, Map<String, Object>> trips = new HashMap<String, Map<String, Object>>();
	/** The names of the calls answered, in order. */
	public final List<String> calls = new ArrayList<String>();
	int nextId = 1;
	HttpServer server;

	public PMAWebServiceStub(File dataFile) throws Exception {
		data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile).getDocumentElement();
	}

	/** Starts listening on localhost; port 0 takes a free one. Returns the base URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ws1/", this::handle);
		server.createContext("/ws2/", this::handle);
		server.start();
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) throws IOException {
		String reply;
		try {
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			Map<String, Object> params = new HashMap<String, Object>();
			String name;
			if (ex.getRequestURI().getPath().startsWith("/ws1/")) {
				String[] call = query.getOrDefault("s", "").split("\\|", 2);
				name = call[0];
				if (call.length > 1) {
					for (String pair : call[1].split(";")) {
						String[] kv = pair.split(":", 2);
						params.put(kv[0], kv.length > 1 ? kv[1] : "");
					}
				}
				if (ex.getRequestMethod().equals("POST")) {
					String body = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("body");
					params.putAll(requestParams(body));
				}
			} else {
				name = ex.getRequestURI().getPath().substring(5);
				params.putAll(query);
			}
			synchronized (this) {
				calls.add(name);
				reply = call(name, params);
			}
			System.err.println("[stub] " + name + " -> code " + reply.replaceAll("(?s).*?<code>(.*?)</code>.*", "$1"));
		} catch (Exception e) {
			reply = response("error", "400", "Richiesta errata", null);
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	String call(String name, Map<String, Object> p) {
		StringBuilder r = new StringBuilder();
		switch (name) {
		case "d.getNazioni":
			for (Element e : elements(data, "nazione")) r.append(tag("nazione", "id", e.getAttribute("id"), e.getTextContent()));
			return response(name, "0", "", r);
		case "d.getProvince":
			for (Element e : elements(data, "provincia")) r.append(tag("provincia", "id", e.getAttribute("id"), e.getTextContent()));
			return response(name, "0", "", r);
		case "d.getPrefissi":
			for (Element e : elements(data, "prefisso")) r.append(tag("prefisso", "nazione", e.getAttribute("nazione"), e.getTextContent()));
			return response(name, "0", "", r);
		case "d.getListaLocalita":
			for (Element e : elements(data, "localita")) {
				if (e.getAttribute("nazione").equals(p.get("idNazione"))) r.append(tag("localita", "id", e.getAttribute("id"), e.getTextContent()));
			}
			return (r.length() == 0) ? response(name, "1", "Nessuna località trovata", null) : response(name, "0", "", r);
		case "d.controllaUsername":
			r.append("<fAvailable>").append(findUser("username", p.get("username")) == null ? "1" : "0").append("</fAvailable>");
			return response(name, "1", "", r);
		case "d.getDatiViaggiatore": {
			Map<String, Object> user = findUser("username", p.get("username"));
			if (user == null || !user.get("password").equals(p.get("password"))) return response(name, "2", "Username o password errati", null);
			return response(name, "0", "", fields(user));
		}
		case "d.registraViaggiatore": {
			if (p.get("username") == null || findUser("username", p.get("username")) != null) return response(name, "3", "Username non disponibile", null);
			Map<String, Object> user = new LinkedHashMap<String, Object>(p);
			user.put("idUtente", "" + nextId++);
			users.add(user);
			return response(name, "0", "", fields(Map.of("idUtente", user.get("idUtente"))));
		}
		case "d.aggiornaViaggiatore": {
			Map<String, Object> user = findUser("idUtente", p.get("idUtente"));
			if (user == null) return response(name, "4", "Utente non trovato", null);
			Map<String, Object> other = findUser("username", p.get("username"));
			if (other != null && other != user) return response(name, "3", "Username non disponibile", null);
			user.putAll(p);
			return response(name, "0", "", fields(Map.of("idUtente", user.get("idUtente"))));
		}
		case "d.getDatiViaggio": {
			Map<String, Object> trip = trips.get(p.get("idUtente"));
			return (trip == null) ? response(name, "1", "Nessun viaggio registrato", null) : response(name, "0", "", fields(trip));
		}
		case "d.registraViaggio":
		case "d.aggiornaViaggio": {
			String idUser = "" + p.get("idUtente");
			if (findUser("idUtente", idUser) == null) return response(name, "4", "Utente non trovato", null);
			Map<String, Object> old = trips.get(idUser);
			if (name.equals("d.aggiornaViaggio") && (old == null || !old.get("idViaggio").equals(p.get("idViaggio")))) {
				return response(name, "5", "Viaggio non trovato", null);
			}
			Map<String, Object> trip = new LinkedHashMap<String, Object>(p);
			trip.remove("idUtente");
			trip.put("idViaggio", (old != null) ? old.get("idViaggio") : "" + nextId++);
			trips.put(idUser, trip);
			return response(name, "0", "", fields(Map.of("idViaggio", trip.get("idViaggio"))));
		}
		case "d.cancellaViaggio":
			for (Map.Entry<String, Map<String, Object>> t : trips.entrySet()) {
				if (t.getValue().get("idViaggio").equals(p.get("idViaggio"))) {
					trips.remove(t.getKey());
					return response(name, "0", "", null);
				}
			}
			return response(name, "5", "Viaggio non trovato", null);
		case "getNazioni":
			for (Element e : elements(data, "paese")) {
				r.append("<paese><codiceIso>").append(e.getAttribute("codiceIso")).append("</codiceIso><nome>").append(esc(e.getAttribute("nome"))).append("</nome></paese>");
			}
			return response(name, "0", "", r);
		case "getInfoSchedaNazione": {
			Element paese = paese(p.get("codiceIso"));
			if (paese == null || elements(paese, "generali").isEmpty()) return response(name, "2", "Scheda non trovata", null);
			for (String s : new String[] { "generali", "sanita", "sicurezza", "viabilita" }) {
				r.append("<").append(s).append(">").append(esc(elements(paese, s).get(0).getTextContent())).append("</").append(s).append(">");
			}
			return response(name, "0", "", r);
		}
		case "getIntroAvvisi": {
			Element paese = paese(p.get("codiceIsoNazione"));
			for (Element a : (paese == null) ? new ArrayList<Element>() : elements(paese, "avviso")) {
				r.append("<avviso><id>").append(a.getAttribute("id")).append("</id><intro>").append(esc(text(a, "intro")))
					.append("</intro><tstamp>").append(a.getAttribute("tstamp")).append("</tstamp></avviso>");
			}
			return (r.length() == 0) ? response(name, "1", "Nessun avviso", null) : response(name, "0", "", r);
		}
		case "getTestoAvviso":
			for (Element paese : elements(data, "paese")) {
				for (Element a : elements(paese, "avviso")) {
					if (a.getAttribute("id").equals(p.get("codiceAvviso"))) {
						r.append("<paese>").append(esc(paese.getAttribute("nome"))).append("</paese><testo>").append(esc(text(a, "testo")))
							.append("</testo><tstamp>").append(a.getAttribute("tstamp")).append("</tstamp>");
						return response(name, "0", "", r);
					}
				}
			}
			return response(name, "2", "Avviso non trovato", null);
		default:
			return response(name, "404", "Servizio non trovato", null);
		}
	}

	Map<String, Object> findUser(String key, Object value) {
		for (Map<String, Object> user : users) {
			if (value != null && value.equals(user.get(key))) return user;
		}
		return null;
	}

	Element paese(Object iso) {
		for (Element e : elements(data, "paese")) {
			if (e.getAttribute("codiceIso").equals(iso)) return e;
		}
		return null;
	}

	/** The XML of a map: plain values as elements, lists of rows as tappe/tappa or accompagnatori/accompagnatore. */
	@SuppressWarnings("unchecked")
	static StringBuilder fields(Map<String, Object> map) {
		StringBuilder r = new StringBuilder();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			r.append("<").append(e.getKey()).append(">");
			if (e.getValue() instanceof List) {
				String item = e.getKey().equals("tappe") ? "tappa" : "accompagnatore";
				for (Object row : (List<Object>) e.getValue()) {
					r.append("<").append(item).append(">").append(fields((Map<String, Object>) row)).append("</").append(item).append(">");
				}
			} else {
				r.append(esc("" + e.getValue()));
			}
			r.append("</").append(e.getKey()).append(">");
		}
		return r;
	}

	/** The params of an XML request: text elements as strings, elements with children as lists of rows. */
	static Map<String, Object> requestParams(String xml) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		if (xml == null) return params;
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		for (Element param : elements((Element) doc.getElementsByTagName("params").item(0), null)) {
			List<Element> rows = elements(param, null);
			if (rows.isEmpty()) {
				params.put(param.getTagName(), param.getTextContent());
			} else {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (Element row : rows) {
					Map<String, Object> fields = new LinkedHashMap<String, Object>();
					for (Element field : elements(row, null)) fields.put(field.getTagName(), field.getTextContent());
					list.add(fields);
				}
				params.put(param.getTagName(), list);
			}
		}
		return params;
	}

	static String response(String name, String code, String reason, CharSequence results) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><methodName>" + name + "</methodName><response><code>" + code
			+ "</code><reason>" + esc(reason) + "</reason></response>" + ((results != null) ? "<results>" + results + "</results>" : "") + "</methodResponse>";
	}

	static String tag(String name, String attr, String value, String text) {
		return "<" + name + " " + attr + "=\"" + esc(value) + "\">" + esc(text) + "</" + name + ">";
	}

	static String text(Element e, String name) {
		return elements(e, name).get(0).getTextContent();
	}

	/** The child elements of e, only those named name unless it is null. */
	static List<Element> elements(Element e, String name) {
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && (name == null || n.getNodeName().equals(name))) list.add((Element) n);
		}
		return list;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<String, String>();
		if (text == null || text.isEmpty()) return map;
		for (String pair : text.split("&")) {
			String[] kv = pair.split("=", 2);
			map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return map;
	}

	public static void main(String[] args) throws Exception {
		String url = new PMAWebServiceStub(new File("stubs/data.xml")).start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.err.println("[stub] listening at " + url);
	}

}
