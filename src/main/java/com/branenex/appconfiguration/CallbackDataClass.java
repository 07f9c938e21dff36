/*
 * Holds values handed to registered listeners; page events fill view and url, configuration events
 * only configData.
 */
package com.branenex.appconfiguration;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Container class used for variable callbacks between listeners.
 */

public class CallbackDataClass {
    private WebView view;
    private String url;
    private JSONObject configData;

    /**
     * Fields not relevant to an event are null.
     */
    public CallbackDataClass(WebView view, String url, JSONObject configData){
        this.view = view;
        this.url = url;
        this.configData = configData;
    }

    public WebView getView(){
        return view;
    }

    public String getUrl(){return url;}

    public JSONObject getConfigData(){return configData;}
}
