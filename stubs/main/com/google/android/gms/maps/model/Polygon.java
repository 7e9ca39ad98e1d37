// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polygon
{
    private final GoogleMap m_map;
    private final PolygonOptions m_options;

    public Polygon(GoogleMap map, PolygonOptions options)
    {
        m_map = map;
        m_options = options;
    }

    public List<LatLng> getPoints() { return m_options.m_points; }
    public int getFillColor() { return m_options.m_fillColor; }
    public void setFillColor(int color) { m_options.m_fillColor = color; }
    public void remove() { m_map.remove(this); }
}
