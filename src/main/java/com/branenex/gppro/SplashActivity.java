/*
 * Shows the splash layout, then a background thread pauses half a second, closes this activity and
 * opens MainActivity without a transition animation.
 */
package com.branenex.gppro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_splash);
		
		Thread thread = new Thread() {
			public void run() {
				try {
					synchronized (this) {
						// An interrupt ends the pause early; the launch still goes ahead.
						wait(500);
					}
				} catch (InterruptedException e) {
				}
				SplashActivity.this.finish();
				Intent mainActivity = new Intent(SplashActivity.this, MainActivity.class);
				mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				SplashActivity.this.startActivity(mainActivity);
			}
		};
		thread.start();
	}	
}
