/*
 * Counts page loads in a WebView and, once a configured limit is reached, asks the page's script
 * to show a rating prompt until the user rates. Each public handler first pulls the URL, WebView
 * and configuration out of the event object by reflection into shared fields, then acts on them.
 * The count and a completion flag live in default shared preferences so they survive restarts, and
 * no prompt appears until setConfigData supplies a limit.
 */
package com.branenex.ratemyapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to implement RateMyApp functionality.
 * 
 *
 */
public class RateMyApp {

	static final String TAG = "RMA";
	static final String REQUEST_RATEMYAPP_CALLBACK = "ratemyappcallback";
	static final String UNSUCESSFUL_RATEMYAPP_CALLBACK = "unsuccessfulRate";
	static final String SUCESSFUL_RATEMYAPP_CALLBACK = "successfulRate";

	private WebView _webview;
	private SharedPreferences _prefs;
	private JSONObject _configData;
	private JSONObject _rmaConfig;

	private String _url;
	private String _currentUrl;
	private Integer _countCurrent;
	private Integer  _countThreshold;	
	private Boolean _complete;

	public RateMyApp(Context ctx){

		_prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Defaults are written only on first run, marked by the RateMyAppInit key.
		if(!_prefs.contains("RateMyAppInit")) {
			_prefs.edit().putString("RateMyAppInit", "RateMyAppInitialised").commit();
			_prefs.edit().putInt("RateMyAppCount", 0).commit();
			_prefs.edit().putBoolean("RateMyAppComplete", false).commit();
		}

		_countCurrent = _prefs.getInt("RateMyAppCount", 0);
		_complete = _prefs.getBoolean("RateMyAppComplete", false);
		_countThreshold = 0;
		_currentUrl = "";
		_url = "";
	}


	/**
	 * Things to do when a webview callback event is Overriden.
	 * 
	 * @param params
	 */
	public void webViewOverrideUrlLoading(@SuppressWarnings("rawtypes") HashMap params) {

		invokeCallback(params);

		if (_url.contains(REQUEST_RATEMYAPP_CALLBACK) && !_url.equals("")) {
			// This check must come first, since "unsuccessfulRate" also contains "successfulRate"
			// and would otherwise mark the rating complete.
			if (_url.contains(UNSUCESSFUL_RATEMYAPP_CALLBACK)) {
				_countCurrent = 0;
				_prefs.edit().putInt("RateMyAppCount", _countCurrent).commit();
			} else if (_url.contains(SUCESSFUL_RATEMYAPP_CALLBACK)) {
				_countCurrent = 0;
				_complete = true;
				_prefs.edit().putBoolean("RateMyAppComplete", _complete).commit();					
				_prefs.edit().putInt("RateMyAppCount", _countCurrent).commit();					
			}
		}
	}	 


	/**
	 * Things to do when a webview callback event is Finished.
	 * 
	 * @param params
	 */
	public void webViewFinishedLoad(@SuppressWarnings("rawtypes") HashMap params) {		
		invokeCallback(params);
		if (!_prefs.getBoolean("RateMyAppComplete", false)) {			 
			// Only a change of URL counts, so loading the same page twice in a row adds one visit,
			// not two.
			if (!_url.equals(_currentUrl)) {
				_currentUrl = _url;
				_countCurrent++;
				_prefs.edit().putInt("RateMyAppCount", _countCurrent).commit();				 
			}
			// Only call RateMyApp once a non-zero threshold has been reached.
			if (_countThreshold > 0 && _countThreshold <= _countCurrent && !_url.contains("#")) {
				// With a limit of 5, the fifth distinct load and every later load without a '#'
				// call the page's init script, until a success callback sets the completion flag.
				this._webview.loadUrl("javascript:RateMyApp.init('android');");
			}
		}

	}


	/**
	 * Things to do when a webview callback event for setConfigData.
	 * 
	 * @param params
	 */
	public void setConfigData(@SuppressWarnings("rawtypes") HashMap params) {
		invokeCallback(params);
		try {
			if (_countThreshold == 0 && _rmaConfig != null) {
				// The limit is read once, from a string such as "5"; a missing or non-numeric
				// value leaves zero, so a later call can try again.
				_countThreshold = Integer.parseInt(_rmaConfig.getString("limit"));
			}
		}
		catch (JSONException | NumberFormatException e) {
			// keep the current threshold
		}
	}

	/**
	 * Reflect on the first parameter and get the data
	 * 
	 * @param params
	 */
	private void invokeCallback(@SuppressWarnings("rawtypes") HashMap params) {
		try {
			// The lookups run in order, so if getUrl fails the view and configuration are not
			// refreshed either; every exception is swallowed.
			String sentUrl = (String) params.get(0).getClass().getMethod("getUrl").invoke(params.get(0));
			if (sentUrl != null) {
				_url = sentUrl;
			}
			WebView sentWebView = (WebView) params.get(0).getClass().getMethod("getView").invoke(params.get(0));
			if (sentWebView != null) {
				_webview = sentWebView;
			}
			JSONObject sentConfigData = (JSONObject) params.get(0).getClass().getMethod("getConfigData").invoke(params.get(0));			
			if (sentConfigData != null) {
				_configData = sentConfigData;
				_rmaConfig = _configData.getJSONObject("ratemyapp"); 
			}
		} catch (Exception e) {
			// Do nothing
		}
	}

}
