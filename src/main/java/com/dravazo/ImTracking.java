/*
 * Shows the signed-in user and the people they follow as a ten-row list. The data comes from a
 * JSON POST that sends the stored ID and the UTC offset; the server array "d" is turned into two
 * parallel lists, the display maps in list and the people objects in mPeopleList, where row 0 is
 * the user's own entry and blank rows pad the rest. Tapping an active row sets its flag in the
 * static ping array and shows a coloured pin; the map button is enabled while any flag is set.
 * Long-pressing a followed row removes that person on the server, logs the removal in the stored
 * history, shifts the pin flags and reloads the list. A broadcast receiver, registered in onResume
 * and unregistered in onPause, updates the GPS signal icon and closes the progress dialog when the
 * location service reports back.
 */
package com.dravazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.dravazo.phonetracker.lite.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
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

/**
 * Most state here is static, so the pin flags, the row count and the GPS icon view can be reached
 * from static code and from the adapter, and they outlive a single instance.
 */
public class ImTracking  extends Activity  {   

	
	//map pin colors, one per list row
	public final static int[] pincolors = {R.drawable.pinred, R.drawable.pinliteblue, R.drawable.pinblack, R.drawable.pindarkblue, R.drawable.pingreen, R.drawable.pinlitegreen, R.drawable.pinorange, R.drawable.pinyellow, R.drawable.pinwhite, R.drawable.pinpurple};
	//turns on and off the pin to show which people are hooked up with the map button
	public static int[] ping = new int[10];
	ImageView upgradeOverlay;
	/**
	 * Count of followed people from the last successful refresh, not counting the user's own row;
	 * the add-friend limits and the long-press range both depend on it.
	 */
	static int peoplesize = 0;
	static String id;
	static ListView lv;
	static ImageView gpsStatus;

	//GPS signal images to show to user
	final static int[] gpsColor = {R.drawable.signalbarslow, R.drawable.signalbarsmid, R.drawable.signalbarsfull};

	ProgressDialog mProgressDialog;

	//list of names and last updated timed for the listview
	final static ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
	//full list of those that you follow
	public static ArrayList<people> mPeopleList;
	
