/*
 * Wraps an Android Switch so the portable UI layer can drive it and hear its state changes. The
 * constructor builds a PortableUiSwitchViewProxy around the view, registers two JavaScript boolean
 * callbacks, and wires the check listener to fire one of them on each change. Touch, draw and
 * measurement go through the proxy, and onJavaScriptViewDestroyed releases both callback ids. The
 * nested proxy adds switch-only setters on top of the text view proxy.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * PortableUiView extended from Android Switch.
 */
public class PortableUiSwitchView extends Switch implements IPortableUiView
{
    protected PortableUiSwitchViewProxy m_portableUiViewProxy;
    /**
     * Interface ids returned by the proxy for the "_OnChecked" and "_OnUnchecked" callbacks; they
     * are used by the check listener until onJavaScriptViewDestroyed releases them.
     */
    private int m_onCheckedInterface;
    private int m_onUncheckedInterface;

    public PortableUiSwitchView(Context context)
        {
        super(context);
        m_portableUiViewProxy = new PortableUiSwitchViewProxy(this);
        m_onCheckedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_OnChecked");
        m_onUncheckedInterface = getPortableUiViewProxy().createJavaScriptBooleanObjectInterface("_OnUnchecked");

        // Each change fires one callback: _OnChecked when the new state is on, _OnUnchecked when
        // it is off. The boolean the call returns is not used.
        setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                if (isChecked)
                    ((PortableUiSwitchView) buttonView).getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onCheckedInterface);
                else
                    ((PortableUiSwitchView) buttonView).getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onUncheckedInterface);
                }
            });

        // Default font family and size for switches
        m_portableUiViewProxy.View_SetFontFamily("Open Sans");
        // Goes through the text proxy, where the adjusted size still starts at -1. So 12 is
        // applied at once and also remembered as the size to restore later.
        m_portableUiViewProxy.View_SetTextSize(12.0f);
        }

    @Override
    public boolean onTouchEvent(MotionEvent event)
        {
        // Both results are computed before they are combined, so the base Switch still receives
        // every event and can toggle even when the proxy reports the event handled.
        boolean handled = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean superHandled = super.onTouchEvent(event);
        return handled || superHandled;
        }

    @Override
    protected void onDraw(Canvas canvas)
        {
        // The proxy draws first, so the Switch's own drawing lands on top of it.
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

    @Override
    public void onJavaScriptViewDestroyed()
        {
        getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onCheckedInterface);
        getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onUncheckedInterface);
        }

    @Override
    public void onViewProxyMeasurement(int measuredWidth, int measuredHeight)
        {
        setMeasuredDimension(measuredWidth, measuredHeight);
        }

    public static IPortableUiView createPortableUiView(Context context)
        {
        return new PortableUiSwitchView(context);
        }

    static class PortableUiSwitchViewProxy extends PortableUiTextView.PortableUiTextViewProxy
        {
        public PortableUiSwitchViewProxy(IPortableUiView view)
            {
            super(view);
            }

        @Override
        public Switch getViewAsSwitch()
            {
            // The proxy is only constructed around a PortableUiSwitchView, so getView() here is a
            // Switch.
            return (Switch)getView();
            }

        /****************************************************************************************************************************
         *  The following JavaScript methods should be available for View
         ****************************************************************************************************************************/

        public void View_SetTextOff(CharSequence textOff)
            {
            getViewAsSwitch().setTextOff(textOff);
            }

        public void View_SetTextOn(CharSequence textOn)
            {
            getViewAsSwitch().setTextOn(textOn);
            }

        public void View_SetChecked(boolean enable)
            {
            getViewAsSwitch().setChecked(enable);
            }
        
        /**
         * The family is always created with Typeface.BOLD, so the switch label is bold whatever
         * style was applied before.
         */
        public void View_SetFontFamily(String font)
            {
            getViewAsSwitch().setTypeface(Typeface.create(font, Typeface.BOLD));
            }
        }
    }
