package com.dravazo;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Formats the given time like every History entry; null means now.
	 */
	public static String getDateTimeAsString(Calendar aTime) {
		if (aTime == null) {
			aTime = Calendar.getInstance();
		}
		// hh is the 12-hour clock, so aa is what tells morning from afternoon. For example,
		// 14:05:09 prints as 02:05:09 followed by the PM marker.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ssaa");
		return sdf.format(aTime.getTime());
	}

	/**
	 * Stores an event of now at the head of the History in the Settings prefs, as every screen's
	 * addHistory does.
	 */
	public static void addHistory(Context aContext, String aEvent, String aMessage) {
		SharedPreferences prefs = aContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		try {
			JSONArray lOld = new JSONObject(prefs.getString("History", "{\"OldHistory\":[]}"))
					.getJSONArray("OldHistory");
			JSONArray lNew = new JSONArray();
			// The new entry goes first, so the newest entry is always at the head.
			lNew.put(new JSONObject().put("time", getDateTimeAsString(null)).put("event", aEvent)
					.put("Message", aMessage));
			// i <= 1000 keeps up to 1001 old entries, so History holds at most 1002 entries. Older
			// ones are dropped.
			for (int i = 0; i < lOld.length() && i <= 1000; i++) {
				lNew.put(lOld.getJSONObject(i));
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("History", new JSONObject().put("OldHistory", lNew).toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static class Log {
		public static void e(String aTag, String aMessage) {
			android.util.Log.e(aTag, String.valueOf(aMessage));
		}
	}
}
