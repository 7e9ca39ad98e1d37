/*
 * Wraps an Android TextView for the portable UI layer and adds rich-text support. A
 * PortableUiTextViewProxy created in the constructor receives touch, draw and layout work, while
 * its View_ methods set size, font, line breaking, padding and formatted text on the view.
 * Formatted text is a JSON template of index ranges, each carrying style, color or background
 * transforms, which processJson turns into spans over the plain string. The proxy keeps a
 * requested size and an adjusted size, so an adjusted size can override the requested one and
 * later restore it.
 */
package com.obtenix.android.dgn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PortableUiView extended from Android TextView.
 */
public class PortableUiTextView extends TextView implements IPortableUiView
{
    protected PortableUiTextViewProxy m_portableUiViewProxy;

    public PortableUiTextView(Context context)
    {
        super(context);
        m_portableUiViewProxy = new PortableUiTextViewProxy(this);
        // Starts from the typeface JavaScriptUi maps for weight 0 and style 0, and the truncation
        // it maps for line break mode 4. The proxy setters use the same mappings later.
        setTypeface(JavaScriptUi.getTypefaceForFontWeightAndStyle(getContext(), 0, 0));
        setEllipsize(JavaScriptUi.getTruncateForLineBreakMode(4));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean handled = m_portableUiViewProxy.onViewTouchEvent(event);
        // The base class only sees events the proxy handled
        if (handled)
            handled = super.onTouchEvent(event) || handled;
        return handled;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        m_portableUiViewProxy.onDrawView(canvas);
        super.onDraw(canvas);
    }

    /**
     * Expects {"indices":[{"startpos":s,"endpos":e,"transforms":[{"type":t,"value":v}]}]}, and
     * ranges are end-exclusive. For example, text "Hello world" with startpos 0, endpos 5 and a
     * "bold" transform makes only "Hello" bold. Types other than the four handled ones are
     * skipped. A missing key throws JSONException, an unparseable color throws
     * IllegalArgumentException, and a range outside the text throws IndexOutOfBoundsException.
     */
    private static SpannableString processJson(String text, JSONObject jo) throws JSONException
    {
        SpannableString ssb = new SpannableString(text);
        JSONArray arr = jo.optJSONArray("indices");
        // A template with no indices array gets no spans.
        int len = arr != null ? arr.length() : 0;
        for (int i = 0; i < len; i++)
        {
            JSONObject obj = arr.getJSONObject(i);
            int start = obj.getInt("startpos");
            int end = obj.getInt("endpos");
            JSONArray transforms = obj.getJSONArray("transforms");
            int transformCount = transforms.length();
            for (int j = 0; j < transformCount; j++)
            {
                JSONObject transform = transforms.getJSONObject(j);
                String type = transform.getString("type");
                if (type.equals("bold"))
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
                else if (type.equals("italic"))
                    ssb.setSpan(new StyleSpan(Typeface.ITALIC), start, end, 0);
                else if (type.equals("color"))
                {
                    String color = transform.getString("value");
                    // The value must be a string Color.parseColor accepts, such as "#RRGGBB" or a
                    // color name.
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor(color)), start, end, 0);
                }
                else if (type.equals("bgcolor"))
                {
                    String color = transform.getString("value");
                    ssb.setSpan(new BackgroundColorSpan(Color.parseColor(color)), start, end, 0);
                }
            }
        }
        return ssb;
    }

    private static SpannableString makeSpannableString(String text, String json) throws JSONException
    {
        JSONObject jo = new JSONObject(json);
        return processJson(text, jo);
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

    public static IPortableUiView createPortableUiView(Context context)
    {
        return new PortableUiTextView(context);
    }

    static class PortableUiTextViewProxy extends PortableUiViewProxy
    {
        /**
         * Both start at -1, meaning unset. m_prevFontSize holds the last requested size and
         * m_adjustedSize holds the override that View_SetAdjustedTextSize applies.
         */
        protected float m_prevFontSize = -1.0f;
        protected float m_adjustedSize = -1.0f;

        public PortableUiTextViewProxy(IPortableUiView view)
        {
            super(view);
        }

        @Override
        public TextView getViewAsTextView()
        {
            return (TextView) getView();
        }

        @Override
        protected void onLayoutComplete()
        {
            useCustomMeasureSpecs();
            measureView();
        }

        /**
         * ****************************************************************************************************************************
         * The following JavaScript methods should be available for View
         * ***************************************************************************************************************************
         */
        public void View_SetTextSize(float textSize)
        {
            // The request is applied only while the adjusted size is negative, as it is initially
            // at -1. Otherwise it is only stored, so View_SetAdjustedTextSize can restore it
            // later.
            if (m_adjustedSize < 0)
                getViewAsTextView().setTextSize(textSize);
            m_prevFontSize = textSize;
        }

        public void View_SetAdjustedTextSize(float adjustedTextSize)
        {
            m_adjustedSize = adjustedTextSize;
            // A positive adjusted size wins, while zero or a negative value restores the last
            // requested size if one was set. Example: View_SetTextSize(14) then
            // View_SetAdjustedTextSize(10) shows 10, and a following View_SetAdjustedTextSize(-1)
            // shows 14 again.
            if (m_adjustedSize > 0)
                getViewAsTextView().setTextSize(m_adjustedSize);
            else
            if (m_prevFontSize > 0)
                getViewAsTextView().setTextSize(m_prevFontSize);
        }
        
        public void View_SetFontWeightAndStyle(int fontWeight, int fontStyle)
        {
            getViewAsTextView().setTypeface(JavaScriptUi.getTypefaceForFontWeightAndStyle(getView().getContext(), fontWeight, fontStyle));
        }

        public void View_SetTextLineBreakMode(int lineBreakMode)
        {
            getViewAsTextView().setEllipsize(JavaScriptUi.getTruncateForLineBreakMode(lineBreakMode));
        }

        public void View_SetFormattedText(String text, String richTextTemplate)
        {
            SpannableString result;
            try
            {
                result = makeSpannableString(text, richTextTemplate);
            }
            catch (JSONException e)
            {
                // The JSON failure is rethrown unchecked, so it propagates to the caller as a
                // RuntimeException. setText is never reached, and the previous text stays.
                throw new RuntimeException(e);
            }
            getViewAsTextView().setText(result);
        }

        public void View_SetRichText(String richTextTemplate)
        {
            // The given string becomes the displayed text and the template has an empty indices
            // list, so no spans are added.
            View_SetFormattedText(richTextTemplate, "{ \"indices\": [] }");
        }

        public float View_MeasureText(String textToMeasure, float fontSize)
        {
            TextView thisView = getViewAsTextView();
            // The view's own size, read in pixels, is set again in pixels before returning.
            float prevSize = thisView.getTextSize();
            // The requested size is set in pixels only to measure with this paint.
            thisView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            Paint paint = thisView.getPaint();
            // Gives the width in pixels of the text drawn with the view's current typeface at
            // fontSize pixels.
            float result = paint.measureText(textToMeasure);
            thisView.setTextSize(TypedValue.COMPLEX_UNIT_PX, prevSize);
            return result;
        }

        public void View_SetTextPadding(double left, double top, double right, double bottom)
        {
            TextView textView = getViewAsTextView();
            // Each side is converted separately by getDensityAdjustedDimension and passed in
            // setPadding's left, top, right, bottom order.
            textView.setPadding(getDensityAdjustedDimension(left), getDensityAdjustedDimension(top), getDensityAdjustedDimension(right), getDensityAdjustedDimension(bottom));
        }
    }
}
