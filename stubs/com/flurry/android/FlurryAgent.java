// Stand-in for the Flurry analytics SDK: nothing is sent anywhere; the agent keeps the events and
// the session state it is given so that a run can see them.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	/**
	 * One logged event: its name and a copy of its parameters.
	 */
	public static final class Event {
		public final String name;
		public final Map<String, String> parameters;

		Event(String name, Map<String, String> parameters) {
			this.name = name;
			this.parameters = parameters;
		}
	}

	private static final List<Event> events = new ArrayList<Event>();
	private static long continueSessionMillis;
	private static String apiKey;
	private static int openSessions;

	private FlurryAgent() {}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		Map<String, String> copy = parameters == null
				? new HashMap<String, String>() : new HashMap<String, String>(parameters);
		events.add(new Event(eventId, Collections.unmodifiableMap(copy)));
	}

	public static synchronized void setContinueSessionMillis(long millis) {
		continueSessionMillis = millis;
	}

	public static synchronized void onStartSession(Context context, String key) {
		apiKey = key;
		openSessions++;
	}

	/**
	 * Ends one onStartSession; the session is open while starts outnumber ends.
	 */
	public static synchronized void onEndSession(Context context) {
		if (openSessions > 0)
			openSessions--;
	}

	public static synchronized List<Event> getEvents() {
		return new ArrayList<Event>(events);
	}

	public static synchronized long getContinueSessionMillis() {
		return continueSessionMillis;
	}

	public static synchronized String getApiKey() {
		return apiKey;
	}

	public static synchronized boolean isSessionActive() {
		return openSessions > 0;
	}
}
