/*
 * Wraps a PopupWindow with hooks for subclasses and two ways to show it: as a drop-down at a fixed
 * location, or as a tooltip beside a point, with the tooltip's corner picked so it fits inside the
 * parent. setContentView must be called before showing, since preShow rejects a missing root.
 * preShow then reapplies the background, size, focus and touch settings on every show, and touches
 * outside the popup close it.
 */
package com.obtenix.util.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.obtenix.util.R;

public class PopupWindowWrapper
{

    protected final Context _context;
    protected final PopupWindow _window;
    protected final WindowManager _windowManager;

    protected View _root;
    protected Drawable _background = null;

    /*
     * Tooltip positions, with x growing to the right and y growing downward
     */
    public static final int TOOLTIP_TOPLEFT = 0, TOOLTIP_TOPRIGHT = 1, TOOLTIP_BOTTOMLEFT = 2, TOOLTIP_BOTTOMRIGHT = 3;

    /**
     * Indexed by the TOOLTIP_ constants, the same index showAsTooltip uses for the background
     * array.
     */
    protected final int[] _tooltipStyles = {R.style.Animations_TooltipTopLeft, R.style.Animations_TooltipTopRight,
            R.style.Animations_TooltipBottomLeft, R.style.Animations_TooltipBottomRight};

    /**
     * Constructor.
     *
     */
    public PopupWindowWrapper(Context context)
    {
        _context = context;
        _window = new PopupWindow(_context);

        // dismiss when touched outside
        _window.setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Outside touches reach this listener because preShow makes the window
                // outside-touchable.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    // As any dismissal, this runs the onDismiss hook.
                    dismiss();

                    return true;
                }

                return false;
            }
        });

        _windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);

        // Runs from the constructor, so a subclass's own field initializers have not run yet when
        // onCreate is called.
        onCreate();
    }

    protected void onCreate()
    {
    }

    protected void onShow()
    {
    }

    protected void onDismiss()
    {
    }

    protected boolean isFocusable()
    {
        // Subclasses return true to let the popup take focus; preShow applies the value each time
        // the popup is shown.
        return false;
    }

    protected void preShow()
    {
        if (_root == null)
        {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        onShow();

        if (_background == null)
        {
            // When no background has been set, the empty drawable is used, so the window always
            // has one.
            _window.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.empty));
        }
        else
        {
            _window.setBackgroundDrawable(_background);
        }

        _window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        _window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        _window.setTouchable(true);
        _window.setFocusable(isFocusable());
        _window.setOutsideTouchable(true);
        _window.setContentView(_root);
    }

    public void setBackgroundDrawable(Drawable background)
    {
        _background = background;
    }

    public void setContentView(View root)
    {
        _root = root;
        _window.setContentView(root);
    }

    public void setContentView(int layoutResID)
    {
        LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setContentView(inflater.inflate(layoutResID, null));
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener)
    {
        _window.setOnDismissListener(listener);
    }

    public void showAsPopDownMenu(View parent, int xOffset, int yOffset)
    {
        preShow();

        _window.setAnimationStyle(R.style.Animations_PopDownMenu);
        _window.showAtLocation(parent, Gravity.NO_GRAVITY, xOffset, yOffset);
    }

    /*
     * Tooltip Methods
     */

    public void showAsTooltip(View parent, int xCenter, int yCenter, int[] constraint, int[] positions,
                              int preferredPosition)
    {
        // set contents and view
        preShow();
        // The preferred background is set before measuring so the measured size includes it; it is
        // replaced once the corner is chosen.
        _root.setBackgroundResource(positions[preferredPosition]);

        // prepare layout
        _root.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int rootWidth = _root.getMeasuredWidth();
        int rootHeight = _root.getMeasuredHeight();

        // define position
        int position = 0;
        // The fit checks use parent-local coordinates, with constraint holding the top, right,
        // bottom and left margins at indexes 0 to 3.
        boolean rightFit = xCenter + rootWidth <= parent.getWidth() - constraint[1];
        boolean leftFit = xCenter - rootWidth >= constraint[3];
        boolean bottomFit = yCenter + rootHeight <= parent.getHeight() - constraint[2];
        boolean topFit = yCenter - rootHeight >= constraint[0];

        // choose horizontal position
        int xGravity = Gravity.NO_GRAVITY;
        // Example: parent width 1000, left and right margins 20, xCenter 900, rootWidth 150:
        // rightFit is 1050 <= 980, false, and leftFit is 750 >= 20, true, so the popup goes left
        // of the point with its right edge on it. When both or neither side fits, an even
        // preferred position means the left side.
        if (leftFit == rightFit)
        {
            // if both fit or none, use the preferred position
            if (preferredPosition % 2 == 0)
            {
                xGravity = Gravity.RIGHT;
            }
            else
            {
                xGravity = Gravity.LEFT;
                position += 1;
            }
        }
        else if (leftFit)
        {
            xGravity = Gravity.RIGHT;
        }
        else
        {
            xGravity = Gravity.LEFT;
            position += 1;
        }

        // choose vertical position
        int yGravity = Gravity.NO_GRAVITY;
        // When both or neither side fits, preferred positions 0 and 1 mean above the point; BOTTOM
        // gravity puts the popup's bottom edge on the point.
        if (topFit == bottomFit)
        {
            // if both fit or none, use the preferred position
            if (preferredPosition < 2)
            {
                yGravity = Gravity.BOTTOM;
            }
            else
            {
                yGravity = Gravity.TOP;
                position += 2;
            }
        }
        else if (topFit)
        {
            yGravity = Gravity.BOTTOM;
        }
        else
        {
            yGravity = Gravity.TOP;
            position += 2;
        }

        // Only now is the point moved to screen coordinates, which showAtLocation with TOP | LEFT
        // expects for the popup's top-left corner.
        int[] coords = {0, 0};
        parent.getLocationOnScreen(coords);
        xCenter = xCenter + coords[0];
        yCenter = yCenter + coords[1];

        // compute x and y coordinate
        int x = xCenter; // gravity left
        int y = yCenter; // gravity top

        if (xGravity == Gravity.RIGHT)
        {
            x -= rootWidth;
        }

        if (yGravity == Gravity.BOTTOM)
        {
            y -= rootHeight;
        }

        // position runs from 0 to 3, adding 1 for the right side and 2 for below, matching the
        // TOOLTIP_ constants.
        _root.setBackgroundResource(positions[position]);
        _window.setAnimationStyle(_tooltipStyles[position]);
        _window.showAtLocation(parent, Gravity.TOP | Gravity.LEFT, x, y);
    }

    public void dismiss()
    {
        _window.dismiss();

        onDismiss();
    }

}
