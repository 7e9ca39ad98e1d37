// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps;

public interface OnMapReadyCallback
{
    void onMapReady(GoogleMap map);
}
