package com.flurry.android;

import java.util.Map;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Flurry analytics service, which can't be had here. It sends nothing: it keeps
 * the count of open sessions and logs each call, so that runs can see what the app reports.
 */
public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";
	private static int sessions = 0;

	public static synchronized void onStartSession(Context context, String apiKey)
	{
		sessions++;
		Log.i(TAG, "session start " + context.getClass().getSimpleName() + " (" + sessions + " open)");
	}

	public static synchronized void onEndSession(Context context)
	{
		sessions--;
		Log.i(TAG, "session end " + context.getClass().getSimpleName() + " (" + sessions + " open)");
	}

	public static synchronized int openSessions()
	{
		return sessions;
	}

	public static void logEvent(String eventName, Map<String, String> parameters)
	{
		Log.i(TAG, "event " + eventName + " " + parameters);
	}

	public static void logEvent(String eventName, boolean timed)
	{
		Log.i(TAG, "event " + eventName + (timed ? " (timed)" : ""));
	}

	public static void endTimedEvent(String eventName)
	{
		Log.i(TAG, "end of timed event " + eventName);
	}
}
