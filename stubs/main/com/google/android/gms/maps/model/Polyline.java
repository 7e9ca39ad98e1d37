// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polyline
{
    private final GoogleMap m_map;
    private final PolylineOptions m_options;

    public Polyline(GoogleMap map, PolylineOptions options)
    {
        m_map = map;
        m_options = options;
    }

    public List<LatLng> getPoints() { return m_options.m_points; }
    public int getColor() { return m_options.m_color; }
    public void remove() { m_map.remove(this); }
}
