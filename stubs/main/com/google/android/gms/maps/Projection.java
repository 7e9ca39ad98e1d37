// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A Web Mercator projection of the camera onto a view of the given size: the world is
 * 256 * 2^zoom pixels wide, and the camera target sits in the middle of the view.
 */
public final class Projection
{
    private final LatLng m_target;
    private final double m_worldSize;
    private final int m_width;
    private final int m_height;

    Projection(LatLng target, float zoom, int width, int height)
    {
        m_target = target;
        // One tile is 256 raw pixels at zoom 0 here, while the real map uses 256
        // density-independent pixels, so screen positions differ on screens whose density is not
        // 1.
        m_worldSize = 256 * Math.pow(2, zoom);
        m_width = width;
        m_height = height;
    }

    static double mercatorX(double longitude)
    {
        return (longitude + 180) / 360;
    }

    static double mercatorY(double latitude)
    {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public Point toScreenLocation(LatLng location)
    {
        double x = (mercatorX(location.longitude) - mercatorX(m_target.longitude)) * m_worldSize + m_width / 2.0;
        double y = (mercatorY(location.latitude) - mercatorY(m_target.latitude)) * m_worldSize + m_height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point)
    {
        double mx = mercatorX(m_target.longitude) + (point.x - m_width / 2.0) / m_worldSize;
        double my = mercatorY(m_target.latitude) + (point.y - m_height / 2.0) / m_worldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(latitude, mx * 360 - 180);
    }

    public VisibleRegion getVisibleRegion()
    {
        LatLng southwest = fromScreenLocation(new Point(0, m_height));
        LatLng northeast = fromScreenLocation(new Point(m_width, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
