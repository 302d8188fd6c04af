/*
 * Screen listing the people who follow this account, fetched from the server on every resume. A
 * row is checked when its follower's active flag is 1. A tap asks to switch that flag and a long
 * press asks to remove the follower; both go through changeFollower and sendChange, which post the
 * change, log it to History when the post succeeds and fetch the list again. mFollowers holds the
 * rows by list position, so it must be replaced together with the adapter, as refreshList does.
 */
package com.dravazo;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.dravazo.phonetracker.lite.R;

import java.util.ArrayList;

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
import org.json.JSONObject;

/**
 * The people who follow me, each checked while their access is on.
 */
public class TrackingMe extends ListActivity {
	// my followers as the server listed them: id, full_name, active
	JSONArray mFollowers = new JSONArray();
	/**
	 * Mirrors the TrackingMeDontRemind pref; displayHelp reads it, and the dialog's DontRemind
	 * button sets both.
	 */
	boolean dontRemind = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trackingme_layout);
		// Multiple choice lets each row show its own checkmark for its follower's access.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		ImageButton refresh = (ImageButton) findViewById(R.id.btnRefresh2);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refreshList();
			}
		});
		findViewById(R.id.btninviteFriends).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(TrackingMe.this, InviteFollower.class));
			}
		});
		findViewById(R.id.iVTrackingmepopup).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.setVisibility(View.INVISIBLE);
			}
		});
		// Removal passes the follower's current active value unchanged, so only the request name
		// differs from a toggle.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject follower = mFollowers.optJSONObject(position);
				changeFollower(R.string.WouldyouliketoPermdisableabilitytofollow, "remove_follower", follower,
						follower.optInt("active"), "Follower Removed");
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so the list is fetched again each time.
		displayHelp();
		refreshList();
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id) {
		JSONObject follower = mFollowers.optJSONObject(position);
		// Tapping toggles: an active follower (1) is asked to go to 0, and any other value to 1.
		boolean active = follower.optInt("active") == 1;
		// the check follows the server, not the tap
		l.setItemChecked(position, active);
		changeFollower(active ? R.string.WouldyouliketoTempdisableabilitytofollow
				: R.string.Wouldyouliketoreenableabilitytofollow, "follower_access", follower, active ? 0 : 1,
				active ? "Follower Access Off" : "Follower Access On");
	}

	/**
	 * Shown at most once per application instance through the GPSApplication flag, and not at all
	 * after DontRemind. The help page is fetched by GET; a failed fetch gives an empty message
	 * rather than null.
	 */
	private void displayHelp() {
		SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
		dontRemind = prefs.getBoolean("TrackingMeDontRemind", false);
		GPSApplication lApplication = (GPSApplication) getApplication();
		if (!dontRemind && !lApplication.mTrackingMeDialogShown) {
			lApplication.mTrackingMeDialogShown = true;
			new AlertDialog.Builder(this)
					.setMessage(Html.fromHtml(request("http://www.help-pages.example/androidtracker.nsf/tracking-me-"
							+ getResources().getString(R.string.Country), null)))
					.setPositiveButton(getResources().getString(R.string.OK), null)
					.setNegativeButton(getResources().getString(R.string.DontRemind), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
							editor.putBoolean("TrackingMeDontRemind", true);
							editor.commit();
							dontRemind = true;
						}
					}).show();
		}
	}

	/**
	 * Asks the question; on Yes sends the change of one follower (userid is mine), records it in
	 * History and lists again.
	 */
	private void changeFollower(int aQuestion, final String aRequest, final JSONObject aFollower,
			final int aActive, final String aEvent) {
		// The No button is the positive one and does nothing; only the button labelled Yes sends
		// the change.
		new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.RemoveAccess))
				.setMessage(getResources().getString(aQuestion))
				.setPositiveButton(getResources().getString(R.string.No), null)
				.setNegativeButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sendChange(aRequest, aFollower, aActive, aEvent);
					}
				}).show();
	}

	/**
	 * The change is logged to History only when the post returned an answer; the list is fetched
	 * again either way, so the checks go back to the server's state.
	 */
	private void sendChange(String aRequest, JSONObject aFollower, int aActive, String aEvent) {
		try {
			JSONObject holder = new JSONObject();
			holder.put("userid", getSharedPreferences("Settings", MODE_PRIVATE).getString("ID", ""));
			holder.put("followerid", aFollower.getString("id"));
			holder.put("active", aActive);
			if (request("http://api.tracking-host.example/" + aRequest, holder) != null) {
				Utils.addHistory(this, aEvent, aFollower.getString("full_name"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		refreshList();
	}

	void refreshList() {
		ArrayList<String> names = new ArrayList<String>();
		// Cleared first, so a failed fetch, caught below, leaves an empty list instead of stale
		// followers.
		mFollowers = new JSONArray();
		try {
			JSONObject holder = new JSONObject();
			holder.put("userid", getSharedPreferences("Settings", MODE_PRIVATE).getString("ID", ""));
			// The server answers with the followers under the key d.
			mFollowers = new JSONObject(request("http://api.tracking-host.example/people_following_me", holder))
					.getJSONArray("d");
			for (int i = 0; i < mFollowers.length(); i++) {
				names.add(mFollowers.getJSONObject(i).getString("full_name"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.trackingme_row_layout, names));
		// Checks are set after the adapter is replaced; row i is checked when follower i's active
		// flag is 1.
		for (int i = 0; i < names.size(); i++) {
			getListView().setItemChecked(i, mFollowers.optJSONObject(i).optInt("active") == 1);
		}
		ImageView overlay = (ImageView) findViewById(R.id.iVTrackingmepopup);
		// The popup shows only when no followers were listed; tapping it hides it.
		overlay.setVisibility(names.isEmpty() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * GETs the page at aUrl, or POSTs aHolder there as JSON; the answer, or "" for a failed GET and
	 * null for a failed POST.
	 */
	private String request(String aUrl, JSONObject aHolder) {
		HttpParams httpParams = new BasicHttpParams();
		// 30-second connect and read timeouts for every call.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		try {
			if (aHolder == null) {
				return httpclient.execute(new HttpGet(aUrl), responseHandler);
			}
			HttpPost httpost = new HttpPost(aUrl);
			httpost.setEntity(new StringEntity(aHolder.toString()));
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");
			return httpclient.execute(httpost, responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
			// The empty string lets the help dialog show an empty message; null tells sendChange
			// the post failed.
			return aHolder == null ? "" : null;
		}
	}
}
