/*
 * Runs SplashActivity and MainActivity under Robolectric against files written to
 * target/www/wrapper and served over HTTPS by Launcher.serve. Each test calls open, which rewrites
 * config.json and launches through Launcher.launch. open keeps the activity, its WebView and that
 * view's WebViewClient in fields. The tests then call the client's callbacks directly and check
 * the last loaded URL, the latest alert dialog, started intents and finishing state. RateMyApp's
 * count is driven only by onPageFinished calls made here, so the initially loaded home page does
 * not count.
 */
package com.branenex.gppro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import com.branenex.appconfiguration.CallbackDataClass;
import com.branenex.ratemyapp.RateMyApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Relative to the working directory; it is the folder handed to Launcher.serve plus wrapper,
	 * so a file written here is fetched at SITE + "wrapper/" + name.
	 */
	static final Path WRAPPER = Paths.get("target/www/wrapper");
	static final String SITE = "https://www.appwrapper.example/";
	static final String HOME = SITE + "home.html";
	/**
	 * The URL the WebView is made to load once the rating prompt is due; the RateMyApp tests
	 * compare lastUrl against it.
	 */
	static final String PROMPT = "javascript:RateMyApp.init('android');";

	MainActivity main;
	WebView webView;
	WebViewClient client;

	/** Writes a file under wrapper/ for the stand-in to serve; null deletes it. */
	static void write(String name, String json) throws Exception {
		Files.createDirectories(WRAPPER);
		// Deleting first is what lets a null json remove the file, so the server answers 404 for
		// it.
		Files.deleteIfExists(WRAPPER.resolve(name));
		if (json != null) {
			// Quotes are swapped so the JSON can be written inline; any apostrophe in the content
			// becomes a double quote too.
			Files.write(WRAPPER.resolve(name), json.replace('\'', '"').getBytes(UTF_8));
		}
	}

	/**
	 * The tests treat "1.0" as needing no update and "2.0" as forcing one. The limit is a string,
	 * "2": two distinct finished pages bring the prompt.
	 */
	static String config(String version) {
		return "{'config':{'navpages':{'default':'" + HOME + "'},'webViewUserAgent':{'android':'TestAgent/2'},"
				+ "'version':{'android':{'enableforce':1,'value':'" + version + "','storelink':'market://details?id=gppro'}}},"
				+ "'ratemyapp':{'limit':'2'}}";
	}

	@Before
	public void serve() throws Exception {
		Launcher.serve("target/www");
	}

	void open(String configJson) throws Exception {
		write("config.json", configJson);
		// launch returns once a URL has loaded or a new dialog has shown, so lastUrl or dialog can
		// be checked straight away.
		main = Launcher.launch();
		webView = main.findViewById(R.id.webView);
		client = shadowOf(webView).getWebViewClient();
	}

	String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	void finished(String url) {
		client.onPageFinished(webView, url);
	}

	AlertDialog dialog(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		return dialog;
	}

	void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the looper runs work posted by the click before the caller checks isFinishing.
		shadowOf(main.getMainLooper()).idle();
	}

	@Test
	public void splashShowsItsLayoutThenStartsMainActivity() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.splashLogo));
		Intent[] next = new Intent[1];
		// A one-element array carries the intent out of the lambda, which can only capture
		// effectively final locals.
		Launcher.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void loadsTheConfigurationAndOpensItsDefaultPage() throws Exception {
		open(config("1.0"));
		assertEquals(HOME, lastUrl());
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" TestAgent/2"));
		assertTrue(webView.getSettings().getJavaScriptEnabled());

		write("league-config.json", config("1.0"));
		// The default navpage here points at another configuration file, which is followed until
		// HOME loads.
		open("{'config':{'navpages':{'default':'" + SITE + "wrapper/league-config.json'}}}");
		assertEquals(HOME, lastUrl());
	}

	@Test
	public void forcedUpdateAsksForTheConfiguredVersionOnly() throws Exception {
		open(config("1.0"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		open(config("2.0"));
		assertEquals("Update Required", shadowOf(dialog("A new version is available. Please update to continue using RaceHub.")).getTitle());
	}

	@Test
	public void errorsShowADialogWhoseOkFinishes() throws Exception {
		// With config.json deleted the server answers 404, which is reported as unreachable
		// servers.
		open(null);
		press(dialog("Unable to contact servers at this time, please check your network configuration"), DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());

		// Parsed JSON without navpages gives a different message.
		open("{'config':{}}");
		dialog("Unable to load configuration data");

		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: the dialog shows and no URL is loaded at all.
		shadowOf(network).setActiveNetworkInfo(null);
		open(config("1.0"));
		dialog("Internet connection unavailable");
		assertNull(lastUrl());
	}

	@Test
	public void loadingDialogShowsWhileAPageLoads() throws Exception {
		open(config("1.0"));
		client.onPageStarted(webView, SITE + "news.html", null);
		assertTrue(main.mDialog.isShowing());
		finished(SITE + "news.html");
		assertFalse(main.mDialog.isShowing());
	}

	@Test
	public void linksOpenTheStoreABrowserOrAnotherConfiguration() throws Exception {
		open(config("1.0"));
		// true means the WebView does not load the stoprequest URL; the storelink value becomes
		// the ACTION_VIEW data.
		assertTrue(client.shouldOverrideUrlLoading(webView, SITE + "stoprequest?storelink=market://details?id=gppro"));
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=gppro", store.getDataString());

		// An off-site URL carrying "redirect" opens in a browser with the query dropped. The
		// intent is started from the application, so it needs FLAG_ACTIVITY_NEW_TASK.
		client.onPageStarted(webView, "https://elsewhere.example/page?redirect", null);
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("https://elsewhere.example/page", browser.getDataString());
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		write("other-config.json", "{'config':{'navpages':{'default':'" + SITE + "other.html'}}}");
		client.onPageStarted(webView, "app://appswitcher?" + SITE + "wrapper/other-config.json", null);
		// Waits for the URL to change because the new configuration is fetched in the background.
		Launcher.idleUntil(() -> !HOME.equals(lastUrl()));
		assertEquals(SITE + "other.html", lastUrl());

		client.onPageStarted(webView, SITE + "news.html?config=default", null);
		Launcher.idleUntil(() -> !(SITE + "other.html").equals(lastUrl()));
		assertEquals(SITE + "news.html", lastUrl());
		client.onPageStarted(webView, SITE + "race.html?config=monaco", null);
		Launcher.idleUntil(() -> !(SITE + "news.html").equals(lastUrl()));
		assertEquals(SITE + "race.html", lastUrl());
	}

	@Test
	public void backWalksTheHistoryThenAsksBeforeLeaving() throws Exception {
		open(config("1.0"));
		// Two history entries, so the first back press goes back inside the WebView and shows no
		// dialog.
		shadowOf(webView).pushEntryToHistory(HOME);
		shadowOf(webView).pushEntryToHistory(SITE + "news.html");
		main.onBackPressed();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		main.onBackPressed();
		AlertDialog ask = dialog("Weet je zeker dat je RACEHUB wil verlaten?");
		assertFalse(main.isFinishing());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void rateMyAppPromptsAfterTheLimitOfDistinctPages() throws Exception {
		open(config("1.0"));
		// Limit 2: a.html is the first distinct page and brings no prompt, while b.html is the
		// second and brings PROMPT.
		finished(SITE + "a.html");
		assertEquals(HOME, lastUrl());
		finished(SITE + "b.html");
		assertEquals(PROMPT, lastUrl());
	}

	@Test
	public void rateMyAppCountsNoRepeatAndPromptsNoAnchor() throws Exception {
		open(config("1.0"));
		finished(SITE + "a.html");
		// A repeated page is counted once. A page with an anchor does not bring the prompt even
		// though it is the second distinct page.
		finished(SITE + "a.html");
		assertEquals(HOME, lastUrl());
		finished(SITE + "b.html#top");
		assertEquals(HOME, lastUrl());
	}

	@Test
	public void rateMyAppOutcomesResetOrEndTheCount() throws Exception {
		open(config("1.0"));
		finished(SITE + "a.html");
		// unsuccessfulRate resets the count, so b.html is again only the first page.
		assertTrue(client.shouldOverrideUrlLoading(webView, SITE + "stoprequest?ratemyappcallback=unsuccessfulRate"));
		finished(SITE + "b.html");
		assertEquals(HOME, lastUrl());

		client.shouldOverrideUrlLoading(webView, SITE + "stoprequest?ratemyappcallback=successfulRate");
		finished(SITE + "c.html");
		finished(SITE + "d.html");
		assertEquals(HOME, lastUrl());

		// successfulRate stops the prompt for good; even a fresh launch reaching two pages shows
		// none.
		open(config("1.0"));
		finished(SITE + "e.html");
		finished(SITE + "f.html");
		assertEquals(HOME, lastUrl());
	}

	@Test
	public void rateMyAppSkipsAMissingOrUnreadableLimit() throws Exception {
		RateMyApp rateMyApp = new RateMyApp(RuntimeEnvironment.getApplication());
		// A missing limit and a non-numeric limit each pass as long as setConfigData throws
		// nothing.
		for (String json : new String[] {"{}", "{'ratemyapp':{'limit':'five'}}"}) {
			HashMap<Integer, CallbackDataClass> params = new HashMap<>();
			params.put(0, new CallbackDataClass(null, null, new JSONObject(json.replace('\'', '"'))));
			rateMyApp.setConfigData(params);
		}
	}
}
