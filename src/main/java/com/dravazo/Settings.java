/*
 * Edits the "Settings" preferences and keeps GPSservice in step with them. onCreate restores the
 * interval radio buttons and the background-updates toggle from stored values before attaching
 * their listeners, so restoring them neither writes preferences nor sends service intents.
 * Changing the interval restarts periodic updates only when the toggle is on, and switching the
 * toggle starts or stops them. A confirmed account deletion resets the stored account state and
 * raises the static deleteAccount flag before the screen closes.
 */
package com.dravazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dravazo.phonetracker.lite.R;

public class Settings extends Activity {
	/**
	 * Set to true after a confirmed deletion; nothing in this class sets it back to false.
	 */
	public static boolean deleteAccount = false;

	/**
	 * Builds one intent for GPSservice: a start request carries aFrequency under TIME_LABEL, while
	 * a stop request carries no extra, so aFrequency is ignored when aStart is false.
	 */
	private void startGPS(boolean aStart, int aFrequency) {
		Intent lIntent = new Intent(this, GPSservice.class);

		if (aStart) {
			lIntent.setAction(GPSservice.REQUEST_LOCATION_PERIODICALLY);
			lIntent.putExtra(GPSservice.TIME_LABEL, aFrequency);
		} else {
			lIntent.setAction(GPSservice.REQUEST_STOP_LOCATION_PERIODICALLY);
		}

		startService(lIntent);
	}

	/**
	 * Reads the toggle's current state, so an interval change made while background updates are
	 * off is only stored, not sent.
	 */
	private void startGPSIfEnabled(int aFrequency) {
		ToggleButton lBackgroundUpdates = (ToggleButton) findViewById(R.id.toggleButtonBGUpdates);

		if (lBackgroundUpdates.isChecked()) {
			startGPS(true, aFrequency);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);


		final RadioGroup setTimer = (RadioGroup) findViewById(R.id.rGTimer);
		final RadioButton radio1 = (RadioButton) findViewById(R.id.r30mins);
		// 30 is checked by default, but the stored value defaults to 10, so a fresh install shows
		// 10; any stored value other than 10 leaves 30 checked.
		radio1.setChecked(true);
		SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
		final int prefupdatetime = prefs.getInt("Update_time", 10);
		if (prefupdatetime == 10) {
			final RadioButton radio2 = (RadioButton) findViewById(R.id.r10mins);
			radio2.setChecked(true);
		}
		setTimer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Any selection other than the 30 button is stored as 10.
				if (checkedId == R.id.r30mins) {
					editor.putInt("Update_time", 30);
					startGPSIfEnabled(30);
				} else {
					editor.putInt("Update_time", 10);
					startGPSIfEnabled(10);
				}
				editor.commit();
			}
		});
		final Button deleteAccount = (Button) findViewById(R.id.btnDeleteAccount);
		deleteAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The positive slot carries the No label and only dismisses; the negative slot
				// carries the Yes label and runs the reset.
				new AlertDialog.Builder(Settings.this)
						.setTitle(
								getResources().getString(
										R.string.deleteaccountquestion))
						.setMessage(
								getResources().getString(
										R.string.selectingyeswill))
						.setPositiveButton(getResources()
								.getString(R.string.No), null)
						.setNegativeButton(
								getResources().getString(R.string.Yes),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										SharedPreferences prefs = getSharedPreferences(
												"Settings", MODE_PRIVATE);
										SharedPreferences.Editor editor = prefs
												.edit();
										editor.putBoolean(
												"ImTrackingDontRemind", false);
										editor.putBoolean(
												"TrackingMeDontRemind", false);
										editor.putBoolean("ACTIVATED", false);
										editor.putString("ID", "");
										editor.putInt("Update_time", 10);
										// Resets history to an empty OldHistory array, the same
										// shape that Splash.addHistory reads and writes.
										editor.putString("History",
												"{\"OldHistory\":[]}");
										editor.commit();
										Settings.deleteAccount = true;
										finish();
									}
								}).show();

			}
		});
		// attempt to pull name from preferences to display
		TextView myname = (TextView) findViewById(R.id.tVName);
		String me = prefs.getString("MyName", "");
		myname.setText(me);

		final Button reEnableHelp = (Button) findViewById(R.id.btnRenableHelpScreen);
		reEnableHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("ImTrackingDontRemind", false);
				editor.putBoolean("TrackingMeDontRemind", false);
				editor.commit();
				((GPSApplication) getApplication()).mImTrackingDialogShown = false;
				((GPSApplication) getApplication()).mTrackingMeDialogShown = false;
			}
		});

		final ToggleButton backgroundUpdates = (ToggleButton) findViewById(R.id.toggleButtonBGUpdates);
		// A missing key counts as on, matching the default Splash uses when it decides whether to
		// start the service.
		backgroundUpdates.setChecked(true);
		if (!prefs.getBoolean("backgroundupdates", true)) {
			backgroundUpdates.setChecked(false);
		}
		backgroundUpdates.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, 
					boolean isChecked) {
				SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
      			if (isChecked) {					
      				editor.putBoolean("backgroundupdates", true);
      				// Re-enabling uses the stored interval, defaulting to 10, so the service
      				// resumes at the last chosen rate.
      				int lUpdateTime = prefs.getInt("Update_time", 10);
      				startGPS(true, lUpdateTime);
      			} else {        				
      				editor.putBoolean("backgroundupdates", false);
      				// The -1 is never sent, since stop requests carry no interval.
      				startGPS(false, -1);
      			}

				editor.commit();
			}
		});

		final Button history = (Button) findViewById(R.id.btnhistory);
		history.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The activity is started by action name, so one must declare a matching intent
				// filter or startActivity throws ActivityNotFoundException.
				Intent startHistory = new Intent("com.dravazo.HISTORY");
				startActivity(startHistory);
			}
		});
	}
}
