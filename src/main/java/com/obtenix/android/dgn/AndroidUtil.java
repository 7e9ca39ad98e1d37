/*
 * Static helpers that write verbose log lines through MobileDgn.logV describing Android input
 * events. They cover source flags, touch actions with coordinates and edge flags, and the two
 * events plus velocities or distances passed to fling and scroll handlers. No method returns a
 * value or keeps state; each only reads the events it is given.
 */
package com.obtenix.android.dgn;

import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;

final class AndroidUtil
{
    public static void logInputEventSource(InputEvent event)
        {
        // The source is a bit mask, and each test is independent. A source with both the keyboard
        // and D-pad bits set logs two lines.
        int eventSource = event.getSource();
        if ((eventSource & InputDevice.SOURCE_DPAD) != 0)
            MobileDgn.logV(" event.getSource() & SOURCE_DPAD");
        if ((eventSource & InputDevice.SOURCE_KEYBOARD) != 0)
            MobileDgn.logV(" event.getSource() & SOURCE_KEYBOARD");
        if ((eventSource & InputDevice.SOURCE_MOUSE) != 0)
            MobileDgn.logV(" event.getSource() & SOURCE_MOUSE");
        if ((eventSource & InputDevice.SOURCE_TOUCHPAD) != 0)
            MobileDgn.logV(" event.getSource() & SOURCE_TOUCHPAD");
        if ((eventSource & InputDevice.SOURCE_TOUCHSCREEN) != 0)
            MobileDgn.logV(" event.getSource() & SOURCE_TOUCHSCREEN");
        if ((eventSource & InputDevice.SOURCE_TRACKBALL) != 0)
            MobileDgn.logV(" event.getSource() & SOURCE_TRACKBALL");
        }

    public static void logMotionEvent(MotionEvent event)
        {
        // Relies entirely on MotionEvent.toString for the content.
        MobileDgn.logV("TOUCH_EVENT MotionEvent = " + event.toString());
        }

    public static void logMotionEventAction(MotionEvent event)
        {
        MobileDgn.logV("TOUCH_EVENT MotionEvent = " + event.toString());
        
        float x, y;

        // ACTION_MASK strips the pointer-index bits. A second finger going down therefore matches
        // ACTION_POINTER_DOWN instead of falling to default.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // getX and getY without an index read the first pointer only.
            x = event.getX();
            y = event.getY();
            MobileDgn.logV(" event.getAction() = ACTION_DOWN: x=" + x + ", y=" + y);
            // Edge flags are inspected only for ACTION_DOWN; several bits can be set, so several
            // edge lines may appear.
            int edgeFlags = event.getEdgeFlags();
            if ((edgeFlags & MotionEvent.EDGE_LEFT) != 0)
                MobileDgn.logV(" EDGE_LEFT");
            if ((edgeFlags & MotionEvent.EDGE_TOP) != 0)
                MobileDgn.logV(" EDGE_TOP");
            if ((edgeFlags & MotionEvent.EDGE_RIGHT) != 0)
                MobileDgn.logV(" EDGE_RIGHT");
            if ((edgeFlags & MotionEvent.EDGE_BOTTOM) != 0)
                MobileDgn.logV(" EDGE_BOTTOM");
            break;
        case MotionEvent.ACTION_UP:
            x = event.getX();
            y = event.getY();
            MobileDgn.logV(" event.getAction() = ACTION_UP: x=" + x + ", y=" + y);
            break;
        case MotionEvent.ACTION_MOVE:
            x = event.getX();
            y = event.getY();
            MobileDgn.logV(" event.getAction() = ACTION_MOVE: x=" + x + ", y=" + y);
            break;
        // Cancel, outside and pointer actions log just their name, with no coordinates.
        case MotionEvent.ACTION_CANCEL:
            MobileDgn.logV(" event.getAction() = ACTION_CANCEL");
            break;
        case MotionEvent.ACTION_OUTSIDE:
            MobileDgn.logV(" event.getAction() = ACTION_OUTSIDE");
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            MobileDgn.logV(" event.getAction() = ACTION_POINTER_DOWN");
            break;
        case MotionEvent.ACTION_POINTER_UP:
            MobileDgn.logV(" event.getAction() = ACTION_POINTER_UP");
            break;
        // Any other masked action, such as a hover or scroll action, ends up here.
        default:
            MobileDgn.logV(" event.getAction() = ???");
            break;
        }

        }

    public static void logMotionEventXY (MotionEvent event)
        {
        MobileDgn.logV("  x=" + event.getX());
        MobileDgn.logV("  y=" + event.getY());
        }

    /**
     * Both events are read for their first-pointer coordinates; the velocities are logged exactly
     * as passed in.
     */
    public static void logOnFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY)
        {
        float x1, y1, x2, y2;
        x1 = event1.getX();
        y1 = event1.getY();
        x2 = event2.getX();
        y2 = event2.getY();

        MobileDgn.logV("  x1=" + x1);
        MobileDgn.logV("  y1=" + y1);
        MobileDgn.logV("  x2=" + x2);
        MobileDgn.logV("  y2=" + y2);
        MobileDgn.logV("  velocityX=" + velocityX);
        MobileDgn.logV("  velocityY=" + velocityY);
        }

    public static void logOnScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY)
        {
        float x1, y1, x2, y2;
        x1 = event1.getX();
        y1 = event1.getY();
        x2 = event2.getX();
        y2 = event2.getY();

        // Unlike logOnFling, each line carries a logOnScroll prefix so the two can be told apart
        // in the log.
        MobileDgn.logV("logOnScroll:  x1=" + x1);
        MobileDgn.logV("logOnScroll:  y1=" + y1);
        MobileDgn.logV("logOnScroll:  x2=" + x2);
        MobileDgn.logV("logOnScroll:  y2=" + y2);
        MobileDgn.logV("logOnScroll:  distanceX=" + distanceX);
        MobileDgn.logV("logOnScroll:  distanceY=" + distanceY);
        }
}
