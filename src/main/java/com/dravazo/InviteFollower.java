/*
 * Lets the user invite a follower by email address. A click on the invite button checks the
 * address and starts a sendInvitation task. The task shows a progress dialog, then in the
 * background posts the invite to the accounts service, records the event in the "Settings"
 * history, fetches a mail template and sends a stats request. Back on the UI thread it fills the
 * template with the user's name and the code returned by the server, closes this screen and opens
 * a chooser for an email app. The progressDialog field is shared between the task and onDestroy.
 */
package com.dravazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravazo.phonetracker.lite.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFollower extends Activity {
	/**
	 * Read by the invite button, by onPause and again in onPostExecute, so the recipient of the
	 * mail is whatever the field holds when the task finishes.
	 */
	EditText emailaddress;
	/**
	 * Null until the first invitation starts; set in onPreExecute and dismissed in onPostExecute
	 * or onDestroy.
	 */
	ProgressDialog progressDialog;

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard tied to the email field's window each time the activity leaves
		// the foreground.
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailaddress.getWindowToken(), 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// closed while its window is still there, so an invitation that ends later finds it closed
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or Android throws when the
		// feature is requested.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.invitefollower);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title_2);
		emailaddress = (EditText) findViewById(R.id.editTextInviteFollower);
		TextView myTitleText = (TextView) findViewById(R.id.tvTitle2);
		if (myTitleText != null) {
			myTitleText.setText(getResources().getString(R.string.InviteFollower));
		}
		Button cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}

		});

		Button invite = (Button) findViewById(R.id.btnInviteEmail);
		invite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Accepts any text with at least one '.' and one '@' anywhere, in any order. For
				// example "a.b@c" starts the task, while "ab@c" only shows the error dialog.
				if (hasPeriod(emailaddress.getText().toString())
						&& hasAt(emailaddress.getText().toString())) {

					// A new task is made on each click, since an AsyncTask runs only once; the
					// text becomes emailaddress[0] in doInBackground.
					new sendInvitation()
							.execute(emailaddress.getText().toString());

				} else {

					new AlertDialog.Builder(InviteFollower.this)
							.setTitle(getResources().getString(R.string.Error))
							.setMessage(
									getResources().getString(R.string.PleaseEnterValidEmail))
							.setNeutralButton(
									getResources().getString(R.string.OK), null)
							.show();

				}

			}

		});

	}

	/**
	 * Scans left to right and stops at the first '.'. An empty string returns false.
	 */
	boolean hasPeriod(String email) {
		boolean z = false;
		for (int x = 0; x < email.length(); x++) {
			if (email.charAt(x) == '.') {
				z = true;
				break;
			}
		}

		return z;
	}

	/**
	 * Same scan as hasPeriod, but for '@'.
	 */
	boolean hasAt(String email) {
		boolean z = false;
		for (int x = 0; x < email.length(); x++) {
			if (email.charAt(x) == '@') {
				z = true;
				break;
			}
		}

		return z;
	}

	/**
	 * Blocking GET with 30-second connect and read timeouts, so it is called only from
	 * doInBackground. BasicResponseHandler throws on a status of 300 or more. That exception, like
	 * any other, is caught here, and the caller gets "".
	 */
	public String getText(String url) {
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(
				url);
		ResponseHandler<String> handler = new BasicResponseHandler();
		String page = "";
		try {
			page = client.execute(request, handler);

		} catch (Exception except) {
			except.printStackTrace();
		}
		return page;
	}

	/**
	 * Puts the new entry first, then copies the stored entries after it, so the newest entry
	 * always leads. Missing history starts from an empty list. Malformed JSON leaves the stored
	 * history unchanged. commit writes synchronously.
	 */
	public void addHistory(String time, String event, String Message) {

		SharedPreferences prefs = this.getSharedPreferences("Settings",
				Context.MODE_PRIVATE);
		String oldHistorystring = prefs.getString("History",
				"{\"OldHistory\":[]}");
		try {
			JSONObject OldHistoryObject = new JSONObject(oldHistorystring);

			JSONObject newHistory = new JSONObject();
			JSONObject holder = new JSONObject();
			JSONArray somemore = new JSONArray();

			holder.put("time", time);
			holder.put("event", event);
			holder.put("Message", Message);

			somemore.put(holder);

			JSONArray OldHistoryArray = OldHistoryObject
					.getJSONArray("OldHistory");

			int howManyMax = 1000;

			// Because the test is i <= 1000, at most 1001 old entries are copied. With 1500
			// stored, indices 0 to 1000 are kept, giving 1002 entries with the new one.
			for (int i = 0; i < OldHistoryArray.length()
					&& i <= howManyMax; i++) {

				somemore.put(OldHistoryArray.getJSONObject(i));

			}

			newHistory.put("OldHistory", somemore);
			String newHistoryString = newHistory.toString();

			Editor editor = prefs.edit();
			editor.putString("History", newHistoryString);
			editor.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Removes every span from '<' to the next '>'. For example "<b>Hi</b>" becomes "Hi", while a
	 * '<' with no later '>' is left in place.
	 */
	public String cleanhtml(String original) {

		String finalText = original.replaceAll("<[^>]*>", "");
		return finalText;
	}

	public class sendInvitation extends
			AsyncTask<String, Void, String> {
		/**
		 * Written in the background and read in onPostExecute. It stays "" if the fetch fails, and
		 * onPostExecute treats that as a failure.
		 */
		String template = "";

		@Override
		protected String doInBackground(String... emailaddress) {

			SharedPreferences prefs = getSharedPreferences("Settings",
					Context.MODE_PRIVATE);
			// An empty userid is sent if no ID was ever stored.
			String id = prefs.getString("ID", "");

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);

			HttpPost httpost = new HttpPost(
					"http://accounts-service.example/accounts/invite");

			JSONObject holder = new JSONObject();

			try {

				holder.put("userid", id);
				holder.put("email", emailaddress[0]);
				// The mail itself is composed on the device in onPostExecute.
				holder.put("sendEmail", false);
				holder.put("version", "a1");

				StringEntity se = new StringEntity(holder.toString());
				httpost.setEntity(se);
				httpost.setHeader("Accept", "application/json");
				httpost.setHeader("Content-type", "application/json");

				ResponseHandler responseHandler = new BasicResponseHandler();
				// Any HTTP or network failure jumps to the catches, so the history entry below is
				// added only after the server answered with a success status.
				String s = (String) httpclient.execute(httpost,
						responseHandler);
				Calendar c = Calendar.getInstance();
				// hh is the 12-hour clock; aa adds the AM/PM marker.
				SimpleDateFormat sdf2 = new SimpleDateFormat(
						"yyyy-MM-dd hh:mm:ssaa");

				addHistory(sdf2.format(c.getTime()), "User Added To Follow",
						emailaddress[0]);

				// the mail template and the notice are fetched here, off the UI thread
				template = getText(
						"http://www.mail-templates.example/androidtracker.nsf/email-"
								+ getResources().getString(R.string.Country));

				String Lite = "Lite";

				// The default is true, so a missing flag is reported as Lite.
				if (!prefs.getBoolean("isLite", true)) {
					Lite = "Paid";
				}

				// The stats response is ignored, and getText swallows its failures, so they never
				// change the result. The address is URL-encoded, so '@' is sent as %40.
				getText("http://www.stats-host.example/androidtracker.nsf/email?openagent&"
						+ URLEncoder.encode(emailaddress[0], "UTF-8")
						+ "&v1.0&"
						+ Lite
						+ "&"
						+ getResources().getString(R.string.Country));

				return s;

			} catch (JSONException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// null makes onPostExecute show the retry toast.
			return null;
		}

		@Override
		protected void onPostExecute(String response) {
			// The request or the template failed in the background, nothing to send
			if (response == null || template.length() == 0) {
				progressDialog.dismiss();
				Toast.makeText(InviteFollower.this,
						"Unable to send the invitation at this time.  Please retry.",
						Toast.LENGTH_LONG).show();
				return;
			}
			try {
				// The body must be a JSON object with a string "d", which becomes the invitation
				// code. If parsing fails, no mail is started and the activity stays open.
				JSONObject obj = new JSONObject(response);

				SharedPreferences prefs = getSharedPreferences("Settings",
						Context.MODE_PRIVATE);
				String me = prefs.getString("MyName", "");
				String code = obj.getString("d");

				// String.replace swaps every literal occurrence of each placeholder, with no
				// regex. If MyName was never stored, %%NAME becomes "".
				String message = template
						.replace("%%NAME", me).replace("%%CODE", code)
						.replace("%%URL", "https://market.android.com/details?id=com.dravazo.phonetracker.full");

				Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);

				emailIntent.setData(Uri.parse("mailto:"));

				String[] to = new String[] { emailaddress.getText().toString() };

				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"Phone Tracker Invitation");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						Html.fromHtml(message));

				finish();
				emailIntent.setType("message/rfc822");
				startActivity(Intent.createChooser(emailIntent,
						"Send Your Email in:"));

			} catch (JSONException e) {
				e.printStackTrace();
			}
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before doInBackground and shows a dialog with an empty title.
			progressDialog = ProgressDialog.show(InviteFollower.this, "",
					"Loading...");

		}

	}

}
