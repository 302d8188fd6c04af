/*
 * Shows an upgrade page fetched over HTTP and offers an upgrade through either the store page or
 * an in-app purchase. onCreate reads the lite and paid flags from the "Settings" preferences and
 * loads the country-specific page into the text view. It also starts BillingService and registers
 * mTransactionHandler with BillingHelper. When a purchase completes, the handler stores isPaid,
 * reloads the text and asks the user to reopen the app; onDestroy stops the service that onCreate
 * started.
 */
package com.dravazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravazo.phonetracker.lite.R;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Review extends Activity implements View.OnClickListener {
	/**
	 * Static, so every instance shares it; set from "isLite" in onCreate, which counts a missing
	 * key as true.
	 */
	static boolean lite;
	/**
	 * Read once in onCreate; the purchase handler writes the "isPaid" preference but not this
	 * field.
	 */
	static boolean paid = false;
	static SharedPreferences prefs;
	TextView msg1;
	private static final String TAG = "BillingService";
	private Button purchaseButton;
	private Context mContext;

	/**
	 * BillingHelper calls this after a transaction; it acts only when latestPurchase reports
	 * purchased, and otherwise only logs the state and product.
	 */
	public Handler mTransactionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "Transaction complete");
			Log.i(TAG, "Transaction status: "
					+ BillingHelper.latestPurchase.purchaseState);
			Log.i(TAG, "Item purchased is: "
					+ BillingHelper.latestPurchase.productId);
			if (BillingHelper.latestPurchase.isPurchased()) {
				SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Splash reads this key on later launches to skip its upgrade dialog.
				editor.putBoolean("isPaid", true);
				editor.commit();
				msg1.setText(Html
						.fromHtml(cleanhtml(getText("http://www.tracker-vendor.example/androidtracker.nsf/androidtracker.nsf/upgrade-"
								+ getResources().getString(R.string.Country)))));
				new AlertDialog.Builder(Review.this)
						.setTitle("Upgrade Successful")
						.setMessage("Please Re-open the PhoneTracker Application to view the changes")
						.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Finishing here leaves the user to reopen the app, so the
										// stored isPaid is read again at start.
										finish();
									}
								}).show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviewpage);

		prefs = getSharedPreferences("Settings", MODE_PRIVATE);
		lite = prefs.getBoolean("isLite", true);
		paid = prefs.getBoolean("isPaid", false);
		String iflite = "";
		// The lite build gets its own page, so the URL ends in upgrade-<Country>-lite instead of
		// upgrade-<Country>.
		if (lite) {
			iflite = "-lite";
		}
		msg1 = (TextView) findViewById(R.id.tvreview);
		msg1.setText(Html.fromHtml(cleanhtml(getText("http://www.tracker-vendor.example/upgrade-"
				+ getResources().getString(R.string.Country) + iflite))));

		purchaseButton = (Button) findViewById(R.id.btntowebsite);
		purchaseButton.setOnClickListener(this);

		mContext = this;
		startService(new Intent(mContext, BillingService.class));
		// From here on, completed transactions are delivered to mTransactionHandler.
		BillingHelper.setCompletedHandler(mTransactionHandler);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btntowebsite: {
			// Lite installs always go to the full version's store page; only non-lite, unpaid
			// installs try an in-app purchase.
			if (lite) {
				Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://market.android.com/details?id=com.dravazo.phonetracker.full"));
				BrowserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(BrowserIntent);
			} else {
				if (paid) {
					// already paid: send to the market page instead of
					// purchasing again
					Intent BrowserIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://market.android.com/details?id=com.dravazo.phonetracker.full"));
					BrowserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(BrowserIntent);
				} else {
					// in-app purchase when billing is supported
					if (BillingHelper.isBillingSupported()) {
						BillingHelper.requestPurchase(mContext,
								"add_10_people");

					} else {
						Log.i(TAG, "Can't purchase on this device");
						// Disabling the button stops repeated attempts on a device without billing
						// support.
						purchaseButton.setEnabled(false);
					}
				}
			}
		}
			break;

		default: {
			Log.i(TAG, "default. ID: " + v.getId());
		}

		}
	}

	/**
	 * Removes every "<!...>" sequence up to its first '>', so "a<!DOCTYPE html>b" becomes "ab"
	 * before Html.fromHtml sees it.
	 */
	public String cleanhtml(String original) {
		return original.replaceAll("<![^>]*>", "");
	}

	// fetches the page at uri, empty on failure
	public String getText(String uri) {
		HttpParams httpParams = new BasicHttpParams();
		// 30 * 1000 = 30000 ms, used for both the connect timeout and the read timeout.
		int some_reasonable_timeout = (30 * 1000);
		HttpConnectionParams.setConnectionTimeout(httpParams,
				some_reasonable_timeout);
		HttpConnectionParams.setSoTimeout(httpParams, some_reasonable_timeout);

		DefaultHttpClient client1 = new DefaultHttpClient(httpParams);
		HttpGet request = new HttpGet(uri);

		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String response = "";
		try {
			// BasicResponseHandler returns the body as a string and throws for status codes of 300
			// and above, so error pages also give the empty result.
			response = client1.execute(request, responseHandler);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "onPause())");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the startService call in onCreate.
		BillingHelper.stopService(this);
		super.onDestroy();
	}

}
