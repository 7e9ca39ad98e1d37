// Stand-in for the native engine (see Engine.java): records what GPS bridges are given.
package com.obtenix.stub.engine;

import com.obtenix.android.service.GPSBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GPSBridge.class, isInAndroidSdk = false)
public class ShadowGPSBridge
{
    @Implementation
    protected static void SetLastPoint(double latitude, double longitude, double altitude, boolean hasAltitude, double accuracy, long time)
    {
        Engine.record("GPS.lastPoint", latitude, longitude, altitude, hasAltitude, accuracy, time);
    }

    @Implementation
    protected void LocationUpdated(double latitude, double longitude, double altitude, boolean hasAltitude,
            double accuracy, boolean hasBearing, double bearing, int uiOrientation, long time)
    {
        Engine.record("GPS.location", latitude, longitude, altitude, hasAltitude, accuracy, hasBearing, bearing, uiOrientation, time);
    }

    @Implementation protected void ProviderStatusChanged(String provider, int status) { Engine.record("GPS.status", provider, status); }
    @Implementation protected void ProviderDisabled(String provider) { Engine.record("GPS.disabled", provider); }
    @Implementation protected void ProviderEnabled(String provider) { Engine.record("GPS.enabled", provider); }
}
