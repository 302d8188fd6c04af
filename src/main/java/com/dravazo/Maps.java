/*
 * Shows on a map where the people the user follows were last seen, and lets the user pick an hour
 * range and a map or satellite view. Each reload runs as a background task. It reads the saved
 * range and asks one server for the largest allowed range. It then posts the ids of the flagged
 * people, the range and the time-zone offset to another server. On the UI thread it turns the JSON
 * reply into pins, replaces the previous pin layer and zooms to fit them. People are read from
 * ImTracking.ping and ImTracking.mPeopleList by the same index, and the range is kept in the
 * "Settings" preferences shared by onCreate, onResume, the range dialog and the task.
 */
package com.dravazo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravazo.phonetracker.lite.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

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

public class Maps extends MapActivity {
	private MapView mapView = null;
	private MyLocationOverlay myLocationOverlay = null;
	/**
	 * Starred markers for a person's most recent point, indexed by that person's getPosition();
	 * older points use ImTracking.pincolors at the same index, so positions must stay within these
	 * ten entries.
	 */
	public static final int[] pincolorstar = {R.drawable.pinredstar, R.drawable.pinlitebluestar, R.drawable.pinblackstar, R.drawable.pindarkbluestar, R.drawable.pingreenstar, R.drawable.pinlitegreenstar, R.drawable.pinorangestar, R.drawable.pinyellowstar, R.drawable.pinwhitestar, R.drawable.pinpurplestar};
	/**
	 * Map mode chosen in the display dialog; being static it outlives this screen within the
	 * process, and it is applied only when the next reload finishes.
	 */
	static boolean satellite = false;
	/**
	 * Holds the dialog of the most recently started reload; onPreExecute sets it and onPostExecute
	 * dismisses it.
	 */
	ProgressDialog progressDialog;
	TextView showlocationhour;
	/**
	 * Read from preferences in onCreate, defaulting to true; chooses whether the hour limit is
	 * asked for the lite or the full version.
	 */
	static boolean isLite;
	/**
	 * Upper end of the range slider, written by the background task; it is 0 until a reload has
	 * asked the server, and also after a failed request.
	 */
	int maxHours;
    @Override
    protected void onDestroy() {
           super.onDestroy();
           // closed while its window is still there, so a reload that ends later finds it closed
           progressDialog.dismiss();
    }
    @Override
    protected void onPause() {
           super.onPause();
           myLocationOverlay.disableMyLocation();
    }
    @Override
    protected boolean isRouteDisplayed() {
           return false;
    }
    @Override
    protected void onResume() {
           super.onResume();
           myLocationOverlay.enableMyLocation();
           SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);  
           String showthetime = prefs.getString("Hour_Range2", getResources().getString(R.string.MostRecentLocation));
           showlocationhour.setText(showthetime);
    }
	@Override
   protected void onCreate(Bundle icicle) {
       super.onCreate(icicle);
       try {
        	setContentView(R.layout.maps);
        } catch (Exception e) {
        	e.printStackTrace();
        	}
       final SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
       isLite = prefs.getBoolean("isLite", true);
       mapView = (MapView) findViewById(R.id.mapView);
       myLocationOverlay = new MyLocationOverlay(this, mapView);
       mapView.getOverlays().add(myLocationOverlay);
       // Starts the first fetch at once, which also fills maxHours for the range dialog.
       new Reload().execute(new Void[0]);
       showlocationhour = (TextView) findViewById(R.id.tvshowhour);
       
       Button done = (Button) findViewById(R.id.btnDone);
       done.setOnClickListener(new Button.OnClickListener() {
   		public void onClick(View v) {
   			finish();
   			}
   		});
       Button change = (Button) findViewById(R.id.btnChangeTime);
       change.setOnClickListener(new Button.OnClickListener() {
    	   public void onClick(View v) {
    		   // Restores the slider to the saved range, where 0 means only the most recent
    		   // location and any other value is a number of hours.
    		   int hour = prefs.getInt("Hour_Range", 0);
    		   		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
    				View layout = inflater.inflate(R.layout.your_dialog, (ViewGroup) findViewById(R.id.relativeLayoutMaps)); 
    				final SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekBarChangeTime);
    				final TextView ChangeTexthour = (TextView) layout.findViewById(R.id.tVChangeableTime);
    				ChangeTexthour.setText(prefs.getString("Hour_notification", getResources().getString(R.string.showOnlymostrecentlocations)));
    		        seekBar.setProgress(hour);
    		        SeekBar.OnSeekBarChangeListener yourSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
    		            public void onStopTrackingTouch(SeekBar seekBar) {
    		               
    		            }
    		            public void onStartTrackingTouch(SeekBar seekBar) {
    		               
    		            }
    		            public void onProgressChanged(SeekBar seekBar,
    		                    int progress, boolean fromUser) {
    		            	// Keeps the dialog text in step with the slider: 0 shows the
    		            	// most-recent-only text, and for example 5 puts "5" between the two
    		            	// halves of the hours text.
    		            	if (progress == 0) {
    		                ChangeTexthour.setText(getResources().getString(R.string.showOnlymostrecentlocations));
    		            	}
    		            	else {
    		            	ChangeTexthour.setText(getResources().getString(R.string.showlocationsforthelastxhours1) + " " + progress + " " +getResources().getString(R.string.showlocationsforthelastxhours2));
    		               
    		            	}
    		                }
    		            };
    		            seekBar.setOnSeekBarChangeListener(yourSeekBarListener);
    		            // The maximum comes from the last reload; setMax runs after setProgress,
    		            // so a saved range above the current maximum is clamped down by the bar.
    		            seekBar.setMax(maxHours);
    		            // The button roles differ from their labels: the positive one, labelled
    		            // Cancel, just closes the dialog, and the negative one, labelled set,
    		            // saves.
    		            AlertDialog.Builder builder = new AlertDialog.Builder(Maps.this)
    		              .setView(layout)
    		              .setPositiveButton(getResources().getString(R.string.Cancel), null)
    		              .setNegativeButton(getResources().getString(R.string.set), new DialogInterface.OnClickListener() {
    		      			public void onClick(DialogInterface dialog, int which) {
    		      				SharedPreferences.Editor editor = prefs.edit();
    		      				// Three keys change together: Hour_Range is the number the task
    		      				// sends, Hour_notification is the dialog text, and Hour_Range2 is
    		      				// the map-screen label that onResume re-reads.
    		      				if (seekBar.getProgress() == 0) {
    		      				editor.putString("Hour_notification", getResources().getString(R.string.showOnlymostrecentlocations));
    		      				editor.putInt("Hour_Range", seekBar.getProgress());
    		      				editor.putString("Hour_Range2", getResources().getString(R.string.MostRecentLocation));
    		      				// commit writes synchronously, so the reload started below already
    		      				// reads the new Hour_Range.
    		      				editor.commit();
    		      				showlocationhour.setText(getResources().getString(R.string.MostRecentLocation));
    		      				} 
    		      				else {
    		      				editor.putString("Hour_notification", getResources().getString(R.string.showlocationsforthelastxhours1) + " " + seekBar.getProgress() + " " + getResources().getString(R.string.showlocationsforthelastxhours2));
    		      				editor.putInt("Hour_Range", seekBar.getProgress());
    		      				editor.putString("Hour_Range2", getResources().getString(R.string.locationsforthelastxhours1) + " " + seekBar.getProgress() + " " + getResources().getString(R.string.locationsforthelastxhours2));
    		      				editor.commit();
    		      				showlocationhour.setText(getResources().getString(R.string.locationsforthelastxhours1) + " " + seekBar.getProgress() + " " + getResources().getString(R.string.locationsforthelastxhours2));
    		      				}
    		      				// Each save starts a fresh task, because an AsyncTask instance can
    		      				// run only once.
    		      				new Reload().execute(new Void[0]);
    		      			} 

    		    		});
    		            AlertDialog alertDialog = builder.create();
    		            alertDialog.show();
    		           
    		            
    	   }
    	  
    	   
       });
       Button displayChange = (Button) findViewById (R.id.btnDisplayChange);
       displayChange.setOnClickListener(new Button.OnClickListener() {
    	public void onClick(View v) {
   		AlertDialog.Builder builder = new AlertDialog.Builder(Maps.this)
   		.setMessage(getResources().getString(R.string.mapDisplayMode))
   		.setPositiveButton(getResources().getString(R.string.Map), new DialogInterface.OnClickListener() {
  			public void onClick(DialogInterface dialog, int which) {
   				// The flag takes effect only when the reload's onPostExecute calls setSatellite.
   				satellite = false;
   				new Reload().execute(new Void[0]);
   			} 

   		});
   		builder.setNegativeButton(getResources().getString(R.string.Satellite), new DialogInterface.OnClickListener() {
  			public void onClick(DialogInterface dialog, int which) {
   				satellite = true;
   				new Reload().execute(new Void[0]);
   			} 

   		});
         AlertDialog alertDialog = builder.create();
         alertDialog.show();
    	}
       });
   }
	// Asks the server for the maximum hour range of the given version; 0 on failure.
	public int getMaxHours(String version) {
		   			    int finalhours = 0;

		               HttpParams httpParams = new BasicHttpParams();
		               // Connecting and each read are capped at 30 seconds apiece.
		               HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		               HttpConnectionParams.setSoTimeout(httpParams, 30000);

		               DefaultHttpClient client1 = new DefaultHttpClient( httpParams);
		               // The page name is the version followed by "hours", giving "litehours" or
		               // "fullhours".
		               HttpGet request = new HttpGet("http://www.locator-app.example/androidtracker.nsf/"  + version +"hours");

		               ResponseHandler<String> responseHandler = new BasicResponseHandler();

		               try {
		               String response_str = client1.execute( request, responseHandler);
		               // The reply is HTML, and once tags and newlines are stripped only digits
		               // may remain: "<b>24</b>\n" gives 24. Spaces are not stripped, so " 24"
		               // fails to parse and the result stays 0.
		               finalhours = Integer.parseInt(cleanNumber(response_str));
		               } catch (Exception e) {
		               e.printStackTrace();
		               } 
		               // Releases the client's connections on success and on failure alike.
		               client1.getConnectionManager().shutdown();
		               return finalhours;
		           }
	public String cleanNumber(String original) {
		
		// Removes every run of text between angle brackets and every newline; carriage returns and
		// spaces are kept.
		return original.replaceAll("<[^>]*>", "").replaceAll("\n", "");
		
	}

    /**
     * One location row from the server reply; the name is not in the reply and is filled in later
     * from the people list.
     */
    private class Pins {
    	
	 private String time;
	 private String id;
	 private String name;
	 private boolean mostrecent;
	 private Double longitude;
	 private Double latitude;
	 
    	public Pins (String time, String id, String mostrecent, Double longitude, Double latitude) {
    		   	
    	    this.time =time;
    	    this.id = id;
    	    this.longitude = longitude;
    	    this.latitude = latitude;
    	    // Only the exact string "1" marks a person's most recent point; any other value, such
    	    // as "0" or "true", counts as an older point.
    	    this.mostrecent = mostrecent.equals("1") ? true : false;
    	}
    	public String getName () {
    		return name;
    	}
    	
    
    	public String getTime() {
    		return time;
    	}
    	public String getId() {
    		return id;
    	}
    	public boolean getMostRecent () {
    		return mostrecent;
    	}
    	public Double getLongitude() {
    		return longitude;
    	}
    	public Double getLatitude() {
    		return latitude;
    	}
    	public void setName(String name) {
    		this.name = name;
    	}
    
    }
    /**
     * One fetch-and-draw cycle. onPreExecute shows the progress dialog, doInBackground makes both
     * network calls off the UI thread and returns the raw JSON or null, and onPostExecute redraws
     * the pins and closes the dialog.
     */
    public class Reload extends AsyncTask<Void, Void, String> {

		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Expects the own-location overlay at index 0 and, after an earlier successful reload,
			// the pin layer at index 1.
			List<Overlay> mapOverlays = mapView.getOverlays();
	    	mapView.invalidate();

			
	    	try {
	    		// a failed fetch leaves nothing to read
	    		if (result == null) {
	    			throw new JSONException("No answer from the server");
	    		}
	    		JSONObject obj = new JSONObject(result);
	    		// The reply must be an object whose "d" member is an array of rows with time,
	    		// user_id, most_recent, longitude and latitude; any missing field throws
	    		// JSONException and abandons the whole update.
	    		JSONArray tracking_users = obj.getJSONArray("d");
	    		ArrayList<Pins> mList = new ArrayList<Pins>();
	    		// Bounds are kept in microdegrees, the integer unit GeoPoint uses; the extreme
	    		// starting values let the first row set all four.
	    		int maxLat = Integer.MIN_VALUE;
	    		int minLat = Integer.MAX_VALUE;
	    		int maxLon = Integer.MIN_VALUE;
	    		int minLon = Integer.MAX_VALUE;

	    		
	    		for (int i = 0; i < tracking_users.length(); i++) 
	    		{
	    		     JSONObject user = tracking_users.getJSONObject(i);
	    		     Pins pin = new Pins (user.getString("time"), user.getString("user_id"), user.getString("most_recent"), user.getDouble("longitude"), user.getDouble("latitude"));
	    		     // For example, latitude 48.2 becomes 48200000 after multiplying by 1E6 and
	    		     // casting to int.
	    		     maxLat = (int) Math.max(user.getDouble("latitude") * 1E6, maxLat);
	    		     minLat = (int) Math.min(user.getDouble("latitude") * 1E6, minLat);
	    		     maxLon = (int) Math.max(user.getDouble("longitude")* 1E6, maxLon);
	    		     minLon = (int) Math.min(user.getDouble("longitude")* 1E6, minLon);
	    		     mList.add(pin);
	    		}
	    		mapView.setSatellite(satellite);
	    		// The red pin is only the layer's default marker; each item below sets its own.
	    		HelloItemizedOverlay itemizedoverlay = new HelloItemizedOverlay(getResources().getDrawable(R.drawable.pinred), mapView);
		    	// The old pins are removed only after the whole reply has parsed, so a parse
		    	// failure leaves them in place; a reply with no rows clears them.
		    	if (mapOverlays.size() > 1) {
		    		mapOverlays.remove(1);
		    	}
		    	OverlayItem overlayitem;
		    	for (int i=0; i < mList.size(); i++) {
		    		Drawable drawable = null;
		    		// Matches the row's user_id against the people list to get the name and colour
		    		// slot; if several entries match, the last one wins.
		    		for (int k = 0; k< ImTracking.mPeopleList.size(); k++) {
		    		
		    			if (mList.get(i).getId().equals(ImTracking.mPeopleList.get(k).getid())) {
		    				mList.get(i).setName(ImTracking.mPeopleList.get(k).getName());
		    				if (mList.get(i).getMostRecent()) {
		    				// The most recent point gets the starred pin in the person's colour,
		    				// and older points get the plain pin at the same index.
		    				drawable = getResources().getDrawable(pincolorstar[ImTracking.mPeopleList.get(k).getPosition()]);
		    			
		    				}
		    				else {
		    					drawable = getResources().getDrawable(ImTracking.pincolors[ImTracking.mPeopleList.get(k).getPosition()]);
		    				}
		    			}	
		    	}
		    		// Converts degrees to microdegrees for GeoPoint; intValue truncates toward
		    		// zero.
		    		Double lLat = (mList.get(i).getLatitude()*1E6);
		    		Double lLon = (mList.get(i).getLongitude()*1E6);
		    		GeoPoint myPoint = new GeoPoint(lLat.intValue(),lLon.intValue()); 	    		
		    	    // The name becomes the item's title and the time its snippet.
		    	    overlayitem = new OverlayItem(myPoint, mList.get(i).getName(), mList.get(i).getTime());
		    	    // Anchors the image at its bottom centre so the pin's tip marks the point: a
		    	    // 20x30 image spans (-10,-30) to (10,0).
		    	    drawable.setBounds(-drawable.getIntrinsicWidth() / 2, -drawable.getIntrinsicHeight(), 
		                    drawable.getIntrinsicWidth() / 2, 0);
		    	    overlayitem.setMarker(drawable);
		    	    itemizedoverlay.addOverlay(overlayitem);
		    	}
		    	if(itemizedoverlay.size() > 0)
		    	{
		    	mapOverlays.add(itemizedoverlay);
		    	MapController mc = mapView.getController();
		        // Zooms to the spread of all points and centres on the middle of the box. For
		        // example, latitudes 48000000 and 48200000 give a span of 200000 and a centre of
		        // 48100000.
		        mc.zoomToSpan(Math.abs( maxLat - minLat), Math.abs( maxLon - minLon));
		        mc.animateTo(new GeoPoint( (maxLat + minLat)/2, (maxLon + minLon)/2 ));
		        }
		    	
	    	

	    	
	    		} catch (JSONException e) {
	    			e.printStackTrace();
	    			// A null reply from a failed request also ends up here, because it is turned
	    			// into a JSONException first.
	    			Toast.makeText(Maps.this, "Unable to update the map at this time.  Please retry.", Toast.LENGTH_LONG).show();
	    			}
	    	// Outside the try, so the dialog closes after success and failure alike.
	    	progressDialog.dismiss();
		}

		@Override
		protected String doInBackground(Void... params) {
			SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE); 
			// Read on every run, so a range committed just before this reload is the one sent.
			int hour = prefs.getInt("Hour_Range", 0);
			// the most hours the range may be set to, asked for here and not on the UI thread
			if (isLite) {
				maxHours = getMaxHours("lite");
			} else {
				maxHours = getMaxHours("full");
			}
			String response_str = null;
	           int followsize = 0;
			   // ping holds one entry per person in mPeopleList, with 1 for people to show.
			   // Summing it counts them, which works only while entries are 0 or 1.
			   for (int i = 0; i < ImTracking.ping.length; i ++) {

		    		followsize = ImTracking.ping[i] + followsize;	
		    	}
				String users[] = new String[followsize];
				int counter = 0;
				// Copies the flagged ids in list order: ping {1,0,1} picks the first and third
				// ids.
				for (int i =0; i < ImTracking.ping.length; i++) {
					if (ImTracking.ping[i] == 1) {
						users[counter] = ImTracking.mPeopleList.get(i).getid();
						counter = counter + 1;
					}
				}


				// Becomes the userids array of the body; with nobody flagged it is empty and the
				// request is still sent.
				JSONArray user = new JSONArray(Arrays.asList(users));
	           
	           HttpParams httpParams = new BasicHttpParams();
	           HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
	           HttpConnectionParams.setSoTimeout(httpParams, 30000);

	           DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
	           HttpPost httpost = new HttpPost ("https://radar-service.example/gps/gps_locations_fetch");

	          JSONObject holder = new JSONObject();
	          try {
	        	holder.put("userids", user);
	        	// The body has the form {"userids":[...],"range":5,"timezone":3600}, with range 0
	        	// meaning most recent only, as in the dialog.
	        	holder.put("range", hour);
				
	        	try {
	        		// Local offset from UTC in seconds
	        		Calendar c = Calendar.getInstance();                                    
	        		TimeZone tz = c.getTimeZone();                                  
	        		Date now = new Date();
	        		// getOffset includes daylight saving for the current instant, and the division
	        		// turns milliseconds into seconds: 7200000 becomes 7200.
	        		int offsetFromUtc = tz.getOffset(now.getTime()) / 1000;
	        		holder.put("timezone", offsetFromUtc);
	        		StringEntity se = new StringEntity( holder.toString());  
	        		
	        		httpost.setEntity(se);
	        		httpost.setHeader("Accept", "application/json");
	        		httpost.setHeader("Content-type", "application/json"); 


	          ResponseHandler<String> responseHandler = new BasicResponseHandler();

	          // BasicResponseHandler returns the body for success codes and throws for status 300
	          // or above, which the catch below turns into a null result.
	          response_str = httpclient.execute(httpost,responseHandler);

	        } catch (Exception e) {
	               response_str = null;

	               e.printStackTrace();
	            }                           
		          } catch (Exception e) {
		        	  e.printStackTrace();
		        	  }
		          // The client is shut down on every path before the result goes to onPostExecute.
		          httpclient.getConnectionManager().shutdown();
		          return response_str;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work starts; onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(Maps.this, "", "Updating Data...");
			}

	}    


}
