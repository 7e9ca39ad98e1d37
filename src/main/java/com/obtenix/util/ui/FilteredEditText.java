/*
 * An EditText for whole numbers that strips leading zeros as the user types and clamps the value
 * to a range. The maximum is checked on every edit, but the minimum only when focus is lost, so
 * values below the minimum can be typed on the way to a valid one. Text that does not parse as an
 * int counts as Integer.MIN_VALUE, so it never exceeds the maximum and is replaced by the minimum
 * on focus loss unless no minimum is set.
 */
package com.obtenix.util.ui;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class FilteredEditText
    extends EditText
{

    private int _minValue = Integer.MIN_VALUE;

    private int _maxValue = Integer.MAX_VALUE;

    public FilteredEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.addTextChangedListener(_textWatcher);
    }

    private final TextWatcher _textWatcher = new TextWatcher()
    {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String oldText = s.toString();
            // At least one digit must follow the zeros, so "007" becomes "7", "000" becomes "0"
            // and "0" is left alone.
            String newText = oldText.replaceFirst("^0+(\\d+)$", "$1");

            if (!newText.equals(s.toString()))
            {
                int cursorPos = getSelectionEnd();
                // setText runs this watcher again; that pass finds no leading zeros and goes on to
                // the maximum check.
                setText(newText);

                // Moves the cursor back by the number of zeros removed: cursor 3 in "007" becomes
                // 1 in "7".
                int newPos = cursorPos - (oldText.length() - newText.length());
                setSelection(newPos > 0 ? newPos : 0);
            }
            else
            {
                validateMaxValue();
            }
        }
    };

    public void setMinValue(int value)
    {
        _minValue = value;
    }

    public void setMaxValue(int value)
    {
        _maxValue = value;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (!focused)
        {
            validateMinValue();
        }
    }

    public void validateMinValue()
    {
        if (getIntValue() < _minValue)
        {
            setText(Integer.toString(_minValue));
        }
    }

    public void validateMaxValue()
    {
        if (getIntValue() > _maxValue)
        {
            setText(Integer.toString(_maxValue));
            // Selecting the clamped text lets the next keystroke replace it.
            selectAll();
        }
    }

    private int getIntValue()
    {
        int integerValue = Integer.MIN_VALUE;
        try
        {
            integerValue = Integer.parseInt(getText().toString());
        }
        catch (NumberFormatException e)
        {
            // Not an int value, ignore it
        }
        return integerValue;
    }

}
