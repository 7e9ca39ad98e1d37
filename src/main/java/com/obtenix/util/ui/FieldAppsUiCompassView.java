/*
 * Draws a compass rose: the four cardinal and four intercardinal letters plus a tick every 15
 * degrees, all rotated together by the current angle. SetAngle stores the angle and invalidates
 * the view, so the next onDraw recomputes the centre and radius from the view's size and redraws
 * everything. The nested proxy lets the portable UI layer set and read the angle.
 */
package com.obtenix.util.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

import com.obtenix.android.dgn.IPortableUiView;
import com.obtenix.android.dgn.PortableUiViewProxy;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FieldAppsUiCompassView extends View implements IPortableUiView {

    /**
     * The angle is in radians, because drawing converts it with Math.toDegrees. A positive value
     * turns the whole rose clockwise.
     */
    private double m_compassAngle; 
    private float m_textSize = 64f;
    private Paint paint; 
    protected FieldAppsUiCompassViewProxy m_portableUiViewProxy;
    private float m_radius = 0, m_centerX = 0, m_centerY = 0;
 
 
    public FieldAppsUiCompassView(Context context) {
        super(context);
        m_portableUiViewProxy = new FieldAppsUiCompassViewProxy(this);
         paint = getCompassPaint();
    }
 
    public void SetAngle(double angle) {
    	m_compassAngle = angle;
    	this.invalidate();
    }

    public double GetAngle() {
    	return m_compassAngle;
    	
    }

 
    private Paint getCompassPaint() {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(m_textSize);
        Typeface font = Typeface.create("Times New Roman", Typeface.BOLD_ITALIC);
        paint.setTypeface(font);
        paint.setShadowLayer(3, 0.0f, 0.0f, Color.BLACK);
        paint.setAntiAlias(true);

        // shadow layer only works at the moment with software rendering
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
        return paint;
    }
 
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    
        // Integer division happens before the float widening. For example, a 301 by 400 view gives
        // radius 150, centre x 150 and centre y 200.
        m_radius = Math.min(getWidth(), getHeight()) / 2;
        m_centerX = getWidth() / 2;
        m_centerY = getHeight() / 2;
 
        paint.setTextSize(m_textSize);
        // Label angles run counter-clockwise from east. Rotating by 90 minus the angle puts 90 (N)
        // at the top and 0 (E) on the right.
        drawLabelAtAngle("E", 0f, canvas, paint);
        drawLabelAtAngle("N", 90f, canvas, paint);
        drawLabelAtAngle("W", 180f, canvas, paint);
        drawLabelAtAngle("S", 270f, canvas, paint);
        // The intercardinal labels are drawn 12 px smaller than the cardinal ones, which gives 52
        // at the default size.
        paint.setTextSize(m_textSize - 12f);
        drawLabelAtAngle("NE", 45f, canvas, paint);
        drawLabelAtAngle("NW", 135f, canvas, paint);
        drawLabelAtAngle("SW", 225f, canvas, paint);
        drawLabelAtAngle("SE", 315f, canvas, paint);
        
        // This draws 24 ticks at 0, 15, and so on up to 345 degrees.
        for (int i = 0; i < 360; i = i + 15) {
        	drawTickAtAngle(i, canvas, paint);
        }
    }
    
    private void drawTickAtAngle(float angle, Canvas c, Paint p) {
    	c.save();
        c.rotate((float) (90f - angle + Math.toDegrees(m_compassAngle)), m_centerX, m_centerY);
        // Ticks are placed from the canvas origin shifted down by the radius plus the text size.
        // The bar is a raw 32 by 4 pixel rectangle at (85, −65) from that point, and none of these
        // values scale with density.
        c.translate(0f, m_radius + (m_textSize));
        
        float left = 85f, top = -65f, width = 32f, height = 4f;
        c.drawRect(left, top, left + width, top + height, p);
        c.restore();
    }
    
    private void drawLabelAtAngle(String label, float angle, Canvas c, Paint p) {
    	Rect bounds = new Rect();
        p.getTextBounds(label, 0, label.length(), bounds);
        
        c.save();
        c.rotate((float) (90f - angle + Math.toDegrees(m_compassAngle)), m_centerX, m_centerY);
        // This centres the label horizontally and puts its baseline above the centre by the radius
        // minus the text size. For example, radius 150 with size 64 gives 86 px.
        c.translate(-(bounds.width() / 2), -(m_radius) + (m_textSize));
        c.drawText(label, m_centerX, m_centerY, p);
        c.restore();
    }
    
    @Override
    public PortableUiViewProxy getPortableUiViewProxy() {
        return m_portableUiViewProxy;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Nothing needs releasing here, since this view holds no player or listener.
     */
    @Override
    public void onJavaScriptViewDestroyed() {
    }
    
	@Override
	public void onViewProxyMeasurement(int measuredWidth, int measuredHeight) {
	}

	public static IPortableUiView createPortableUiView(Context context) {
		return new FieldAppsUiCompassView(context);
	}

    public static class FieldAppsUiCompassViewProxy extends PortableUiViewProxy {
        public FieldAppsUiCompassViewProxy(IPortableUiView view) {
            super(view);
        }

        public FieldAppsUiCompassView getViewAsFieldAppsUiCompassView() {
            return (FieldAppsUiCompassView) getView();
        }

        /**
         * The value passed through the proxy must be in radians, because it is stored as the
         * view's angle unchanged.
         */
        public void View_CompassSetCompassAngle(double compassAngle) {
        	getViewAsFieldAppsUiCompassView().SetAngle(compassAngle);
        }

        public double View_CompassGetCompassAngle() {
        	return getViewAsFieldAppsUiCompassView().GetAngle();
        }
        
    }

 
}
