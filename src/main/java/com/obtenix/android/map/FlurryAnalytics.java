/*
 * Turns analytics tracking on and off through static state shared by every caller. The first
 * enable sets up the FlurryAgent once with the build's key and then starts a session; later
 * enables only start a session, and disable ends it. Events and errors are dropped while tracking
 * is off, and an empty key keeps tracking off.
 */
package com.obtenix.android.map;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import java.util.Map;

final class FlurryAnalytics
{
    /**
     * Becomes true after the one-time agent setup, so a later re-enable skips setup and only
     * starts a session.
     */
    private static boolean s_initialized;
    private static boolean s_trackingEnabled;
    
    public static boolean isTrackingEnabled()
    {
        return s_trackingEnabled;
    }
    
    public static void enableTracking(Context c, boolean state)
    {
        if (state)
        {
            startSession(c);
        }
        else
        {
            endSession(c);
        }
    }
    
    private static void startSession(Context context)
    {
        if (!isTrackingEnabled())
        {
            if (!s_initialized)
            {
                if (TextUtils.isEmpty(getKey()))
                    return;
                
                FlurryAgent.setCaptureUncaughtExceptions(true);
                FlurryAgent.setLogEnabled(true);
                FlurryAgent.setLogEvents(true);
                // A session resumes rather than restarting if the app comes back from the
                // background within five seconds.
                FlurryAgent.setContinueSessionMillis(5 * 1000);
                FlurryAgent.init(context, getKey());
                s_initialized = true;
            }
            FlurryAgent.onStartSession(context);
            s_trackingEnabled = true;
        }
    }
    
    private static void endSession(Context context)
    {
        if (isTrackingEnabled())
        {
            FlurryAgent.onEndSession(context);
            s_trackingEnabled = false;
        }
    }
    
    private static String getKey()
    {
        return BuildConfig.FLURRY_KEY;
    }
    
    public static void logEvent(String eventId, Map<String, String> parameters)
    {
        if (isTrackingEnabled())
        {
            // A null map uses the overload that logs the event without parameters.
            if (parameters == null)
            {
                FlurryAgent.logEvent(eventId);
            }
            else
            {
                FlurryAgent.logEvent(eventId, parameters);
            }
        }
    }
    
    public static void onError(String errorId, String message, String errorClass)
    {
        if (isTrackingEnabled())
        {
            FlurryAgent.onError(errorId, message, errorClass);
        }
    }
}
