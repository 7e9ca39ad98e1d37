/*
 * Turns rotation-vector sensor readings into 3x3 row-major rotation matrices and pushes them to
 * registered GyroListeners, each handled by the mode it reports. All state is static and shared,
 * and initialize must run before any other call, because it sets up the context, the sensor and
 * location managers and the natural display orientation. The sensor listener is attached only
 * while the service is started and at least one listener exists, and location updates are
 * requested only while some listener uses COMPASS_HEADING. Location fixes build a geomagnetic
 * field whose declination corrects compass matrices. The OpenGL helpers move matrices between
 * row-major and column-major layout so android.opengl.Matrix can invert, multiply and rotate them.
 */
package com.obtenix.android.service;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.EnumSet;
import java.util.HashSet;

/**
 * The main class of the service which handles all state of the compass service.
 * It manages sensor enabling and disabling, location updates and it also
 * notifies subscribed listeners when the orientation matrix changes.
 * In RELATIVE_HEADING mode, each listener holds its own reference frame orientation,
 * captured on the first update, relative to which the orientation is reported.
 */

public class GyroService implements SensorEventListener
{
    /*[ Start of the members ]*/
    private static final int LOCATION_TIMEOUT_PERIOD_MS = 120000;
    /**
     * Any fix whose accuracy in metres is more than this much worse than the current one is
     * rejected, even from the same provider; smaller losses are accepted when the fix is newer and
     * from the same provider.
     */
    private static final int LOCATION_ACCURACY_THRESHOLD_M = 250;
    /**
     * Passed as the minimum time in milliseconds between location updates; the distance below is
     * zero, so movement alone does not hold back updates.
     */
    private static final long MIN_TIME_BETWEEN_LOC_UPDATES_MS = 200;
    private static final long MIN_DISTANCE_BETWEEN_UPDATES_M = 0;
    /**
     * Holds each listener at most once, and its size drives whether the sensor listener is
     * attached: it is attached on the first add and detached when the set empties.
     */
    private static HashSet<GyroListener> s_listeners = new HashSet<GyroListener>();
    private static LocationManager  s_locationManager;
    private static Criteria         s_locationProviderCriteria;
    /**
     * Best fix chosen by isBetterLocation; whenever it is replaced, s_gmField is rebuilt from it,
     * so s_gmField is non-null whenever this is.
     */
    private static Location         s_lastLocation;
    private static Sensor           s_rotationVectorSensor;
    private static GyroLocationListener s_locationListener;
    private static SensorManager    s_sensorManager;

    // Use natural display orientation of the device to figure out a correct
    // remapping of the user-centered screen to a world-centered screen.
    private static int              s_naturalDisplayOrientation;
    private static GeomagneticField s_gmField;
    private static GyroService      s_instance = null;
    private static Context s_context = null;

    /**
     * True between start and stop; sensor events are dropped and the sensor listener is never
     * attached while this is false.
     */
    private static boolean          s_running = false;
    private static boolean          s_initialized = false;
    private static boolean          s_initializedDisplayOrientation = false;
    /**
     * Tracks whether this instance is attached to the sensor manager, so that attaching and
     * detaching each happen at most once.
     */
    private static boolean          s_isRegistered = false;
    private static boolean          s_isGyroAvailable = false;
    private static boolean          s_isLocationListenerRegistered = false;
    /**
     * Starts true and is cleared only when requesting updates throws SecurityException; after that
     * no location request or removal is attempted again.
     */
    private static boolean          s_isLocationPermissionGranted = true;
    /*[ End of the members ]*/

    /**
     * Describes the current orientation of the UI.
     */
    public enum UiOrientation {
        PORTRAIT(0),
        LANDSCAPE_RIGHT(1),
        PORTRAIT_UPSIDE_DOWN(2),
        LANDSCAPE_LEFT(3);

        /**
         * Maps each JNI value back to its constant; from returns null for any value not listed,
         * such as 4.
         */
        private static final SparseArray<UiOrientation> m_values = new SparseArray<UiOrientation>(4);
        static {
            for(UiOrientation e: EnumSet.allOf(UiOrientation.class)) {
                m_values.put(e.getValue(), e);
            }
        }

