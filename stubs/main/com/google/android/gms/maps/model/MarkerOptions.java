// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps.model;

public final class MarkerOptions
{
    LatLng m_position;
    BitmapDescriptor m_icon;
    String m_title;

    public MarkerOptions position(LatLng position) { m_position = position; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { m_icon = icon; return this; }
    public MarkerOptions title(String title) { m_title = title; return this; }
}
