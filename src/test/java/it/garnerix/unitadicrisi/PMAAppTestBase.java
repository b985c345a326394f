package it.garnerix.unitadicrisi;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app in its host, with the web-service stand-in serving it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PMAAppTestBase {

	PMAHost host = new PMAHost();

	@Before
	public void serve() throws Exception {
		host.serve();
	}

	@After
	public void stop() {
		host.stub.stop();
	}

	String title() {
		return host.activity.textTitle.getText().toString();
	}

	/** The text of the dialog showing, which is then closed with its positive button. */
	String alert() {
		String text = PMAHost.describe(host.dialogs().get(0));
		host.dialog(true);
		return text;
	}
}
