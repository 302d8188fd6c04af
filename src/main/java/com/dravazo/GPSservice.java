/*
 * Background service that turns GPS fixes into server reports and broadcasts. Start intents set up
 * a repeating schedule, stop it, or ask for one fix with a timeout, and all timing runs as
 * Runnables on mHandler. listen switches listening on and the first fix switches it off, so one
 * fix answers whatever is waiting; the periodic task switches it on again each period. Each fix is
 * posted to the server with the stored account ID, saved as the last update time in the Settings
 * prefs and broadcast with its accuracy.
 */
package com.dravazo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.util.Calendar;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Takes GPS fixes in the background, every TIME_LABEL minutes or once on request, reports each to
 * the server for this account and broadcasts it.
 */
public class GPSservice extends Service implements LocationListener {
	public static final String REQUEST_LOCATION_PERIODICALLY = "com.dravazo.REQUEST_LOCATION_PERIODICALLY";
	public static final String REQUEST_STOP_LOCATION_PERIODICALLY = "com.dravazo.REQUEST_STOP_LOCATION_PERIODICALLY";
	public static final String REQUEST_LOCATION = "com.dravazo.REQUEST_LOCATION";
	public static final String BROADCAST_LOCATION = "com.dravazo.BROADCAST_LOCATION";
	public static final String ON_SINGLE_REQUEST_FAIL = "com.dravazo.ON_SINGLE_REQUEST_FAIL";
	public static final String TIME_LABEL = "TIME_LABEL";
	public static final String GPS_ACCURACY = "GPS_ACCURACY";

	// how long a single request waits for a fix before it fails
	static final long SINGLE_REQUEST_TIMEOUT = 60 * 1000;

	private final Handler mHandler = new Handler();
	private long mPeriod = 0;
	private boolean mListening = false;
	/**
	 * The most recent fix and when it arrived; each fix replaces the object rather than changing
	 * it.
	 */
	TimeLocation mLastLocation = new TimeLocation();

	/**
	 * Asks for a fix and schedules itself again mPeriod ms later; it keeps running, whether or not
	 * a fix came, until its callbacks are removed.
	 */
	private final Runnable mPeriodicFix = new Runnable() {
		public void run() {
			listen();
			mHandler.postDelayed(this, mPeriod);
		}
	};

	/**
	 * Fires SINGLE_REQUEST_TIMEOUT after a single request unless a fix cancels it first; listening
	 * stays on while a period is set, because the periodic schedule still wants a fix.
	 */
	private final Runnable mSingleRequestFail = new Runnable() {
		public void run() {
			if (mPeriod == 0) {
				stopListening();
			}
			sendBroadcast(new Intent(ON_SINGLE_REQUEST_FAIL));
		}
	};

	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		// With START_STICKY the system may restart the service with a null intent; the action is
		// then null and no branch runs.
		String lAction = aIntent == null ? null : aIntent.getAction();
		if (REQUEST_LOCATION_PERIODICALLY.equals(lAction)) {
			// a new period replaces the old one, with a fix right away
			mHandler.removeCallbacks(mPeriodicFix);
			// Minutes to milliseconds, 10 when the extra is missing: 10 gives 10 * 60 = 600, times
			// 1000L = 600000 ms.
			mPeriod = aIntent.getIntExtra(TIME_LABEL, 10) * 60 * 1000L;
			mPeriodicFix.run();
		} else if (REQUEST_STOP_LOCATION_PERIODICALLY.equals(lAction)) {
			mHandler.removeCallbacks(mPeriodicFix);
			mPeriod = 0;
			stopListening();
		} else if (REQUEST_LOCATION.equals(lAction)) {
			listen();
			// A repeated request restarts the timeout instead of adding a second one.
			mHandler.removeCallbacks(mSingleRequestFail);
			mHandler.postDelayed(mSingleRequestFail, SINGLE_REQUEST_TIMEOUT);
		}
		return START_STICKY;
	}

	private void listen() {
		// The flag keeps a second request from registering the listener again while one is still
		// waiting.
		if (!mListening) {
			LocationManager lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			mListening = true;
		}
	}

	private void stopListening() {
		LocationManager lManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		lManager.removeUpdates(this);
		mListening = false;
	}

	public void onLocationChanged(Location aLocation) {
		// one fix answers every pending request
		stopListening();
		mHandler.removeCallbacks(mSingleRequestFail);

		TimeLocation lFix = new TimeLocation();
		lFix.mLocation = aLocation;
		lFix.mTime = Calendar.getInstance();
		mLastLocation = lFix;

		// The report goes out before the time is saved and the broadcast sent; a failed report is
		// only printed, so both still happen.
		SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
		report(prefs.getString("ID", ""), lFix);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("LastUpdatedTime", Utils.getDateTimeAsString(lFix.mTime));
		editor.commit();

		Intent lBroadcast = new Intent(BROADCAST_LOCATION);
		lBroadcast.putExtra(GPS_ACCURACY, aLocation.getAccuracy());
		sendBroadcast(lBroadcast);
	}

	/**
	 * Posts userid, latitude, longitude and accuracy as JSON with 30-second connect and read
	 * timeouts; any failure is printed and dropped.
	 */
	private void report(String aId, TimeLocation aFix) {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		HttpPost httpost = new HttpPost("http://radar-service.example/gps/gps_locations_add");
		try {
			JSONObject holder = new JSONObject();
			holder.put("userid", aId);
			holder.put("latitude", aFix.mLocation.getLatitude());
			holder.put("longitude", aFix.mLocation.getLongitude());
			holder.put("accuracy", aFix.mLocation.getAccuracy());
			httpost.setEntity(new StringEntity(holder.toString()));
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			httpclient.execute(httpost, responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onDestroy() {
		// Removing both runnables keeps pending ones from running after the service is gone.
		mHandler.removeCallbacks(mPeriodicFix);
		mHandler.removeCallbacks(mSingleRequestFail);
		stopListening();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}
}
