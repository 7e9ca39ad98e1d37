package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * View whose drawing, touch handling and measured size all go through m_portableUiViewProxy.
 */
public class PortableUiPageIndicatorView extends View implements IPortableUiView
    {
    protected PortableUiPageIndicatorViewProxy m_portableUiViewProxy = new PortableUiPageIndicatorViewProxy(this);

    static class PortableUiPageIndicatorViewProxy extends PortableUiViewProxy
        {
        public PortableUiPageIndicatorViewProxy(IPortableUiView view) { super(view); }

        /**
         * Both page setters are empty and accept any value without effect.
         */
        public void View_PageIndicatorSetPageCount(int pageCount) {}

        public void View_PageIndicatorSetCurrentPage(int currentPage) {}
        }

    public PortableUiPageIndicatorView(Context context)
        {
        super(context);
        }

    @Override
    public boolean onTouchEvent(MotionEvent event)
        {
        // Both handlers always run, so the superclass sees every event even when the proxy has
        // already handled it.
        boolean handledByViewContext = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean handledBySuperClass  = super.onTouchEvent(event);
        return handledByViewContext || handledBySuperClass;
        }

    @Override
    protected void onDraw(Canvas canvas)
        {
        // The proxy draws before super.onDraw.
        m_portableUiViewProxy.onDrawView(canvas);
        super.onDraw(canvas);
        }

    @Override
    public PortableUiViewProxy getPortableUiViewProxy() { return m_portableUiViewProxy; }
    @Override
    public View getView()                               { return this; }
    @Override
    public void onJavaScriptViewDestroyed()             { }
    /**
     * The size comes from the proxy instead of the usual onMeasure logic.
     */
    @Override
    public void onViewProxyMeasurement(int width, int height) { setMeasuredDimension(width, height); }

    public static IPortableUiView createPortableUiView(Context context) { return new PortableUiPageIndicatorView(context); }
    }
