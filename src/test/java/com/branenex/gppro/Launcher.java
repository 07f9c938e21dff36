package com.branenex.gppro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ConfigServer;

/**
 * The start: runs the app under Robolectric as a phone's launcher would, with the configuration
 * stand-in serving the folder given by -Dfolder, and prints what the main screen then shows.
 * Not part of the plain test run: mvn -q test -Dtest=Launcher [-Dfolder=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/**
	 * Started once per JVM and never stopped, since every test class uses the same port 443.
	 */
	private static HttpsServer server;

	static void serve(String folder) throws Exception {
		if (server == null) {
			server = ConfigServer.start(Paths.get(folder).toAbsolutePath());
		}
	}

	/** Runs the main looper until done holds, for ten seconds at the most. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// 1000 rounds of 10 ms give the ten seconds; it returns without failing when done never
		// holds, so the caller's asserts report the timeout.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Starts SplashActivity, then MainActivity from the intent that it started, until its configuration is handled. */
	static MainActivity launch() throws InterruptedException {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// A one-element array lets the lambda store the intent it polls for.
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		// Kept so that a new dialog from MainActivity also ends the wait, even when no page loads.
		Dialog before = ShadowDialog.getLatestDialog();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
		WebView webView = main.findViewById(R.id.webView);
		idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null || ShadowDialog.getLatestDialog() != before);
		return main;
	}

	@Test
	public void start() throws Exception {
		serve(System.getProperty("folder"));
		WebView webView = launch().findViewById(R.id.webView);
		System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		}
	}
}
