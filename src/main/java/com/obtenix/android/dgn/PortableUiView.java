/*
 * Wraps a plain Android View so the portable UI layer can use it. A PortableUiViewProxy built in
 * the constructor receives every touch event alongside the base View and draws before the base
 * View does. The proxy also supplies the measured size through onViewProxyMeasurement.
 * createPortableUiView is the static factory that returns the view as an IPortableUiView.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * PortableUiView extended from Android View.
 */
public class PortableUiView extends View implements IPortableUiView
{
    protected PortableUiViewProxy m_portableUiViewProxy;

    public PortableUiView(Context context)
    {
        super(context);
        m_portableUiViewProxy = new PortableUiViewProxy(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean superHandled = super.onTouchEvent(event);
        return handled || superHandled;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        m_portableUiViewProxy.onDrawView(canvas);
        super.onDraw(canvas);
    }

    @Override
    public PortableUiViewProxy getPortableUiViewProxy()
    {
        return m_portableUiViewProxy;
    }

    @Override
    public View getView()
    {
        return this;
    }

    /**
     * This view registers no JavaScript callbacks, so there is nothing to release.
     */
    @Override
    public void onJavaScriptViewDestroyed()
    {
    }

    @Override
    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight)
    {
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiView(context);
    }
}
