package com.obtenix.android.service;

/**
 * Bridges rotation matrix updates from the GyroService to a DgnView in the native layer
 * by updating JNI bridge with orientation updates.
 */
public class DgnViewGyroBridge extends GyroListener {
    private GyroService.OrientationMode m_mode;
    private int m_dgnViewIndex;
    private boolean m_persist;

    /**
     * Creates a new instance of the DgnViewGyroBridge. Does not register itself to start
     * receiving location and orientation matrix updates from the GyroService.
     * @param dgnViewIndex Index of a parent DgnView.
     * @param mode Desired GyroService.OrientationMode value.
     * @param persist Store reference for a relative mode change, so that the phone can be held at a different angle.
     */
    public DgnViewGyroBridge(int dgnViewIndex, int mode, boolean persist) {
        m_dgnViewIndex = dgnViewIndex;
        // Only 0, 1 and 2 map to a mode; any other value stores null, since the lookup holds just
        // the three modes.
        m_mode = GyroService.OrientationMode.from(mode);
        m_persist = persist;
    }

    /**
     * Creates a new instance of the DgnViewGyroBridge. Does not register itself to start
     * receiving location and orientation matrix updates from the GyroService.
     * Defaults to IGNORE_HEADING mode and no persistence.
     * @param dgnViewIndex Index of a parent DgnView.
     */
    public DgnViewGyroBridge(int dgnViewIndex) {
        this(dgnViewIndex, GyroService.OrientationMode.IGNORE_HEADING.getValue(), false);
    }

    /**
     * Changes the orientation mode of this bridge.
     * @param mode The desired mode.
     */
    public void SetOrientationMode(int mode) {
        // Takes effect on the next sensor event, as GyroService asks for the mode on every update.
        // Whether location is needed is checked only when a listener registers or unregisters.
        m_mode = GyroService.OrientationMode.from(mode);
    }

    /**
     * Enables or disables reference frame persistence when operating in RELATIVE mode.
     * The persistence can be used to hold the phone in a different angle than the original
     * reference frame. For example it allows you to hold the phone while watching the
     * floor from above, and then raise it to be in line with the eyes without making the scene
     * rotate in the direction of the relative change.
     * @param persist Should reference frame persist.
     */
    public void SetPersistence(boolean persist) {
        m_persist = persist;
    }

    /**
     * Terminates the receiving of orientation updates.
     * Orientation updates will be stopped only if all listeners stop receiving
     * updates from the GyroService.
     */
    public void StopOrientationUpdates() {
        // Removing the last listener detaches the sensor; location updates stop once no remaining
        // listener uses COMPASS_HEADING.
        GyroService.unregisterListener(this);
    }

    // GyroListener interface methods
    @Override
    public GyroService.OrientationMode getOrientationMode(){
        return m_mode;
    }
    @Override
    public void orientationUpdated(float[] rotationMatrix, GyroService.UiOrientation uiOrientation) {
            // The mode is sent with each update, so a change through SetOrientationMode reaches
            // the native side on the next event.
            OrientationUpdatedJni(m_dgnViewIndex, m_persist, rotationMatrix, uiOrientation.getValue(), m_mode.getValue());
    }

    // JNI method
    private native void OrientationUpdatedJni(int dgnViewIndex, boolean persist, float[] rotationMatrix, int uiOrientation, int mode);

}
