/*
 * A ViewGroup that inflates one layout resource into itself, stacks every visible child at its
 * top-left corner and reports the largest height it has ever been measured with. Children whose
 * layout params set ignoreKeyboard are measured against that remembered height rather than the
 * current one, so they keep their size when the window shrinks, for example when a keyboard opens.
 * The remembered height only grows, never shrinks.
 */
package com.obtenix.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtenix.util.R;

/**
 * A layout that keeps its total height at the largest height it has been measured with, so children can
 * ignore the height lost to the keyboard.
 */
public class KeyboardAwareLayout
    extends ViewGroup
{

    /**
     * Largest height seen so far; measureChild reads it, so onMeasure must update it before
     * measuring the children.
     */
    int _availableHeight;

    @Deprecated
    public KeyboardAwareLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // Only the layout-resource constructor can be used; these throw, so the class cannot be
        // inflated straight from XML.
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public KeyboardAwareLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        throw new UnsupportedOperationException();
    }

    @Deprecated
    public KeyboardAwareLayout(Context context)
    {
        super(context);
        throw new UnsupportedOperationException();
    }

    /**
     * @param context Context
     * @param layout The xml layout with the content.
     */
    public KeyboardAwareLayout(Context context, int layout)
    {
        super(context);
        _availableHeight = 0;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(layout, this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightSize > _availableHeight)
        {
            // keep the largest height seen so far
            _availableHeight = heightSize;
        }

        // Example: measured at 1200 px and then at 700 px with a keyboard open, ignoring children
        // still get 1200 with the parent's mode, the others get 700, and this layout reports 1200.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(widthSize, _availableHeight);
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec)
    {
        int childHeightMeasureSpec = parentHeightMeasureSpec;
        final ViewGroup.LayoutParams lp = child.getLayoutParams();

        // Params of another type, and params without the flag, keep the parent's height spec.
        if (checkLayoutParams(lp))
        {
            LayoutParams params = (LayoutParams) lp;

            if (params.ignoreKeyboard)
            {
                childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(_availableHeight,
                                                                     MeasureSpec.getMode(parentHeightMeasureSpec));
            }
        }

        super.measureChild(child, parentWidthMeasureSpec, childHeightMeasureSpec);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE)
            {
                // All children share the origin, so they overlap in child order.
                final int childLeft = 0;
                final int childTop = 0;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop
                    + child.getMeasuredHeight());
            }
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return new LayoutParams(p);
    }

    @Override
    public boolean shouldDelayChildPressedState()
    {
        return false;
    }

    public static class LayoutParams
        extends ViewGroup.LayoutParams
    {

        public boolean ignoreKeyboard;

        public LayoutParams(int width, int height, boolean ignoreKeyboard)
        {
            super(width, height);
            this.ignoreKeyboard = ignoreKeyboard;
        }

        public LayoutParams(Context c, AttributeSet attrs)
        {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.KeyboardAwareLayout);
            // Defaults to true when the attribute is absent, as the default params do.
            ignoreKeyboard = a.getBoolean(R.styleable.KeyboardAwareLayout_ignoreKeyboard, true);
            a.recycle();
        }

        /**
         * Params converted from a plain ViewGroup.LayoutParams leave ignoreKeyboard false.
         */
        public LayoutParams(ViewGroup.LayoutParams source)
        {
            super(source);
        }
    }

}
