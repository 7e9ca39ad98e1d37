/*
 * Shows the wrapper's popup next to an anchor view, in one of two ways. As a pop-down menu it
 * drops directly below the anchor. As a quick action it is centred horizontally on the screen and
 * placed just above the anchor, or below it when the content is taller than the space above. Each
 * show path calls preShow before setting the animation style and position.
 */
package com.obtenix.util.ui;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.obtenix.util.R;

public class AnchoredPopupWindow extends PopupWindowWrapper {
	/**
	 * The anchor supplies both the on-screen position used for placement and the view the window
	 * is shown against.
	 */
	protected final View _anchor;
	
    public AnchoredPopupWindow(final View anchor) {
        super(anchor.getContext());
        _anchor = anchor;
    }
    
    @Override
    protected boolean isFocusable() {
        return true;
    }

    public void showAsPopDownMenu() {
    	showAsPopDownMenu(0, 0);
    }

    private void showAsPopDownMenu(final int xOffset, final int yOffset) {
        preShow();
        _window.setAnimationStyle(R.style.Animations_PopDownMenu);
        _window.showAsDropDown(_anchor, xOffset, yOffset);
    }

    public void showAsQuickAction() {
    	showAsQuickAction(0, 0);
    }

    public void showAsQuickAction(final int xOffset, final int yOffset) {
        preShow();

        _window.setAnimationStyle(R.style.Animations_GrowFromBottom);
        int[] location = new int[2];
        _anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + _anchor.getWidth(), location[1] + _anchor.getHeight());

        // The content is measured before it is shown, because both the centring and the
        // above/below choice need its size.
        _root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootWidth = _root.getMeasuredWidth();
        int rootHeight = _root.getMeasuredHeight();

        int screenWidth = _windowManager.getDefaultDisplay().getWidth();
        // This centres the popup horizontally on the screen, not on the anchor. For example, a
        // 1080 px screen and 400 px content with no offset give x = 340.
        int xPos = ((screenWidth - rootWidth) / 2) + xOffset;
        // The popup's bottom edge meets the anchor's top. For example, an anchor top of 600 and
        // content height 250 give y = 350.
        int yPos = (anchorRect.top - rootHeight) + yOffset;

        // display on bottom
        if (rootHeight > anchorRect.top) {
            // If the content is 700 px tall but the anchor top is at 600, it would run off the top
            // edge. It is moved below the anchor and grows downward instead.
            yPos = anchorRect.bottom + yOffset;
            _window.setAnimationStyle(R.style.Animations_GrowFromTop);
        }

        _window.showAtLocation(_anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
}
