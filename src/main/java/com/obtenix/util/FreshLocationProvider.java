/*
 * Keeps one best-so-far location for the app in a singleton that listens to the GPS and network
 * providers. When mock locations are allowed, it instead listens to a test provider that replays
 * coordinates from the mockCoords.txt asset. addLocationEventListener starts monitoring and posts
 * a timeout runnable for each listener, and listeners are told of every fix that changeLocation
 * accepts. Removing the last listener stops updates and clears the stored location. The remaining
 * methods report, without starting monitoring, which providers or wifi are switched off.
 */
package com.obtenix.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Manages the different {@link LocationListener}s and determines the best location provider and accuracy.
 */
public class FreshLocationProvider implements LocationListener
{
    /**
     * All times are in milliseconds. ONE_MINUTE is the freshness window in changeLocation,
     * REFRESH_TIME and REFRESH_RANGE are the minimum time and distance in meters between updates,
     * and WAITING_TIMEOUT delays each listener's runnable.
     */
    private static long ONE_MINUTE = 1000 * 60;
    private static int REFRESH_TIME = 3000;
    private static int REFRESH_RANGE = 10;
    private static int WAITING_TIMEOUT = 15000;

    /**
     * The real providers, in the order they are requested and checked: GPS first, then network.
     */
    private final ArrayList<String> _providers;
    private final static FreshLocationProvider _providerInstance = new FreshLocationProvider();

    private LocationManager _manager;
    private Location _lastKnownGoodLocation; // This is our best location so far

    private final EventListenerHolder<LocationProviderEventListener> _eventListenerHolder;

    /**
     * True between startMonitoringLocation and stopMonitoringLocation. It turns repeated starts
     * into no-ops, and MockLocationProvider reads it to end its replay.
     */
    private boolean _providersRequested;

    /**
     * Non-null only while a test provider stands in for GPS; null selects the real providers.
     */
    private String _mockLocationProvider;

    private final Handler _handler;

    public static FreshLocationProvider getInstance()
    {
        return _providerInstance;
    }

    private FreshLocationProvider()
    {
        _handler = new Handler();
        _providersRequested = false;
        _providers = new ArrayList<String>();
        _providers.add(LocationManager.GPS_PROVIDER);
        _providers.add(LocationManager.NETWORK_PROVIDER);
        _eventListenerHolder = new EventListenerHolder<LocationProviderEventListener>();
    }

    /**
     * The listener's runnable runs after 15 seconds unless removeLocationEventListener cancels it
     * first. Monitoring starts only on the first call since the last stop, using this listener's
     * context.
     */
    public void addLocationEventListener(LocationProviderEventListener listener)
    {
        _eventListenerHolder.addEventListener(listener);
        _handler.postDelayed(listener.getRunnable(), WAITING_TIMEOUT);
        startMonitoringLocation(listener.getContext());
    }

    public void removeLocationEventListener(LocationProviderEventListener listener)
    {
        _handler.removeCallbacks(listener.getRunnable());
        _eventListenerHolder.removeEventListener(listener);
        // Monitoring stops only when no listener is left.
        if (!_eventListenerHolder.getEventListeners().iterator().hasNext())
            stopMonitoringLocation();
    }