	/**
	 * ping is static, so without this reset, pins chosen here would still be set when a later
	 * instance of the activity builds its rows.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//delete all the stored pings when the activity is destroyed
		for(int i=0; i<ping.length; i++)
		{
			ping[i]=0;
		}
	}

	@Override
	protected void onResume() {
		// updateListView registers mBroadcastReceiver, which onPause unregisters, so each resume
		// must be matched by a pause.
		super.onResume();
		displayHelp();
		updateListView();
	}

	/**
	 * Called from onResume and again by the receiver after a location update. It refetches the
	 * list, shows the empty-list popup when nobody is followed, and sets the add-friend limits
	 * from the stored flags.
	 */
	private void updateListView() {
		IntentFilter lInterestingIntents = new IntentFilter();
		lInterestingIntents.addAction(GPSservice.BROADCAST_LOCATION);
		lInterestingIntents.addAction(GPSservice.ON_SINGLE_REQUEST_FAIL);
		registerReceiver(mBroadcastReceiver, lInterestingIntents);

		SharedPreferences prefs = getSharedPreferences("Settings",MODE_PRIVATE);
		//get id
		String id = prefs.getString("ID", "");
		ListView lv = (ListView) this.findViewById(R.id.imtrackinglistview);
		//repopulate list with name and last update time
		mPeopleList = refreshList(id, lv);
		// True when the server returned no followed people, or when no refresh has yet succeeded
		// and the count is still 0.
		if(peoplesize<1)
		{
			//create popup if there arent any names added
			ImageView imtrackingoverlay = (ImageView) findViewById(R.id.iVImtrackingpopup);
			imtrackingoverlay.setVisibility(View.VISIBLE);
			imtrackingoverlay.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					v.setVisibility(View.INVISIBLE);
				}
			});
		}
		//get login weither user is on the free or Paid
		boolean lite = prefs.getBoolean("isLite", true);
		// Limits below, by type of account. With isLite true, a second followed person already
		// shows the upgrade overlay (peoplesize 2 > 1). With neither flag set, the overlay shows
		// at 3. Otherwise adding stops at 10. The upgrade checks come first, so a lite user at 10
		// sees the overlay and not the maximum dialog.
		boolean paid = prefs.getBoolean("isPaid", false);
		//go into add friends page 
		ImageButton addFriends = (ImageButton) findViewById(R.id.btnAddFriends);
		addFriends.setOnClickListener(new 
				View.OnClickListener() {
			public void onClick(View arg0){
				//if lite user and list is greater than 1
				if(lite&&peoplesize>1)
				{
					upgradeOverlay.setVisibility(View.VISIBLE);
				}
				//if unpaid full user and list is greater than 2
				else if(!lite&&!paid&&peoplesize>2)
				{
					upgradeOverlay.setVisibility(View.VISIBLE);
				}
				//if list is greater than 9
				else if(peoplesize>9){
					AlertDialog.Builder adb = new AlertDialog.Builder(ImTracking.this);
					adb.setMessage("You are already tracking the maximum number of users");	
					adb.setNeutralButton("OK", null);
							adb.show();
				}
				//if none of the above go to next activity
				else
					{
				Intent addfriends = new Intent("com.dravazo.ADDPERSON");
				startActivity(addfriends);
					}
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBroadcastReceiver);
	}
	/**
	 * Shared by displayHelp and the refresh button; set true when either "Don't Remind" button is
	 * pressed, so the refresh button stops showing help in the same session.
	 */
	boolean dontRemind = false;
	/**
	 * Shows the help dialog at most once per application process, using a flag kept on
	 * GPSApplication, and never once the stored "ImTrackingDontRemind" is true. The text is
	 * fetched by getText with the country resource as a suffix; if the fetch fails, getText
	 * returns an empty string and the dialog has an empty message.
	 */
	private void displayHelp() {

		SharedPreferences prefs = getSharedPreferences("Settings",MODE_PRIVATE);
		String id = prefs.getString("ID", "");
		ListView view1 = (ListView) this.findViewById(R.id.imtrackinglistview);

		dontRemind=prefs.getBoolean("ImTrackingDontRemind", false);
		// The flag is set before the dialog is shown, so leaving and coming back to the activity
		// does not show it again.
		boolean lImTrackingDialogShown = ((GPSApplication) this.getApplication()).mImTrackingDialogShown;
		if(!dontRemind && ! lImTrackingDialogShown)
		{
			((GPSApplication) this.getApplication()).mImTrackingDialogShown = true;
			new AlertDialog.Builder(this)
			.setMessage(Html.fromHtml(getText("http://www.help-pages.example/androidtracker.nsf/im-following-"+getResources().getString(R.string.Country))))
			.setPositiveButton("OK", null)
			.setNegativeButton("Don't Remind", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					SharedPreferences prefs = getSharedPreferences("Settings",MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("ImTrackingDontRemind", true);
					editor.commit();
					dontRemind=true;
				}

			}).show();
		}
	}

	/**
	 * Wires all buttons and list listeners once. The id and lv captured by the listeners are the
	 * values read here, so a later change to the stored ID is not seen until the activity is
	 * recreated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imtrackinglayout);
		SharedPreferences prefs = getSharedPreferences("Settings",MODE_PRIVATE);
		String id = prefs.getString("ID", "");
		ListView lv = (ListView) this.findViewById(R.id.imtrackinglistview);
		upgradeOverlay = (ImageView) findViewById(R.id.iVImtrackingLitepopup);
		upgradeOverlay.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				v.setVisibility(View.INVISIBLE);
			}
		});
		ImageButton refresh = (ImageButton) findViewById(R.id.btnRefresh);
		refresh.setOnClickListener(new 
				View.OnClickListener() {
			public void onClick(View arg0){
				// The task only keeps a "Refreshing..." dialog up for about three seconds; the
				// real reload is the refreshList call that follows.
				new timerRefresh().execute();
				mPeopleList =  refreshList(id, lv);
				//show help unless the user chose not to be reminded
				if(!dontRemind)
				{

					new AlertDialog.Builder(ImTracking.this)
					.setMessage(Html.fromHtml(getText("http://www.help-pages.example/androidtracker.nsf/im-following-"+getResources().getString(R.string.Country))))
					.setPositiveButton("OK", null)
					.setNegativeButton(getResources().getString(R.string.DontRemind), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							SharedPreferences prefs = getSharedPreferences("Settings",MODE_PRIVATE);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putBoolean("ImTrackingDontRemind", true);
							editor.commit();
							dontRemind=true;
						}

					}).show();
				}
			}
		});
		final ImageButton mapButton = (ImageButton) findViewById(R.id.btnMaps);
		// Starts disabled because no row has a pin yet; the item click handler enables it once a
		// row is pinned.
		mapButton.setEnabled(false);
		mapButton.setOnClickListener(new 
				View.OnClickListener() {
			public void onClick(View v){
				//go to the next activity
				Intent mapPage = new Intent(ImTracking.this, Maps.class);
				startActivity(mapPage);
			}
		});
		
		Button updateLocation = (Button) findViewById(R.id.btnUpdateLocation);
		updateLocation.setOnClickListener(new 
				View.OnClickListener() {
			// Asks GPSservice for one location fix. The progress dialog opened here stays up until
			// the receiver gets BROADCAST_LOCATION or ON_SINGLE_REQUEST_FAIL, or the user cancels
			// it.
			public void onClick(View arg0){
				Intent lIntent = new Intent( ImTracking.this, GPSservice.class );
				lIntent.setAction(GPSservice.REQUEST_LOCATION);
				startService( lIntent );
				mProgressDialog = ProgressDialog.show(ImTracking.this, "", "Updating Data...");
				mProgressDialog.setCancelable(true);
				mPeopleList =  refreshList(id, lv);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				// Only rows 1 to peoplesize hold followed people. Row 0 is the user and later rows
				// are padding. Example: with peoplesize 3, long presses on rows 1, 2 and 3 ask to
				// delete, and other rows do nothing.
				if(position<peoplesize+1&&position>0)
				{
					new AlertDialog.Builder(ImTracking.this)
					.setTitle(getResources().getString(R.string.permdelete))
					.setMessage(getResources().getString(R.string.wouldyouliketopermremove))
					.setPositiveButton(getResources().getString(R.string.noThanks), null)
					.setNegativeButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							// The list is fetched again and the entry at position-1 is taken,
							// because row n on screen is array element n-1 (row 0 is the user).
							// This holds only while the server returns the people in the same
							// order as when the rows were built.
							try {
								HttpParams httpParams2 = new BasicHttpParams();
								int timeoutConnection2 = 60000;
								HttpConnectionParams.setConnectionTimeout(httpParams2, timeoutConnection2);
								int timeoutSocket2 = 60000;
								HttpConnectionParams.setSoTimeout(httpParams2, timeoutSocket2);

								DefaultHttpClient httpclient2 = new DefaultHttpClient(httpParams2);
								HttpPost httpost2 = new HttpPost("http://api.tracking-host.example/people_i_follow");
								JSONObject holder2 = new JSONObject();
								holder2.put("userid", id);
								
								//get the corrected timezone
								Calendar c = Calendar.getInstance();
								TimeZone tz = c.getTimeZone();
								Date now = new Date();
								// getOffset returns milliseconds and includes daylight saving, so
								// UTC+2 gives 7,200,000 / 1000 = 7200 seconds.
								int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
								holder2.put("timezone", offsetFromUtc);
								StringEntity se2 = new StringEntity(holder2.toString());
								httpost2.setEntity(se2);
								httpost2.setHeader("Accept", "application/json");
								httpost2.setHeader("Content-type", "application/json");


								ResponseHandler responseHandler2 = new BasicResponseHandler();
								String response2 = (String) httpclient2.execute(httpost2, responseHandler2);

								JSONObject obj = new JSONObject(response2);
								JSONArray tracking_users = obj.getJSONArray("d");
								JSONObject user = tracking_users.getJSONObject(position-1);

								DefaultHttpClient httpclient = new DefaultHttpClient(httpParams2);
								HttpPost httpost = new HttpPost("http://api.tracking-host.example/remove_follower");
								JSONObject holder = new JSONObject();


								// In this request userid is the followed person and followerid is
								// the signed-in user, the reverse of their roles in the
								// people_i_follow request.
								holder.put("userid", user.getString("id"));
								holder.put("followerid", id);
								holder.put("active", user.getString("active"));
								StringEntity se = new StringEntity(holder.toString());
								httpost.setEntity(se);
								httpost.setHeader("Accept", "application/json");
								httpost.setHeader("Content-type", "application/json");


								ResponseHandler responseHandler = new BasicResponseHandler();
								httpclient.execute(httpost, responseHandler);


								c = Calendar.getInstance();
								// hh is the 12-hour clock and aa adds the AM/PM marker, for
								// example "2024-01-05 03:07:09PM".
								SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ssaa"); 
								
								addHistory(sdf2.format(c.getTime()), "Deleted From Following", user.getString("full_name"));							

								// Moves the flags after the removed row up by one, so pins stay
								// with their people once the list closes the gap. Example:
								// removing row 2 copies ping[3] into ping[2], ping[4] into
								// ping[3], and so on, then clears the last slot.
								for(int i=position; i<ping.length-1;i++)
								{
									ping[i]=ping[i+1];
								}
								ping[9]=0;

							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {

								e.printStackTrace();
							} catch (ClientProtocolException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Runs whether or not the removal succeeded, so the rows always show
							// the server's current list.
							mPeopleList =  refreshList(id, lv);

						}
					}).show();
				}

				// Returning true consumes the long press, so the ordinary item click does not also
				// fire.
				return true;
			}
		});
		//if single click make colored pin appear next to the row
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View listview, int position,
					long arg3) {

				ImageView pincolor = (ImageView) listview.findViewById(R.id.ivimtrackingpin);
				// mPeopleList is built parallel to the rows, so index position is the same person.
				// Blank padding rows are stored with active 0 and cannot be pinned; the user's own
				// row is stored as active and can be.
				if(pincolor.getVisibility()==View.INVISIBLE && (mPeopleList.get(position)).getActive()==true)
						{
					//check if ping is off
					if(ping[position]==0)
					{
						ping[position]=1;
						//colored pin appears
						pincolor.setImageResource(pincolors[position]);
						pincolor.setVisibility(View.VISIBLE);
						//enable map button
						mapButton.setEnabled(true);
					}
						}
				else{
					pincolor.setVisibility(View.INVISIBLE);
					ping[position]=0;
					// The map button is disabled only if the loop reaches the last index without
					// finding a set flag.
					for(int i=0; i<ping.length;i++)
					{
						//check to see if there are any pings
						if(ping[i]==1)
						{
							//stop searching for pings if found 
							break;
						}
						else if( i==ping.length-1)
						{
							//if none are found disable map button
							mapButton.setEnabled(false);
						}
					}
				}
			}


		});
		// Stored in a static field so that the static changeGpsStatus can update it.
		gpsStatus = (ImageView) findViewById(R.id.gpsStatus);
		gpsStatus.setOnClickListener(new 
				View.OnClickListener() {
			public void onClick(View arg0){
				AlertDialog.Builder adb = new AlertDialog.Builder(ImTracking.this);
				adb.setMessage(getResources().getString(R.string.yourgpssignalisdifferent));	
				adb.setNeutralButton("OK", null);
				adb.show();
				
			}
		});
	}
	
	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		public void onReceive( Context aContext, Intent aIntent )
		{
			if ( aIntent.getAction().equals( GPSservice.BROADCAST_LOCATION ) ) //If broadcast
			{
	    		// When no accuracy extra is present, -1 is used, which falls into the full-signal
	    		// case of changeGpsStatus.
	    		float lAccuracy = aIntent.getFloatExtra( GPSservice.GPS_ACCURACY, -1);
				changeGpsStatus(lAccuracy);

				// mProgressDialog is never reset to null after dismissal, so once any dialog has
				// been shown, every later location broadcast also calls dismiss and reloads the
				// list.
				if ( mProgressDialog != null )
	    		{
	    			mProgressDialog.dismiss();
	    			updateListView();
	    		}
			}
			else if ( aIntent.getAction().equals( GPSservice.ON_SINGLE_REQUEST_FAIL ) )
			{
	    		if ( mProgressDialog != null )
		    			mProgressDialog.dismiss();
	    		
				new AlertDialog.Builder(ImTracking.this)
				.setMessage("Unable to get GPS location at this time.  Please retry.")
				.setPositiveButton("OK", null)
				.show();

			}
		}
	};
	/**
	 * Returns the people for each row, in row order. It clears the shared display list and refills
	 * it in the same order as the returned list. The adapter is set only after the whole response
	 * parses; on any network or JSON error the list view keeps its old adapter, peoplesize is
	 * unchanged, and the returned list may be empty or partial.
	 */
	public ArrayList<people> refreshList(String id, ListView lv)
	{

		ArrayList<people> list2 = new ArrayList<people>();
		HttpParams httpParams2 = new BasicHttpParams();
		int timeoutConnection2 = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParams2, timeoutConnection2);
		int timeoutSocket2 = 30000;
		HttpConnectionParams.setSoTimeout(httpParams2, timeoutSocket2);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams2);
		HttpPost httpost = new HttpPost("http://api.tracking-host.example/people_i_follow");
		JSONObject holder = new JSONObject();
		try {
			holder.put("userid", id);
			Calendar c = Calendar.getInstance();
			TimeZone tz = c.getTimeZone();
			Date now = new Date();
			int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
			holder.put("timezone", offsetFromUtc);
			StringEntity se = new StringEntity(holder.toString());
			httpost.setEntity(se);
			httpost.setHeader("Accept", "application/json");
			httpost.setHeader("Content-type", "application/json");

			ResponseHandler responseHandler = new BasicResponseHandler();
			String response = (String) httpclient.execute(httpost, responseHandler);

			// list is static and backs the adapter, so it is cleared in place before rows are
			// added.
			list.removeAll(list);

			SpecialAdapter adapter = new SpecialAdapter(ImTracking.this, 
					list, R.layout.imtracking_row_text,
					new String[] { "name", "location" }, new int[] { R.id.tvImtrackingName,
					R.id.tvImtrackingLocation});

			JSONObject obj = new JSONObject(response);
			JSONArray tracking_users = obj.getJSONArray("d");
			HashMap<String, String> temp1 = new HashMap<String, String>(); 
			SharedPreferences prefs = getSharedPreferences("Settings",MODE_PRIVATE);
			temp1.put("name", prefs.getString("MyName", ""));
			temp1.put("location", prefs.getString("LastUpdatedTime", " "));
			list.add(temp1);
			// The user's own entry is always active (1) with position 0, so it can be pinned like
			// any followed person.
			people me = new people(prefs.getString("MyName", ""),
					prefs.getString("ID", ""), 1, 0);

			list2.add(me);

			for(int x=0; x<tracking_users.length(); x++)
			{
				HashMap<String, String> temp = new HashMap<String, String>();
				JSONObject user = tracking_users.getJSONObject(x);
				temp.put("name", user.getString("full_name"));
				temp.put("location", user.getString("last_updated_at"));
				list.add(temp);
				people person = new people(user.getString("full_name"),
						user.getString("id"), user.getInt("active"), x+1);

				list2.add(person);

			}
			//add the rest of remaining names to the list to display properly
			peoplesize = tracking_users.length();
			// Pads the display to ten rows. With 3 followed people, x runs from 4 to 9 and adds
			// six blank rows, so 1 + 3 + 6 = 10. With 9 or more people, no rows are added.
			for(int x=tracking_users.length()+1; x<ping.length;x++)
			{
				HashMap<String, String> temp = new HashMap<String, String>();
				temp.put("name", "");
				temp.put("location", "");
				list.add(temp);
				people person = new people("", "",0, x+1);
				list2.add(person);

			}
			lv.setAdapter(adapter);
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		return list2;
	}
	/**
	 * Performs a blocking GET with 30-second timeouts and returns the body. Any exception,
	 * including a non-2xx status raised by BasicResponseHandler, gives an empty string.
	 */
	public String getText(String uri){
		//HTTPParams for connecting to website
		HttpParams httpParams = new BasicHttpParams();
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		int timeoutSocket = 30000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

		DefaultHttpClient client1 = new DefaultHttpClient(httpParams);
		HttpGet request = new HttpGet(uri);
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String s ="";
		try {
			s = client1.execute(request, responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}
	/**
	 * Keeps the history as one JSON string under "History", newest first. The new entry goes at
	 * index 0 and then at most 1001 older entries are copied, so the stored array holds at most
	 * 1002 items and the oldest are dropped.
	 */
	public void addHistory(String time, String event, String Message)
	{
		SharedPreferences prefs = this.getSharedPreferences("Settings",MODE_PRIVATE);
		// On first use no history is stored, and this default gives an empty "OldHistory" array,
		// so getJSONArray succeeds.
		String oldHistorystring = prefs.getString("History" , "{\"OldHistory\":[]}");
		try{
			JSONObject OldHistoryObject = new JSONObject(oldHistorystring);
			JSONObject OldHistory = new JSONObject();

			JSONObject temp = new JSONObject();
			JSONArray somemore = new JSONArray();
			temp.put("time", time);
			temp.put("event", event);
			temp.put("Message", Message);
			somemore.put(temp);
			JSONArray oldHistoryArray = OldHistoryObject.getJSONArray("OldHistory");	
			//keep at most 1001 previous actions
			for(int i=0; i<oldHistoryArray.length() && i<=1000; i++)
			{
				somemore.put(oldHistoryArray.getJSONObject(i));
			}
			OldHistory.put("OldHistory", somemore);
			String newHistoryString = OldHistory.toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("History", newHistoryString);
			editor.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Maps accuracy in metres to signal bars: above 40 is low, above 15 up to 40 is mid, and 15 or
	 * less is full. Example: 25 gives the mid image.
	 */
	public static void changeGpsStatus(float aAccuracy)
	{
		try {
			
			if ( aAccuracy > 40 )
			{
				gpsStatus.setImageResource(gpsColor[0]);
			}
			else if ( aAccuracy > 15 )
			{
				gpsStatus.setImageResource(gpsColor[1]);
			}
			else
			{
				gpsStatus.setImageResource(gpsColor[2]);
			}
		}
		
		
		catch ( Exception e )
		{
			e.printStackTrace();
			// If setting the image fails, the low-signal image is tried as a fallback.
			gpsStatus.setImageResource(gpsColor[0]);
		}

	}
	/**
	 * Binds the two text fields through SimpleAdapter, then sets the pin and the row background
	 * itself.
	 */
	public class SpecialAdapter extends SimpleAdapter 
	{
		private int[] colors = new int[]{R.drawable.row_background_grey, R.drawable.row_background_white};


		public SpecialAdapter(Context context, 
				ArrayList<HashMap<String, String>> items, int resource, String[] from, int[] to) 
		{
			super(context, items, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) 
		{

			View view = super.getView(position, convertView, parent);
			ImageView pincolor = (ImageView) view.findViewById(R.id.ivimtrackingpin);

			// Each call sets the pin state again from ping, because a recycled row view would
			// otherwise keep the pin state of the row it last showed.
			if(ping[position]==1)
			{

				pincolor.setImageResource(pincolors[position]);
				pincolor.setVisibility(View.VISIBLE);
			}
			if(ping[position]==0)
			{
				pincolor.setVisibility(View.INVISIBLE);
			}
			//alternating row backgrounds
			int colorPos = position % colors.length;
			view.setBackgroundResource(colors[colorPos]);
			return view;
		}
	}
	/**
	 * One list row. The active flag from the server is an int, and only 1 counts as active.
	 * Position is the row index for followed people and padding.
	 */
	public class people
	{
		private String name;
		private String id;
		private Boolean active;
		private int position;
		public people(String name, String id, int active, int position)
		{
			this.name=name;
			this.id=id;
			if(active==1)
				this.active=true;
			else
				this.active=false;
			this.position= position;
		}
		public String getName()
		{
			return name;
		}
		public String getid()
		{
			return id;
		}
		public Boolean getActive()
		{
			return active;
		}
		public int getPosition()
		{
			return position;
		}
		public void setPosition(int position)
		{
			this.position= position;
		}
	}
	//refresh showing progress dialog to show the action occured
	public class timerRefresh extends AsyncTask<Void, Void ,Void> {

		protected void onPreExecute() {

			mProgressDialog = ProgressDialog.show(ImTracking.this, "", "Refreshing...");
			mProgressDialog.setCancelable(true);
		}

		protected Void doInBackground(Void... params) {

			// run() is called directly and not start(), so the three-second sleep happens on the
			// AsyncTask worker thread before doInBackground returns.
			new Thread(){
				public void run(){	
					try {
						Thread.sleep(3000);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.run();
			return null;
		}

		protected void onPostExecute(Void result) {
			// Closes whichever dialog mProgressDialog holds at this moment; a dialog opened later
			// by the update button would have replaced the one shown in onPreExecute.
			mProgressDialog.dismiss();
			super.onPostExecute(result);

		}
	}

}
