/*
 * Checks the map screen for a marked followed person. It covers which reported positions become
 * pins and with which icons, the centre and span of the map, the hour-range dialog and its limit
 * per build, switching to satellite view, and an update that fails or is abandoned. Positions are
 * set up by reporting two fixes as one account and then following that account from a second one.
 */
package com.dravazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravazo.phonetracker.lite.R;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MapsTest extends AppRun {

	@Test
	public void pinsTheMarkedPersonsReportedPositionsAndChangesRangeAndDisplay() throws Exception {
		activateNew("mia@example.org", "Mia", "Ma");
		// Two fixes for the first account. The second one is newer and is the only one pinned
		// until the hour range is widened.
		fix(GPSservice.REQUEST_LOCATION, 10.0, 20.0, 5);
		fix(GPSservice.REQUEST_LOCATION, 10.5, 21.0, 5);
		String invitation = invite("ned@example.org");
		activateNew("ned@example.org", "Ned", "No");
		follow(invitation);

		Activity tracking = ImTrackingTest.openImTracking();
		dialog().dismiss();
		shadowOf((ListView) tracking.findViewById(R.id.imtrackinglistview)).performItemClick(1);
		click(tracking, R.id.btnMaps);
		Maps maps = (Maps) next(tracking);
		MapView map = (MapView) maps.findViewById(R.id.mapView);
		// Overlay 1 holds the pins. With the default range only the most recent position appears,
		// drawn with the star icon.
		HelloItemizedOverlay pins = (HelloItemizedOverlay) map.getOverlays().get(1);
		assertEquals(1, pins.size());
		assertPin(pins.getItem(0), 10.5, 21.0, R.drawable.pinlitebluestar);
		// The centre is given in microdegrees, so 10.5 degrees is 10500000.
		assertEquals(10500000, map.getController().getCenter().getLatitudeE6());
		// The position fetch must have gone over HTTPS.
		assertTrue(backend.cameSecurely("gps_locations_fetch"));

		click(maps, R.id.btnChangeTime);
		AlertDialog range = dialog();
		SeekBar hours = (SeekBar) range.findViewById(R.id.seekBarChangeTime);
		assertEquals(24, hours.getMax());
		// Choosing 5 hours fetches again. Both positions fall inside that range, so both are
		// pinned, and the older one uses the plain icon.
		hours.setProgress(5);
		press(range, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Locations for the last 5 hours", ((TextView) maps.findViewById(R.id.tvshowhour)).getText());
		pins = (HelloItemizedOverlay) map.getOverlays().get(1);
		assertEquals(2, pins.size());
		assertPin(pins.getItem(0), 10.0, 20.0, R.drawable.pinliteblue);
		assertPin(pins.getItem(1), 10.5, 21.0, R.drawable.pinlitebluestar);
		// The span covers the pins' latitudes from 10.0 to 10.5, which is 0.5 degrees or 500000
		// microdegrees.
		assertEquals(500000, map.getController().getLatitudeSpan());

		click(maps, R.id.btnDisplayChange);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		// The negative button in the display dialog selects the satellite view.
		assertTrue(map.isSatellite());
	}

	@Test
	public void theFullBuildGetsTheLongerHourRange() throws Exception {
		activateNew("full@example.org", "Flo", "Full");
		// Clearing isLite alone is enough to raise the seek bar's maximum from the lite 24 hours
		// to 48.
		app().getSharedPreferences("Settings", Context.MODE_PRIVATE).edit().putBoolean("isLite", false).commit();
		Activity maps = open(new Intent(app(), Maps.class));
		click(maps, R.id.btnChangeTime);
		assertEquals(48, ((SeekBar) dialog().findViewById(R.id.seekBarChangeTime)).getMax());
	}

	@Test
	public void aFailedUpdateSaysSoAndLeavingMidUpdateDoesNotCrash() throws Exception {
		activateNew("ola@example.org", "Ola", "Oz");
		Maps maps = (Maps) open(new Intent(app(), Maps.class));
		// With the backend down, the update shows a toast, and its progress dialog must not be
		// left showing.
		backend.setDown(true);
		click(maps, R.id.btnDisplayChange);
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Unable to update the map at this time.  Please retry.", ShadowToast.getTextOfLatestToast());
		assertFalse(maps.progressDialog.isShowing());

		backend.setDown(false);
		// Held back so that the update finishes only after the screen has been destroyed.
		List<Runnable> update = holdBackgroundWork();
		click(maps, R.id.btnDisplayChange);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		destroy(maps);
		update.forEach(Runnable::run);
		idle();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The expected values are truncated to whole microdegrees by the int cast, so 10.5 becomes
	 * 10500000. The marker is identified by the drawable resource it was created from.
	 */
	private static void assertPin(OverlayItem pin, double latitude, double longitude, int marker) {
		assertEquals((int) (latitude * 1E6), pin.getPoint().getLatitudeE6());
		assertEquals((int) (longitude * 1E6), pin.getPoint().getLongitudeE6());
		assertEquals(marker, shadowOf(pin.getMarker(0)).getCreatedFromResId());
	}
}
