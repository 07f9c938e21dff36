/*
 * Drives AppConfiguration straight from a bare Activity, the way a library user would. The layout
 * is built by hand: a RelativeLayout with id 7 that wraps the WebView. serveConfig writes config
 * files for the HTTPS server that Launcher.serve starts. The test calls init, initWebView and
 * fetchUrl in that order. It then checks the loading view's animation while pages start and
 * finish, and that a "?config=" link fetches the named configuration and loads the link's page
 * without its query.
 */
package com.branenex.gppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.branenex.appconfiguration.AppConfiguration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AppConfiguration's calls that MainActivity doesn't use, from an Activity as a library user's would be. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigurationTest {

	static final String SITE = "https://www.appwrapper.example/";

	/**
	 * configName stays null until setConfigData runs, and the test polls it to learn that a
	 * configuration has arrived; optString gives "" rather than null when "name" is absent.
	 */
	public static class Host extends Activity {
		public String configName;

		public void setConfigData(JSONObject data) {
			configName = data.optString("name");
		}
	}

	static void serveConfig(String name) throws Exception {
		// For "monaco" this writes monaco-config.json with name "monaco" and home.html as the
		// default navpage; write turns the single quotes into JSON's double quotes.
		MainActivityTest.write(name + "-config.json", "{'name':'" + name + "','config':{'navpages':{'default':'" + SITE + "home.html'}}}");
	}

	@Test
	public void leagueConfigurationsAndLoadingAnimations() throws Exception {
		Launcher.serve("target/www");
		serveConfig("start");
		serveConfig("default");
		serveConfig("monaco");
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		RelativeLayout loading = new RelativeLayout(host);
		// The loading view is found by this id, which initWebView receives as its last argument.
		loading.setId(7);
		WebView webView = new WebView(host);
		loading.addView(webView);
		host.setContentView(loading);

		AppConfiguration appConfig = new AppConfiguration();
		String wrapper = SITE + "wrapper/";
		appConfig.init(host, "navpages", wrapper + "start-config.json", wrapper + "default-config.json", wrapper + "NEWLEAGUE-config.json", webView);
		appConfig.initWebView(android.R.anim.fade_out, android.R.anim.slide_in_left, 7);
		assertTrue(loading.getAnimation() instanceof AlphaAnimation);
		appConfig.fetchUrl();
		// Waits up to ten seconds, running the main looper so the fetched configuration is
		// delivered on the main thread.
		Launcher.idleUntil(() -> host.configName != null);
		assertEquals("start", host.configName);
		assertEquals(SITE + "home.html", shadowOf(webView).getLastLoadedUrl());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, SITE + "news.html", null);
		assertTrue(loading.getAnimation() instanceof AnimationSet);
		client.onPageFinished(webView, SITE + "news.html");
		assertTrue(loading.getAnimation() instanceof AlphaAnimation);

		// "config=default" selects default-config.json, and the page is reloaded as news.html
		// without its query.
		client.onPageStarted(webView, SITE + "news.html?config=default", null);
		Launcher.idleUntil(() -> "default".equals(host.configName));
		assertEquals(SITE + "news.html", shadowOf(webView).getLastLoadedUrl());

		client.onPageStarted(webView, SITE + "race.html?config=monaco", null);
		Launcher.idleUntil(() -> "monaco".equals(host.configName));
		assertEquals(SITE + "race.html", shadowOf(webView).getLastLoadedUrl());
	}
}
