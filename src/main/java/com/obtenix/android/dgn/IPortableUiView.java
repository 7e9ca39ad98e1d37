/*
 * Contract for a view backed by a portable-UI proxy, exposing its Android View.
 */
package com.obtenix.android.dgn;

import android.view.View;

public interface IPortableUiView
    {
    PortableUiViewProxy getPortableUiViewProxy();

    void onJavaScriptViewDestroyed();

    void onViewProxyMeasurement(int width, int height);

    View getView();
    }
