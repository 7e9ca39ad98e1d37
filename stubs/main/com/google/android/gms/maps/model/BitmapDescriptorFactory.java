// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory
{
    private BitmapDescriptorFactory() { }

    /**
     * Any hue is accepted here, while the real factory rejects hues outside 0 to 360.
     */
    public static BitmapDescriptor defaultMarker(float hue)
    {
        return new BitmapDescriptor(hue);
    }
}
