/*
 * Downloads a help page over HTTP and shows it as formatted, scrollable text. onCreate builds a
 * URL ending in the Country string resource and starts the getdata task. onPreExecute shows a
 * progress dialog, doInBackground fetches the page and strips <!...> markup, and onPostExecute
 * renders the result and dismisses the dialog. The progressDialog field is shared by the task and
 * onDestroy. cleanhtml and getText repeat the stripping and download steps as standalone methods.
 */
package com.dravazo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.dravazo.phonetracker.lite.R;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class help extends Activity
{
	ProgressDialog progressDialog;
	/**
	 * Static, so it holds the text of the latest download across all instances of the activity.
	 */
	static String finalText = "";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	 //call parent
        setContentView(R.layout.help);
        getSharedPreferences("Settings", MODE_PRIVATE).getBoolean("isLite",true);
        // The Country resource is resolved per locale, so each locale fetches its own help page.
        String url = "http://www.helpdesk.example/androidtracker.nsf/help-"+getResources().getString(R.string.Country);
		// execute returns at once; the text view is only filled when onPostExecute later runs on
		// the UI thread.
		new getdata().execute(new String[]{url});
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// closed while its window is still there, so a download that ends later finds it closed
		progressDialog.dismiss();
	}
	public class getdata extends AsyncTask<String, Void, String> 							
    {
		@Override
	    protected void onPreExecute() 
		{
	        super.onPreExecute();
	        // Dismissed in onPostExecute, or in onDestroy when the activity goes first.
	        progressDialog= ProgressDialog.show(help.this, "", "Loading...");
	    }
		@Override
	    protected void onPostExecute(String s) 
	        {
	        super.onPostExecute(s);
			TextView faq = (TextView)findViewById(R.id.tvfaq);
			faq.setText(Html.fromHtml(s));
			// Lets the TextView scroll long help text by itself.
			faq.setMovementMethod(new ScrollingMovementMethod());
	        progressDialog.dismiss();
	    }
		@Override
	    protected String doInBackground(String... params) 
		{
			HttpParams httpParameters = new BasicHttpParams();
			// Both limits are 30000 ms (30 s), one for connecting and one for waiting on data.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);			
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(params[0]);
			// BasicResponseHandler throws on a status of 300 or above, so error pages end up as an
			// empty string through the catch below.
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response_str="";
			try 
			{
				response_str = httpClient.execute(httpGet, responseHandler);
			} catch (Exception e) {e.printStackTrace();}		        
			// Runs after both success and failure, releasing the connection either way.
			httpClient.getConnectionManager().shutdown();
	        
	        // strip <!...> markup such as comments and doctype declarations
	        finalText =	response_str.replaceAll("<![^>]*>","");
	        return finalText;
	    }
    }
	public String cleanhtml(String original)
	{
		// For "<!DOCTYPE html><p>Hi</p>" this returns "<p>Hi</p>"; a comment containing '>' is cut
		// only up to that first '>'.
		String finalText = original.replaceAll("<![^>]*>","");
	    return finalText;
	}
	/**
	 * Blocking download with the client's default settings, returning the body, or an empty string
	 * on any exception.
	 */
	public String getText(String url)
	{
		HttpClient client = new DefaultHttpClient();
	    HttpGet request = new HttpGet(url);
	    ResponseHandler<String> responseHandler = new BasicResponseHandler();
	    String response;
		try {
			response = client.execute(request, responseHandler);
		} catch (Exception e) {
			response="";
			e.printStackTrace();
		}
	    return response;
	}
}
