// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions
{
    final List<LatLng> m_points = new ArrayList<LatLng>();
    /**
     * An unset stroke color and width stay 0 here, while the real defaults are opaque black and 10
     * pixels.
     */
    int m_fillColor;
    int m_strokeColor;
    float m_strokeWidth;

    public PolygonOptions addAll(Iterable<LatLng> points) { for (LatLng p : points) m_points.add(p); return this; }
    public PolygonOptions fillColor(int color) { m_fillColor = color; return this; }
    public PolygonOptions strokeColor(int color) { m_strokeColor = color; return this; }
    public PolygonOptions strokeWidth(float width) { m_strokeWidth = width; return this; }
}
