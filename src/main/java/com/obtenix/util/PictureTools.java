/*
 * Decodes a drawable resource scaled for the screen's density and also reports how far the decoder
 * scaled it. Callers can then map sizes measured on the source image onto the bitmap.
 */
package com.obtenix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap loading for the screen at hand.
 */
public final class PictureTools
{
    private PictureTools() { }

    /**
     * Decodes the resource for this screen's density. The tag is the scale from the resource's
     * pixels to the bitmap's, which callers apply to sizes given in the resource's pixels.
     */
    public static Tuple<Bitmap, Float> loadBackgroundForScreen(Context context, int resourceId)
    {
        // This first pass reads only the bounds, with scaling off, so outWidth is the resource's
        // own pixel width. If inScaled were left on, that width would already be density-scaled
        // and the ratio below would always be 1.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        bounds.inScaled = false;
        BitmapFactory.decodeResource(context.getResources(), resourceId, bounds);

        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
        // For example, a resource 100 pixels wide that decodes to 200 gives a scale of 2. A failed
        // decode or missing bounds falls back to 1.
        float scale = (bitmap == null || bounds.outWidth <= 0) ? 1f : (float) bitmap.getWidth() / bounds.outWidth;
        return new Tuple<Bitmap, Float>(bitmap, scale);
    }
}
