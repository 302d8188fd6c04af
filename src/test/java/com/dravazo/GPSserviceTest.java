/*
 * Checks the location service through the tracking screen and by driving it directly. A one-off
 * request opens a progress dialog that a fix closes, after which the signal icon and the
 * last-updated time reflect that fix. A one-off request that gets no fix ends in an error dialog
 * once the service's timeout has passed. Periodic updates follow only the most recently requested
 * period until a stop request arrives. Time is advanced through the main looper, and positions are
 * injected through the location manager's shadow, so no check waits on a real clock or device.
 */
package com.dravazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravazo.phonetracker.lite.R;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class GPSserviceTest extends AppRun {

	@Test
	public void updateMyLocationWaitsForTheFixThenShowsItsAccuracyAndTime() throws Exception {
		activateNew("gus@example.org", "Gus", "Pe");
		Activity tracking = ImTrackingTest.openImTracking();
		// The first visit to the tracking screen opens its reminder dialog. Dismissing it here
		// means the later latest-dialog lookup finds the progress dialog instead.
		dialog().dismiss();
		click(tracking, R.id.btnUpdateLocation);
		// The button only asks for the service to start, and Robolectric records that request. The
		// action captured here is the one passed to fix below.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GPSservice.REQUEST_LOCATION, request.getAction());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// With an accuracy of 30 the icon is expected to be the middle one. The calls with 41 and
		// 15 below then expect the low and full icons, so 41 counts as weak and 15 as strong.
		fix(request.getAction(), 51.5, -0.12, 30);
		assertFalse(progress.isShowing());
		ImageView signal = (ImageView) tracking.findViewById(R.id.gpsStatus);
		assertEquals(R.drawable.signalbarsmid, shadowOf(signal.getDrawable()).getCreatedFromResId());
		String time = tracking.getSharedPreferences("Settings", Context.MODE_PRIVATE).getString("LastUpdatedTime", "");
		// The stored time uses a 12-hour clock with AM or PM placed straight after the seconds,
		// with no space.
		assertTrue(time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d[AP]M"));
		// Row 0 of the list is the user's own entry, and its location column must show that same
		// stored time.
		assertEquals(time, ((Map<?, ?>) ((ListView) tracking
				.findViewById(R.id.imtrackinglistview)).getAdapter().getItem(0)).get("location"));
		ImTracking.changeGpsStatus(41);
		assertEquals(R.drawable.signalbarslow, shadowOf(signal.getDrawable()).getCreatedFromResId());
		ImTracking.changeGpsStatus(15);
		assertEquals(R.drawable.signalbarsfull, shadowOf(signal.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aSingleRequestWithoutAFixFails() throws Exception {
		Activity tracking = ImTrackingTest.openImTracking();
		dialog().dismiss();
		click(tracking, R.id.btnUpdateLocation);
		// Robolectric only records started services and never runs them, so the service is built
		// from the recorded Intent and started by hand.
		Robolectric.buildService(GPSservice.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		// Idling exactly the service's timeout lets its delayed failure run, because no position
		// is ever simulated.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GPSservice.SINGLE_REQUEST_TIMEOUT));
		assertTrue(shown(dialog()).contains("Unable to get GPS location"));
	}

	@Test
	public void periodicFixesFollowTheLatestPeriodUntilStopped() throws Exception {
		// The fix at latitude 1 becomes the last location. The position at latitude 3, simulated
		// straight afterwards, is not taken, so the same object remains.
		GPSservice service = fix(GPSservice.REQUEST_LOCATION_PERIODICALLY, 1, 2, 5);
		TimeLocation first = service.mLastLocation;
		assertEquals(1, first.mLocation.getLatitude(), 0);
		simulate(service, 3);
		assertSame(first, service.mLastLocation);

		// A new start command with TIME_LABEL 30 replaces the period, and the position right after
		// it is taken. One that arrives 10 minutes later is not taken, while one after a further
		// 20 minutes (30 in total) is, so updates now come every 30 minutes.
		service.onStartCommand(new Intent(GPSservice.REQUEST_LOCATION_PERIODICALLY)
				.putExtra(GPSservice.TIME_LABEL, 30), 0, 2);
		simulate(service, 4);
		TimeLocation second = service.mLastLocation;
		assertEquals(4, second.mLocation.getLatitude(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		simulate(service, 5);
		assertSame(second, service.mLastLocation);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		simulate(service, 6);
		assertNotSame(second, service.mLastLocation);

		// After the stop request, neither 30 idle minutes nor a new position changes
		// mLastLocation.
		service.onStartCommand(new Intent(GPSservice.REQUEST_STOP_LOCATION_PERIODICALLY), 0, 3);
		TimeLocation last = service.mLastLocation;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
		simulate(service, 7);
		assertSame(last, service.mLastLocation);
	}

	/**
	 * Stamps the position with the current wall-clock time and hands it to the location manager's
	 * shadow, which passes it to the service's listeners. It then calls idle before returning, so
	 * the caller's asserts see the result.
	 */
	private static void simulate(GPSservice service, double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}
}
