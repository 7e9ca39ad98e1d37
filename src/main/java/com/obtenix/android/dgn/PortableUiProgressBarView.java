package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

/**
 * JavaScript wrapper around a horizontal {@link ProgressBar}, which displays the progress of some task.
 *
 */
public class PortableUiProgressBarView extends ProgressBar implements IPortableUiView
{
	//=======================================================================================
    // Proxy Methods
    //=======================================================================================

    /**
     * The proxy for this PortableUiProgressBarView.
     */
    protected PortableUiProgressBarViewProxy m_portableUiViewProxy;

    /**
     * Creates a new PortableUiProgressBarView.
     * <p>
     * The given attributes and style are ignored; the horizontal progress bar style is always used.
     *
     * @param   context The Context within which this view exists.
     * @param   attrs   Ignored.
     * @param   defStyle    Ignored.
     * @see     View#View(Context)
     */
    public PortableUiProgressBarView(Context context, AttributeSet attrs, int defStyle)
    {
        // attrs and defStyle are replaced with null and the horizontal style attribute, so every
        // instance is a horizontal bar whatever the caller passes.
        super(context, null, android.R.attr.progressBarStyleHorizontal);

        // Assigned only after super() returns; until then the field is null.
        m_portableUiViewProxy = new PortableUiProgressBarViewProxy(this);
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
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**Creates a new {@link PortableUiProgressBarView}.
     *
     * @param context The current context from which the view is inflated.
     * @return A new instance of PortableUiProgressBarView.
     */
    public static IPortableUiView createPortableUiView(Context context)
    {
        // The null attributes and the 0 style are ignored by the constructor.
        return new PortableUiProgressBarView(context, null, 0);
    }

    //=======================================================================================
    //  Inner "Proxy" class for PortableUiProgressBarView
    //=======================================================================================

    /**
     * The proxy class for the {@link PortableUiProgressBarView}.
     * Responds to calls from the JavaScript-side representation of a PortableUiProgressBarView.
     *
     */
    static class PortableUiProgressBarViewProxy extends PortableUiViewProxy
    {
        /**
         * Creates a {@link PortableUiProgressBarViewProxy} for a corresponding PortableUiProgressBarView.
         *
         * @param localViewObject   The PortableUiProgressBarView object corresponding to this proxy.
         * @see     PortableUiProgressBarView
         */
        public PortableUiProgressBarViewProxy(IPortableUiView localViewObject)
        {
            super(localViewObject);
        }

        public ProgressBar getViewAsProgressBar()
        {
            return (ProgressBar) getView();
        }

        //=======================================================================================
        //  Proxy Methods - Type Specific Methods of ViewProxy
        //=======================================================================================

        /**
         * Sets the current value of the {@link ProgressBar}.
         *
         * @param value The current value of the {@link ProgressBar}.
         */
        public void View_ProgressBarSetProgress(int value)
        {
            // ProgressBar clamps the value into its own range, so values outside 0..max are not
            // rejected.
            getViewAsProgressBar().setProgress(value);
        }
    }
}
