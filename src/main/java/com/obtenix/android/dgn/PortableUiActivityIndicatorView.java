package com.obtenix.android.dgn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

public class PortableUiActivityIndicatorView extends ProgressBar implements IPortableUiView
{
// Static Members
    private static int s_style = 2;

// Members

    protected PortableUiActivityIndicatorViewProxy  m_portableUiViewProxy = null;

// Constructors

    public PortableUiActivityIndicatorView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        m_portableUiViewProxy = new PortableUiActivityIndicatorViewProxy(this);
   }

// IPortableUiView Methods

  /**
   * Called to get the View's Proxy.
   */
    @Override
    public PortableUiViewProxy getPortableUiViewProxy()
    {
        return m_portableUiViewProxy;
    }

  /**
   * Called to get a handle to the View.
   */
    @Override
    public View getView()
    {
        return this;
    }

   /**
    * Called when the view measurement policy has been determined.
    * @param width The width the View should measure.
    * @param height The height the View should measure.
    */
    @Override
    public void onViewProxyMeasurement(int width, int height)
    {
        // The size comes from the proxy's measurement rather than from ProgressBar's own
        // measuring.
        setMeasuredDimension(width, height);
    }

  /**
   * Called when the C++ View accessed through JavaScript is being destroyed.
   */
    @Override
    public void onJavaScriptViewDestroyed()
    {
    }

//  onTouchEvent

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean consumed, handledInBase;

        consumed = m_portableUiViewProxy.onViewTouchEvent(event);
        // The ProgressBar always sees the event as well, even when the proxy handled it. The event
        // counts as consumed if either one consumed it.
        handledInBase = super.onTouchEvent(event);

        return consumed || handledInBase;
    }

    /**
     * Affects only views created afterwards by createPortableUiView.
     */
    public static void SetStyle(int style)
    {
        s_style = style;
    }

// Static Methods

    public static IPortableUiView createPortableUiView(Context context)
    {
        int    style;

        style = android.R.attr.progressBarStyleLarge;

        switch (s_style)
        {
            case 0:
                style = android.R.attr.progressBarStyleSmall;
                break;

            case 1:
                style = android.R.attr.progressBarStyle;
                break;

            case 2:
            default:
                break;
        }

        return new PortableUiActivityIndicatorView(context, null, style);
    }

/******************************************************************************************************
 * Portable UI Activity Indicator View Proxy Class
 ******************************************************************************************************/
    static class PortableUiActivityIndicatorViewProxy extends PortableUiViewProxy
    {
    // Constructor

        public PortableUiActivityIndicatorViewProxy(IPortableUiView view)
        {
            super(view);
        }

    // Views

        public ProgressBar getViewAsProgressBar()
        {
            // The cast relies on the proxy wrapping a ProgressBar, which is how
            // PortableUiActivityIndicatorView creates it.
            return (ProgressBar)getView();
        }

        public void View_ActivityIndicatorStartAnimating()
        {
            getViewAsProgressBar().setVisibility(View.VISIBLE);
        }

        public void View_ActivityIndicatorStopAnimating()
        {
            // INVISIBLE keeps the view's layout space, so hiding the indicator does not shift
            // neighbouring views.
            getViewAsProgressBar().setVisibility(View.INVISIBLE);
        }

        public void View_SetColor()
        {

     // TODO: set the color of the portable ui activity indicator

        }

    }

}
