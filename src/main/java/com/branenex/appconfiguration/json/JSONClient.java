package com.branenex.appconfiguration.json;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Fetches a JSON document off the main thread and hands it to a {@link JSONListener} on the main thread;
 * the listener gets null when the server can't be reached, answers with an error or sends no JSON object.
 */
public class JSONClient extends AsyncTask<String, Void, JSONObject> {

	/**
	 * The \A delimiter reads the whole body as one token; an empty body makes next() throw, so it
	 * ends in the catch as null.
	 */
	private final JSONListener _listener;

	public JSONClient(Context context, JSONListener listener) {
		_listener = listener;
	}

	@Override
	protected JSONObject doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				try (InputStream in = connection.getInputStream()) {
					return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
				}
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			// Also reached when no URL is passed, since urls[0] then throws.
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONObject data) {
		_listener.onRemoteCallComplete(data);
	}
}
