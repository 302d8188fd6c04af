/*
 * Checks the settings screen. The update-period buttons and the background switch store their
 * values and start the location service with the matching request. Re-enabling help clears the
 * don't-remind flags. The history button opens the recorded events with the newest first.
 */
package com.dravazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.dravazo.phonetracker.lite.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SettingsTest extends AppRun {

	@Test
	public void updateTimesAndBackgroundSwitchReachTheGpsServiceAndHelpComesBack() throws Exception {
		activateNew("sue@example.org", "Sue", "Su");
		Application app = RuntimeEnvironment.getApplication();
		Activity settings = open(new Intent(app, Settings.class));
		SharedPreferences prefs = settings.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		assertEquals("Sue Su", ((TextView) settings.findViewById(R.id.tVName)).getText().toString());
		// Cleared so that assertGps sees only the services started by these clicks.
		shadowOf(app).clearStartedServices();

		click(settings, R.id.r30mins);
		assertEquals(30, prefs.getInt("Update_time", 0));
		assertGps(GPSservice.REQUEST_LOCATION_PERIODICALLY, 30);
		click(settings, R.id.toggleButtonBGUpdates);
		assertFalse(prefs.getBoolean("backgroundupdates", true));
		// Turning background updates off sends the stop request without a period, which reads as
		// -1.
		assertGps(GPSservice.REQUEST_STOP_LOCATION_PERIODICALLY, -1);
		// While background updates are off, a new period is stored but no service is started.
		// Turning updates back on then starts them at the stored 10 minutes.
		click(settings, R.id.r10mins);
		assertEquals(10, prefs.getInt("Update_time", 0));
		assertEquals(null, shadowOf(app).getNextStartedService());
		click(settings, R.id.toggleButtonBGUpdates);
		assertGps(GPSservice.REQUEST_LOCATION_PERIODICALLY, 10);

		prefs.edit().putBoolean("ImTrackingDontRemind", true).putBoolean("TrackingMeDontRemind", true).commit();
		((GPSApplication) settings.getApplication()).mImTrackingDialogShown = true;
		click(settings, R.id.btnRenableHelpScreen);
		assertFalse(prefs.getBoolean("ImTrackingDontRemind", true) || prefs.getBoolean("TrackingMeDontRemind", true));
		assertFalse(((GPSApplication) settings.getApplication()).mImTrackingDialogShown);
	}

	@Test
	public void historyButtonListsTheRecordedEventsNewestFirst() throws Exception {
		activateNew("hal@example.org", "Hal", "Hi");
		TabPage tabs = (TabPage) open(new Intent("com.dravazo.TABPAGE"));
		// One added event plus the App Started entry from opening the tabs gives two rows, with
		// the added event first.
		tabs.addHistory("2026-12-12 09:00:00AM", "Follower Removed", "Pat Pi");
		Activity settings = open(TabPageTest.tabIntent(tabs, "Settings"));
		click(settings, R.id.btnhistory);
		Activity history = next(settings);
		ListView list = ((History) history).getListView();
		assertEquals(2, list.getAdapter().getCount());
		Map<?, ?> newest = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("Follower Removed", newest.get("event"));
		assertEquals("Pat Pi", newest.get("Message"));
		assertEquals("App Started", ((Map<?, ?>) list.getAdapter().getItem(1)).get("event"));
		click(history, R.id.btnDoneHistory);
		assertTrue(history.isFinishing());
	}

	/**
	 * Takes the next recorded started service, so each call consumes one. A missing TIME_LABEL
	 * reads as -1.
	 */
	private static void assertGps(String action, int minutes) {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GPSservice.class.getName(), started.getComponent().getClassName());
		assertEquals(action, started.getAction());
		assertEquals(minutes, started.getIntExtra(GPSservice.TIME_LABEL, -1));
	}
}
