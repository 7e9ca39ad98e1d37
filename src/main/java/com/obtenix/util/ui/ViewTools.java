/*
 * Converts dp to pixels using the display's density. For example, 3 dp at density 1.5 gives 4.5,
 * which Math.round turns into 5.
 */
package com.obtenix.util.ui;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversions for views.
 */
public final class ViewTools
{
    private ViewTools() { }

    /**
     * Density-independent pixels to whole screen pixels, rounded to the nearest.
     */
    public static int convertDipToPixels(Context context, float dp)
    {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
