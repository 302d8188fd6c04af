/*
 * Runs the screen for creating an account: it collects an email address entered twice plus a first
 * and last name, and posts them to an account service. onCreate builds the view, loads an HTML
 * notice in the background, and attaches watchers and focus listeners so that updateButtonState
 * enables Create only for complete, matching input. btnCreate sends the JSON through makeRequest
 * off the UI thread, reads the reply's "status", and records the outcome in the "Settings"
 * preferences. getText is the shared GET helper for both the notice page and the follow-up request
 * after a "Created" reply.
 */
package com.dravazo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravazo.Utils.Log;
import com.dravazo.phonetracker.lite.R;

import java.net.URLEncoder;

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
import org.json.JSONObject;

public class CreateAccount extends Activity implements OnClickListener  {
	/**
	 * The four inputs that updateButtonState checks and btnCreate reads.
	 */
	EditText email,email2,fName,lName;
	Button ok;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.createaccount);
		// This must follow setContentView, and it installs the custom title layout that holds
		// tvTitle2.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_2);
	    TextView myTitleText = (TextView) findViewById(R.id.tvTitle2);
	    if (myTitleText != null) {
	        myTitleText.setText(getResources().getString(R.string.NewAccount));        
	    }
	    Button cancelButton = (Button) findViewById(R.id.btnCancel);
	    cancelButton.setOnClickListener( new OnClickListener() {
    	      public void onClick(View view) {
    	    	  finish();
    	      }
    	});
	    
	    final TextView msg1 = (TextView) this.findViewById(R.id.tvCreateAccount);
    	// the page is fetched off the UI thread, then shown
    	new AsyncTask<String, Void, String>() {
    		protected String doInBackground(String... uri) {
    			// getText returns an empty string when the request throws, so a failed fetch
    			// leaves the text view empty.
    			return getText(uri[0]);
    		}
    		protected void onPostExecute(String page) {
    			// cleanhtml removes "<!...>" spans first, so "<!DOCTYPE html><p>Hi</p>" reaches
    			// Html.fromHtml as "<p>Hi</p>".
    			msg1.setText(Html.fromHtml(cleanhtml(page)));
    		}
    	}.execute("http://www.tracker-info.example/androidtracker.nsf/registration-" + getResources().getString(R.string.Country));
    	msg1.setTextColor(Color.WHITE);
    	msg1.setGravity(Gravity.CENTER);
	    email = (EditText) this.findViewById(R.id.editTextemail);
	    email2 = (EditText) this.findViewById(R.id.editTextemail2);
	    fName = (EditText) this.findViewById(R.id.editTextFirst);
	    lName = (EditText) this.findViewById(R.id.editTextLast);
	    ok = (Button) this.findViewById(R.id.btnCreate);
	    // Create starts disabled, and only a text watcher calling updateButtonState can enable it.
	    ok.setEnabled(false);
	    
	    // Each field gets its own watcher, so an edit to any of the four rechecks all of them.
	    email.addTextChangedListener(new LocalTextWatcher());
	    email2.addTextChangedListener(new LocalTextWatcher());
	    fName.addTextChangedListener(new LocalTextWatcher());
	    lName.addTextChangedListener(new LocalTextWatcher());
	    
	    // Warn when the address is left without a period or an @
	    email.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
          			// The check runs only when focus leaves the field. For example, "a@b" has no
          			// period and shows the dialog.
          			if (!hasPeriod(email.getText().toString()) || !hasAt(email.getText().toString()))
          			{
						new AlertDialog.Builder(CreateAccount.this)
					    .setTitle(getResources().getString(R.string.Error))
					    .setMessage(getResources().getString(R.string.PleaseEnterValidEmail))
					    .setNeutralButton(getResources().getString(R.string.OK),null)
						.show();
					}
                } 
            }
        });
	    // Warn when the confirmation does not match a valid address
	    email2.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                	// The mismatch warning appears only once the first address passes its own
                	// check, so an invalid first address never triggers two dialogs.
                	if (hasPeriod(email.getText().toString()) && hasAt(email.getText().toString()) && !email.getText().toString().equals(email2.getText().toString()))
	          			{
							new AlertDialog.Builder(CreateAccount.this)
						    .setTitle(getResources().getString(R.string.Error))
						    .setMessage(getResources().getString(R.string.EmailAddressDoNotMatch))
						    .setNeutralButton(getResources().getString(R.string.OK),null)
							.show();
						}
                } 
            }
        });

	    InputMethodManager imm = (InputMethodManager )getSystemService(Context.INPUT_METHOD_SERVICE);
      	// Closes the soft keyboard when the screen opens.
      	imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
	}
	
	void updateButtonState() {
		boolean enabled = true;
		if(
		(!email.getText().toString().equals(email2.getText().toString()) ||
		 !hasPeriod(email.getText().toString()) || 
		 !hasAt(email.getText().toString()) ||
		 !checkEditText(fName) || !checkEditText(lName)))
		{
		   enabled = false;
		}
	ok.setEnabled(enabled);
	};
	
	private boolean checkEditText(EditText edit)
	{
	    // Any character counts, so a name of a single space passes.
	    if (edit.getText().length() > 0 ) {
	      return true;
	      }
	    return false;
	}
	
	private class LocalTextWatcher implements TextWatcher
	{
	    /**
	     * Runs after every edit, so the button tracks the current text.
	     */
	    public void afterTextChanged(Editable s) {
		    updateButtonState();
	    }

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
	
	public void btnCreate(View v) throws Exception{
		// the requests run off the UI thread; Create waits for them
		ok.setEnabled(false);
		new AsyncTask<Void, Void, Boolean>() {
			protected Boolean doInBackground(Void... none) {
		try 
		{
			Log.e("Button","was pushed");
			String response = makeRequest(email.getText().toString(),fName.getText().toString(),lName.getText().toString());
			Log.e("Response","server responded from email/name submission");
			// A null reply counts as a failure, so the screen stays open.
			if (response == null)
				return false;
			// A reply that is not JSON, or that lacks "status", throws here. The catch below then
			// returns false.
			JSONObject obj= new JSONObject(response);
            SharedPreferences prefs = getSharedPreferences("Settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String ProductType = "Lite";
            // isLite defaults to true, so a missing key reports "Lite".
            if (!prefs.getBoolean("isLite", true))
            	ProductType = "Paid";
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String lVersion = pInfo.versionName;
            if ("Created".equals(obj.getString("status"))) 
            {
            	Log.e("Waiting","waiting for response from jlcmobile post");
            	editor.putBoolean("CreatedSuccessful", true);
            	// The email is URL-encoded and sent with the version, product type and country.
            	// The reply is ignored, and getText swallows any error.
            	getText("http://www.mobile-notify.example/androidtracker.nsf/email?openagent&" + URLEncoder.encode(email.getText().toString(), "UTF-8") + "&v" + lVersion +"&" + ProductType +"&" + getResources().getString(R.string.Country));
            	Log.e("Done","got response from jlcmobile post");
            }
            else if ("Resend".equals(obj.getString("status"))) 
            {
            	editor.putBoolean("ResendCode", true);
            }
            else
            {
            	// For any other status nothing is stored, yet true is still returned, so the
            	// screen closes.
            	Log.e("Create Account Failed","The returned value was" + obj.toString());
            }
            editor.commit();
            return true;
		}
		catch (Exception e)
		{
			Log.e("Posting Exception",e.getMessage());
			StackTraceElement[] lTemp = e.getStackTrace();
			for ( int i =0; lTemp != null && i < lTemp.length; i++)
				Log.e("E",lTemp[i].toString());
			e.printStackTrace();
		}
		return false;
			}
			protected void onPostExecute(Boolean created) {
				// On true the screen closes. On false updateButtonState runs again, which
				// re-enables Create if the fields are still valid.
				if (created) {
					finish();
				} else {
					updateButtonState();
				}
			}
		}.execute();
	}

	/**
	 * Scans the string for '.'. An empty string yields false.
	 */
	boolean hasPeriod(String email)
	{
		for(int x = 0; x < email.length(); x++)
		{
			if (email.charAt(x) == '.')
				return true;
		}
		return false;
	}
	
	boolean hasAt(String email)
	{
		for(int x = 0; x < email.length(); x++)
		{
			if (email.charAt(x) == '@')
				return true;
		}
		return false;
	}
	
	/**
	 * Required by OnClickListener but empty, since Cancel has its own listener.
	 */
	public void onClick(View arg0) {
	}
	
	public String makeRequest(String email, String firstN, String lastN) throws Exception 
	{
		Log.e("Make request for",email + " " +  firstN + " " +  lastN );
		HttpParams httpParams = new BasicHttpParams();
		// Both connecting and waiting for data give up after 30000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
	    DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);

	    // Create a new HttpPost and set its header, URL, and entity (JSON).
	    HttpPost httpost = new HttpPost("https://accounts-service.example/accounts");
	    JSONObject holder = new JSONObject();
	        
        holder.put("email_address",email);
        holder.put("first_name",firstN);
        holder.put("last_name",lastN);
        holder.put("device","android");
        Log.e("Posting to","https://accounts-service.example/accounts");
        Log.e("Posting values",holder.toString());
        StringEntity se = new StringEntity(holder.toString());

	    // Set the entity with the JSON object.
	    httpost.setEntity(se);
	    httpost.setHeader("Accept", "application/json");
	    httpost.setHeader("Content-type", "application/json");

	    // Create the response handler that will be used to receive the response from the server.
	    // Note that the response is in the form of a String.
	    Log.e("Posting","started");
	    ResponseHandler responseHandler = new BasicResponseHandler();
	    // BasicResponseHandler throws for status codes of 300 and above, so a rejected post ends
	    // in btnCreate's catch and returns false.
	    String response =  (String) httpclient.execute(httpost, responseHandler);
	    Log.e("Posting","done");
	    return response;
	}

	/**
	 * Each call uses a new client with default timeouts. Any exception is printed and swallowed,
	 * and the empty string is returned.
	 */
	public String getText(String uri) {
		Log.e("Posting to",uri);
        HttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(uri);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String lResponse = "";
       	try { lResponse = client.execute(request,responseHandler); } catch (Exception e) {e.printStackTrace(); }
        return lResponse;
	}
	
	public String cleanhtml(String original) {
        // Each "<!" through the next ">" is removed, which drops comments and doctype declarations
        // but leaves ordinary tags.
        String finalText = original.replaceAll("<![^>]*>", ""); 
		return finalText;
	}
}
