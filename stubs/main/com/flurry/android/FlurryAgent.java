// Stand-in for Flurry's analytics agent (not served here): the static members FlurryAnalytics calls.
// It keeps what it is given and logs it; it sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() { }

    public static String s_apiKey;
    public static int s_sessionStarts;
    public static int s_sessionEnds;
    /** Each logged event as "name" or "name {params}", in order. */
    public static final List<String> s_events = new ArrayList<String>();

    /**
     * These setters have empty bodies, so exception capture, Flurry's own logging and the session
     * timeout stay as they were, while the real agent applies each setting.
     */
    public static void setCaptureUncaughtExceptions(boolean capture) { }
    public static void setLogEnabled(boolean enabled) { }
    public static void setLogEvents(boolean enabled) { }
    public static void setContinueSessionMillis(long millis) { }

    public static void init(Context context, String apiKey)
    {
        s_apiKey = apiKey;
        Log.i(TAG, "init " + apiKey);
    }

    public static void onStartSession(Context context)
    {
        s_sessionStarts++;
        Log.i(TAG, "session started");
    }

    public static void onEndSession(Context context)
    {
        s_sessionEnds++;
        Log.i(TAG, "session ended");
    }

    public static void logEvent(String eventId)
    {
        record(eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters)
    {
        record(eventId + " " + new java.util.TreeMap<String, String>(parameters));
    }

    public static void onError(String errorId, String message, String errorClass)
    {
        record("error " + errorId + ": " + message + " (" + errorClass + ")");
    }

    private static void record(String event)
    {
        s_events.add(event);
        Log.i(TAG, "event " + event);
    }
}
