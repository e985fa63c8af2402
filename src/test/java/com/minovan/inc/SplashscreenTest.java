/*
 * Checks where Splashscreen sends the user as stored state grows: InitialSetup before setup is
 * finished, then LoginActivity without a token, then MainMenu with one. The preferences written at
 * each step stay for the next step.
 */
package com.minovan.inc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SplashscreenTest {

	private String routeAfterSplash() {
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		// 750 ms of main looper time lets the splash's delayed start run before its intent is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(true, splash.isFinishing());
		return next.getComponent().getClassName();
	}

	@Test
	public void routesFirstRunSignedOutAndSignedIn() {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(InitialSetup.class.getName(), routeAfterSplash());

		app.getSharedPreferences("SetupFile", 0).edit().putBoolean("SetupComplete", true).commit();
		assertEquals(LoginActivity.class.getName(), routeAfterSplash());

		Utilities.storeAccessToken(app, "token");
		assertEquals(MainMenu.class.getName(), routeAfterSplash());
	}
}
