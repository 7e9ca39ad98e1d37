package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * Root container for portable UI content. The proxy's layout and measure-spec handling is
 * suppressed, and touches are disabled on the proxy so that events fall through to other views.
 */
public class PortableUiContextContainerView extends PortableUiViewGroup
{
    public PortableUiContextContainerView(Context context)
    {
        super(context);
        m_portableUiViewProxy.setSuppressLayout();
        m_portableUiViewProxy.setSuppressMeasureSpecs();

        // Disable touches here and handle it internally
        m_portableUiViewProxy.View_SetDisableTouches(true);

        // Fill the parent in both dimensions.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        m_portableUiViewProxy.onContextContainerViewMeasure(widthMeasureSpec, heightMeasureSpec);

        // Measure all children against the MeasureSpecs of this view.
        this._measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Set our dimensions to the MeasureSpecs...
        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        // Report any difference between the visible window frame and this view's size
        Rect visibleWindowRect = new Rect();
        getWindowVisibleDisplayFrame(visibleWindowRect);

        // getWidth() and getHeight() still hold the size from the last layout pass. For example, a
        // 1080x1600 visible frame over a 1080x1920 view reports 0 and -320.
        int widthDifference = visibleWindowRect.width() - getWidth();
        int heightDifference = visibleWindowRect.height() - getHeight();
        // Equal sizes produce no callback, so the context is only told when the visible area and
        // the view differ.
        if (widthDifference != 0 || heightDifference != 0)
        {
            getPortableUiViewProxy().getContext().onRootViewVisibleAreaUpdate(widthDifference, heightDifference);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Call the base class, but never consume the event.
        super.onTouchEvent(event);
        // Returning false lets the touch reach views underneath this full-screen container.
        return false;
    }

    // Never want to intercept touch events...
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return false;
    }

    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiContextContainerView(context);
    }
}
