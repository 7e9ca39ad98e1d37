/*
 * Draws a row of page dots in which the current page stands out. The nested proxy's setters store
 * the page count and the current page directly on the view and request a redraw, and onDraw reads
 * both values. Touch handling, drawing hooks and measurement are shared with the proxy.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

public class PortableUiPageIndicatorView extends View implements IPortableUiView
    {
    protected PortableUiPageIndicatorViewProxy m_portableUiViewProxy = new PortableUiPageIndicatorViewProxy(this);
    /**
     * Both fields are written by the proxy without range checks. A current page outside 0 to
     * count-1 leaves every dot faded.
     */
    int m_pageCount = 0;
    int m_currentPage = 0;
    private final Paint m_dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static class PortableUiPageIndicatorViewProxy extends PortableUiViewProxy
        {
        public PortableUiPageIndicatorViewProxy(IPortableUiView view) { super(view); }

        /**
         * The setters keep the value on the view and redraw it.
         */
        public void View_PageIndicatorSetPageCount(int pageCount)
            {
            ((PortableUiPageIndicatorView) getView()).m_pageCount = pageCount;
            getView().invalidate();
            }

        public void View_PageIndicatorSetCurrentPage(int currentPage)
            {
            ((PortableUiPageIndicatorView) getView()).m_currentPage = currentPage;
            getView().invalidate();
            }
        }

    public PortableUiPageIndicatorView(Context context)
        {
        super(context);
        }

    @Override
    public boolean onTouchEvent(MotionEvent event)
        {
        // The proxy and the superclass both see every event, because both calls run before their
        // results are combined.
        boolean handledByViewContext = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean handledBySuperClass  = super.onTouchEvent(event);
        return handledByViewContext || handledBySuperClass;
        }

    @Override
    protected void onDraw(Canvas canvas)
        {
        m_portableUiViewProxy.onDrawView(canvas);
        super.onDraw(canvas);

        // One dot a page, in a centred row; the current page's dot is opaque, the others faded.
        float radius = Math.min(getHeight() / 2f, 4 * getResources().getDisplayMetrics().density);
        float step = radius * 3;
        float x = (getWidth() - step * (m_pageCount - 1)) / 2f;
        m_dotPaint.setColor(Color.WHITE);
        for (int page = 0; page < m_pageCount; page++, x += step)
            {
            m_dotPaint.setAlpha(page == m_currentPage ? 255 : 96);
            canvas.drawCircle(x, getHeight() / 2f, radius, m_dotPaint);
            }
        }

    @Override
    public PortableUiViewProxy getPortableUiViewProxy() { return m_portableUiViewProxy; }
    @Override
    public View getView()                               { return this; }
    @Override
    public void onJavaScriptViewDestroyed()             { }
    /**
     * The size comes from the proxy and is used as given, not derived from measure specs.
     */
    @Override
    public void onViewProxyMeasurement(int width, int height) { setMeasuredDimension(width, height); }

    public static IPortableUiView createPortableUiView(Context context) { return new PortableUiPageIndicatorView(context); }
    }
