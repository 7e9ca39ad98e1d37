// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions
{
    final List<LatLng> m_points = new ArrayList<LatLng>();
    /**
     * An unset color and width stay 0 here, while the real defaults are opaque black and 10
     * pixels.
     */
    int m_color;
    float m_width;

    public PolylineOptions addAll(Iterable<LatLng> points) { for (LatLng p : points) m_points.add(p); return this; }
    public PolylineOptions color(int color) { m_color = color; return this; }
    public PolylineOptions width(float width) { m_width = width; return this; }
}
