/*
 * Lets the user submit an invitation code, upper-cased, together with the stored account ID and an
 * isLite flag as a JSON POST from an AsyncTask. onPreExecute shows a progress dialog and
 * onPostExecute dismisses it. When the response parses, an empty "d" field sets the extra
 * verificationfailed to true. Any other value records a history entry with "d" as its message and
 * sets the extra to false. TabPage is then started in both cases, and addHistory keeps that
 * history as a newest-first JSON array in the "Settings" preferences.
 */
package com.dravazo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravazo.phonetracker.lite.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddPerson extends Activity {
	EditText friendCode;
	/**
	 * Shown by the task's onPreExecute and dismissed at the end of its onPostExecute.
	 */
	ProgressDialog progressDialog;
	String id;
	TextView myTitleText;

	@Override
	protected void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard tied to the code field when the screen leaves the foreground.
		imm.hideSoftInputFromWindow(friendCode.getWindowToken(), 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.addfriends);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title_2);

		friendCode = (EditText) findViewById(R.id.editTextAddPersonCode);


		TextView myTitleText = (TextView) findViewById(R.id.tvTitle2);
        if (myTitleText != null) {
            myTitleText.setText(getResources().getString(R.string.Addperson));
        }

		Button cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AddPerson.this.finish();
			}
		});

		Button verifyBtn = (Button) findViewById(R.id.btnAddpersonVerify);
		verifyBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The code is upper-cased before sending, so letter case typed by the user does
				// not matter.
				new checkInvitationCode()
						.execute(friendCode.getText().toString().toUpperCase());
			}

		});

	}

	/**
	 * Prepends one {time, event, Message} entry to the array stored under "History". When nothing
	 * is stored yet, it starts from an empty OldHistory array.
	 */
	public void addHistory(String time, String event, String Message) {
		SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
		String oldHistorystring = prefs.getString("History",
				"{\"OldHistory\":[]}");
		try {
			JSONObject OldHistoryObject = new JSONObject(oldHistorystring);
			JSONObject newHistory = new JSONObject();
			JSONObject holder = new JSONObject();
			// The new entry goes in first, which keeps the array ordered newest first.
			JSONArray somemore = new JSONArray();

			holder.put("time", time);
			holder.put("event", event);
			holder.put("Message", Message);
			somemore.put(holder);

			JSONArray oldHistoryArray = OldHistoryObject
					.getJSONArray("OldHistory");

			// newest entry first, followed by a capped number of older ones
			for (int i = 0; i < oldHistoryArray.length()
					&& i <= 1000; i++) {
				// Copies old entries while i is at most 1000, so at most 1001 are kept. With 1500
				// stored, indices 0 to 1000 survive and the result holds 1002 entries including
				// the new one.
				somemore.put(oldHistoryArray.getJSONObject(i));
			}
			newHistory.put("OldHistory", somemore);
			String newHistoryString = newHistory.toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("History", newHistoryString);
			editor.commit();
		} catch (JSONException e) {
			// A corrupt stored string or a missing OldHistory key stops here before anything is
			// written, so the stored history is left unchanged.
			e.printStackTrace();
		}

	}

	public class checkInvitationCode extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... invitationCode) {
			SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
			// Reads the ID that Activate stores after a successful activation, defaulting to an
			// empty string when none is stored.
			String id = prefs.getString("ID", "");
			// isLite defaults to true when the preference was never set.
			boolean isLite = prefs.getBoolean("isLite", true);
			// No connection or socket timeouts are set on these params, unlike Activate's
			// 30-second ones.
			HttpParams httpParams = new BasicHttpParams();

			HttpClient httpclient = new DefaultHttpClient(httpParams);

			HttpPost httpost = new HttpPost(
					"https://tracker.example/accounts/invite_confirmation");
			JSONObject holder = new JSONObject();
			String s = null;
			try {
				holder.put("userid", id);
				holder.put("code", invitationCode[0]);
				holder.put("isLite", isLite);

				StringEntity se = new StringEntity(holder.toString());
				httpost.setEntity(se);
				httpost.setHeader("Accept", "application/json");
				httpost.setHeader("Content-type", "application/json");

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for a status of 300 or above, and the broad catch
				// turns that, like any other failure, into a null result.
				s = httpclient.execute(httpost, responseHandler);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;

		}

		@Override
		protected void onPostExecute(String response) {
			if (response != null) {
				try {

					JSONObject obj = new JSONObject(response);
					// TabPage is started in both outcomes; only the verificationfailed extra
					// differs.
					Intent backtoTracking = new Intent(AddPerson.this,
							TabPage.class);
					if (obj.getString("d").equals("")) {
						backtoTracking.putExtra("verificationfailed", true);
					} else {

						Calendar c = Calendar.getInstance();
						SimpleDateFormat sdf2 = new SimpleDateFormat(
								"yyyy-MM-dd hh:mm:ssaa");
						addHistory(sdf2.format(c.getTime()),
								"User Added To Follow", obj.getString("d"));
						backtoTracking.putExtra("verificationfailed", false);
					}
					startActivity(backtoTracking);

				} catch (JSONException e) {
					// A non-JSON body or a missing "d" field skips starting TabPage, but the
					// dialog is still dismissed below.
					e.printStackTrace();
				}

			}
			// Runs for null and unparseable responses as well, so the dialog closes on those paths
			// too.
			progressDialog.dismiss();

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Stores the dialog in the activity field that onPostExecute dismisses.
			progressDialog = ProgressDialog.show(AddPerson.this, "",
					"Loading...");

		}

	}
}
