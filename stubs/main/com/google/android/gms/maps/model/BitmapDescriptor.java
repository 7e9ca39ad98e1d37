// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps.model;

/** A marker icon: the default marker in a hue from 0 to 360. */
public final class BitmapDescriptor
{
    public final float hue;

    BitmapDescriptor(float hue)
    {
        this.hue = hue;
    }
}