        private int m_jniValue;
        UiOrientation(int mode)
        {
            m_jniValue = mode;
        }
        public int getValue() { return m_jniValue; }
        public static UiOrientation from(int mode) { return m_values.get(mode); }
    }

    /**
     * Orientation modes, identified by the values shared with the native layer.
     **/
    public enum OrientationMode
    {
        COMPASS_HEADING(0),
        RELATIVE_HEADING(1),
        IGNORE_HEADING(2);

        /**
         * Same lookup as UiOrientation; from(5) returns null, so callers that pass unchecked ints
         * can end up with a null mode.
         */
        private static final SparseArray<OrientationMode> m_values = new SparseArray<OrientationMode>(3);
        static {
            for(OrientationMode e: EnumSet.allOf(OrientationMode.class)) {
                m_values.put(e.getValue(), e);
            }
        }

        private int m_jniValue;
        OrientationMode(int mode)
        {
           m_jniValue = mode;
        }
        public int getValue() { return m_jniValue; }
        public static OrientationMode from(int mode) { return m_values.get(mode); }
    }

    private GyroService(Context context)
    {
        s_context = context;
    }

    /**
     * Idempotent; needs s_context, so it only works once initialize has created the instance.
     */
    public static void initializeDisplayOrientation()
    {
        if(!s_initializedDisplayOrientation)
        {
            s_initializedDisplayOrientation = true;
            s_naturalDisplayOrientation = getNaturalDeviceOrientation();
        }
    }

