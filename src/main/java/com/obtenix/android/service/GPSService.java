package com.obtenix.android.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;

/**
 * Manages location updates using the device's location providers.
 * For each location update it notifies registered GPSBridges which in turn forward the information
 * to their respective DgnViews in the native layer.
 */

public class GPSService implements LocationListener
{
    /**
     * Bridges are notified in no fixed order, and adding the same bridge twice keeps one entry.
     */
    private static HashSet<GPSBridge> listeners = new HashSet<GPSBridge>();
    private static LocationManager 	locationManager = null;
    private static GPSService           gpsService = null;
    private static boolean 			running = false;
    private static GPSService       instance = null;
    private static boolean          initialized = false;

    private GPSService(Context context)
    {
        // Location callbacks go to this single instance; initialize must run before any static
        // method, because locationManager stays null until then.
        gpsService = this;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void initialize(Context context)
    {
        if(!initialized)
        {
            instance = new GPSService(context);
            initialized = true;
        }
    }

    public static void registerListener(GPSBridge listener)
    {
        listeners.add(listener);
    }

    public static void unregisterListener(GPSBridge listener)
    {
        listeners.remove(listener);
    }

    /**
     * Accuracy 0 or 1 prefers GPS, 2 uses no distance filter, and 3 or more waits for 200 m of
     * movement. Always returns 0.
     */
    public static int beginTracking(int accuracy)
    {
        // Only initiate a new request if we are not already updating the position
        if(!running)
        {
            boolean  preferGpsOverNetwork = false;
            boolean  fetchNetworkCoordinates = true;
            float updateMinimumDistance = 0;
            if(accuracy < 2) // Prefer GPS only for fine accuracy
                preferGpsOverNetwork = true;

            if (accuracy >= 3) // Coarser accuracy only updates after a minimum distance
                updateMinimumDistance = 200.0f;

            boolean gpsAvailable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkAvailable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // GPS is requested only when preferred or when the network provider is off; the
            // network provider is requested whenever it is on, so both may feed onLocationChanged.
            if(gpsAvailable && (preferGpsOverNetwork || !networkAvailable))
                locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, updateMinimumDistance, gpsService );
            if(fetchNetworkCoordinates && networkAvailable)
                locationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, updateMinimumDistance, gpsService );

            // Set even if no provider was enabled, so later calls do nothing until endTracking.
            running = true;
        }
        return 0;
    }

    public static void endTracking()
    {
        // One call removes both provider requests, since both were made with gpsService as
        // listener.
        locationManager.removeUpdates( gpsService );
        running = false;
    }

    public static boolean anyProvidersEnabled()
    {
        List<String> providers = locationManager.getProviders(true);
        return !providers.isEmpty();
    }

    /**
     * Returns 1 when neither provider has a cached fix so the caller waits for an async update;
     * otherwise pushes the chosen fix and returns 0.
     */
    public static int updateLastPoint()
    {
        Location locNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location locGpsSatellite  = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location loc;
        // If no location exists on the device, we signal to the client to wait and do an async update
        if(locNetwork == null && locGpsSatellite == null)
        {
            return 1;
        }

        if(locGpsSatellite == null) // not both are null, so the network location is non-null
        {
            loc = locNetwork;
        }
        else
        {
            if(locNetwork != null)
            {
                // If network base location is more than 10 seconds newer, use that instead
                if(locNetwork.getTime() > locGpsSatellite.getTime() + 10000L)
                {
                    loc = locNetwork;
                }
                // Otherwise prefer the GPS location
                else
                {
                    loc = locGpsSatellite;
                }
            }
            else
                loc = locGpsSatellite;
        }

        GPSBridge.SetLastPoint(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(),
                loc.hasAltitude(), loc.getAccuracy(), loc.getTime());

        return 0;
    }

    @Override
    public void onLocationChanged( Location location )
    {
        if(! running)
            return;

        for (GPSBridge listener : listeners) {
            // Each update reads GyroService.getUiOrientation, so GyroService must be initialized
            // before tracking starts.
            listener.LocationUpdated(location.getLatitude(), location.getLongitude(), location.getAltitude(),
                    location.hasAltitude(), location.getAccuracy(), location.hasBearing(), location.getBearing(),
                    GyroService.getUiOrientation().getValue(), location.getTime());
        }
    }

    @Override
    public void onProviderDisabled( String provider )
    {
        if(!running)
            return;

        for (GPSBridge listener : listeners) {
            listener.ProviderDisabled(provider);
        }
    }

    @Override
    public void onProviderEnabled( String provider )
    {
        if(!running)
            return;

        for (GPSBridge listener : listeners) {
            listener.ProviderEnabled(provider);
        }
    }

    @Override
    public void onStatusChanged( String provider, int status, Bundle extras )
    {
        if(!running)
            return;

        for (GPSBridge listener : listeners) {
            listener.ProviderStatusChanged(provider, status);
        }
    }

}
