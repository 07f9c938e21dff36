package com.branenex.gppro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.branenex.appconfiguration.AppConfiguration;
import com.branenex.appconfiguration.IAppConfiguration;
import com.branenex.ratemyapp.RateMyApp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the WebView and receives the remote configuration from AppConfiguration; the progress
 * dialog shows and hides with page loads reported through the callbacks below.
 */
public class MainActivity extends Activity implements IAppConfiguration{

	final String TAG = "GPRO";
	final String CONFIGURATION = "https://www.appwrapper.example/wrapper/config.json";
	private JSONObject configData;
	private WebView webView;

	private AppConfiguration _appConfig;

	public ProgressDialog mDialog;

	private CookieManager cookieManager;
	@SuppressWarnings("unused")
	private FrameLayout containerView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_webview);
		init();
	}

	/** 
	 * Function setting JSONObject when configuration has been fetched
	 * @param data Editable configuration data
	 */
	@Override
	public void setConfigData(JSONObject data) {
		configData = data;
		Log.d(TAG, " "+configData);
		checkAppVersion();
	}    



	/**
	 * Function checking if app version is current
	 */
	private void checkAppVersion() {
		try {
			// set defaults and get new values
			String versionName = "1";				
			// Any missing level of config, version or android throws JSONException, which the
			// outer catch logs, so no update check happens.
			JSONObject forceObject = configData.getJSONObject("config").getJSONObject("version").getJSONObject("android");			
			try {
				versionName =  getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0 ).versionName;
			} catch( PackageManager.NameNotFoundException e ) {
				Log.d(TAG,"error "+ e.toString());
			} 

			// if enableforce is equal to 1
			if( forceObject.getInt( "enableforce" ) == 1 ) {

				// check whether the installed version differs from the configured one
				if( !versionName.equals( forceObject.getString( "value" ) ) ){
					final String storelink = forceObject.getString( "storelink" );

					// show alert and link to update
					new AlertDialog.Builder(MainActivity.this)
					.setTitle("Update Required")
					.setMessage("A new version is available. Please update to continue using RaceHub.")
					.setPositiveButton("Update", new DialogInterface.OnClickListener() {  
						public void onClick(DialogInterface dialog, int whichButton) {    
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(storelink));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
							// Ends the process right after launching the store so the outdated app
							// cannot keep running; the dialog has no other button, but it can
							// still be cancelled with back.
							System.exit(1);		        	                
						} 
					}).show();
				}
			}				
		} catch (JSONException e) {
			Log.d(TAG, e.toString());
		}
	}

	/**
	 * Main init for the webview and all its settings
	 */
	private void init() {
		// Get reference to WebView from layout
		webView = findViewById( R.id.webView );

		// Creates the CookieSyncManager singleton before CookieManager is used.
		CookieSyncManager.createInstance(this);
		cookieManager=CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		// Non-cancelable, so a load in progress blocks input until webViewFinishedLoad dismisses
		// it.
		mDialog = new ProgressDialog(this);
		mDialog.setMessage("Loading");
		mDialog.setCancelable(false);
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// Order matters: init supplies the WebView and config URL, RateMyApp must be registered
		// before events are raised, and fetchUrl comes last.
		_appConfig = new AppConfiguration();
		_appConfig.init(this, "navpages", CONFIGURATION, webView);
		_appConfig.registerForEvents(new RateMyApp(getApplicationContext()));
		_appConfig.initWebView();
		_appConfig.fetchUrl();
	}

	/**
	 * Start loading WebView
	 */
	public void webViewStartedLoad(String url) {
		// Several loads can start before one finishes; the check avoids showing the dialog twice.
		if(!mDialog.isShowing())
		{
			mDialog.show();
		}
	}

	/**
	 * Stop loading WebView
	 */
	public void webViewFinishedLoad(String url) {
		mDialog.dismiss();
	}

	/**
	 * Send back presses to the WebView history, otherwise ask before leaving the app
	 */
	@Override
	public void onBackPressed() {		
		// Back walks the WebView history first and asks before leaving only when none is left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {						
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("waarschuwing")
			.setMessage("Weet je zeker dat je RACEHUB wil verlaten?")
			.setPositiveButton("ja", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { 
					finish();    
				}
			})
			.setNegativeButton("niet", null)
			.show();
		}
	}

	/**
	 * Show connection status alert. called from AppConfiguration
	 */
	@Override
	public void showConnectionStatusAlert() {
		new AlertDialog.Builder(this)
		.setTitle("Error")
		.setMessage("No Internet connection available!")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();		
	}

	/**
	 * Show connection error alert. called from AppConfiguration
	 * @param errMsg Error message
	 */
	@Override
	public void showError(String errMsg) {
		// Concatenating with an empty string turns a null message into the text "null" rather than
		// failing.
		new AlertDialog.Builder(this)
		.setTitle("Error")
		.setMessage(""+errMsg)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// An error here is treated as fatal: confirming closes the activity.
				finish(); 
			}
		}).show();		
	}

}
