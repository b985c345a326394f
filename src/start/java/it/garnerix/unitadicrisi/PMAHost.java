/*
 * Drives the app through its own views and web view clients, and renders each state as text.
 * command parses an input line, the matching method acts and then calls settle, and screen reports
 * the titles, the visible pages (also saved to files), the dialogs and any started intents.
 * controller, activity and followed are shared state that start resets, so start must run before
 * any command.
 */
package it.garnerix.unitadicrisi;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import it.garnerix.unitadicrisi.stub.PMAWebServiceStub;

/**
 * The app's host: Robolectric stands in for the device. It starts PMANavViewController, runs the
 * main looper so the app's delays and animations end, and follows each page loaded into a web
 * view with that view's client's onPageStarted and onPageFinished, as a real WebView does. Run
 * as a program (main), it starts the web-service stand-in and reads commands from standard input:
 * page|menu|login NAME ARG, tap ID, back, menukey, rotate, dialog yes|no, restart.
 */
@RunWith(RobolectricTestRunner.class)
public class PMAHost {

	public PMAWebServiceStub stub;
	public ActivityController<PMANavViewController> controller;
	public PMANavViewController activity;
	/**
	 * Holds, for each web view, the last page already passed to its client, so settle reports each
	 * load once. Pages are compared by identity, not content.
	 */
	final Map<WebView, ShadowWebView.LoadDataWithBaseURL> followed = new HashMap<WebView, ShadowWebView.LoadDataWithBaseURL>();
	/**
	 * Numbers the saved page files, so that within one run a later screen never overwrites an
	 * earlier file.
	 */
	int saved = 0;

	/** Starts the web-service stand-in and points the app's host setting at it. */
	public PMAHost serve() throws Exception {
		stub = new PMAWebServiceStub(new File("stubs/data.xml"));
		// The port is 0 unless the stub.port property is set. The address that stub.start returns
		// becomes the setting that getHostingFor reads on every call.
		System.setProperty(PMAdefineModel._HOST_SETTING, stub.start(Integer.getInteger("stub.port", 0)));
		return this;
	}

	public PMAHost start() {
		followed.clear();
		// setup takes the activity through create, start and resume before settle runs its queued
		// tasks.
		controller = Robolectric.buildActivity(PMANavViewController.class).setup();
		activity = controller.get();
		settle();
		return this;
	}

	public void restart() {
		// Tears the activity down fully and builds a new one, so the app starts cold while the
		// stub keeps running.
		controller.pause().stop().destroy();
		start();
	}

