/*
 * Shows an activation screen where the user types a code, and keeps the verify button enabled only
 * while the field is non-empty. A click upper-cases the text and starts an AsyncTask that posts it
 * as JSON to a confirmation endpoint, with a progress dialog shown from onPreExecute. When the
 * response parses, its "id" is compared against a fixed value: a match shows an invalid-key alert,
 * otherwise activation flags, the id and the name go into the "Settings" preferences and the
 * screen closes. The activity and the task share progressDialog, which onDestroy also dismisses.
 */
package com.dravazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravazo.phonetracker.lite.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Activate extends Activity {
	EditText activationCode;
	/**
	 * Created by the task's onPreExecute, so it stays null until the first check starts; both the
	 * task and onDestroy dismiss it.
	 */
	ProgressDialog progressDialog;
	Button verifyCode;

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard tied to the code field when the screen leaves the foreground;
		// activationCode is only assigned in onCreate.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(activationCode.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// closed while its window is still there, so a check that ends later finds it closed
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, and the custom title layout is
		// applied only after the content view is set.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activate);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title_2);

		TextView myTitleText = (TextView) findViewById(R.id.tvTitle2);
        // The title view comes from the custom title layout, so the null check skips the text if
        // that view is not found.
        if (myTitleText != null) {
            myTitleText.setText(getResources().getString(R.string.Activation));
        }
		
		
		Button cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Activate.this.finish();
			}
		});

		activationCode = (EditText) findViewById(R.id.editTxtActivationCode);
		verifyCode = (Button) findViewById(R.id.btnActivate);

		// Starts disabled because the field starts empty; LocalTextWatcher re-enables it once text
		// is entered.
		verifyCode.setEnabled(false);
		activationCode.addTextChangedListener(new LocalTextWatcher());

		verifyCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Upper-casing means "abc1" and "ABC1" are posted as the same code; each click
				// starts a separate task.
				new checkActivationCode()
						.execute(activationCode.getText().toString()
								.toUpperCase());

			}

		});

	}

	private boolean checkEditText(EditText edit) {
		// Any non-empty content counts, whitespace included, so a single space enables the button.
		if (edit.getText().length() > 0) {

			return true;
		} else {

			return false;
		}
	}

	/**
	 * Runs after every edit through LocalTextWatcher, so the button state follows the field.
	 */
	void updateButtonState() {
		boolean enabled = checkEditText(activationCode);
		verifyCode.setEnabled(enabled);
	}

	/**
	 * Only afterTextChanged acts; the other two callbacks are required by TextWatcher and do
	 * nothing.
	 */
	private class LocalTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {
			updateButtonState();
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * onPreExecute shows the dialog on the UI thread, doInBackground posts the code and returns
	 * the raw body or null, and onPostExecute interprets that body back on the UI thread.
	 */
	public class checkActivationCode extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... activationCode) {

			HttpParams httpParams = new BasicHttpParams();
			// Connecting and reading each time out after 30000 ms, that is 30 seconds, and a
			// timeout surfaces as an IOException caught below.
			HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
			HttpConnectionParams.setSoTimeout(httpParams, 30000);

			HttpClient httpclient = new DefaultHttpClient(httpParams);

			HttpPost httpost = new HttpPost(
					"https://tracker.example/accounts/confirmation");

			JSONObject holder = new JSONObject();
			try {
				// The body is {"code": <upper-cased text>}; only the first vararg is used.
				holder.put("code", activationCode[0]);
				StringEntity se = new StringEntity(holder.toString());
				httpost.setEntity(se);
				httpost.setHeader("Accept", "application/json");
				httpost.setHeader("Content-type", "application/json");

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for non-success status codes, so such responses land
				// in the ClientProtocolException branch and yield null.
				return httpclient.execute(httpost, responseHandler);

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			progressDialog.dismiss();
			// Reached only after a caught exception; a null result makes onPostExecute skip all
			// handling.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// A null result, from any caught exception in doInBackground, skips parsing entirely.
			if (result != null) {
				try {
					JSONObject obj = new JSONObject(result);
					// an all-zero id means the code was not accepted
					if ("00000000-0000-0000-0000-000000000000".equals(obj
							.getString("id"))) {
						// On a match nothing is stored and the screen stays open, so the user can
						// correct the code and try again.
						AlertDialog.Builder alert = new AlertDialog.Builder(
								Activate.this);
						alert.setTitle(getResources().getString(
								R.string.InvalidKey));
						alert.setMessage(getResources().getString(
								R.string.PleaseEntervalidRegistration));
						alert.setNeutralButton(
								getResources().getString(R.string.OK), null);
						alert.show();
					} else {
						// Both flags are set together with the ID; the name is stored only if the
						// response carries it, while the flags and ID are committed either way.
						SharedPreferences prefs = getSharedPreferences(
								"Settings", MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("ActivationSuccessful", true);
						editor.putBoolean("ACTIVATED", true);

						try {
							// ID is put before full_name, so if "full_name" is missing the
							// exception comes after ID is already in the editor and ID is still
							// committed.
							editor.putString("ID", obj.getString("id"));
							editor.putString("MyName",
									obj.getString("full_name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// commit writes synchronously, so the values are saved before finish
						// closes the screen.
						editor.commit();
						progressDialog.dismiss();
						finish();
					}
				} catch (JSONException e1) {
					// Non-JSON text or a missing "id" lands here; nothing is stored and the dialog
					// is dismissed just below.
					e1.printStackTrace();
				}
				progressDialog.dismiss();
			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Assigns the field that the task and onDestroy dismiss; the title is empty and the
			// message is fixed.
			progressDialog = ProgressDialog
					.show(Activate.this, "", "Loading...");

		}

	}

}
