/*
 * Starts account setup by showing a registration text fetched from a server page named for the
 * app's country string, with buttons that open account creation or code activation by action name.
 * Each time it resumes it checks flags in the "Settings" preferences. An activated account goes
 * straight on to TabPage, and the one-time flags set after account creation or a code resend each
 * show a notice once and are then cleared.
 */
package com.dravazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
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

public class Registration extends Activity{
	
	@Override
    protected void onResume() {
           super.onResume();
           SharedPreferences prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE); 
           // These flags are set by other screens; reading them here and clearing them below makes
           // each notice appear only once.
           boolean CreatedSuccessful = prefs.getBoolean("CreatedSuccessful", false);
           boolean ResendCode = prefs.getBoolean("ResendCode", false); 
           SharedPreferences.Editor editor = prefs.edit();
           boolean VerifyCode = prefs.getBoolean("ActivationSuccessful", false);
           // Once the account is activated, the user is sent to TabPage and this screen is closed.
           if (VerifyCode) {
        	   Intent imTracking  = new Intent(this, TabPage.class);
           		startActivity(imTracking);
           		finish();
           }
           if (CreatedSuccessful) {
        	   new AlertDialog.Builder(this)
        	   .setTitle(getResources().getString(R.string.AccountCreationSuccessful))
        	   .setMessage(getResources().getString(R.string.ActivationCodehasbeensent))
				.setNeutralButton(getResources().getString(R.string.OK), null)
				.show();
				// Cleared with a synchronous commit right after showing, so returning to the
				// screen does not repeat the notice.
				editor.putBoolean("CreatedSuccessful", false);
				editor.commit();
           }
           if (ResendCode) {
        	   new AlertDialog.Builder(this)
        	   .setTitle(getResources().getString(R.string.CodeResent))
        	   .setMessage(getResources().getString(R.string.ActivationCodeResent))
				.setNeutralButton(getResources().getString(R.string.OK), null)
				.show();
				editor.putBoolean("ResendCode", false);
				editor.commit();
           }
    }
      
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature must come before setContentView, and setFeatureInt after it,
            // for the custom title bar to apply.
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
            setContentView(R.layout.registration);
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
            TextView myTitleText = (TextView) findViewById(R.id.tvTitle1);
            // Guarded because the title view comes from the custom title layout and might not be
            // found.
            if (myTitleText != null) {
            	myTitleText.setText(getResources().getString(R.string.Registration));
            }
            final TextView msg1 = (TextView) findViewById(R.id.tvRegistration);
	        // the page is fetched off the UI thread, then shown
	        new AsyncTask<String, Void, String>() {
	        	protected String doInBackground(String... uri) {
	        		return getText(uri[0]);
	        	}
	        	protected void onPostExecute(String page) {
	        		// getText returns an empty string when the fetch fails, so the view is then
	        		// simply left blank.
	        		msg1.setText(Html.fromHtml(cleanhtml(page)));
	        	}
	        }.execute("http://www.locator-app.example/androidtracker.nsf/registration-" + getResources().getString(R.string.Country));
	        msg1.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
	        Button create = (Button) findViewById(R.id.btnCreateA);
	        Button code = (Button) findViewById(R.id.btnCode);
	        create.setOnClickListener(new Button.OnClickListener() {
              	public void onClick(View arg0) {
                       
               		// Both buttons open screens by action string, which the manifest resolves, not
               		// by class.
               		Intent createPage = new Intent ("com.dravazo.CREATEACCOUNT");
               		startActivity(createPage);
       	          
               	}
            	});  
	        code.setOnClickListener(new Button.OnClickListener() {
      	  	public void onClick(View arg0) {
               

      	  		Intent createPage = new Intent ("com.dravazo.ACTIVATE");
      	  		startActivity(createPage);

            }
             });
	        
	        
	        
 }
   
      
        // Strips <!...> declarations and comments from the fetched HTML
        public String cleanhtml(String original) {
            String tag_regex = "<![^>]*>";
            // For example "<!DOCTYPE html><p>Hi</p>" becomes "<p>Hi</p>"; ordinary tags stay for
            // Html.fromHtml to render.
            String finaltext = original.replaceAll(tag_regex, "");
            return finaltext;
           }
        public String getText(String uri) {
        	// Starts empty, so a failed request returns "" rather than null and the caller can
        	// still clean and show it.
        	String response_str = "";
        	   HttpParams httpParams = new BasicHttpParams();
               // Connecting and each read are capped at 30 seconds, as in the map screen's server
               // calls.
               HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
               HttpConnectionParams.setSoTimeout(httpParams, 30000);

               DefaultHttpClient client1 = new DefaultHttpClient( httpParams);
               HttpGet request = new HttpGet(uri);

               ResponseHandler<String> responseHandler = new BasicResponseHandler();

               try {
               response_str = client1.execute( request, responseHandler);

               } catch (Exception e) {
               e.printStackTrace();
               } 
               client1.getConnectionManager().shutdown();
               return response_str;
           }

}
