/*
 * Shows the event log kept as JSON under History in the Settings prefs, one row per entry with its
 * time, event and message, plus a Done button that closes the screen.
 */
package com.dravazo;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.dravazo.phonetracker.lite.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the events that addHistory stores, newest first as they are stored.
 */
public class History extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);

		SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		String[] keys = new String[] { "time", "event", "Message" };
		try {
			// A missing History value parses as an empty list; a malformed one is printed by the
			// catch, and the list keeps only the rows read before the error.
			JSONArray lHistory = new JSONObject(prefs.getString("History",
					"{\"OldHistory\":[]}")).getJSONArray("OldHistory");
			for (int i = 0; i < lHistory.length(); i++) {
				JSONObject lEntry = lHistory.getJSONObject(i);
				HashMap<String, String> row = new HashMap<String, String>();
				for (String key : keys) {
					row.put(key, lEntry.optString(key));
				}
				rows.add(row);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// keys and the view ids pair up by position: time, event and Message go to the time, event
		// and message views.
		setListAdapter(new SimpleAdapter(this, rows, R.layout.history_row_layout, keys,
				new int[] { R.id.tvHistoryTime, R.id.tvHistoryEvent, R.id.tvHistoryMessage }));

		Button done = (Button) findViewById(R.id.btnDoneHistory);
		done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
