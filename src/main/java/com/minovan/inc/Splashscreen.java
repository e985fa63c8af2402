/*
 * Shows a splash layout, starts Crittercism, and after a 750 ms delay picks the next screen and
 * finishes itself. If the SetupComplete flag in the SetupFile preferences is not set, it opens
 * InitialSetup. If no access token is stored, it opens LoginActivity. With a token it opens
 * MainMenu or, for a widget launch, a dish or restaurant result screen built from the launching
 * intent's extras.
 */
package com.minovan.inc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.crittercism.app.Crittercism;

/**
 * Handles the splash screen
 *  
 */
public class Splashscreen extends Utilities {
	/**
	 * Delay in milliseconds before the next screen is chosen.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 750;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.splashscreen);

		// Initialize Crittercism with your app ID
		Crittercism.init(getApplicationContext(),
				getString(R.string.crittercism_id));

		// The Handler is created in onCreate, so it posts to the main thread and run() executes on
		// the UI thread.
		new Handler().postDelayed(new Runnable() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void run() {

				SharedPreferences settings = getSharedPreferences(
						"SetupFile", Context.MODE_PRIVATE);

				if (settings.getBoolean("SetupComplete", false)) {

					// User is not signed in
					if (getAccessToken(Splashscreen.this).equals("")) {

						startActivity(new Intent(Splashscreen.this,
								LoginActivity.class).putExtra("from",
								"Splashscreen"));

					} else {
						try {
							Bundle b = getIntent().getExtras();
							// With no extras, b is null and this throws; the catch below then
							// opens MainMenu.
							if (b.getBoolean("from_widget")) {
								// From API 11, startActivities launches both screens so MainMenu
								// sits beneath the result screen in the back stack; main_launched
								// tells the result screen which case applies.
								Intent[] intents = new Intent[2];
								intents[0] = new Intent(Splashscreen.this,
										MainMenu.class).putExtra("from",
										"Splashscreen");

								if (b.getString("toResult").equals("dish")) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										b.putBoolean("main_launched", true);
										intents[1] = new Intent(Splashscreen.this,
												DishResult.class).putExtras(b);
										Splashscreen.this.startActivities(intents);
									}
									else {
										// Before API 11, only the result screen starts, with
										// main_launched false.
										b.putBoolean("main_launched", false);
										startActivity(new Intent(
												Splashscreen.this,
												DishResult.class).putExtras(b));
									}
								}
								if (b.getString("toResult").equals("restaurant")) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
										b.putBoolean("main_launched", true);
										intents[1] = new Intent(Splashscreen.this,
												RestaurantResult.class).putExtras(b);
										Splashscreen.this.startActivities(intents);
									}
									else {
										b.putBoolean("main_launched", false);
										startActivity(new Intent(
												Splashscreen.this,
												RestaurantResult.class).putExtras(b));
									}
								}
							} else
								startActivity(new Intent(Splashscreen.this,
										MainMenu.class).putExtra("from",
										"Splashscreen"));
						} catch (Exception e) { // Failed to read the extras

							startActivity(new Intent(Splashscreen.this,
									MainMenu.class).putExtra("from",
									"Splashscreen"));
						}
					}
				} else
					// Initial setup has not been completed yet
					startActivity(new Intent(Splashscreen.this,
							InitialSetup.class).putExtra("from",
							"Splashscreen"));

				// Runs after whichever branch was taken, so the splash fades out and leaves the
				// back stack.
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				Splashscreen.this.finish();
			}
		}, SPLASH_DISPLAY_LENGHT);
	}

	// Disable the back button on this page
	@Override
	public void onBackPressed() {

	}
}