    /**
     * Starts monitoring for location updates
     */
    public void startMonitoringLocation(Context context)
    {
        if (!_providersRequested)
        {
            _providersRequested = true;
            _manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Any setting value other than "0" counts as allowing mock locations, and GPS is then
            // replaced by a test provider. If adding it throws, the field is reset so that the
            // real providers are used.
            String mockLocationSetting = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
            if (!mockLocationSetting.equals("0"))
            {
                try
                {
                    _mockLocationProvider = LocationManager.GPS_PROVIDER;
                    // Power and accuracy take Criteria's values; others are refused.
                    _manager.addTestProvider(_mockLocationProvider, false, false, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
                    _manager.setTestProviderEnabled(_mockLocationProvider, true);
                }
                catch (Exception e)
                {
                    _mockLocationProvider = null;
                }
            }
            if (_mockLocationProvider == null)
            {
                for (String provider : _providers)
                {
                    // Updates are requested from every provider, enabled or not. Only enabled
                    // providers seed the best location with their last known fix.
                    _manager.requestLocationUpdates(provider, REFRESH_TIME, REFRESH_RANGE, this);
                    if (_manager.isProviderEnabled(provider))
                    {
                        Location location = _manager.getLastKnownLocation(provider);
                        boolean used = changeLocation(location);
                        Log.d("Location", used ? "Used" : "Not used");
                    }
                }
            }
            else
            {
                // The replay thread pushes a fix into the test provider every two seconds, and
                // those fixes arrive through onLocationChanged like real ones.
                MockLocationProvider mockLocation = new MockLocationProvider(_manager, _mockLocationProvider, context);
                mockLocation.start();
                Location location = _manager.getLastKnownLocation(_mockLocationProvider);
                changeLocation(location);
                _manager.requestLocationUpdates(_mockLocationProvider, REFRESH_TIME, REFRESH_RANGE, this);
            }
        }
    }

    /**
     * Stops monitoring for location update
     */
    public void stopMonitoringLocation()
    {
        if (_providersRequested)
        {
            // Clearing the flag also ends a running replay at its next line. Dropping the best
            // location means the next start rebuilds it from scratch.
            _providersRequested = false;
            _manager.removeUpdates(this);
            _lastKnownGoodLocation = null;
        }
    }

    private boolean changeLocation(Location location)
    {
        if (location == null)
        {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(location.getTime());
        Date locationDate = cal.getTime();
        Log.d("Location", "Location time: " + locationDate.toString() + " Provider: " + location.getProvider() + " accuracy "
            + location.getAccuracy() + " coords " + location.getLatitude() + " ; " + location.getLongitude());
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // A GPS fix dated after the current time is moved back one day before the age test. Fixes
        // from other providers keep their future time and pass the age test.
        if (location.getTime() - currentTime > 0)
        {
            if (location.getProvider().equals(LocationManager.GPS_PROVIDER))

                location.setTime(location.getTime() - DateUtils.DAY_IN_MILLIS); // GPS fixes dated in the future are moved back by one day
        }

        // Check whether the old location is too old
        if ((currentTime - location.getTime()) > 5 * ONE_MINUTE)
        {
            // A fix more than 5 minutes old is never used, even when nothing is stored. For
            // example, an age of 360000 ms is over the 300000 ms limit.
            return false;
        }
        if (_lastKnownGoodLocation == null)
        {
            // A new location is always better than no location
            _lastKnownGoodLocation = location;
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - _lastKnownGoodLocation.getTime();
        // timeDelta is the new time minus the stored time. Above 60000 ms the new fix wins
        // outright, below -60000 ms it loses outright, and within that window accuracy decides.
        boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
        boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer)
        {
            _lastKnownGoodLocation = location;
            return true;
            // If it's been more than one minute since the current location, use the new location
            // because the user has likely moved
        }
        else if (isSignificantlyOlder)
        {
            return false;
            // If the new location is more than one minute older, it must be worse
        }

        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - _lastKnownGoodLocation.getAccuracy());
        // accuracyDelta is the new accuracy minus the stored one in meters, truncated to int, so a
        // positive value means the new fix is worse. With 50 stored, a new 30 gives -20 and is
        // accepted even if slightly older. A new 120 gives 70 and is accepted only if newer and
        // from the same provider, while a new 300 gives 250, over 200, and is rejected.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(),
            _lastKnownGoodLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate)
        {
            _lastKnownGoodLocation = location;
            return true;
        }
        else if (isNewer && !isLessAccurate)
        {
            _lastKnownGoodLocation = location;
            return true;
        }
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
        {
            _lastKnownGoodLocation = location;
            return true;
        }
        return false;
    }

