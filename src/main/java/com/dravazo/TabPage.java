/*
 * Hosts the app's five-tab screen and ties its lifecycle to background location tracking. onCreate
 * builds the tabs and may switch to the upgrade/review tab. On the first launch after activation
 * it also shows a confirmation, logs a start event and asks GPSservice to begin periodic updates.
 * onResume opens the LOCATIONSERVICENOTIFICATION activity when GPS or network is off, and
 * registers for GPS updates that onPause removes. Closing goes through finish, which asks for
 * confirmation and then stops the periodic service, while quit closes directly; addHistory keeps
 * an event log as JSON in the "Settings" preferences.
 */
package com.dravazo;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dravazo.phonetracker.lite.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class TabPage extends TabActivity implements LocationListener {
	static TabHost mTabHost;
	
	
	/**
	 * Tab icons are indexed by setupTab's pos argument, so their order here must match the order
	 * in which onCreate adds the tabs.
	 */
	public static final int[] pictures = new int[] { R.drawable.mapbutton, 
		R.drawable.friends, R.drawable.settingsicon, R.drawable.like, R.drawable.help };
	
	@Override 
	protected void onDestroy()
	{
	    super.onDestroy();
	    // Each time this activity is destroyed, an "App Closed" entry is appended to the stored
	    // history.
	    String lDate = Utils.getDateTimeAsString(null);
		addHistory(lDate, "App Closed", "");
	}
	
	@Override 
	public void finish()
	{
		// Settings.deleteAccount lets account deletion close the tabs without the confirmation;
		// the flag is reset first so that a later exit asks again.
		if(!Settings.deleteAccount)
		{
			
 			AlertDialog.Builder builder = new AlertDialog.Builder(this);
 			builder.setMessage("Are you sure you want to exit?\n\nExiting the app will "
 					+ "stop all background updates.")
 			       .setCancelable(false)
 			       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
 			           public void onClick(DialogInterface dialog, int id) {
 			        	  
 			        	  // Stops the periodic location requests in GPSservice before closing, as
 			        	  // the dialog text warns.
 			        	  Intent lIntent = new Intent(TabPage.this, GPSservice.class);
 			        	  lIntent.setAction(GPSservice.REQUEST_STOP_LOCATION_PERIODICALLY);
 			        	  startService(lIntent);
 			        	  
 			        	  // quit calls super.finish directly; calling finish here would show this
 			        	  // dialog again.
 			        	  quit();
 			        	  
 			           }
 			       })
 			       .setNegativeButton("No", new DialogInterface.OnClickListener() {
 			           public void onClick(DialogInterface dialog, int id) {
 			                dialog.cancel();
 			           }
 			       });
 			AlertDialog alert = builder.create();
 			alert.show();
 		}
		else 
		{
			Settings.deleteAccount = false;
			quit();
		}
	}
	
	/**
	 * Closes through TabActivity's finish, bypassing the confirmation in the overridden finish.
	 */
	public void quit()
	{
		super.finish();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        
        LocationManager locManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE); 
        ConnectivityManager connectManager = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        // getActiveNetworkInfo returns null when there is no active network, so that check must
        // come before isConnected to avoid a NullPointerException.
        if( !locManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ||
        		connectManager.getActiveNetworkInfo() == null ||
        		!connectManager.getActiveNetworkInfo().isConnected()){
    		// redirect user to turn on GPS / network
    		Intent notificationIntent = new Intent("com.dravazo.LOCATIONSERVICENOTIFICATION");	    		
    		startActivity(notificationIntent);
    		
    		// quit() closes without the exit dialog. Execution continues below either way.
    		quit();
         }
        
        InputMethodManager imm =
			(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

       imm.hideSoftInputFromInputMethod(null, 0);

    	   LocationManager lLocation;
    	   
    	   lLocation = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
    	   
    	   // A minimum time and distance of 0 request every GPS fix; the registration lasts until
    	   // onPause removes it.
    	   lLocation.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    	   
    	
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
    	   LocationManager lLocation;
    	   lLocation = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
    	   // Unregisters the listener added in onResume, so GPS updates stop while the activity is
    	   // not in the foreground.
    	   lLocation.removeUpdates(this);
		
    }
 
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);       
       setContentView(R.layout.tab_layout);
       
       SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);  
       
       String upgrade = getResources().getString(R.string.Upgrade);
       
       boolean isPaid = prefs.getBoolean("isPaid", false); 
       
       // Paid users see the Review label on the fourth tab instead of Upgrade; both labels open
       // the Review activity.
       if(isPaid) upgrade = getResources().getString(R.string.Review);
       
       
		
    TextView TabView1 = new TextView(this);
    Intent  TabIntent1 = new Intent().setClass(this, ImTracking.class);
    // Tabs are added in sequence, so each tab's index matches its pos argument and its icon in
    // pictures.
    setupTab(TabView1, getResources().getString(R.string.imTracking), TabIntent1, 0);
    
    TextView TabView2 = new TextView(this);
    Intent  TabIntent2 = new Intent().setClass(this, TrackingMe.class);
    setupTab(TabView2, getResources().getString(R.string.Trackingme), TabIntent2, 1);
    
    TextView TabView3 = new TextView(this);
    Intent  TabIntent3 = new Intent().setClass(this, Settings.class);
    setupTab(TabView3, getResources().getString(R.string.Settings), TabIntent3, 2);
    
    TextView TabView4 = new TextView(this);
    Intent  TabIntent4 = new Intent().setClass(this, Review.class);
    setupTab(TabView4, upgrade, TabIntent4, 3);
    
    TextView TabView5 = new TextView(this);
    Intent  TabIntent5 = new Intent().setClass(this, help.class);
    setupTab(TabView5, getResources().getString(R.string.Help), TabIntent5, 4);
    
 	   boolean ActivationSuccessful = prefs.getBoolean("ActivationSuccessful", false);
         
        
        
    // Looked up again here; the tabs added above by setupTab live on this host.
    TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
    
    Intent lSentIntent = getIntent();
    
    if(lSentIntent.hasExtra("purchase_info"))
    {
    	// Index 3 is the Review tab, which opens when the launching intent carries purchase
    	// details.
    	mTabHost.setCurrentTab(3);
    }
    
    // ActivationSuccessful is a one-shot flag: it is cleared and committed immediately, so the
    // confirmation, the history entry and the service start happen only on the first launch after
    // activation.
    if(ActivationSuccessful)
	{
    	new AlertDialog.Builder(this)
			.setMessage(getResources().getString(R.string.AccountCreationSuccessful))
			.setNeutralButton(getResources().getString(R.string.OK), null).show();
    	
    	  // saving to settings
 		   SharedPreferences.Editor editor = prefs.edit();
 		   editor.putBoolean("ActivationSuccessful", false);
 		   editor.commit();
 		   
 		  // hh with aa gives 12-hour time with an AM/PM marker, for example 03:15:09PM.
 		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ssaa");
		  
		  String lDate = sdf.format(Calendar.getInstance().getTime());
		  
		  addHistory(lDate, "App Started", "");
		  
		  // The update interval defaults to 10 when unset and is passed to GPSservice under
		  // TIME_LABEL.
		  int lUpdateTime = prefs.getInt("Update_time", 10);
		  
		  Intent  lIntent =new Intent (this, GPSservice.class);
	      lIntent.putExtra(GPSservice.TIME_LABEL, lUpdateTime);
	      lIntent.setAction(GPSservice.REQUEST_LOCATION_PERIODICALLY);
	      startService(lIntent);
 		   
	}
    
    if(getIntent().getExtras() != null)
    {
    	Bundle extra = getIntent().getExtras();
    	
    	// getBoolean returns false for a missing key, so the invalid-code dialog appears only when
    	// the extra is explicitly true.
    	if(extra.getBoolean("verificationfailed"))
    	{
    		new AlertDialog.Builder(this)
			.setTitle(getResources().getString(R.string.invalidCode))
			.setMessage(getResources().getString(R.string.Authorizationcodeisinvalid))
			.setNeutralButton(getResources().getString(R.string.OK), null).show();
    	}
    }
    
    }
  
 
    
    /**
     * The tag serves as both the TabSpec tag and the visible label shown by createTabView.
     */
    private void setupTab(final View view, final String tag, Intent IntentHome, int pos) {
	    TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
	    View tabview = createTabView(mTabHost.getContext(), tag, pos);
	    TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag).setIndicator(tabview)
	            .setContent(IntentHome);
	    mTabHost.addTab(tabSpec);
	 }
    
  /**
   * pos must be between 0 and 4, the bounds of pictures; a higher value throws
   * ArrayIndexOutOfBoundsException.
   */
  private static View createTabView(final Context context, final String text, int pos) {
	    View view = LayoutInflater.from(context).inflate(R.layout.tab, null);
	    TextView tv = (TextView) view.findViewById(R.id.tab_text);
	    ImageView iv = (ImageView) view.findViewById(R.id.tab_icon);
	    
	    tv.setText(text);
	    iv.setImageResource(pictures[pos]);
	    return view;
	}

  
  /**
   * Location fixes are ignored; these callbacks exist so that onResume can register this activity
   * as a LocationListener.
   */
  public void onLocationChanged(Location location) { }

	
	@Override
	public void onProviderDisabled(String provider) {
		
	}


	@Override
	public void onProviderEnabled(String provider) {
		
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
  
	/**
	 * Prepends an event object with time, event and Message fields to the OldHistory array, which
	 * is stored as JSON under the History key.
	 */
	public void addHistory(String time, String event, String Message)
	  {
		  SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);  
		  
		  // The default is an empty list, so the first call still finds an array to read.
		  String oldHistorystring = prefs.getString("History", "{\"OldHistory\":[]}");
		  
		  
		  try {
			JSONObject OldHistoryObject = new JSONObject(oldHistorystring);
			  
			  JSONObject newHistory = new JSONObject();
				  
			  JSONObject holder = new JSONObject();
				JSONArray somemore = new JSONArray();
				
				  holder.put("time",time);
				  
				  holder.put("event",event);
				  
				  holder.put("Message",Message);
				 
				  somemore.put(holder);
		
					 // Old entries are copied after the new one for indices 0 through 1000. For
					 // example, with 1500 stored entries the result holds the new entry plus 1001
					 // old ones, and the oldest 499 are dropped.
					 JSONArray oldHistoryArray = OldHistoryObject.getJSONArray("OldHistory");
		
					  // newest entry first, then a capped number of older entries
			     	 for(int i=0;i < oldHistoryArray.length() && i <= 1000; i++)
			     		 somemore.put(oldHistoryArray.getJSONObject(i));
					 
			     	newHistory.put("OldHistory",somemore);
			     	
					 String newHistoryString =  newHistory.toString(); 
				  
				  // save back
				   SharedPreferences.Editor editor = prefs.edit();
			 	   editor.putString("History", newHistoryString);
			 	   editor.commit();
			  
			  
		} catch (JSONException e) {

			// A parse or put failure skips the write, so the previously stored history remains
			// unchanged.
			e.printStackTrace();
		}
	  }
}
