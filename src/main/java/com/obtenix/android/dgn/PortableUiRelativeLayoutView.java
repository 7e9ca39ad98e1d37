package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * JavaScript wrapper around an Android {@link RelativeLayout}, which arranges other views relatively
 * to each other.
 *
 */
public class PortableUiRelativeLayoutView extends RelativeLayout implements IPortableUiView
{
	//=======================================================================================
    // Proxy Methods
    //=======================================================================================

    /**
     * The proxy for this PortableUiRelativeLayoutView.
     */
    protected PortableUiRelativeLayoutViewProxy m_portableUiViewProxy;

    /**
     * Creates a new PortableUiRelativeLayoutView.
     *
     * @param   context The Context within which this view exists.
     * @see     View#View(Context)
     */
    public PortableUiRelativeLayoutView(Context context)
    {
        super(context);

        m_portableUiViewProxy = new PortableUiRelativeLayoutViewProxy(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The proxy sees the event first, and the superclass always gets it too. The event counts
        // as consumed if either side handled it.
        boolean proxiedTouchEventHandled = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean touchEventHandled = super.onTouchEvent(event);
        return proxiedTouchEventHandled || touchEventHandled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
    	// If the proxy claims the gesture, this layout takes it from its children: they receive a
    	// cancel, and later events go to onTouchEvent. Otherwise RelativeLayout's own rule
    	// decides.
    	boolean shouldIntercept =  m_portableUiViewProxy.onViewGroupInterceptTouchEvent(event);
        if (shouldIntercept == true)
        {
            return true;
        }
        else
        {
            return super.onInterceptTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        m_portableUiViewProxy.onDrawView(canvas);
        super.onDraw(canvas);
    }

    // IPortableUiView implementation.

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
        // The size is dictated by the proxy rather than by RelativeLayout's own measuring.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiRelativeLayoutView(context);
    }

    //=======================================================================================
    //  Inner "Proxy" class for PortableUiRelativeLayoutView
    //=======================================================================================

    /**
     * The proxy class for the PortableUiRelativeLayoutView.
     *
     * @see     PortableUiViewProxy
     */
    static class PortableUiRelativeLayoutViewProxy extends PortableUiViewProxy
    {
        /**
         * Creates a {@link PortableUiRelativeLayoutViewProxy} for a corresponding PortableUiRelativeLayoutView.
         *
         * @param localViewObject   The PortableUiRelativeLayoutView object corresponding to this proxy.
         * @see     PortableUiRelativeLayoutView
         */
        public PortableUiRelativeLayoutViewProxy(IPortableUiView localViewObject)
        {
            super(localViewObject);
        }

        /**
         * Both casts return this layout itself, so children added through the proxy go straight
         * into the RelativeLayout.
         */
        @Override
        public RelativeLayout getViewAsRelativeLayout()
        {
            return (RelativeLayout)getView();
        }

        @Override
        public ViewGroup getViewAsViewGroup()
        {
            return (ViewGroup)getView();
        }
    }
}
