/*
 * Shows, on a screen with no title bar, a dialog saying that location services are off for the
 * app. Its single button opens the system location source settings and closes this activity.
 */
package com.dravazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.dravazo.phonetracker.lite.R;

public class LocationServiceNotification extends Activity {

	Button btn1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.locationservicenotification);
		new AlertDialog.Builder(LocationServiceNotification.this)
				.setTitle("Location Services Off")
				.setMessage(
						"Location Services have been turned off for this app. Please turn location services back on to update your current position")
				.setNeutralButton(
						getResources().getString(R.string.OK),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent gpsOptionsIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(gpsOptionsIntent);
								// finish removes this screen, so pressing Back from the settings
								// screen does not return to it.
								finish();
							}
						}).show();

	}

}
