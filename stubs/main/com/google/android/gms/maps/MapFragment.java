// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a plain view in place of map tiles; its GoogleMap keeps what it is given.
 */
public class MapFragment extends Fragment
{
    private final GoogleMap m_map = new GoogleMap(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = new View(getActivity())
        {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom)
            {
                // This fires on every layout rather than once the tiles have rendered, as on the
                // real map; GoogleMap drops the callback after its first call.
                m_map.onViewLaidOut();
            }
        };
        view.setBackgroundColor(Color.rgb(170, 211, 223));
        return view;
    }

    /** Hands the map to the callback on the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onMapReady(m_map);
            }
        });
    }
}
