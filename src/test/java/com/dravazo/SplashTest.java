/*
 * Checks the launcher screen. On first start it shows a welcome dialog whose OK button leads to
 * registration. With GPS off it sends the user to a notice that opens the location settings. Once
 * activated, it starts periodic updates every 10 minutes and offers the upgrade before the tabs
 * open, but it skips the updates when background updates are off.
 */
package com.dravazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashTest extends AppRun {

	/** The README's start command: the launcher started as a phone starts it, printing what comes up. */
	@Test
	public void firstStartShowsWelcomeFromBackendThenRegistration() throws Exception {
		// The package's launch Intent is used so that the manifest decides which activity starts.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dravazo.phonetracker.lite");
		Activity splash = open(launch);
		AlertDialog welcome = dialog();
		String text = shown(welcome);
		System.out.println("Started " + splash.getClass().getSimpleName() + "; its dialog shows:\n" + text);
		assertTrue(text.contains("Welcome to Phone Tracker. Create an account"));
		press(welcome, DialogInterface.BUTTON_POSITIVE);
		Activity next = next(splash);
		System.out.println("OK opens " + next.getClass().getSimpleName());
		assertEquals(Registration.class, next.getClass());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void gpsOffSendsToNoticeWhoseOkOpensLocationSettings() throws Exception {
		LocationManager location = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// setup takes the splash through its full start-up, and next returns the activity it
		// started, which must be the notice.
		Activity notice = next(Robolectric.buildActivity(Splash.class).setup().get());
		assertEquals(LocationServiceNotification.class, notice.getClass());
		press(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextIntent(notice).getAction());
	}

	@Test
	public void activatedStartsGpsUpdatesAndOffersTheUpgrade() throws Exception {
		activateNew("splash@example.org", "Sam", "Splash");
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GPSservice.REQUEST_LOCATION_PERIODICALLY, service.getAction());
		// Without a stored setting, the period sent is 10 minutes.
		assertEquals(10, service.getIntExtra(GPSservice.TIME_LABEL, 0));
		AlertDialog upsell = dialog();
		assertTrue(shown(upsell).contains("Upgrade to the full version"));
		// The negative button on the upsell opens the store page, and the tabs still open after
		// it.
		press(upsell, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("https://market.android.com/details?id=com.dravazo.phonetracker.full",
				nextIntent(splash).getDataString());
		assertEquals(TabPage.class, next(splash).getClass());

		// With background updates off, no service starts, and the positive button goes straight to
		// the tabs without opening any page.
		splash.getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("backgroundupdates", false).commit();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		splash = Robolectric.buildActivity(Splash.class).setup().get();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(TabPage.class, next(splash).getClass());
		assertNull(nextIntent(splash));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
