// Stand-in for Google Play services maps (not served here): only the members PortableUiMapFragment uses.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the map type, the my-location flag, the listeners, the shapes on the map and the camera,
 * so that a run can read them back.
 */
public final class GoogleMap
{
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnMapLoadedCallback { void onMapLoaded(); }

    private final MapFragment m_fragment;
    private int m_mapType = MAP_TYPE_NORMAL;
    private boolean m_myLocationEnabled;
    private CameraPosition m_camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapLongClickListener m_longClickListener;
    private OnCameraChangeListener m_cameraChangeListener;
    private OnMarkerClickListener m_markerClickListener;
    private OnMapLoadedCallback m_loadedCallback;
    public final List<Marker> markers = new ArrayList<Marker>();
    public final List<Polyline> polylines = new ArrayList<Polyline>();
    public final List<Polygon> polygons = new ArrayList<Polygon>();

    GoogleMap(MapFragment fragment)
    {
        m_fragment = fragment;
    }

    public void setMapType(int type) { m_mapType = type; }
    public int getMapType() { return m_mapType; }
    /**
     * The flag is only stored here, while the real map throws a SecurityException when no location
     * permission has been granted.
     */
    public void setMyLocationEnabled(boolean enabled) { m_myLocationEnabled = enabled; }
    public boolean isMyLocationEnabled() { return m_myLocationEnabled; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { m_longClickListener = listener; }
    public OnMapLongClickListener getOnMapLongClickListener() { return m_longClickListener; }
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { m_cameraChangeListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { m_markerClickListener = listener; }
    public OnMarkerClickListener getOnMarkerClickListener() { return m_markerClickListener; }
    public CameraPosition getCameraPosition() { return m_camera; }
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) { m_loadedCallback = callback; }

    /** The map has loaded once its view is laid out; a waiting callback is told once. */
    void onViewLaidOut()
    {
        OnMapLoadedCallback callback = m_loadedCallback;
        m_loadedCallback = null;
        if (callback != null)
            callback.onMapLoaded();
    }

    private int viewWidth()
    {
        View view = m_fragment.getView();
        return view == null ? 1 : Math.max(1, view.getWidth());
    }

    private int viewHeight()
    {
        View view = m_fragment.getView();
        return view == null ? 1 : Math.max(1, view.getHeight());
    }

    public Projection getProjection()
    {
        return new Projection(m_camera.target, m_camera.zoom, viewWidth(), viewHeight());
    }

    /** Moves the camera at once and tells the camera-change listener. */
    public void animateCamera(CameraUpdate update)
    {
        if (update.bounds == null)
        {
            m_camera = new CameraPosition(update.target, update.zoom);
        }
        else
        {
            View view = m_fragment.getView();
            if (view == null || view.getWidth() == 0)
                throw new IllegalStateException("Bounds with padding need a map view that has been laid out");
            double west = Projection.mercatorX(update.bounds.southwest.longitude);
            double east = Projection.mercatorX(update.bounds.northeast.longitude);
            double north = Projection.mercatorY(update.bounds.northeast.latitude);
            double south = Projection.mercatorY(update.bounds.southwest.latitude);
            double width = Math.max(1, viewWidth() - 2 * update.padding);
            double height = Math.max(1, viewHeight() - 2 * update.padding);
            // The zoom is not clamped to the map's minimum and maximum zoom levels as on the real
            // map. Bounds whose west edge lies east of their east edge, across the 180th meridian,
            // shrink here to a near-zero span and so give a very large zoom.
            double zoom = Math.min(Math.log(width / (256 * Math.max(east - west, 1e-9))),
                                   Math.log(height / (256 * Math.max(south - north, 1e-9)))) / Math.log(2);
            double centerY = (north + south) / 2;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * centerY))));
            m_camera = new CameraPosition(new LatLng(latitude, (west + east) / 2 * 360 - 180), (float) zoom);
        }
        if (m_cameraChangeListener != null)
            m_cameraChangeListener.onCameraChange(m_camera);
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options)
    {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        return polygon;
    }

    /** Takes a marker, polyline or polygon off the map. */
    public void remove(Object shape)
    {
        markers.remove(shape);
        polylines.remove(shape);
        polygons.remove(shape);
    }
}
