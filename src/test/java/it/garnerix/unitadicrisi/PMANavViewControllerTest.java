package it.garnerix.unitadicrisi;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PMANavViewControllerTest {

	@Test
	public void startShowsTheRootTitle() {
		PMANavViewController activity = Robolectric.buildActivity(PMANavViewController.class).setup().get();
		assertEquals("Unità di crisi", ((TextView) activity.findViewById(R.id.textTitle)).getText().toString());
	}
}
