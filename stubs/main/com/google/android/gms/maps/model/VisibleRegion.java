// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps.model;

public final class VisibleRegion
{
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds)
    {
        this.latLngBounds = latLngBounds;
    }
}
