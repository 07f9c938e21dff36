package com.branenex.appconfiguration.json;

import org.json.JSONObject;

/**
 * Interface to allow communication between the custom JSON service class and the class which implements the remote data callback.
 * 
 *
 */
public interface JSONListener {

	/**
	 * Callback when the JSON data has been fetched.
	 * 
	 * @param data
	 */
	public void onRemoteCallComplete(JSONObject data);
}
