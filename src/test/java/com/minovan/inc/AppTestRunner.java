package com.minovan.inc;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs every Robolectric test: Apache HTTP is left to the JVM (android-all holds older copies),
 * and no test starts before the stub server (stubs/server) answers.
 */
public class AppTestRunner extends RobolectricTestRunner {

	private static boolean serverUp = false;

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		waitForServer();
	}

	/**
	 * Robolectric's showDialog skips the dialog's onCreate before onPrepareDialog; the phone's does not.
	 * Every test has it (robolectric.properties).
	 */
	@Implements(Activity.class)
	public static class ShadowShowDialog extends ShadowActivity {
		@RealObject Activity real;

		@ForType(Activity.class)
		interface ActivityDirect {
			@Direct
			boolean showDialog(int id, Bundle args);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			return reflector(ActivityDirect.class, real).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void showDialog(int id) {
			showDialog(id, null);
		}
	}

	/** The phone's geocoder by name, which Robolectric leaves out: the addresses a test gives it. */
	@Implements(Geocoder.class)
	public static class ShadowGeocoderByName {
		public static final Map<String, List<Address>> addresses = new HashMap<>();
		public static Thread lastCaller;

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			lastCaller = Thread.currentThread();
			return addresses.getOrDefault(name, Collections.emptyList());
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}

	private static synchronized void waitForServer() throws InitializationError {
		long end = System.currentTimeMillis() + 120000;
		while (!serverUp) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
				serverUp = true;
			} catch (Exception e) {
				if (System.currentTimeMillis() > end)
					throw new InitializationError("The stub server did not answer on 127.0.0.1:443");
				try { Thread.sleep(250); } catch (InterruptedException ie) { }
			}
		}
	}

	/**
	 * Runs the main looper, a frame at a time, until the condition holds: requests answer on other
	 * threads.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(20);
		}
	}

	/** Opens the screen the activity started last, which must be of the given class. */
	public static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Sends a request to the stub server the way the app does, and reads the reply. */
	public static JSONObject request(RestClient.RequestMethod method, String path) throws Exception {
		RestClient client = new RestClient(Utilities.productionURL + path);
		client.execute(method);
		return new JSONObject(client.getResponse());
	}

	/** The stub server's access log: a line for each request, its method and URL. */
	public static String accessLog() throws Exception {
		return new String(Files.readAllBytes(Paths.get("target/stub-server/access.log")));
	}

	/** Whether a progress dialog with the given text (getAndShowNonModalDialog) is showing. */
	public static boolean progressShowing(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView shown = dialog.findViewById(R.id.dialogText);
			if (dialog.isShowing() && shown != null && shown.getText().toString().equals(text))
				return true;
		}
		return false;
	}

	/** A new account on the stub server, signed in on the phone; returns its email. */
	public static String signedIn() throws Exception {
		String email = "person" + System.nanoTime() + "@mail.example";
		JSONObject reply = request(RestClient.RequestMethod.POST, "/api/v2/users?first_name=Pat&last_name=Lee&email=" + email + "&password=secret1");
		Utilities.storeAccessToken(RuntimeEnvironment.getApplication(), reply.getString("access_token"));
		return email;
	}
}
