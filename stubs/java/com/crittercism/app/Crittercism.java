package com.crittercism.app;

import android.content.Context;

/**
 * Stand-in for the Crittercism crash-report SDK (a service that can't be reached here): reports
 * nothing.
 */
public final class Crittercism {

	public static void init(Context context, String appId) {
	}
}
