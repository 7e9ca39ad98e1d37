/*
 * Feeds a LocationManager test provider from a list of "latitude,longitude,accuracy" strings, one
 * entry per timer tick. It cycles back to the first entry after the last and keeps going until
 * cancelled. The provider named must already exist as a test provider.
 */
package com.obtenix.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CountDownTimer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class MockLocationProvider extends CountDownTimer {

  private int _step;
  private final List<String> _mockData;
  private final LocationManager _locationManager;
  private final String _providerName;

  public MockLocationProvider(final Context context, final List<String> mockCoordinates, final long intervalMs,
      final String providerName) {
    // A Long.MAX_VALUE duration means the timer does not finish on its own, only ticks every
    // intervalMs.
    super(Long.MAX_VALUE, intervalMs);
    _mockData = mockCoordinates;
    _locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    _providerName = providerName;
  }

  @Override
  public void onFinish() {
  }

  @Override
  public void onTick(final long millisUntilFinished) {

    // An empty list throws here on the first tick.
    final String[] parts = _mockData.get(_step).split(",");
    // Entries with fewer than three fields are skipped without pushing a location. Any fields
    // after the third are ignored.
    if (parts.length < 3) {
      _step++;
      if (_step >= _mockData.size())
        _step = 0;
      return;
    }

    // "51.5,-0.12,5" gives latitude 51.5, longitude -0.12 and accuracy 5. A non-numeric field
    // throws before _step advances, so the same entry is hit again on the next tick.
    final double latitude = Double.parseDouble(parts[0]);
    final double longitude = Double.parseDouble(parts[1]);
    final float accuracy = Float.parseFloat(parts[2]);

    // create the android.location.Location
    final Location location = new Location(_providerName);
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    location.setAccuracy(accuracy);
    location.setTime(System.currentTimeMillis());

    // Required on Jelly Bean
    try {
      // Looked up by reflection; if the method or the call fails, the location is still sent as
      // built.
      final Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
      if (locationJellyBeanFixMethod != null) {
        locationJellyBeanFixMethod.invoke(location);
      }
    }
    catch (NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
    }

    _locationManager.setTestProviderLocation(_providerName, location);
    // Wraps to 0, so the list replays endlessly.
    _step++;
    if (_step >= _mockData.size())
      _step = 0;
  }
}
