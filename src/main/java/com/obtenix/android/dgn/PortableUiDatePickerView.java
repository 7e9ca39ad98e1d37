/*
 * Wraps the platform DatePicker as a portable UI view. The nested proxy takes day, month and year
 * from View_ calls and applies them to the picker. A date-changed listener reports each new date
 * to a JavaScript string interface as a small JSON text. Touch and draw events reach the proxy
 * before the base picker handles them. The interface handle made in the constructor is released
 * when the JavaScript view is destroyed.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;

import java.util.GregorianCalendar;

public class PortableUiDatePickerView extends DatePicker implements IPortableUiView
{
    static class PortableUiDatePickerViewProxy extends PortableUiViewProxy
    {
        public PortableUiDatePickerViewProxy(IPortableUiView view)
        {
            super(view);
        }

        @Override
        public DatePicker getViewAsDatePicker()
        {
            return (DatePicker)getView();
        }

        /**
         * GregorianCalendar takes a zero-based month, as DatePicker does, so month 0 means
         * January; only the millisecond instant of that day's local midnight reaches setMinDate.
         */
        public void View_SetMinDate(int day, int month, int year)
        {
            getViewAsDatePicker().setMinDate(new GregorianCalendar(year, month, day).getTimeInMillis());
        }
        public void View_SetMaxDate(int day, int month, int year)
        {
            getViewAsDatePicker().setMaxDate(new GregorianCalendar(year, month, day).getTimeInMillis());
        }
        public void View_SetCurrentDate(int day, int month, int year)
        {
            // updateDate takes the year first, so the arguments are reordered here; the month
            // stays zero-based.
            getViewAsDatePicker().updateDate(year, month, day);
        }
    }
    /**
     * Assigned only after the DatePicker constructor returns, so no override reached from that
     * constructor may use it.
     */
    protected PortableUiDatePickerViewProxy m_portableUiViewProxy = new PortableUiDatePickerViewProxy(this);

    private int m_onSelectedDateChangedInterface;
    /**
     * Last date sent to JavaScript, seeded from the picker in the constructor so the listener can
     * skip callbacks that repeat it.
     */
    public int m_previousYear;
    public int m_previousMonth;
    public int m_previousDay;

    public PortableUiDatePickerView(Context context)
    {
        super(context);
        m_onSelectedDateChangedInterface = getPortableUiViewProxy().createJavaScriptStringObjectInterface("_OnDateSelected");

        m_previousYear = getYear();
        m_previousMonth = getMonth();
        m_previousDay = getDayOfMonth();

        setCalendarViewShown(false);

        // Re-initialises with the current date, so the date is unchanged and only the listener is
        // added.
        init(getYear(), getMonth(), getDayOfMonth(), new OnDateChangedListener()
        {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
            {
                PortableUiDatePickerView datePicker = (PortableUiDatePickerView)view;
                // Forwards only real changes; for month 4 and day 9 the text is {"year":<year>,
                // "month":4, "day":9}, with the month still zero-based.
                if ((datePicker.m_previousYear != year)
                    || (datePicker.m_previousMonth != monthOfYear)
                    || (datePicker.m_previousDay != dayOfMonth))
                {
                    datePicker.m_previousYear = year;
                    datePicker.m_previousMonth = monthOfYear;
                    datePicker.m_previousDay = dayOfMonth;

                    datePicker.getPortableUiViewProxy().getContext().getJavaScriptBooleanObjectValue(m_onSelectedDateChangedInterface, "{" + '"' + "year" + '"' + ":" + year + ", " + '"' + "month" + '"' + ":" + monthOfYear + ", " + '"' + "day" + '"' + ":" + dayOfMonth + "}");
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Both handlers run on every event because each result is stored before they are combined;
        // the event counts as consumed if either claims it.
        boolean consumed = m_portableUiViewProxy.onViewTouchEvent(event);
        boolean handledInBase = super.onTouchEvent(event);
        return consumed || handledInBase;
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

    // Handle any necessary cleanup when the view gets destroyed
    @Override
    public void onJavaScriptViewDestroyed()
    {
        // Releases the handle created in the constructor so the JavaScript side no longer receives
        // date callbacks.
        getPortableUiViewProxy().destroyJavaScriptObjectInterface(m_onSelectedDateChangedInterface);
    }

    @Override
    public void onViewProxyMeasurement(int width, int height)
    {
        setMeasuredDimension(width, height);
    }

    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiDatePickerView(context);
    }
}
