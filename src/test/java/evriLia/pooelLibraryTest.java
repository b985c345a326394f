package evriLia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Xml;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class pooelLibraryTest {

	Application app = RuntimeEnvironment.getApplication();

	static Map<String, Object> row(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		// Reads the arguments two at a time. For example, row("a", 1) gives {a=1}.
		for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	@Test
	public void dbUtilityCreatesQueriesUpdatesDeletesAndUpgrades() {
		final List<Cursor> cursors = new ArrayList<Cursor>();
		// Records every cursor that fetchProducts returns, so the test can later check that the
		// first two were closed.
		pooelDbUtility db = new pooelDbUtility(app, "viaggi.db", 1) {
			@Override
			public Cursor fetchProducts(String t, String[] c, String w, String[] a, String g, String h, String o) {
				cursors.add(super.fetchProducts(t, c, w, a, g, h, o));
				return cursors.get(cursors.size() - 1);
			}
		};
		db.setCreateTable(new String[] { "CREATE TABLE viaggi (id INTEGER PRIMARY KEY, nome TEXT, giorni INTEGER)" });
		assertTrue(db.open());
		db.insertRow("viaggi", row("nome", "Parigi", "giorni", 5));
		db.insertRow("viaggi", row("nome", "Tokyo", "giorni", 12));
		String[] columns = { "id", "nome", "giorni" };
		// Values come back as strings whatever the column type: giorni 5 comes back as "5". The
		// ids follow insertion order, 1 then 2.
		assertEquals(Arrays.asList(row("id", "1", "nome", "Parigi", "giorni", "5"), row("id", "2", "nome", "Tokyo", "giorni", "12")),
			db.queryRowString("viaggi", columns, null, null, null, null, "id"));
		db.updateRow("viaggi", row("giorni", 7), "id=1");
		assertEquals("7", ((Map<?, ?>) db.queryRowString("viaggi", columns, "nome=?", new String[] { "Parigi" }, null, null, null).get(0)).get("giorni"));
		assertTrue(db.deleteRow("viaggi", "id=2"));
		// The second delete of the same row affects no row and gives false.
		assertFalse(db.deleteRow("viaggi", "id=2"));
		assertTrue(cursors.get(0).isClosed() && cursors.get(1).isClosed());
		db.close();
		// Reopening keeps the earlier rows, so Parigi and the newly added Nairobi make two.
		assertTrue(db.open());
		db.insertRow("viaggi", row("nome", "Nairobi", "giorni", 3));
		assertEquals(2, db.queryRowString("viaggi", columns, null, null, null, null, null).size());
		db.close();

		// The same file opened at version 2 runs the upgrade statement. The added note column then
		// reads null in the old rows.
		pooelDbUtility upgraded = new pooelDbUtility(app, "viaggi.db", 2);
		upgraded.setUpgradeTable(new String[] { "ALTER TABLE viaggi ADD COLUMN note TEXT" });
		upgraded.open();
		assertEquals(Arrays.asList(row("nome", "Parigi", "note", null), row("nome", "Nairobi", "note", null)), upgraded.queryRowString("viaggi", new String[] { "nome", "note" }, null, null, null, null, null));
	}

	@Test
	public void defineXmlReadsTheStringsOfTheResourceHandedIn() throws Exception {
		// The XML covers these cases: "STRING" is read like "string", the repeated "host" keeps
		// its last value, and both a non-string element and a string without a value give null.
		final String xml = "<defines><string name=\"host\" value=\"localhost\"/><STRING name=\"port\" value=\"8765\"/>"
			+ "<string name=\"host\" value=\"127.0.0.1\"/><other name=\"x\" value=\"y\"/><string name=\"vuoto\"/></defines>";
		final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
			@Override
			public XmlResourceParser getXml(int id) {
				final XmlPullParser parser = Xml.newPullParser();
				try {
					parser.setInput(new StringReader(xml));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				// Forwards every XmlResourceParser call to the pull parser by method name and
				// parameter types, except close. The Resources subclass therefore returns the
				// inline XML for any id.
				return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(), new Class<?>[] { XmlResourceParser.class },
					(proxy, method, args) -> method.getName().equals("close") ? null
						: parser.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args));
			}
		};
		Context context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
		// getXml ignores the id, so 42 only fills the constructor's argument.
		pooelDefineXml defines = new pooelDefineXml(context, 42);
		assertEquals("127.0.0.1", defines.getKey("host"));
		assertEquals("8765", defines.getKey("port"));
		assertNull(defines.getKey("x"));
		assertNull(defines.getKey("vuoto"));
	}

	@Test
	public void downloadSavesTheFileAndShowsItsProgress() throws Exception {
		byte[] content = new byte[5000];
		Arrays.fill(content, (byte) 'x');
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/avvisi.pdf", ex -> {
			// The exact length is sent before the body, so the response has a known size.
			ex.sendResponseHeaders(200, content.length);
			ex.getResponseBody().write(content);
			ex.close();
		});
		server.start();
		String base = "http://localhost:" + server.getAddress().getPort();
		File dest = new File(app.getFilesDir(), "avvisi.pdf");
		final List<Integer> progress = new ArrayList<Integer>();
		final int[] done = { -1 };
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		pooelDownloadUtility task = new pooelDownloadUtility(app, activity, base + "/avvisi.pdf", dest.getPath(), false, 7) {
			@Override
			public void whenUpdateExecute(int pr) {
				progress.add(pr);
			}

			@Override
			public void didPostExecuteId(int idd) {
				done[0] = idd;
			}
		};
		task.cont_titleStr = "Avvisi";
		task.execute();
		// get waits up to 10 seconds for the background work. idle then runs whatever the task
		// posted to the main looper.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		// 7 is the id given to the constructor, reported back when the download completes.
		assertEquals(7, done[0]);
		assertTrue(Arrays.equals(content, Files.readAllBytes(dest.toPath())));
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The title comes from cont_titleStr, and the text is the one that completed sets.
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Avvisi", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Download completato", notification.extras.getString(Notification.EXTRA_TEXT));

		// a missing file is no completed download
		pooelDownloadUtility missing = new pooelDownloadUtility(app, activity, base + "/manca.pdf", dest.getPath() + ".2", false, 8) {
			@Override
			public void didPostExecuteId(int idd) {
				done[0] = idd;
			}
		};
		missing.execute();
		// Polls up to 200 times at 20 ms, about 4 seconds, idling the looper each time. get on a
		// cancelled task throws CancellationException instead of waiting.
		for (int i = 0; i < 200 && missing.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		server.stop(0);
		// done still holds 7 from the first download, so the missing file never reached
		// didPostExecuteId. The notification is gone as well.
		assertEquals(7, done[0]);
		assertTrue(missing.isCancelled());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void parsePlistKeepsLeavesNestedNodesRepeatedNamesAndAttributes() {
		ArrayList<pooelXmlDataModel> models = new pooelParseXml().parsePlist("<plist><dict>"
			+ "<nome>Roma</nome><info><a>1</a><a>2</a><b><c>3</c><d>4</d></b></info><item id=\"9\">A</item></dict><altro/></plist>");
		// Each child of plist gives one model, the empty altro element too.
		assertEquals(2, models.size());
		pooelXmlDataModel dict = models.get(0);
		assertEquals("Roma", dict.objdata.get("nome"));
		assertEquals("A", dict.objdata.get("item"));
		// A leaf's attributes are kept apart, under its name followed by "@attributes".
		assertEquals(row("id", "9"), dict.childattributes.get("item@attributes"));
		Map<String, Object> info = ((pooelXmlDataModel) dict.objdata.get("info")).objdata;
		assertEquals("1", info.get("a"));
		// A repeated name keeps its first value under the name itself and its second under "1_a".
		assertEquals("2", info.get("1_a"));
		assertEquals(row("c", "3", "d", "4"), ((pooelXmlDataModel) info.get("b")).objdata);
		assertTrue(models.get(1).objdata.isEmpty());
		// Mismatched tags give an empty list, not an exception.
		assertTrue(new pooelParseXml().parsePlist("<plist><dict><nome>Roma</dict>").isEmpty());
	}

	@Test
	public void scaleChangeSetsTheOldScaleInPercent() {
		final int[] initial = { 0 };
		WebView view = new WebView(app) {
			@Override
			public void setInitialScale(int scaleInPercent) {
				initial[0] = scaleInPercent;
			}
		};
		// Going from scale 1.0 to 1.5 sets the initial scale to the old scale in percent: 1.0 ×
		// 100 = 100.
		new pooelWebViewUtility(app).onScaleChanged(view, 1.0f, 1.5f);
		assertEquals(100, initial[0]);
	}
}
