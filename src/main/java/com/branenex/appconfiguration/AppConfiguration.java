/*
 * Drives a WebView from a remote JSON configuration. fetchUrl passes the configuration URL to
 * JSONClient, and listenForConfig receives the result: it stores the response, applies user agent
 * and WebView settings, notifies the caller and registered listeners, then loads the navigation
 * node's default page. webViewClient checks each URL as it loads: some query markers stop the load
 * and open another app or browser, while others switch to a new configuration and fetch it again.
 * Callbacks reach the caller Activity and listeners by reflection on method names, and any that
 * fail are logged and skipped. init must run before anything else, and initWebView must run before
 * navigation can be intercepted.
 */
package com.branenex.appconfiguration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.branenex.appconfiguration.json.JSONClient;
import com.branenex.appconfiguration.json.JSONListener;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfiguration {

    private WebView _webView;
    private RelativeLayout _loadingLayout;
    private Animation _loadingHideAnimation;
    private Animation _loadingRevealAnimation;
    private JSONObject _configData;
    private Activity _caller;
    /**
     * Current configuration URL; replaced by appswitcher URLs and by setNewConfigNameFromUrl.
     */
    private String _configuration;
    private String _configurationDefault;
    private String _configurationCustomLeague;
    private String _navigationNode;
    /**
     * Page URL, without its query, to load after a config= switch instead of the configuration's
     * default page; an empty string means there is none.
     */
    private String _urlNoConfig;
    private LinkedList<Object> _listenerObjects;

    /**
     * This overload leaves both templates null, so config= parameters never change _configuration.
     */
    public void init(Activity aCaller, String aNavigationNode, String aConfiguration, WebView aWebView) {
        _caller = aCaller;
        _navigationNode = aNavigationNode;
        _configuration = aConfiguration;
        _webView = aWebView;

        sharedInit();
    }

    public void init(Activity aCaller, String aNavigationNode, String aConfiguration, String aConfigurationDefault, String aConfigurationCustomLeague, WebView aWebView) {
        _caller = aCaller;
        _navigationNode = aNavigationNode;
        _configuration = aConfiguration;
        _configurationDefault = aConfigurationDefault;
        _configurationCustomLeague = aConfigurationCustomLeague;
        _webView = aWebView;

        sharedInit();
    }

    /**
     * Needs _webView already set; it also empties the listener list, so calling init again drops
     * earlier registrations.
     */
    private void sharedInit(){
        _urlNoConfig = "";
        _listenerObjects = new LinkedList<Object>();
        _webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Takes resource IDs: the reveal animation plays when a page starts and the hide animation
     * when it finishes, and the layout is hidden right away.
     */
    public void initWebView(int hide, int reveal, int layout) {

        _loadingHideAnimation = AnimationUtils.loadAnimation(_caller, hide);
        _loadingRevealAnimation = AnimationUtils.loadAnimation(_caller, reveal);

        _loadingLayout = _caller.findViewById(layout);
        _loadingLayout.startAnimation(_loadingHideAnimation);

        initWebView();
    }

    public void initWebView() {
        _webView.setWebViewClient(webViewClient);
    }

    public void fetchUrl() {
        //load the base config url first
        initJSON(_configuration);
    }

    WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            boolean overRide = false;
            // A URL containing "stoprequest" in any case is never loaded: returning true tells the
            // WebView the load was handled here.
            if (url.toLowerCase().contains("stoprequest")) {
                view.stopLoading();
                executeStopLoading(url);
                invokeCallerMethod("webViewOverrideUrlLoading", url, null);
                runRegisteredListeners("webViewOverrideUrlLoading", new HashMap<Integer, CallbackDataClass>() {{
                    put(0, new CallbackDataClass(view, url, null));
                }});
                overRide = true;
            }
            return overRide;
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            String[] urlParts = url.split("\\?");

            // Branches are tested in order, so a URL with both "redirect" and "config=" is handled
            // as a redirect. The application Context is not an Activity, so FLAG_ACTIVITY_NEW_TASK
            // is required to start the browser from it.
            if (urlParts.length > 1 && urlParts[1].toLowerCase().contains("redirect")) {
                view.stopLoading();
                executeStopLoading(url);
                final Context context = _caller.getApplication();
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlParts[0]));

                browserIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                context.startActivity(browserIntent);

            } else if (urlParts.length > 1 && urlParts[0].toLowerCase().contains("//appswitcher")) {
                view.stopLoading();
                executeStopLoading(url);
                _configuration = urlParts[1];
                initJSON(_configuration);
                Log.i("MyActivity", "AppConfiguration.onPageStarted() — appswitcher ");
            } else if (urlParts.length > 1 && urlParts[1].toLowerCase().contains("config=")) {
                setNewConfigNameFromUrl(url);
                _urlNoConfig = urlParts[0];
                initJSON(_configuration);
                Log.i("MyActivity", "AppConfiguration.onPageStarted() — config ");
            } else {
                invokeCallerMethod("webViewStartedLoad", url, null);
                if (_loadingLayout != null){
                    _loadingLayout.startAnimation(_loadingRevealAnimation);
                }
                runRegisteredListeners("webViewStartedLoad", new HashMap<Integer, CallbackDataClass>() {{
                    put(0, new CallbackDataClass(view, url, null));
                }});
                Log.i("MyActivity", "AppConfiguration.onPageStarted() — nothing ");
            }
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            invokeCallerMethod("webViewFinishedLoad", url, null);
            if (_loadingLayout != null){
                _loadingLayout.startAnimation(_loadingHideAnimation);
            }
            runRegisteredListeners("webViewFinishedLoad", new HashMap<Integer, CallbackDataClass>() {{
                put(0, new CallbackDataClass(view, url, null));
            }});
        }
    };

    /**
     * The lookbehind captures the text after "storelink=" up to the next "&" or the end; for
     * "x?stoprequest&storelink=abc&y=1" it opens "abc". Nothing happens when the URL has no
     * storelink.
     */
    private void executeStopLoading(String url) {

        Pattern p = Pattern.compile("(?<=storelink=).+?(?=\\&|$)");
        Matcher match = p.matcher(url);
        if (match.find()) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(match.group(0)));
            _caller.startActivity(i);
        }
    }

    /**
     * Targets call, or _caller when call is null, and picks the method signature from the runtime
     * type of aParams. getMethod finds only public methods whose declared parameter type is
     * exactly String, JSONObject or HashMap, so a method taking Map is not found. Any other
     * aParams type invokes nothing. Missing methods and exceptions thrown by the invoked method
     * are printed and swallowed.
     */
    private void invokeCallerMethod(String aMethod, Object aParams, Object call) {

        try {

            Object toCall = (call==null) ? _caller : call;

            if (aParams != null) {

                if (String.class.isInstance(aParams)) {
                    toCall.getClass().getMethod(aMethod, String.class).invoke(toCall, aParams);
                    return;
                }
                if (JSONObject.class.isInstance(aParams)) {
                    toCall.getClass().getMethod(aMethod, JSONObject.class).invoke(toCall, aParams);
                    return;
                }
                if (HashMap.class.isInstance(aParams)) {
                    toCall.getClass().getMethod(aMethod, HashMap.class).invoke(toCall, aParams);
                    return;
                }

            } else {
                toCall.getClass().getMethod(aMethod).invoke(toCall);
                return;
            }
        } catch (Exception ex) {

            System.out.println("Cannot access the caller function using : " + aMethod);
            System.out.println(ex.getCause());

        }
    }

    /**
     * The substring "config" anywhere in the URL decides the route: such URLs are fetched as JSON,
     * and any other URL is loaded as a page.
     */
    private void initJSON(String aConfigUrl) {
        if (aConfigUrl.contains("config")) {

            JSONClient menuConfigClient = new JSONClient(_caller, listenForConfig);
            menuConfigClient.execute(aConfigUrl);

        } else {
            loadPage(aConfigUrl);
        }
    }

    JSONListener listenForConfig = new JSONListener() {

        @Override
        public void onRemoteCallComplete(JSONObject jsonResponse) {
            // A null response is treated as a network failure.
            if (jsonResponse == null) {
                invokeCallerMethod("showError", "Unable to contact servers at this time, please check your network configuration",null);
            } else {
                try {
                    _configData = jsonResponse;
                    createUserAgent(_configData.getJSONObject("config"));

                    JSONObject jsonConfig = _configData.getJSONObject("config");
                    // Expects config.<navigationNode>.default; if that key is missing, a
                    // JSONException is raised and reported through showError.
                    String defaultURLFromConfig = jsonConfig.getJSONObject(_navigationNode).getString("default");

                    // If the default URL itself carries a config= parameter and no page is
                    // pending, _configuration may change; in that case the new configuration is
                    // fetched and this response is not delivered.
                    String fetchedConfiguration = _configuration;
                    if (defaultURLFromConfig.contains("config") && _urlNoConfig.equals("") ) {
                        setNewConfigNameFromUrl(defaultURLFromConfig);
                    }
                    if (!fetchedConfiguration.equals(_configuration)) {
                        initJSON(_configuration);
                    } else {
                        // A pending page from a config= switch replaces the default and is
                        // cleared, so the next configuration load goes back to the default.
                        if(!_urlNoConfig.equals("")){
                            defaultURLFromConfig = _urlNoConfig;
                            _urlNoConfig = "";
                        }

                        // The caller receives the data before initNavigation runs and before the
                        // page is loaded.
                        invokeCallerMethod("setConfigData", _configData, null);
                        runRegisteredListeners("setConfigData", new HashMap<Integer, CallbackDataClass>() {{
                            put(0, new CallbackDataClass(null, null, _configData));
                        }});
                        invokeCallerMethod("initNavigation", null, null);

                        initJSON(defaultURLFromConfig);
                    }
                } catch (JSONException e) {
                    invokeCallerMethod("showError", "Unable to load configuration data", null);
                }
            }
        }
    };

    /**
     * Only parameters after the first "?" are scanned, and a later config= overrides an earlier
     * one. The value "default" selects _configurationDefault; any other value is put into the
     * custom-league template. When the needed field is null, nothing changes.
     */
    private void setNewConfigNameFromUrl(String url) {
        String[] urlParts = url.split("\\?");
        if (urlParts.length > 1) {
            String[] params = urlParts[1].split("&");
            for (int i = 0; i < params.length; i++) {
                String[] paramPair = params[i].split("=");
                if (paramPair[0].equals("config")) {
                    String newConfigurationUrl = paramPair[1];
                    if (newConfigurationUrl.equals("default")) {
                        if (_configurationDefault != null) {
                            _configuration = _configurationDefault;
                        }
                    } else if (_configurationCustomLeague != null) {
                        _configuration = _configurationCustomLeague.replace("NEWLEAGUE", newConfigurationUrl);
                    }
                }
            }
        }
    }


    /**
     * Appends config.webViewUserAgent.android to the WebView's current user agent unless it is
     * already there, so reloading the configuration doesn't append it twice. JSON errors are
     * ignored and the settings are still applied.
     */
    private void createUserAgent(JSONObject config) {
        String tempUserAgent = _webView.getSettings().getUserAgentString();
        try {
            if (config.has("webViewUserAgent") && config.getJSONObject("webViewUserAgent").has("android")) {
                if (!tempUserAgent.contains(config.getJSONObject("webViewUserAgent").getString("android"))) {
                    tempUserAgent = tempUserAgent + " " + config.getJSONObject("webViewUserAgent").getString("android");
                }
            }
        } catch (JSONException e) {
        }

        WebSettings webSettings = _webView.getSettings();
        webSettings.setUserAgentString(tempUserAgent);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setAppCachePath(_caller.getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }


    /**
     * Returns true only when an active network exists and reports that it is connected.
     */
    public boolean connected() {
        ConnectivityManager cm = (ConnectivityManager) _caller.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When offline, nothing is loaded and the caller's showError receives a message.
     */
    public void loadPage(String url) {
        if (connected()) {
            invokeCallerMethod("updateNavigation", url, null);
            _webView.loadUrl(url);
        } else {
            invokeCallerMethod("showError", "Internet connection unavailable", null);
        }
    }

    /**
     * Requires init first, since the list is created there. Duplicates are not removed, so an
     * object registered twice is called twice.
     */
    public void registerForEvents(Object registerObject){
        _listenerObjects.add(registerObject);
    }

    /**
     * Listeners get the map itself. Its runtime type is an anonymous HashMap subclass, so they
     * need a public method taking HashMap, and the data sits under key 0.
     */
    private void runRegisteredListeners(String func, Map<Integer,CallbackDataClass> params){
        for (Object listener: _listenerObjects) {
            invokeCallerMethod(func, params, listener);
        }
    }
}
