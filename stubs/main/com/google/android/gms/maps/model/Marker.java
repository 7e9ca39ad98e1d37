// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker
{
    private final GoogleMap m_map;
    private LatLng m_position;
    private BitmapDescriptor m_icon;
    private final String m_title;

    public Marker(GoogleMap map, MarkerOptions options)
    {
        m_map = map;
        m_position = options.m_position;
        m_icon = options.m_icon;
        m_title = options.m_title;
    }

    public LatLng getPosition() { return m_position; }
    /**
     * Only stores the position; in the Maps library this also moves the drawn marker.
     */
    public void setPosition(LatLng position) { m_position = position; }
    public BitmapDescriptor getIcon() { return m_icon; }
    public void setIcon(BitmapDescriptor icon) { m_icon = icon; }
    public String getTitle() { return m_title; }
    public void remove() { m_map.remove(this); }
}
