// Stand-in for the native engine (see Engine.java): registration of UI-state keys whose changes are announced.
package com.obtenix.stub.engine;

import com.obtenix.android.dgn.AbstractUiStateChangesListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;

@Implements(value = AbstractUiStateChangesListener.class, isInAndroidSdk = false)
public class ShadowAbstractUiStateChangesListener
{
    @Implementation
    protected void registerJni(String key)
    {
        Engine.record("UiState.register", key);
        ShadowAbstractUiStateManager.s_registered.merge(key, 1, Integer::sum);
    }

    @Implementation
    protected void unregisterJni(String key)
    {
        Engine.record("UiState.unregister", key);
        Map<String, Integer> registered = ShadowAbstractUiStateManager.s_registered;
        registered.computeIfPresent(key, (k, count) -> count > 1 ? count - 1 : null);
    }
}