    public static void initialize(Context context)
    {
        if(!s_initialized)
        {
            s_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            s_rotationVectorSensor = s_sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            // The constructor stores the context, and the display lookup on the next line depends
            // on it, so this order must stay.
            s_instance = new GyroService(context);
            initializeDisplayOrientation();
            // A device needs both a rotation-vector sensor and a gyroscope to count as available;
            // see isAvailable.
            s_isGyroAvailable = s_sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;

            s_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            s_locationListener = new GyroLocationListener();
            // The criteria let the location manager pick a fine, low-power provider with altitude,
            // which is needed to build the geomagnetic field.
            s_locationProviderCriteria = new Criteria();
            s_locationProviderCriteria.setAccuracy(Criteria.ACCURACY_FINE);
            s_locationProviderCriteria.setAltitudeRequired(true);
            s_locationProviderCriteria.setBearingAccuracy(Criteria.NO_REQUIREMENT);
            s_locationProviderCriteria.setBearingRequired(false);
            s_locationProviderCriteria.setCostAllowed(true);
            s_locationProviderCriteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            s_locationProviderCriteria.setPowerRequirement(Criteria.POWER_LOW);
            s_locationProviderCriteria.setSpeedAccuracy(Criteria.NO_REQUIREMENT);
            s_locationProviderCriteria.setSpeedRequired(false);
            s_locationProviderCriteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);

            s_initialized = true;
        }
    }

    public static void registerListener(final GyroListener listener)
	{
        // Adding a listener that is already present changes nothing, so a single unregister always
        // removes it.
        if(listener != null && !s_listeners.contains(listener))
        {
            s_listeners.add(listener);
            if(s_listeners.size() == 1)
                onListenersAvailable();

            // Called on every new listener because the new one may use COMPASS_HEADING; the mode
            // is only read here, on unregister and on resume.
            registerLocationListener();
        }
	}

    public static void unregisterListener(final GyroListener listener)
    {
        if(listener != null && s_listeners.contains(listener))
        {
            s_listeners.remove(listener);
            if(s_listeners.isEmpty())
                onListenersEmpty();

            // Without force, location updates are removed only once no remaining listener uses
            // COMPASS_HEADING.
            unregisterLocationListener(false);
        }
    }

    public static void start()
    {
        if(isAvailable() && !s_running)
        {
            // Must be set before onActivityResumed, because onListenersAvailable attaches the
            // sensor only while running.
            s_running = true;
            onActivityResumed();
        }
    }

    public static void stop()
    {
        if(s_running)
        {
            // Runs before the flag is cleared, because onListenersEmpty detaches the sensor only
            // while running.
            onActivityPaused();
            s_running = false;
        }
    }

    public static boolean isAvailable()
    {
        return s_rotationVectorSensor != null && s_isGyroAvailable;
    }

    /**
     * Detaches the sensor regardless of how many listeners remain, which is what lets
     * onActivityPaused reuse it.
     */
    public static void onListenersEmpty()
    {
        if(s_running && s_isRegistered)
        {
            s_sensorManager.unregisterListener(s_instance);
            s_isRegistered = false;
        }
    }

    public static void onListenersAvailable()
    {
        if(s_running && !s_isRegistered && !s_listeners.isEmpty())
        {
            s_sensorManager.registerListener(s_instance, s_rotationVectorSensor, SensorManager.SENSOR_DELAY_NORMAL);
            s_isRegistered = true;
        }
    }

    /**
     * Forces location removal even if a compass listener remains; listeners stay registered and
     * are reattached by onActivityResumed.
     */
    public static void onActivityPaused()
    {
        onListenersEmpty();
        unregisterLocationListener(true);
    }

    public static void onActivityResumed()
    {
        onListenersAvailable();
        registerLocationListener();
    }

    private static void registerLocationListener()
    {
        if(s_isLocationPermissionGranted &&
                !s_isLocationListenerRegistered && isLocationNeeded())
        {
            // A missing permission disables further attempts; an unusable provider is simply skipped.
            try
            {
                // A null looper makes the location manager deliver callbacks on the calling
                // thread's looper.
                s_locationManager.requestLocationUpdates(MIN_TIME_BETWEEN_LOC_UPDATES_MS,
                        MIN_DISTANCE_BETWEEN_UPDATES_M, s_locationProviderCriteria, s_locationListener, null);
            }
            catch(SecurityException ex)
            {
                s_isLocationPermissionGranted = false;
                return;
            }
            catch (IllegalArgumentException ex)
            {
                // The registered flag stays false, so the next register or resume tries again.
                return;
            }

            s_isLocationListenerRegistered = true;
        }
    }

    private static void unregisterLocationListener(boolean force)
    {
        if(s_isLocationPermissionGranted &&
                s_isLocationListenerRegistered && (force || !isLocationNeeded()))
        {
            s_locationManager.removeUpdates(s_locationListener);
            s_isLocationListenerRegistered = false;
        }
    }

    /**
     * Returns true as soon as any listener reports COMPASS_HEADING; an empty set gives false.
     */
    private static boolean isLocationNeeded()
    {
        for(GyroListener listener : s_listeners)
        {
            if (listener.getOrientationMode() == OrientationMode.COMPASS_HEADING)
            {
                return true;
            }
        }

        return false;
    }

    private static boolean isLocationOutdated()
    {
        // Requires s_lastLocation to be non-null; a fix stamped 150000 ms ago is outdated, one
        // stamped 100000 ms ago is not.
        return System.currentTimeMillis() - s_lastLocation.getTime() > LOCATION_TIMEOUT_PERIOD_MS;
    }

    private static float[] toOpenGlMatrix(float[] matrix)
    {
        // Converts a row-major 3x3 or 4x4 matrix into a column-major OpenGL 4x4 matrix
        if(matrix == null ||
                (matrix.length != 16 &&  matrix.length != 9))
            return null;

        float[] oglMatrix = new float[16];
        boolean is4x4 = (matrix.length == 16);
        final int size = is4x4 ? 4 : 3;

        // Row i of the source becomes column i of the result: for a 3x3 input, element (row 1,
        // column 2) at index 5 lands at index 1 + 8 = 9.
        for(int i=0; i < size; i++)
        {
            oglMatrix[i] = matrix[i * size];
            oglMatrix[i + 4] = matrix[i * size + 1];
            oglMatrix[i + 8] = matrix[i * size + 2];
            if(is4x4)
                oglMatrix[i + 12] = matrix[i * size + 3];
        }

        // A 3x3 input leaves indices 3, 7, 11, 12, 13 and 14 at zero; setting index 15 to 1 makes
        // a rigid 4x4 transform without translation.
        if(!is4x4)
            oglMatrix[oglMatrix.length - 1] = 1.0f;

        return oglMatrix;
    }

    /**
     * Invalid arguments leave output untouched. With a 9-element output only the upper-left 3x3
     * block is copied back and the rest is dropped.
     */
    private static void fromOpenGlMatrix(float[] matrix, float[] output)
    {
        // Converts a column-major OpenGL 4x4 matrix into a row-major 3x3 or 4x4 matrix
        if(matrix == null || matrix.length != 16 || output == null ||
                (output.length != 16 &&  output.length != 9))
            return;

        boolean is4x4 = (output.length == 16);
        final int size = is4x4 ? 4 : 3;

        for(int i=0; i < size; i++)
        {
            output[i * size] = matrix[i];
            output[i * size + 1] = matrix[i + 4];
            output[i * size + 2] = matrix[i + 8];
            if(is4x4)
                output[i * size + 3] = matrix[i + 12];
        }
    }

    private static float[] setRotateEulerM(float x, float y, float z)
    {
        float[] tempMatrix = new float[16];
        Matrix.setIdentityM(tempMatrix, 0);

        // rotateM multiplies on the right, so the result is Rz(x)·Rx(y)·Ry(z), with all angles in
        // degrees.
        Matrix.rotateM(tempMatrix, 0, x, 0.0f, 0.0f, 1.0f);
        Matrix.rotateM(tempMatrix, 0, y, 1.0f, 0.0f, 0.0f);
        Matrix.rotateM(tempMatrix, 0, z, 0.0f, 1.0f, 0.0f);

        float[] outputMatrix = new float[9];
        fromOpenGlMatrix(tempMatrix, outputMatrix);
        return outputMatrix;
    }

    private static float[] correctMagneticDeclination(float[] matrix)
    {
        // Without a fix, or with one older than two minutes, the raw matrix is returned unchanged.
        if(s_lastLocation != null && !isLocationOutdated())
        {
            float[] values = new float[3];
            SensorManager.getOrientation(matrix, values);

            // Azimuth plus declination, negated. Example: azimuth 30°, declination 5° gives -35; a
            // natural-portrait device then subtracts 90 to get -125, and since Java's % keeps the
            // sign of the dividend the result stays -125.
            float x = -(float) ((Math.toDegrees(values[0]) + s_gmField.getDeclination()) % 360);
            x -= (s_naturalDisplayOrientation == Configuration.ORIENTATION_PORTRAIT ? 90 : 180);
            x %= 360;

            // Pitch is negated and roll kept; with x these rebuild the matrix through
            // setRotateEulerM.
            float y = -(float) Math.toDegrees(values[1]);
            float z = (float) Math.toDegrees(values[2]);
            matrix = setRotateEulerM(x, y, z);
        }

        return matrix;
    }

    public static UiOrientation getUiOrientation()
    {
        // Makes sure the natural orientation is known even when a caller such as GPSService asks
        // before any sensor update.
        initializeDisplayOrientation();
        WindowManager window = (WindowManager) s_context.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        UiOrientation uiRotation;

        switch (display.getRotation())
        {
            case Surface.ROTATION_0:
                // On a natural-landscape device the unrotated screen counts as LANDSCAPE_RIGHT, so
                // every case shifts by one step; ROTATION_90 there yields PORTRAIT_UPSIDE_DOWN.
                uiRotation = s_naturalDisplayOrientation == Configuration.ORIENTATION_PORTRAIT ? UiOrientation.PORTRAIT : UiOrientation.LANDSCAPE_RIGHT;
                break;
            case Surface.ROTATION_90:
                uiRotation = s_naturalDisplayOrientation == Configuration.ORIENTATION_PORTRAIT ? UiOrientation.LANDSCAPE_RIGHT : UiOrientation.PORTRAIT_UPSIDE_DOWN;
                break;
            case Surface.ROTATION_180:
                uiRotation = s_naturalDisplayOrientation == Configuration.ORIENTATION_PORTRAIT ? UiOrientation.PORTRAIT_UPSIDE_DOWN : UiOrientation.LANDSCAPE_LEFT;
                break;
            case Surface.ROTATION_270:
                uiRotation = s_naturalDisplayOrientation == Configuration.ORIENTATION_PORTRAIT ? UiOrientation.LANDSCAPE_LEFT : UiOrientation.PORTRAIT;
                break;
            default:
                uiRotation = UiOrientation.PORTRAIT;
                break;
        }

        return uiRotation;
    }

    /**
     * Returns the natural orientation of the current device, derived from the current
     * display size and rotation. For example, this method returns landscape orientation
     * on a device whose unrotated display is wider than it is tall.
     **/
    private static int getNaturalDeviceOrientation()
    {
        WindowManager window = (WindowManager) s_context.getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        // Real metrics include system decorations, so the comparison uses the full panel size in
        // its current rotation.
        boolean isCurrentlyLandscape = width > height;

        switch (display.getRotation())
        {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                // Rotated a quarter turn, a display that now looks wide is naturally tall:
                // 1920x1080 at ROTATION_90 gives portrait.
                if (isCurrentlyLandscape)
                    return Configuration.ORIENTATION_PORTRAIT;
                else
                    return Configuration.ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                if (isCurrentlyLandscape)
                    return Configuration.ORIENTATION_LANDSCAPE;
                else
                    return Configuration.ORIENTATION_PORTRAIT;
            default:
                return Configuration.ORIENTATION_PORTRAIT;

        }
    }

    private static float[] transformToRelativeRotMatrix(float[] referenceFrame, float[] rotationMatrix)
    {
        float[] oglReferenceFrame = toOpenGlMatrix(referenceFrame);
        float[] oglRotationMatrix = toOpenGlMatrix(rotationMatrix);
        float[] oglInverseReferenceFrame = new float[16];
        // The result is inverse(reference)·current, so a device still held in the reference pose
        // yields the identity.
        Matrix.invertM(oglInverseReferenceFrame, 0, oglReferenceFrame, 0);
        // Writes into the reference-frame copy, which is no longer needed once inverted; neither
        // operand shares that buffer.
        Matrix.multiplyMM(oglReferenceFrame, 0, oglInverseReferenceFrame, 0, oglRotationMatrix, 0);
        float[] transformedRotationMatrix = new float[9];
        fromOpenGlMatrix(oglReferenceFrame, transformedRotationMatrix);

        return transformedRotationMatrix;
    }

    private static float[] remapAxis(float[] rotationMatrix, UiOrientation orientation)
    {
        float[] ret = rotationMatrix;

        // Devices with a natural landscape orientation need their axes remapped
        if (s_naturalDisplayOrientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            ret = new float[9];
            // Maps device X to world -Y and device Y to world X, turning a landscape-native frame
            // into the portrait-native frame the other cases use.
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, ret);
        }

        return ret;
    }

    /************ [Implementation of Interfaces] *************/
    /*
     * Class to implement location listener to be called when location change occurs.
     */
    private static class GyroLocationListener implements LocationListener
    {
        public GyroLocationListener()
        {
        }

        /** Determines whether one Location reading is better than the current Location fix
         * @param location  The new Location that you want to evaluate
         * @param currentBestLocation  The current Location fix, to which you want to compare the new one
         */
        protected boolean isBetterLocation(Location location, Location currentBestLocation)
        {
            boolean isBetter = false;
            if (currentBestLocation == null)
            {
                // A new location is always better than none
                isBetter = true;
            }
            else
            {
                // Check whether the new location fix is newer or older
                long timeDelta = location.getTime() - currentBestLocation.getTime();
                // Two minutes apart in either direction decides the comparison by time alone,
                // regardless of accuracy.
                boolean isSignificantlyNewer = timeDelta > LOCATION_TIMEOUT_PERIOD_MS;
                boolean isSignificantlyOlder = timeDelta < -LOCATION_TIMEOUT_PERIOD_MS;
                boolean isNewer = timeDelta > 0;

                // If it's been more than two minutes since the current location, use the new location
                // because the user has likely moved
                if (isSignificantlyNewer)
                {
                    isBetter = true;
                }

                // If the new location is more than two minutes older, it must be worse
                else if (isSignificantlyOlder)
                {
                    isBetter = false;
                }
                else
                {
                    // Check whether the new location fix is more or less accurate
                    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                    boolean isLessAccurate = accuracyDelta > 0;
                    boolean isMoreAccurate = accuracyDelta < 0;
                    boolean isSignificantlyLessAccurate = accuracyDelta > LOCATION_ACCURACY_THRESHOLD_M;

                    // Check if the old and new location are from the same provider
                    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                    // Determine location quality using a combination of timeliness and accuracy
                    if (isMoreAccurate)
                    {
                        isBetter = true;
                    }
                    else if (isNewer && !isLessAccurate)
                    {
                        isBetter = true;
                    }
                    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                    {
                        isBetter = true;
                    }
                }
            }
            return isBetter;
        }

        /**
         * Checks whether two providers are the same
         */
        private boolean isSameProvider(String provider1, String provider2)
        {
            if (provider1 == null)
            {
                // Two null providers count as the same.
                return provider2 == null;
            }
            return provider1.equals(provider2);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            if (isBetterLocation(location, s_lastLocation))
            {
                s_lastLocation = location;
                // The field uses the current clock time, not the fix time, when it models
                // declination.
                s_gmField = new GeomagneticField((float) s_lastLocation.getLatitude(),
                        (float) s_lastLocation.getLongitude(), (float) s_lastLocation.getAltitude(),
                        System.currentTimeMillis());
            }
        }
        @Override
        public void onProviderDisabled(String provider) { }
        @Override
        public void onProviderEnabled(String provider) { }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }
    }

    /*
     * Computes the rotation matrix from the rotation vector sensor and forwards it
     * to each listener according to its orientation mode.
     */
    @Override
    public void onSensorChanged( SensorEvent event )
    {
        if (!s_running)
            return;

        UiOrientation uiRotation = GyroService.getUiOrientation();
        float[] rotationMatrix = new float[9];
        // The rotation vector becomes a 3x3 world-frame matrix that every mode below starts from.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

        float[] compassRotationMatrix = null;

        for (GyroListener listener : s_listeners)
            switch (listener.getOrientationMode())
            {
                case COMPASS_HEADING:
                    // Computed lazily, at most once per event, and shared by all compass
                    // listeners.
                    if (compassRotationMatrix == null)
                        compassRotationMatrix = correctMagneticDeclination(rotationMatrix);
                    listener.orientationUpdated(compassRotationMatrix, uiRotation);
                    break;
                case RELATIVE_HEADING:
                    // The first update only captures the reference frame.
                    if (listener.getReferenceFrameOrientation() == null)
                    {
                        listener.setReferenceFrameOrientation(rotationMatrix);
                        // continue applies to the enclosing for loop, so this listener gets no
                        // update for the event that set its frame.
                        continue;
                    }

                    // Always apply the rotation matrix relative to the initial reference frame orientation
                    float[] relativeRotationMatrix = transformToRelativeRotMatrix(listener.getReferenceFrameOrientation(), rotationMatrix);
                    // Remapping follows the relative transform, so the reference frame itself is
                    // always kept in the raw device axes.
                    relativeRotationMatrix = remapAxis(relativeRotationMatrix, uiRotation);
                    listener.orientationUpdated(relativeRotationMatrix, uiRotation);
                    break;
                case IGNORE_HEADING:
                    // Ignore mode updates use world reference frame
                    listener.orientationUpdated(rotationMatrix, uiRotation);
                    break;
                default:
                    break;
            }
        }

    @Override
    public void onAccuracyChanged( Sensor sensor, int accuracy ) {}

    /************ [End of the Implementation of Interfaces] *************/
}
