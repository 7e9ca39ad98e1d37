/*
 * Draws a bitmap at its natural size, centred on the canvas and cropped at the edges, with the
 * vertical crop shifted so a top padding is kept clear of the focus area. The factory loads the
 * bitmap through PictureTools and multiplies the focus size by the float returned alongside it,
 * rounding up.
 */
package com.obtenix.util.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.obtenix.util.PictureTools;
import com.obtenix.util.Tuple;

public class FocusedCropDrawable
    extends Drawable
{

    private final Bitmap _bitmap;
    private final int _verticalFocus;
    private final int _topPadding;

    public static FocusedCropDrawable createFocusedOnCenter(Context context, int imageResourceId, int focusWidthPx, int focusHeightPx,
                                                            int topPaddingDp)
    {
        final Tuple<Bitmap, Float> image = PictureTools.loadBackgroundForScreen(context, imageResourceId);

        return new FocusedCropDrawable(image.object(), (int) Math.ceil(image.tag() * focusWidthPx),
                                       (int) Math.ceil(image.tag() * focusHeightPx), topPaddingDp);
    }

    public FocusedCropDrawable(Bitmap bitmap, int focusHorizontal, int focusVertical, int topPadding)
    {
        _bitmap = bitmap;
        _verticalFocus = focusVertical;
        _topPadding = topPadding;
    }

    @Override
    public void draw(Canvas canvas)
    {
        final int canvasWidth = canvas.getWidth();
        final int canvasHeight = canvas.getHeight();

        float offsetX = (_bitmap.getWidth() - canvasWidth) / 2.0f;
        float offsetY = (_bitmap.getHeight() - canvasHeight) / 2.0f;

        final float verticalMargins = (canvasHeight - _verticalFocus) / 2.0f;

        // Example: a bitmap 1000 px high on an 800 px canvas gives offsetY 100; a 600 px focus
        // leaves margins of 100; with top padding 150, offsetY drops by min(100, 50) to 50, so the
        // image is drawn 50 px lower than centred.
        if (_topPadding > verticalMargins)
        {
            // Correct the default vertical crop to make sure content padding is respected.
            offsetY = Math.max(0, offsetY - Math.min(verticalMargins, _topPadding - verticalMargins));
        }

        canvas.drawBitmap(_bitmap, -offsetX, -offsetY, null);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter)
    {
    }

    public void recycle()
    {
        // The drawable must not be drawn after this, since its bitmap is released.
        _bitmap.recycle();
    }

}
