/*
 * Exercises the static GPSService and GyroService against Robolectric's shadow location and sensor
 * managers, reading their output from the Engine's recorded calls or from recording listeners.
 * Before each test the services' static flags, listener sets and cached location are reset through
 * reflection, so no test sees state left behind by an earlier one. Each test then calls
 * initialize, registers listeners and begins tracking or starts the service. It pushes fixes and
 * sensor events into the shadows and idles the main looper so that queued callbacks run before the
 * asserts.
 */
package com.obtenix.android.service;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.obtenix.stub.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** GPSService and GyroService on Robolectric's location and sensor managers. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndRotationServicesTest
{
    /**
     * Shadows of the application's location and sensor managers, fetched again in newProcess.
     * Tests use them to switch providers, push fixes and sensor events, and read back the requests
     * and listeners the services registered.
     */
    private ShadowLocationManager m_locations;
    private ShadowSensorManager m_sensors;

    /** Records what a gyro listener is given. */
    private static class Recorder extends GyroListener
    {
        /**
         * Returned from getOrientationMode, so each recorder asks GyroService for one of the three
         * orientation modes.
         */
        final GyroService.OrientationMode m_mode;
        final List<float[]> m_matrices = new ArrayList<float[]>();

        Recorder(GyroService.OrientationMode mode) { m_mode = mode; }
        @Override public GyroService.OrientationMode getOrientationMode() { return m_mode; }
        /**
         * Stores a copy, so later updates cannot change a matrix that was already recorded.
         */
        @Override public void orientationUpdated(float[] rotationMatrix, GyroService.UiOrientation uiOrientation) { m_matrices.add(rotationMatrix.clone()); }
    }

    /** As in a new process: both services start from their first initialisation. */
    @Before
    public void newProcess()
    {
        Context context = RuntimeEnvironment.getApplication();
        // These names must match the private static fields of GPSService exactly, because
        // setStaticField fails on a field that does not exist.
        for (String field : new String[] {"initialized", "running"})
            ReflectionHelpers.setStaticField(GPSService.class, field, false);
        // The set is cleared in place, so the bridges registered by earlier tests no longer
        // receive fixes.
        ReflectionHelpers.<Set<?>>getStaticField(GPSService.class, "listeners").clear();
        for (String field : new String[] {"s_initialized", "s_running", "s_isRegistered", "s_isLocationListenerRegistered"})
            ReflectionHelpers.setStaticField(GyroService.class, field, false);
        // Drops any cached location, so the compass starts each test without a fix.
        ReflectionHelpers.setStaticField(GyroService.class, "s_lastLocation", null);
        ReflectionHelpers.<Collection<?>>getStaticField(GyroService.class, "s_listeners").clear();
        m_locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        m_sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        // The device has location on, from satellites and from the network.
        m_locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        m_locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Empties the recorded calls, so the counts and last-call checks below see only this
        // test's output.
        Engine.clear();
    }

    /**
     * Builds a fix for the provider at the given latitude, longitude 7, with the time given in
     * milliseconds. For example, latitude 46 and time 1000 show up in an Engine call that starts
     * with "GPS.location 46.0, 7.0" and ends with ", 0, 1000".
     */
    private static Location fix(String provider, double latitude, long time)
    {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(7);
        location.setTime(time);
        return location;
    }

    @Test
    public void trackingFeedsEveryBridgeWithTheUiOrientation()
    {
        Context context = RuntimeEnvironment.getApplication();
        GyroService.initialize(context);
        GPSService.initialize(context);
        // Two bridges are registered, so one fix must produce two matching Engine calls.
        GPSService.registerListener(new GPSBridge());
        GPSService.registerListener(new GPSBridge());

        // Accuracy 1 requests updates from both the GPS and the network provider, exactly one
        // request each.
        GPSService.beginTracking(1);
        assertEquals(1, m_locations.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, m_locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        m_locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 46, 1000));
        ShadowLooper.idleMainLooper();
        // Only the prefix and suffix are matched, and the call ends in the fix time 1000. A count
        // of 2 shows that both bridges got the fix.
        assertEquals(2, Engine.calls.stream().filter(c -> c.startsWith("GPS.location 46.0, 7.0") && c.endsWith(", 0, 1000")).count());
        // Disabling a provider while tracking is reported to JavaScript as "GPS.disabled network".
        m_locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.calls.contains("GPS.disabled network"));

        GPSService.endTracking();
        assertTrue(m_locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // The calls are cleared first, so the empty check below covers only the fix sent after
        // endTracking.
        Engine.calls.clear();
        m_locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, 47, 2000));
        ShadowLooper.idleMainLooper();
        assertTrue(Engine.calls.isEmpty());
    }

    @Test
    public void accuracyChoosesTheProvidersAndTheDistanceFilter()
    {
        GPSService.initialize(RuntimeEnvironment.getApplication());
        // Accuracy 3 leaves GPS unused and asks the network provider for updates with a 200 m
        // minimum distance.
        GPSService.beginTracking(3);
        assertTrue(m_locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(200f, m_locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
        GPSService.endTracking();

        m_locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With the network provider off, accuracy 2 asks GPS for updates with a 0 m minimum
        // distance, so every fix is delivered.
        GPSService.beginTracking(2);
        assertEquals(0f, m_locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
        GPSService.endTracking();
        // GPS is still enabled here; turning location off device-wide then makes
        // anyProvidersEnabled false even though the GPS provider flag stays set.
        assertTrue(GPSService.anyProvidersEnabled());
        m_locations.setLocationEnabled(false);
        assertFalse(GPSService.anyProvidersEnabled());
    }

    @Test
    public void theLastPointPrefersGpsUnlessTheNetworkIsMuchNewer()
    {
        GPSService.initialize(RuntimeEnvironment.getApplication());
        // With no last known location from either provider, updateLastPoint returns 1. Once a fix
        // exists it returns 0 and sends a "GPS.lastPoint" call.
        assertEquals(1, GPSService.updateLastPoint());
        m_locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10, 1000));
        m_locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 20, 5000));
        // The network fix is 4000 ms newer than the GPS fix, yet GPS at latitude 10 is still
        // chosen.
        assertEquals(0, GPSService.updateLastPoint());
        assertTrue(Engine.calls.get(Engine.calls.size() - 1).startsWith("GPS.lastPoint 10.0"));
        // Now the network fix is 19000 ms newer, and latitude 20 wins. The cutoff therefore lies
        // somewhere between those two gaps.
        m_locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 20, 20000));
        GPSService.updateLastPoint();
        assertTrue(Engine.calls.get(Engine.calls.size() - 1).startsWith("GPS.lastPoint 20.0"));
    }

    /**
     * Sends the vector to every listener of the first rotation-vector sensor. It only works after
     * such a sensor has been added, because get(0) fails on an empty list.
     */
    private void rotate(float... vector)
    {
        Sensor rotation = m_sensors.getSensorList(Sensor.TYPE_ROTATION_VECTOR).get(0);
        m_sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(vector).build());
    }

    @Test
    public void rotationReachesTheListenersInTheirModes()
    {
        Context context = RuntimeEnvironment.getApplication();
        GyroService.initialize(context);
        // With no rotation sensor present, the gyro service reports itself unavailable.
        assertFalse(GyroService.isAvailable());

        // Clears s_initialized, so the next initialize runs again and sees the sensors added
        // below.
        ReflectionHelpers.setStaticField(GyroService.class, "s_initialized", false);
        m_sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        m_sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        GyroService.initialize(context);
        assertTrue(GyroService.isAvailable());
        GyroService.start();

        Recorder raw = new Recorder(GyroService.OrientationMode.IGNORE_HEADING);
        Recorder relative = new Recorder(GyroService.OrientationMode.RELATIVE_HEADING);
        Recorder compass = new Recorder(GyroService.OrientationMode.COMPASS_HEADING);
        GyroService.registerListener(raw);
        GyroService.registerListener(relative);
        GyroService.registerListener(compass);
        // Three gyro listeners are registered, but only one location-update listener appears in
        // the location manager.
        assertEquals(1, m_locations.getLocationUpdateListeners().size());

        // A unit quaternion in x, y, z, w order for a turn of π/4 (45°) about the z axis: the z
        // and w parts are sin(θ/2) and cos(θ/2) with θ/2 = π/8.
        float[] turned = {0, 0, (float) Math.sin(Math.PI / 8), (float) Math.cos(Math.PI / 8)};
        rotate(turned);
        float[] expected = new float[9];
        SensorManager.getRotationMatrixFromVector(expected, turned);
        // IGNORE_HEADING receives exactly the matrix that SensorManager builds from the vector.
        // RELATIVE_HEADING receives nothing for the first event.
        assertArrayEquals(expected, raw.m_matrices.get(0), 1e-6f);
        assertTrue(relative.m_matrices.isEmpty());
        // Without a recent fix the compass keeps magnetic north.
        assertArrayEquals(expected, compass.m_matrices.get(0), 1e-6f);

        rotate(turned);
        // Sending the same rotation again gives the identity matrix in relative mode, because no
        // turn happened between the two readings.
        assertArrayEquals(new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1}, relative.m_matrices.get(0), 1e-5f);

        // Stamped with the current time, so the fix counts as recent for the compass correction.
        Location recent = fix(LocationManager.GPS_PROVIDER, 46, System.currentTimeMillis());
        m_locations.simulateLocation(recent);
        ShadowLooper.idleMainLooper();
        rotate(turned);
        float[] corrected = compass.m_matrices.get(compass.m_matrices.size() - 1);
        // With a recent fix, the compass matrix no longer equals the raw one.
        assertFalse(Arrays.equals(expected, corrected));

        GyroService.onActivityPaused();
        // Pausing unregisters the service's own sensor listener, which is read from s_instance.
        assertFalse(m_sensors.hasListener((SensorEventListener) ReflectionHelpers.getStaticField(GyroService.class, "s_instance")));
        int count = raw.m_matrices.size();
        GyroService.onActivityResumed();
        rotate(turned);
        // After resuming, one event adds exactly one matrix, so the listener is back and
        // registered only once.
        assertEquals(count + 1, raw.m_matrices.size());
        GyroService.unregisterListener(compass);
        GyroService.unregisterListener(raw);
        GyroService.unregisterListener(relative);
        // Once all three gyro listeners are gone, the shared location listener is removed as well.
        assertTrue(m_locations.getLocationUpdateListeners().isEmpty());
        GyroService.stop();
    }
}
