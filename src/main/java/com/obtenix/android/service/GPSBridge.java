package com.obtenix.android.service;

/**
 * Bridges location updates from GPSService to different DgnView instances
 * in the native layer using the JNI bridge.
 */
public class GPSBridge{

    // Native methods
    static native void SetLastPoint(double latitude, double longitude, double altitude, boolean hasAltitude, double accuracy, long time);
    /**
     * Called by GPSService once per registered bridge while tracking runs; uiOrientation is a
     * GyroService.UiOrientation value from 0 to 3.
     */
    native void LocationUpdated(double latitude, double longitude, double altitude, boolean hasAltitude,
            double accuracy, boolean hasBearing, double bearing, int uiOrientation, long time);
    native void ProviderStatusChanged(String provider, int status);
    native void ProviderDisabled(String provider);
    native void ProviderEnabled(String provider);
}