    private boolean isSameProvider(String provider1, String provider2)
    {
        // Two null providers count as the same, while one null and one non-null do not.
        if (provider1 == null)
        {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Returns the best {@link Location} found so far.
     */
    public Location determineLocation()
    {

        // Null until a fix is accepted, and null again after stopMonitoringLocation.
        return _lastKnownGoodLocation;
    }

    /**
     * Checks whether any provider has been disabled
     * 
     * @return links to settings for enabling location and wifi, or null if nothing needs to be enabled
     */
    public ArrayList<String> getAllLinksToSettingsForDisabledProviders(Context context)
    {
        // Relies on _manager already being set by startMonitoringLocation or
        // areAllProvidersDisabled. The result holds at most two Settings action strings: location
        // settings when any provider is off, and wifi settings when wifi is off. It is null rather
        // than empty when neither applies.
        ArrayList<String> disabledProviders = new ArrayList<String>();
        boolean providerIsDisabled = false;
        for (String provider : _providers)
        {
            if (!_manager.isProviderEnabled(provider))
                providerIsDisabled = true;
        }
        if (providerIsDisabled)
            disabledProviders.add(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        // Wifi is also required, otherwise a location may not be fixed even when all providers are on
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled())
            disabledProviders.add(Settings.ACTION_WIFI_SETTINGS);

        if (disabledProviders.isEmpty())
        {
            disabledProviders = null;
        }
        return disabledProviders;
    }

    /**
     * Checks whether all providers are disabled
     * 
     * @return true if all providers are disabled and false if at least one provider isn't
     */
    public boolean areAllProvidersDisabled(Context context)
    {
        // Sets _manager here so this works before monitoring starts, and a later
        // getAllLinksToSettingsForDisabledProviders call can then use it.
        _manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isAtLeastOneProviderEnabled = false;
        for (String provider : _providers)
        {
            if (isProviderEnabled(context, provider))
            {
                isAtLeastOneProviderEnabled = true;
            }
        }
        return !isAtLeastOneProviderEnabled;
    }

    /**
     * Checks if a provider is enabled; the network provider additionally needs wifi or an active connection
     */
    private boolean isProviderEnabled(Context context, String provider)
    {
        boolean isEnabled = false;
        // GPS counts as enabled on its provider setting alone. The network provider also needs
        // wifi on or an active network that is connected or connecting, so with the provider on,
        // wifi off and no data connection it counts as disabled.
        if (_manager.isProviderEnabled(provider))
        {
            if (LocationManager.NETWORK_PROVIDER.equals(provider))
            {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled())
                {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnectedOrConnecting())
                    {
                        isEnabled = true;
                    }
                }
                else
                {
                    isEnabled = true;
                }

            }
            else
            {
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Only accepted fixes are passed on, and listeners receive the fix itself, which is now
        // also the best location. Null entries in the holder are skipped.
        boolean used = changeLocation(location);
        Log.d("Location", used ? "Used" : "Not used");

        if (used)
        {
            for (LocationProviderEventListener locationListener : _eventListenerHolder.getEventListeners())
            {
                if (locationListener != null)
                {
                    locationListener.onNewLocationAvailable(location);
                }
            }
        }
    }

    /**
     * Provider state changes are not tracked; availability is read from the manager when asked.
     */
    @Override
    public void onProviderDisabled(String provider)
    {

    }

    @Override
    public void onProviderEnabled(String provider)
    {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {

    }

    /**
     * The class is inner, not static, so run can read the outer _providersRequested flag. The
     * constructor loads every line of the asset up front. If reading fails, the lines read so far
     * are kept, and an empty list makes run return at once.
     */
    public class MockLocationProvider extends Thread
    {
        List<String> _data;

        private final LocationManager _locationManager;
        private final String _providerName;

        public MockLocationProvider(LocationManager locationManager, String providerName, Context context)
        {
            this._locationManager = locationManager;
            this._providerName = providerName;

            InputStream is;
            try
            {
                _data = new ArrayList<String>();
                is = context.getAssets().open("mockCoords.txt");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));

                String line = reader.readLine();
                while (line != null)
                {
                    _data.add(line);
                    line = reader.readLine();
                }

                reader.close();
                is.close();
            }
            catch (IOException e)
            {
                Logb.d("Error while reading mock coordinates: " + e);
            }
        }

        @Override
        public void run()
        {
            // Plays the file once, one fix every 2 seconds, and then the thread ends. Each line is
            // latitude,longitude with an optional third field for accuracy, which defaults to 1.
            // Lines with fewer than two fields are skipped without a pause.
            for (String line : _data)
            {
                if (!_providersRequested)
                    break;

                String[] coords = line.split(",");

                if (coords.length >= 2)
                {
                    double lat = Double.parseDouble(coords[0]);
                    double lng = Double.parseDouble(coords[1]);

                    Location location = new Location(_providerName);
                    location.setLatitude(lat);
                    location.setLongitude(lng);
                    // Each fix is stamped with the current time, so changeLocation never rejects
                    // it as too old.
                    location.setTime(System.currentTimeMillis());
                    // A test provider refuses a location without accuracy and elapsed time.
                    location.setAccuracy(coords.length >= 3 ? Float.parseFloat(coords[2]) : 1);
                    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

                    _locationManager.setTestProviderLocation(_providerName, location);

                    try
                    {
                        // An interrupt is only logged, and the replay moves on to the next line.
                        Thread.sleep(2000);
                    }
                    catch (final InterruptedException e)
                    {
                        Logb.d("Mock provider thread interrupted: " + e);
                    }
                }
            }
        }
    }

}