	/** Runs the main looper to its end, following every new page, until nothing is left to do. */
	public void settle() {
		// Capped at 100 rounds, so pages that keep loading new pages, or tasks that keep
		// rescheduling, cannot hang the host. After the cap, settle simply returns.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).runToEndOfTasks();
			boolean loaded = false;
			for (WebView wv : webViews()) {
				ShadowWebView.LoadDataWithBaseURL page = shadowOf(wv).getLastLoadDataWithBaseURL();
				if (page != null && page != followed.get(wv)) {
					followed.put(wv, page);
					shadowOf(wv).getWebViewClient().onPageStarted(wv, page.baseUrl, null);
					shadowOf(wv).getWebViewClient().onPageFinished(wv, page.baseUrl);
					loaded = true;
				}
			}
			// Stops only after a round that loaded no page and left no task scheduled. A page
			// callback can queue work or load another page, which needs another round.
			if (!loaded && shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()) return;
		}
	}

	public WebView[] webViews() {
		return new WebView[] { activity.webviewController, activity.webviewMenu, activity.webviewLogin };
	}

	public WebView webView(String which) {
		return which.equals("menu") ? activity.webviewMenu : which.equals("login") ? activity.webviewLogin : activity.webviewController;
	}

	/** Follows the link call-obj-c:NAME(ARG) through the web view's own client, as the page's link would. */
	public void link(String which, String name, String arg) {
		WebView wv = webView(which);
		// Spaces become %20, not "+". For example, the argument "a b&c" gives
		// "call-obj-c:NAME(a%20b%26c)".
		String url = "call-obj-c:" + name + "(" + URLEncoder.encode(arg, StandardCharsets.UTF_8).replace("+", "%20") + ")";
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
		settle();
	}

	/** The HTML last loaded into the web view, or "". */
	public String html(String which) {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView(which)).getLastLoadDataWithBaseURL();
		return (page != null && page.data != null) ? page.data : "";
	}

	/** The JavaScript last run on the web view, or "". */
	public String lastScript(String which) {
		String url = shadowOf(webView(which)).getLastLoadedUrl();
		// "javascript:" is 11 characters long. For example, "javascript:show()" gives "show()".
		return (url != null && url.startsWith("javascript:")) ? url.substring(11) : "";
	}

	public static String text(String html) {
		// Drops script and style blocks with their content, then every tag. It decodes only &nbsp;
		// and &amp;, and collapses whitespace. For example, "<p>A&amp;B</p><script>x</script>"
		// gives "A&B".
		return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("(?s)<[^>]*>", " ")
			.replace("&nbsp;", " ").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
	}

	/** The dialogs showing, loading dialogs left out. */
	public List<Dialog> dialogs() {
		List<Dialog> list = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The isShowing check keeps only the dialogs that are still open.
			if (d.isShowing() && !(d instanceof ProgressDialog)) list.add(d);
		}
		return list;
	}

	public static String describe(Dialog d) {
		if (d instanceof DatePickerDialog) {
			DatePicker p = ((DatePickerDialog) d).getDatePicker();
			// DatePicker counts months from 0, so month index 0 prints as 01.
			return String.format("data %04d-%02d-%02d", p.getYear(), p.getMonth() + 1, p.getDayOfMonth());
		}
		if (d instanceof AlertDialog) {
			// A missing title or message would print as "null" through the concatenation, so that
			// word is removed.
			return (shadowOf((AlertDialog) d).getTitle() + " | " + shadowOf((AlertDialog) d).getMessage()).replace("null", "").trim();
		}
		return d.getClass().getSimpleName();
	}

	public void dialog(boolean yes) {
		List<Dialog> list = dialogs();
		((AlertDialog) list.get(list.size() - 1)).getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
	}

	public void tap(String id) throws Exception {
		// Looks up the id by its field name in R.id. An unknown name throws NoSuchFieldException.
		activity.findViewById(R.id.class.getField(id).getInt(null)).performClick();
		settle();
	}

	public void back() {
		activity.onBackPressed();
		settle();
	}

	public void menuKey() {
		// Only the key-down event is sent, straight to the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		settle();
	}

	public void rotate() {
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		// Any orientation other than landscape becomes landscape, and landscape becomes portrait.
		// The qualifiers change so that resources load for the new orientation.
		boolean land = config.orientation != Configuration.ORIENTATION_LANDSCAPE;
		RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
		config.orientation = land ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(config);
		settle();
	}

	boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** What a user sees now: titles, the shown pages, the dialogs and any intent started. */
	public String screen() throws IOException {
		StringBuilder s = new StringBuilder("title: " + ((TextView) activity.findViewById(R.id.textTitle)).getText() + "\n");
		if (shown(activity.frameLogin)) s.append("login panel: ").append(activity.titleLabelLogin.getText()).append("\n");
		String[][] views = { { "page", "content" }, { "menu", "menu" }, { "login", "login" } };
		// The content page counts as shown whenever the login panel is hidden. The menu and the
		// login page follow the visibility of their frames.
		boolean[] visible = { !shown(activity.frameLogin), shown(activity.frameMenu), shown(activity.frameLogin) };
		for (int i = 0; i < views.length; i++) {
			if (!visible[i] || html(views[i][0]).isEmpty()) continue;
			// Each file gets the next number, so the third page saved, if it is the menu, is
			// "3-menu.html".
			File file = new File("target/pages/" + (++saved) + "-" + views[i][1] + ".html");
			file.getParentFile().mkdirs();
			try (FileWriter w = new FileWriter(file, StandardCharsets.UTF_8)) {
				w.write(html(views[i][0]));
			}
			s.append(views[i][1]).append(" (").append(file.getPath()).append("): ").append(text(html(views[i][0]))).append("\n");
		}
		for (Dialog d : dialogs()) s.append("dialog: ").append(describe(d)).append("\n");
		Intent intent;
		// Draining the queue reports each started intent once. For an intent that wraps another in
		// EXTRA_INTENT, the wrapped action and text follow the arrow.
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			s.append("intent: ").append(intent.getAction()).append(" ").append(intent.getStringExtra(Intent.EXTRA_TITLE))
				.append(shared != null ? " -> " + shared.getAction() + " " + shared.getStringExtra(Intent.EXTRA_TEXT) : "").append("\n");
		}
		return s.toString();
	}

	public void command(String line) throws Exception {
		// Splits into at most three parts, so the argument keeps its spaces. For example, "page
		// apri a b" gives "page", "apri" and "a b".
		String[] w = line.trim().split("\\s+", 3);
		switch (w[0]) {
		case "page": case "menu": case "login": link(w[0], w[1], w.length > 2 ? w[2] : ""); break;
		case "tap": tap(w[1]); break;
		case "back": back(); break;
		case "menukey": menuKey(); break;
		case "rotate": rotate(); break;
		case "dialog": dialog(w[1].equals("yes")); break;
		case "restart": restart(); break;
		default: throw new IllegalArgumentException("unknown command: " + line);
		}
	}

	@Test
	public void run() throws Exception {
		PrintStream out = System.out;
		// The app's own prints go to standard error, so standard output carries only screens,
		// echoed commands and errors.
		System.setOut(System.err);
		serve().start();
		out.print(screen());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null;) {
			if (line.trim().isEmpty()) continue;
			out.println("> " + line);
			try {
				command(line);
				out.print(screen());
			} catch (Exception e) {
				out.println("error: " + e);
			}
		}
		stub.stop();
	}

	public static void main(String[] args) {
		// Exits with 0 only if the run test passes.
		System.exit(JUnitCore.runClasses(PMAHost.class).wasSuccessful() ? 0 : 1);
	}

}
