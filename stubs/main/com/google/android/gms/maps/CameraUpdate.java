// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Either a target with a zoom, or bounds to fit with a padding in pixels. */
public final class CameraUpdate
{
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding)
    {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
