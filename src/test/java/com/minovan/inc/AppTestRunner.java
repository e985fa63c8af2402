package com.minovan.inc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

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

	/** Runs the main looper until the condition holds: requests answer on other threads. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("condition not met in time");
			Thread.sleep(20);
		}
	}
}
