/*
 * Wraps an Android ViewGroup so the portable UI layer can position and measure its children.
 * Touches go to the proxy and the base view together, interception asks the proxy first, and
 * layout is left entirely to the proxy's onViewGroupLayout. Measuring visits each visible child,
 * sizing portable children from their own proxy's specs and other children to this group's own
 * size, before the proxy's onViewMeasure runs.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * PortableUiView extended from Android ViewGroup.
 */
public class PortableUiViewGroup extends ViewGroup implements IPortableUiView
{
    protected PortableUiViewGroupViewProxy m_portableUiViewProxy;

    public PortableUiViewGroup(Context context)
    {
        super(context);
        m_portableUiViewProxy = new PortableUiViewGroupViewProxy(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean superHandled = super.onTouchEvent(event);
        return handled || superHandled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The proxy decides first, and the base ViewGroup is asked only when the proxy does not
        // intercept.
        boolean handled = m_portableUiViewProxy.onViewGroupInterceptTouchEvent(ev);
        if (!handled)
            handled = super.onInterceptTouchEvent(ev);
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        _measureChildren(widthMeasureSpec, heightMeasureSpec);
        // Children are measured before the proxy's onViewMeasure runs. setMeasuredDimension must
        // still be called here, since the framework throws if onMeasure returns without it.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        m_portableUiViewProxy.onViewMeasure();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // ViewGroup.onLayout is abstract, and here positioning every child is left to the proxy.
        // The given bounds are not used.
        m_portableUiViewProxy.onViewGroupLayout();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        m_portableUiViewProxy.onDrawView(canvas);
        super.onDraw(canvas);
    }
    
    protected void _measureChildren(final int widthMeasureSpec, final int heightMeasureSpec)
        {
        int count = getChildCount();

        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            final boolean gone = (child.getVisibility() == GONE);
            // GONE children are neither measured nor given specs.
            if (gone) continue;
            if (child instanceof IPortableUiView)
                {
                PortableUiViewProxy proxy = ((IPortableUiView) child).getPortableUiViewProxy();
                // A portable child derives its own specs from the specs this group was given.
                measureChild(child, proxy.getWidthSpec(widthMeasureSpec), proxy.getHeightSpec(heightMeasureSpec));
                }
            else
                {
                // Any other child is measured EXACTLY at this group's width and height without
                // layout, converted by getDensityAdjustedDimension, so it is measured to the
                // group's size.
                int adjustedWidthSpec  = MeasureSpec.makeMeasureSpec(m_portableUiViewProxy.getDensityAdjustedDimension(m_portableUiViewProxy.getWidthNoLayout()), MeasureSpec.EXACTLY);
                int adjustedHeightSpec = MeasureSpec.makeMeasureSpec(m_portableUiViewProxy.getDensityAdjustedDimension(m_portableUiViewProxy.getHeightNoLayout()), MeasureSpec.EXACTLY);
                measureChild(child, adjustedWidthSpec, adjustedHeightSpec);
                }
        }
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
        return new PortableUiViewGroup(context);
    }

    static class PortableUiViewGroupViewProxy extends PortableUiViewProxy
    {
        public PortableUiViewGroupViewProxy(IPortableUiView view)
        {
            super(view);
        }

        @Override
        public ViewGroup getViewAsViewGroup()
        {
            return (ViewGroup) getView();
        }
    }
}
