/*
 * Opens the help screen and checks that its text is the help page served by the backend. Also
 * checks that destroying the screen before its held download runs does not crash.
 */
package com.dravazo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.dravazo.phonetracker.lite.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HelpTest extends AppRun {

	@Test
	public void showsTheHelpPageFromTheBackend() throws Exception {
		Activity help = open(new Intent(RuntimeEnvironment.getApplication(), help.class));
		String text = ((TextView) help.findViewById(R.id.tvfaq)).getText().toString();
		assertTrue(text, text.startsWith("Help\nPhone Tracker shows where the people you follow have been."));
	}

	@Test
	public void leavingBeforeThePageArrivesDoesNotCrash() throws Exception {
		// The download is held back so that the screen can be destroyed first. Running it
		// afterwards delivers the result to a screen that is already gone.
		List<Runnable> download = holdBackgroundWork();
		Activity help = open(new Intent(RuntimeEnvironment.getApplication(), help.class));
		destroy(help);
		download.forEach(Runnable::run);
		idle();
	}
}
