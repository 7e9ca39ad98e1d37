/*
 * Shakes a view sideways by animating a horizontal offset through +14 dp, 0, −14 dp and back to 0.
 * A ValueAnimator produces the offsets, and its update listener applies each one to the view. On
 * API levels above FROYO the offset is set as translationX. On older levels each offset is applied
 * as a zero-length TranslateAnimation that is kept after it ends.
 */
package com.obtenix.util.animation;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.obtenix.util.ui.ViewTools;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ViewShaker {
	
	/**
	 * These values are passed straight to setRepeatCount, so the number of 120 ms cycles is one
	 * more than the value. SHORT gives 2 cycles (240 ms) and LONG gives 4 (480 ms). Any other int
	 * is accepted unchanged.
	 */
	public static final int SHAKE_DURATION_SHORT = 1;
	public static final int SHAKE_DURATION_MEDIUM = 2;
	public static final int SHAKE_DURATION_LONG = 3;
	
    private ViewShaker() {
    }

    public static void shake(final View view) {
    	shake(view, SHAKE_DURATION_SHORT);
    }

    public static void shake(final View view, final int durationFactor) {    	
    	float xTranslation = ViewTools.convertDipToPixels(view.getContext(), 14);

        // The offsets are in pixels, converted from 14 dp. One cycle goes right, back to rest,
        // left, and back to rest, so the view ends where it started.
        ValueAnimator animator = ValueAnimator.ofFloat(xTranslation, 0, -xTranslation, 0);
        animator.setDuration(120);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setRepeatCount(durationFactor);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float translation = (Float) animation.getAnimatedValue();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    // Newer devices respond to just this...
                    view.setTranslationX(translation);
                } else {
                    // Older devices (2.2 and below)
                    final TranslateAnimation anim = new TranslateAnimation(translation, translation, 0, 0);
                    // Fill-after holds the view at this offset once the zero-length animation
                    // ends. Each update then starts a new one on the view.
                    anim.setFillAfter(true);
                    anim.setDuration(0);
                    view.startAnimation(anim);
                }
            }
        });
        animator.start();
	}	
}
