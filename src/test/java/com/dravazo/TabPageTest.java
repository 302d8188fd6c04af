/*
 * Checks the tab host. It covers the five tabs and their screens, the success dialog and history
 * entry after activation, and the invalid-code dialog. It also covers the exit confirmation that
 * stops GPS and records the close, and account deletion that closes without asking. tabIntent and
 * history are reused by other tests to read a tab's content Intent and the stored event history.
 */
package com.dravazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TabHost;

import com.dravazo.phonetracker.lite.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TabPageTest extends AppRun {

	@Test
	public void firstStartAfterActivationShowsFiveTabsSuccessAndStartsGps() throws Exception {
		activateNew("tabs@example.org", "Tia", "Bo");
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		TabPage tabs = (TabPage) open(new Intent("com.dravazo.TABPAGE"));
		// screens and tags are matched by index.
		Class<?>[] screens = { ImTracking.class, TrackingMe.class, Settings.class, Review.class, help.class };
		String[] tags = { "I'm tracking", "Tracking me", "Settings", "Upgrade", "Help" };
		for (int i = 0; i < tags.length; i++) {
			assertEquals(screens[i].getName(), tabIntent(tabs, tags[i]).getComponent().getClassName());
		}
		assertTrue(shown(dialog()).contains("Account creation successful"));
		assertTrue(history(tabs).contains("App Started"));
		assertEquals(GPSservice.REQUEST_LOCATION_PERIODICALLY,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
	}

	@Test
	public void failedFriendCodeShowsInvalidCodeDialog() throws Exception {
		open(new Intent("com.dravazo.TABPAGE").putExtra("verificationfailed", true));
		assertTrue(shown(dialog()).contains("The authorization code is invalid."));
	}

	@Test
	public void exitAsksFirstStopsGpsAndClosingRecordsIt() throws Exception {
		TabPage tabs = (TabPage) open(new Intent("com.dravazo.TABPAGE"));
		// finish asks for confirmation first, and the negative button keeps the activity running.
		tabs.finish();
		AlertDialog ask = dialog();
		assertTrue(shown(ask).contains("Are you sure you want to exit?"));
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(tabs.isFinishing());
		tabs.finish();
		// Cleared so that the next started service is the one sent when exit is confirmed.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(tabs.isFinishing());
		assertEquals(GPSservice.REQUEST_STOP_LOCATION_PERIODICALLY,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
		// The close is recorded during teardown, so the controller takes the activity through
		// pause, stop and destroy before the check.
		controllers.get(tabs).pause().stop().destroy();
		assertTrue(history(tabs).contains("App Closed"));
	}

	@Test
	public void deletingTheAccountInSettingsClosesTheTabsWithoutAsking() throws Exception {
		activateNew("gone@example.org", "Gil", "One");
		TabPage tabs = (TabPage) open(new Intent("com.dravazo.TABPAGE"));
		dialog().dismiss();
		Activity settings = open(tabIntent(tabs, "Settings"));
		click(settings, R.id.btnDeleteAccount);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(settings.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("ACTIVATED", true));
		// Deleting the account clears ACTIVATED, after which finish closes at once without a new
		// dialog, so the latest dialog is still the earlier one.
		AlertDialog before = dialog();
		tabs.finish();
		assertTrue(tabs.isFinishing());
		assertEquals(before, dialog());
	}

	static Intent tabIntent(TabPage tabs, String tag) {
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// The shadow's tab spec for the tag gives the content Intent, which names the activity
		// shown in that tab.
		return shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent();
	}

	/**
	 * All events are stored as one string under History, which reads as empty when nothing has
	 * been recorded.
	 */
	static String history(Context context) {
		return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("History", "");
	}
}
