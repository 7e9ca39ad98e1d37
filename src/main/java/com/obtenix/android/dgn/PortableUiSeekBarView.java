package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

/**
 * JavaScript wrapper around an Android {@link SeekBar}, used to control where in some range a single value is.
 *
 */
public class PortableUiSeekBarView extends SeekBar implements IPortableUiView
{
    //=======================================================================================
    // Proxy Methods
    //=======================================================================================

    /**
     * The proxy for this PortableUiSeekBarView.
     */
    protected PortableUiSeekBarViewProxy m_portableUiViewProxy = new PortableUiSeekBarViewProxy(this);

    /**
     * The callback for the value change method - called when the seek bar knob is dragged.
     */
    private int m_onValueChangedInterface = getPortableUiViewProxy().createJavaScriptIntegerObjectInterface("_OnValueChanged");

    /**
     * The callback for the drag completed method - called when the knob drag is complete.
     */
    private int m_onDragComplete = getPortableUiViewProxy().createJavaScriptIntegerObjectInterface("_OnDragCompleted");

    /**
     * Creates a {@link PortableUiSeekBarView} and sets the corresponding callbacks.
     *
     * @param   context The current context from which the view is inflated.
     * @see     View#View(Context)
     */
    public PortableUiSeekBarView(Context context)
    {
        // Field initializers run after this call returns, in declaration order. The proxy is
        // created first, so the callback fields after it can use it.
        super(context);

        // The listener keeps reporting after onJavaScriptViewDestroyed, but each callback is
        // skipped once its id is 0.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener()
        {
            /**
             * This intentionally left blank.
             */
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            /**
             * Invokes "on drag completed" callback with the final value.
             */
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // The final value is read from the bar when the finger lifts, not taken from the
                // last progress event.
                if (m_onDragComplete != 0)
                {
                    ((PortableUiSeekBarView)seekBar).getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onDragComplete, seekBar.getProgress());
                }
            }

            /**
             * Invokes "on value changed" callback.
             */
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // fromUser is not checked. Values set from JavaScript through View_SetCurrentValue
                // are reported back here just like drags.
                if (m_onValueChangedInterface != 0)
                {
                    ((PortableUiSeekBarView)seekBar).getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onValueChangedInterface, progress);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The proxy sees the event first, and the superclass always gets it too, so dragging still
        // works when the proxy handles the event.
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

    /**
     * Implementation of IPortableUiView.
     *
     * @return The view's proxy.
     */
    @Override
    public PortableUiViewProxy getPortableUiViewProxy()
    {
        return m_portableUiViewProxy;
    }

    /**
     * Implementation of IPortableUiView.
     *
     * @return A reference to the seek bar.
     */
    @Override
    public View getView()
    {
        return this;
    }

    /**
     * Implementation of IPortableUiView.
     *
     * When the JavaScript view is destroyed, destroy the interfaces it
     * uses to communicate back to the core.
     */
    @Override
    public void onJavaScriptViewDestroyed()
    {
        // Releases each callback at most once and zeroes its id, so a second call does nothing and
        // the listener goes silent.
        if (m_onValueChangedInterface != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onValueChangedInterface);
            m_onValueChangedInterface = 0;
        }
        if (m_onDragComplete != 0)
        {
            getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onDragComplete);
            m_onDragComplete = 0;
        }
    }

    @Override
    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight)
    {
        // The size is dictated by the proxy rather than by SeekBar's own measuring.
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    /**Creates a new {@link PortableUiSeekBarView}.
     *
     * @param context The current context from which the view is inflated.
     * @return A new instance of PortableUiSeekBarView.
     */
    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiSeekBarView(context);
    }

    //=======================================================================================
    //  Inner "Proxy" class for PortableUiSeekBarView
    //=======================================================================================

    /**
     * The proxy class for the PortableUiSeekBarView.
     * <p>
     * Responds to calls from the JavaScript-side representation of PortableUiSeekBarView.
     *
     */
    static class PortableUiSeekBarViewProxy extends PortableUiViewProxy
    {
        /**
         * Creates a {@link PortableUiSeekBarViewProxy} for a corresponding PortableUiSeekBarView.
         *
         * @param localViewObject   The PortableUiSeekBarView object corresponding to this proxy.
         * @see     PortableUiSeekBarView
         */
        public PortableUiSeekBarViewProxy(IPortableUiView localViewObject)
        {
            super(localViewObject);
        }

        @Override
        public SeekBar getViewAsSeekBar()
        {
            return (SeekBar)getView();
        }

        //=======================================================================================
        //  Proxy Methods - Type Specific Methods of ViewProxy
        //=======================================================================================

        /**
         * Sets the maximum value of the {@link SeekBar}.
         *
         * @param value The maximum value of the {@link SeekBar}.
         */
        public void View_SetMaximumValue(int value)
        {
            // Lowering the maximum below the current value pulls the value down to the new
            // maximum.
            getViewAsSeekBar().setMax(value);
        }

        /**
         * Sets the current value of the {@link SeekBar}.
         *
         * @param value The current value of the {@link SeekBar}.
         */
        public void View_SetCurrentValue(int value)
        {
            // Out-of-range values are clamped. If the value changes, the listener reports it to
            // JavaScript.
            getViewAsSeekBar().setProgress(value);
        }

        /**
         * Sets whether the {@link SeekBar} is enabled.
         *
         * @param value Whether the {@link SeekBar} is enabled.
         */
        public void View_SetEnabled(boolean value)
        {
            // A disabled SeekBar ignores touches, so no drag callbacks fire while it is disabled.
            getViewAsSeekBar().setEnabled(value);
        }
    }
}
