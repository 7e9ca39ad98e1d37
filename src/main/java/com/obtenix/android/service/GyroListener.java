package com.obtenix.android.service;

/**
 * Implement this class in order to register for orientation matrix updates.
 * Handle the orientation update event to receive orientation matrix updates.
 */
public abstract class GyroListener {

    /**
     * Null until the first RELATIVE_HEADING event stores the raw matrix here; resetting it to null
     * makes the next event capture a new reference frame. The setter keeps the given array itself,
     * not a copy.
     */
    private float[] m_referenceFrameOrientation = null;

    /**
     * Value set by this class indicating the orientation, with which change of orientation will be measured.
     * Only used in OrientationMode.RELATIVE_HEADING mode
     */
    public float[] getReferenceFrameOrientation() { return m_referenceFrameOrientation; }
    /**
     * Value set by this class indicating the orientation, with which change of orientation will be measured.
     * Only used in OrientationMode.RELATIVE_HEADING mode
     */
    public void setReferenceFrameOrientation(float[] referenceFrameOrientation) { m_referenceFrameOrientation = referenceFrameOrientation; }

    /**
     * Get the desired mode of operation of this listener.
     * This value is queried on each sensor and listener update.
     */
    public abstract GyroService.OrientationMode getOrientationMode();

    /**
     * Called for each rotation sensor update while the service is running.
     */
    public abstract void orientationUpdated(float[] rotationMatrix, GyroService.UiOrientation uiOrientation);
}
