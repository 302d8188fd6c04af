/*
 * Startup screen that records whether the installed package is the lite or the full build, fetches
 * a welcome message in the background and then routes the user. Each resume builds an AsyncTask,
 * but only the first one per activity instance is executed and kept in mSplash, which onDestroy
 * cancels. The background step fills mWelcomeText and, before activation, mWelcomePage, then waits
 * 1.5 seconds. onPostExecute reads those fields and the stored flags to open the location notice,
 * the tab page, the upgrade dialog or the activation welcome dialog.
 */
package com.dravazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravazo.phonetracker.lite.R;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {
	LocationManager locManager;

	@Override
	protected void onResume() {
		super.onResume();

		final LinearLayout lLayout = (LinearLayout) findViewById(R.id.splash_background);
		boolean lIsLite = true;
		// Only the two known package names set the background; any other name shows a warning
		// toast and is stored as lite, because lIsLite starts true.
		if (this.getPackageName().equals("com.dravazo.phonetracker.full")) {
			lLayout.setBackgroundResource(R.drawable.splash_paid);
			lIsLite = false;
		} else if (this.getPackageName().equals("com.dravazo.phonetracker.lite")) {
			lLayout.setBackgroundResource(R.drawable.splash_lite);
			lIsLite = true;
		} else {
			Toast lToast = Toast.makeText(this, "Package name is not lite or full please check before loading on market!", Toast.LENGTH_SHORT);
			lToast.show();
		}
		
		SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Written on every resume, before the task starts, so Review and the task's post-execute
        // step read the current build type.
        editor.putBoolean("isLite", lIsLite);
        editor.commit();

		// create asynctask, at the end of splash screen has talked to server
		// and gotten the welcome message
		AsyncTask<Object, Void, Void> lSplash = new AsyncTask<Object, Void, Void>() {
			@Override
			protected void onPreExecute() {

			}
			@Override
			protected Void doInBackground(Object... params) {
				// Displaying splashscreen for some time
				Thread t = new Thread() {
					public void run() {					
						String lAddress;
						try {					
							lAddress = "http://www.tracker-vendor.example/androidtracker.nsf/splash-"
								+ getResources().getString(R.string.Country)
								+ "-lite";
							// On a failed fetch, getText substitutes the welcome_text string, so
							// the dialog still has text.
							mWelcomeText = getText(lAddress, R.string.welcome_text);
							// the page shown before activation, fetched here and not on the UI thread
							if (!getSharedPreferences("Settings", MODE_PRIVATE).getBoolean("ACTIVATED", false)) {
								String aUrl = "http://www.tracker-vendor.example/androidtracker.nsf/welcome-"
										+ getResources().getString(R.string.Country);
								// -1 means no fallback, so a failed fetch leaves an empty page.
								mWelcomePage = getText(aUrl, -1);
							}
							
							// keep the splash visible a moment
							Thread.sleep(1500);							
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				// run() is called directly, so the body executes on the task's worker thread and
				// doInBackground returns only after the fetches and the sleep finish.
				t.run();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// choose the next screen once the welcome text is loaded
				LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				
				// Either a disabled GPS provider or no connection sends the user to the location
				// notice instead of any dialog.
				if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
						|| !checkInternetConnection()) {
					Intent notificationIntent = new Intent(
							"com.dravazo.LOCATIONSERVICENOTIFICATION");
					startActivity(notificationIntent);
					finish();

				} else {
					SharedPreferences  prefs = getSharedPreferences(
							"Settings", MODE_PRIVATE);
					boolean isPaid = prefs.getBoolean("isPaid", false); //paid version
					final boolean isLite = prefs.getBoolean("isLite", true); //free version
					if (prefs.getBoolean("ACTIVATED", false)) {
						// Periodic updates restart here with the stored interval unless the user
						// turned them off in Settings; a missing key counts as on.
						if (prefs.getBoolean("backgroundupdates", true)) {
							int lUpdateTime = prefs.getInt("Update_time", 10);

							Intent lIntent = new Intent(Splash.this,
								GPSservice.class);
							lIntent.setAction(GPSservice.REQUEST_LOCATION_PERIODICALLY);
							lIntent.putExtra(GPSservice.TIME_LABEL, lUpdateTime);
							startService(lIntent);
						}
							
						// Paid installs skip the upgrade dialog and go straight to the tab page.
						if (!isPaid) {

							final TextView msg2 = new TextView(Splash.this);

							msg2.setText(Html.fromHtml(cleanhtml(mWelcomeText)));
							// Reading the text back and setting it again keeps only the plain
							// characters, dropping the spans that fromHtml produced.
							String lText = msg2.getText().toString();

							msg2.setText(lText);
							msg2.setGravity(Gravity.CENTER);
							ViewGroup.LayoutParams textOutLayoutParams = new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT,
									ViewGroup.LayoutParams.FILL_PARENT);
							msg2.setLayoutParams(textOutLayoutParams);

							LinearLayout dialogLayout = new LinearLayout(
									Splash.this);
							dialogLayout.addView(msg2);
							dialogLayout.setOrientation(LinearLayout.VERTICAL);

							AlertDialog splashlite = new AlertDialog.Builder(
									Splash.this).create();
							splashlite.setView(dialogLayout);
							// setButton is the No-thanks choice and setButton2 the Yes choice;
							// both open the tab page and finish this screen.
							splashlite.setButton(getResources().getString(R.string.noThanks),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0,
											int arg1) {
										Intent tabpage = new Intent(
												"com.dravazo.TABPAGE");
										startActivity(tabpage);
										finish();
									}
								});
							splashlite.setButton2(getResources().getString(R.string.Yes),
								new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface arg0, int arg1) {
											Intent ImFollowing = new Intent(
													"com.dravazo.TABPAGE");
											// A full build that is not yet paid asks the tab page
											// to show purchase info, while a lite build opens the
											// full version's store page on top of the tab page.
											if (!isLite) {
												// tells the tab page to show
												// the purchase info
												ImFollowing.putExtra(
														"purchase_info", true);
											}
											startActivity(ImFollowing);

											if (isLite) {
												Intent BrowserIntent = new Intent(
														Intent.ACTION_VIEW,
														Uri.parse("https://market.android.com/details?id=com.dravazo.phonetracker.full"));
												BrowserIntent
														.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
												startActivity(BrowserIntent);
											}
											finish();
										}
									});

							splashlite.show();
						} else {
							Intent ImFollowing = new Intent(
									"com.dravazo.TABPAGE");
							startActivity(ImFollowing);
							finish();
						}
					} else {
						// get activated
						TextView msg1 = new TextView(Splash.this);
						// The background step fills mWelcomePage only when the app is not
						// activated, and this branch is the only place it is read.
						msg1.setText(Html.fromHtml(cleanhtml(mWelcomePage)));
						msg1.setGravity(Gravity.CENTER);
						msg1.setTextColor(Color.WHITE);
						ViewGroup.LayoutParams textOutLayoutParams = new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.FILL_PARENT,
								ViewGroup.LayoutParams.FILL_PARENT);
						msg1.setLayoutParams(textOutLayoutParams);

						LinearLayout dialogLayout = new LinearLayout(
								Splash.this);
						dialogLayout.addView(msg1);
						dialogLayout.setOrientation(LinearLayout.VERTICAL);

						AlertDialog welcome = new AlertDialog.Builder(
								Splash.this).create();
						// Wrapped in a ScrollView so that a long welcome page stays reachable
						// inside the dialog.
						ScrollView scrollPane = new ScrollView(Splash.this);
						scrollPane.addView(dialogLayout);
						welcome.setView(scrollPane);
						welcome.setButton(getResources().getString(R.string.OK),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Activation continues in the registration screen, which
										// is started by action name.
										Intent registration = new Intent("com.dravazo.REGISTRATION");
										startActivity(registration);
										finish();
									}
								});

						welcome.show();
					}
				}

			}

		};
		// one task per screen: on a later resume its dialog is still showing
		if (mSplash == null) {
			mSplash = lSplash;
			lSplash.execute();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the task must not show its dialog on a screen that is gone
		if (mSplash != null) {
			// cancel(true) interrupts the worker, cutting a pending sleep short, and a cancelled
			// AsyncTask calls onCancelled instead of onPostExecute.
			mSplash.cancel(true);
		}
	}
	
	/**
	 * Written on the worker thread and read in onPostExecute; AsyncTask makes background writes
	 * visible to the post-execute step.
	 */
	private String mWelcomeText;	
	private String mWelcomePage;
	/**
	 * Non-null once the first resume has started a task, and it stays set for the life of this
	 * instance.
	 */
	private AsyncTask<Object, Void, Void> mSplash;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
	}

	public String cleanhtml(String original) {
		return original.replaceAll("<![^>]*>", "");
	}

	// fetches the page at uri; on failure returns the given fallback text,
	// or empty when aTimeoutTextResId is -1
	public String getText(String uri, int aTimeoutTextResId) { 
		
		String lReturn = "";
		HttpParams httpParams = new BasicHttpParams();
		// 1500 ms applies to both the connect timeout and the per-read timeout, so a dead server
		// fails quickly.
		int some_reasonable_timeout = 1500;
		HttpConnectionParams.setConnectionTimeout(httpParams,some_reasonable_timeout);
		HttpConnectionParams.setSoTimeout(httpParams, some_reasonable_timeout);
		
		DefaultHttpClient client1 = new DefaultHttpClient(httpParams);
		HttpGet request = new HttpGet(uri);
		
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			lReturn = client1.execute(request, responseHandler);
		} catch (Exception ex) {
			// For example, getText(url, R.string.welcome_text) returns that string on a timeout,
			// while getText(url, -1) returns empty.
			if (-1 != aTimeoutTextResId){
				lReturn = getString(aTimeoutTextResId);
			}			
		}
		// Releases the client's connections after either outcome of the request.
		client1.getConnectionManager().shutdown();
		
		return lReturn;
	}

	// prepends an entry to the stored history, followed by the older entries
	public void addHistory(String time, String event, String Message) {
		SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
		String oldHistorystring = prefs.getString("History",
				"{\"OldHistory\":[]}");
		String myHistory = "";
		JSONObject OldHistoryObject = null;
		JSONObject newHistory = new JSONObject();
		try {
			OldHistoryObject = new JSONObject(oldHistorystring);
			JSONObject holder = new JSONObject();
			JSONArray somemore = new JSONArray();
			holder.put("time", time);
			holder.put("event", event);
			holder.put("Message", Message);
			somemore.put(holder);
			JSONArray oldHistoryArray = OldHistoryObject
					.getJSONArray("OldHistory");
			// The bound i <= 1000 keeps at most 1001 older entries: with 1500 stored, indices 0 to
			// 1000 are copied, and with the new entry the list becomes 1002 long.
			for (int i = 0; i < oldHistoryArray.length() && i <= 1000; i++) {
				somemore.put(oldHistoryArray.getJSONObject(i));
			}
			newHistory.put("OldHistory", somemore);

			myHistory = newHistory.toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("History", myHistory);
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	public boolean checkInternetConnection() {

		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// test for connection
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}

}
