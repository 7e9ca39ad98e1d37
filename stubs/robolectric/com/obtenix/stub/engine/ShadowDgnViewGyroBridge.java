// Stand-in for the native engine (see Engine.java): records the orientation updates a gyro bridge is given.
package com.obtenix.stub.engine;

import com.obtenix.android.service.DgnViewGyroBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DgnViewGyroBridge.class, isInAndroidSdk = false)
public class ShadowDgnViewGyroBridge
{
    @Implementation
    protected void OrientationUpdatedJni(int dgnViewIndex, boolean persist, float[] rotationMatrix, int uiOrientation, int mode)
    {
        Engine.record("Gyro.orientation", dgnViewIndex, persist, rotationMatrix, uiOrientation, mode);
    }
}
