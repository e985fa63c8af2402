package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Flurry analytics SDK (a service that can't be reached here): the logged events
 * stay in memory and nothing is sent.
 */
public final class FlurryAgent {

	static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void logEvent(String eventId) {
		events.add(eventId);
	}
}
