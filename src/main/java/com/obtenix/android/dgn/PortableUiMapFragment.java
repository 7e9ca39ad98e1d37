/*
 * Shows a map that a script layer controls, and reports map events back to that layer. The nested
 * proxy receives ViewContext_ calls and forwards them to the fragment's methods, which mostly
 * defer their map work through getMapAsync. Markers are grouped by exact position: m_mapMarkers
 * holds the logical entries at each position, keyed by id, and m_representativeMarkers holds the
 * single visible marker drawn there. Every add and remove changes both tables together. Overlays
 * are kept by id in m_mapOverlays. Long clicks, camera moves and marker clicks are turned into
 * JSON strings and sent out through the proxy's three interface handles. onResume reapplies the
 * remembered location flags and listeners, and onDestroy empties all three tables.
 */
package com.obtenix.android.dgn;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment is its own long-click, camera and marker-click listener; onResume and
 * setSelectLocationEnabled register it on the map.
 */
public class PortableUiMapFragment extends MapFragment
                                  implements IPortableUiViewContext, GoogleMap.OnMapLongClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener
    {
    /**
     * The proxy is built with this fragment, and getContextAsMapFragment casts it back through
     * getFragment, so each proxy serves exactly one fragment.
     */
    protected PortableUiMapFragmentProxy m_portableUiViewContextProxy = new PortableUiMapFragmentProxy(this);

    /**
     * Each exact position maps to the logical markers placed there, keyed by getMarkerId. LatLng
     * equality is exact, so two points that differ in the last digit get separate entries and
     * separate visible markers.
     */
    private Hashtable<LatLng, Hashtable<String,PendingMarker> > m_mapMarkers = new Hashtable<LatLng, Hashtable<String,PendingMarker> >();
    /**
     * Holds one visible Marker per position key of m_mapMarkers. animateMarkerDrop, removeMarker
     * and removeAllMarkers add and remove a position in both tables together.
     */
    private Hashtable<LatLng, Marker> m_representativeMarkers = new Hashtable<LatLng, Marker>();

    /**
     * Holds one logical marker request. color is a hue for BitmapDescriptorFactory.defaultMarker,
     * and firstPriority lets this entry's color take over the shared icon at its position.
     */
    private class PendingMarker
        {
        public LatLng position;
        public String title, markerId;
        public float color;
        public boolean firstPriority;
        }

    /**
     * Overlays by id. Adding with an id already present replaces the table entry, and the earlier
     * shape stays drawn but can no longer be reached through removeOverlay.
     */
    private  Hashtable<String, OverlayShape> m_mapOverlays = new Hashtable<String, OverlayShape>();

    /**
     * addOverlay sets exactly one of these two fields. The removal code tests polygon first and
     * otherwise removes the polyline.
     */
    private class OverlayShape
    {
        public Polygon polygon;
        public Polyline polyline;
    }

    /**
     * addOverlay compares the type only against OverlayType_Line; every other value, Point
     * included, is drawn as a filled polygon.
     */
    private static int OverlayType_Point = 0;
    private static int OverlayType_Line = 1;
    private static int OverlayType_Polygon = 2;

    /**
     * Ranges from 0 (opaque fill) to 1 (clear fill); getFillColor turns it into the alpha byte.
     */
    private double m_fillTransparency = 0.5;

    /**
     * Remembered so that onResume can apply these flags again to the map object it receives.
     */
    private Boolean m_locationEnabled = false;
    private Boolean m_selectLocationEnabled = false;

    /**
     * Takes calls from the script side and forwards them to the fragment; the on* methods send
     * events the other way.
     */
    static class PortableUiMapFragmentProxy extends PortableUiViewContextProxy
        {
        /**
         * Each handle is created when the proxy is constructed and is used by the matching on*
         * method below to pass a JSON string out.
         */
        private int m_onLocationSelectedInterface = createJavaScriptBooleanObjectInterface("_OnLocationSelected");
        private int m_onRegionChangedInterface = createJavaScriptBooleanObjectInterface("_OnRegionChanged");
        private int m_onAnnotationSelectedInterface = createJavaScriptBooleanObjectInterface("_OnAnnotationSelected");

        public PortableUiMapFragment getContextAsMapFragment()
            {
            return (PortableUiMapFragment)getFragment();
            }

        public PortableUiMapFragmentProxy(IPortableUiViewContext context) { super(context); }

        @Override
        public void ViewContext_GoToLocation(double latitude, double longitude, double zoom)
            {
            getContextAsMapFragment().setLocation(latitude, longitude, zoom);
            }

        @Override
        public void ViewContext_ZoomToBounds(double latitude, double longitude, double latitudeDiff, double longitudeDiff)
            {
            getContextAsMapFragment().zoomToBounds(latitude, longitude, latitudeDiff, longitudeDiff);
            }

        @Override
        public void ViewContext_PostAnnotation(double latitude, double longitude, String markerId, String title, boolean firstPriority, float color)
            {
            getContextAsMapFragment().addMarker(latitude, longitude, markerId, title, firstPriority, color);
            }

        /**
         * The int goes straight to setMapType, so callers must use GoogleMap's MAP_TYPE_ constant
         * values.
         */
        @Override
        public void ViewContext_ChangeMapType(int type)
            {
            getContextAsMapFragment().getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map)
                    {
                    map.setMapType(type);
                    }
                });
            }

        @Override
        public void ViewContext_RemoveAllAnnotations()
            {
            getContextAsMapFragment().removeAllMarkers();
            }

        @Override
        public void ViewContext_RemoveAnnotation(String annotationId)
            {
            getContextAsMapFragment().removeMarker(annotationId);
            }

        @Override
        public void ViewContext_SetOverlayTransparency(double transparency)
            {
            getContextAsMapFragment().setOverlayTransparency(transparency);
            }

        @Override
        public double ViewContext_GetOverlayTransparency()
            {
            return getContextAsMapFragment().getOverlayTransparency();
            }

        @Override
        public void ViewContext_AddRegionOverlay(String pointsJson, String overlayId, int overlayType)
            {
            try
                {
                // pointsJson is a JSON array of coordinate pairs, e.g. "[[47.6,-122.3],[47.7,-122.2]]".
                // addOverlay reads index 0 as latitude and 1 as longitude. A parse failure here
                // drops the overlay without any callback.
                JsonArray jArray = JsonArray.readFrom(pointsJson);
                // addOverlay reads only the first two numbers of each inner list, so any extra
                // values are carried along but ignored.
                ArrayList<ArrayList <Double> > points = new ArrayList<ArrayList <Double> >();
                for (int i = 0; i < jArray.size(); i++)
                    {
                    JsonArray innerArray = jArray.get(i).asArray();
                    ArrayList<Double> inner = new ArrayList<Double>();
                    for (int j = 0; j < innerArray.size(); j++)
                        {
                        inner.add(innerArray.get(j).asDouble());
                        }
                    points.add(inner);
                    }
                // addOverlay returns at once and draws later inside getMapAsync, so this try
                // covers only the parsing above.
                getContextAsMapFragment().addOverlay(points, overlayId, overlayType);
                }
            catch (Exception e)
                {
                }
            }

        @Override
        public void ViewContext_RemoveAllOverlays()
            {
            getContextAsMapFragment().removeAllOverlays();
            }

        @Override
        public void ViewContext_RemoveOverlay(String overlayId)
            {
            getContextAsMapFragment().removeOverlay(overlayId);
            }

        @Override
        public void ViewContext_SetSelectLocationEnabled(boolean enabled)
            {
            getContextAsMapFragment().setSelectLocationEnabled(enabled);
            }

        @Override
        public void ViewContext_SetUserLocationEnabled(boolean enabled)
            {
            getContextAsMapFragment().setUserLocationEnabled(enabled);
            }

        /**
         * The JSON string is passed through its interface handle, and the value that call returns
         * is discarded.
         */
        public void onLocationSelected(String data)
            {
            getContext().getJavaScriptBooleanObjectValue(m_onLocationSelectedInterface, data);
            }

        public void onRegionChanged(String data)
            {
            getContext().getJavaScriptBooleanObjectValue(m_onRegionChangedInterface, data);
            }

        public void OnAnnotationSelected(String data)
            {
            getContext().getJavaScriptBooleanObjectValue(m_onAnnotationSelectedInterface, data);
            }
        }

    /**
     * The proxy is told about view creation before MapFragment builds the map view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        m_portableUiViewContextProxy.onFragmentCreateView(inflater, container, savedInstanceState);
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
        }

    /**
     * Holds the arguments of a zoomToBounds call that arrived before the view had a size. Once the
     * map has loaded it calls zoomToBounds again, which then normally finds a laid-out view.
     */
    class MapLoadedCallback implements GoogleMap.OnMapLoadedCallback
        {
        //Properties of initial position to zoom to
        private LatLng m_center;
        private double m_latitudeDiff, m_longitudeDiff;

        //Keep track of properties of initial position
        MapLoadedCallback(LatLng center, double latitudeDiff, double longitudeDiff)
            {
            m_center = center;
            m_latitudeDiff = latitudeDiff;
            m_longitudeDiff = longitudeDiff;
            }

        @Override
        public void onMapLoaded()
            {
            zoomToBounds(m_center.latitude, m_center.longitude, m_latitudeDiff, m_longitudeDiff);
            }
        }

    /**
     * Listeners and location display are set up again on every resume from the stored flags. The
     * long-click listener is added only when location selection is on.
     */
    @Override
    public void onResume()
        {
        super.onResume();
        final PortableUiMapFragment fragment = this;
        getMapAsync(new OnMapReadyCallback()
            {
            @Override
            public void onMapReady(GoogleMap map)
                {
                map.setMyLocationEnabled(m_locationEnabled);

                if (m_selectLocationEnabled)
                    map.setOnMapLongClickListener(fragment);

                map.setOnCameraChangeListener(fragment);
                map.setOnMarkerClickListener(fragment);
                }
            });
        }

    @Override
    public void onDestroyView()
        {
        super.onDestroyView();
        m_portableUiViewContextProxy.OnFragmentDestroyView();
        }

    /**
     * The three tables are cleared before the superclass tears down the map. The markers and
     * shapes are not removed one by one here.
     */
    @Override
    public void onDestroy()
        {
        m_mapMarkers.clear();
        m_representativeMarkers.clear();
        m_mapOverlays.clear();
        super.onDestroy();
        m_portableUiViewContextProxy.OnFragmentDestroy();
        }

    /**
     * The flag is stored for onResume and also applied now. A null listener turns long-click
     * selection off.
     */
    public void setSelectLocationEnabled(boolean enabled)
        {
        m_selectLocationEnabled = enabled;
        final boolean finalEnabled = enabled;
        final PortableUiMapFragment fragment = this;
        getMapAsync(new OnMapReadyCallback()
            {
            public void onMapReady(GoogleMap map)
                {
                if (finalEnabled)
                    map.setOnMapLongClickListener(fragment);
                else
                    map.setOnMapLongClickListener(null);
                }
            });
        }

    /**
     * The flag is stored for onResume and also applied to the current map.
     */
    public void setUserLocationEnabled(boolean enabled)
        {
        m_locationEnabled = enabled;
        final boolean finalEnabled = enabled;
        getMapAsync(new OnMapReadyCallback()
            {
            public void onMapReady(GoogleMap map)
                {
                map.setMyLocationEnabled(finalEnabled);
                }
            });
        }

    /**
     * Removes the first position entry that holds markerId. If other entries remain there, the
     * shared icon is recolored. The color is that of the first firstPriority entry in the table's
     * iteration order, otherwise that of the first entry the iterator returns. Example: entries a
     * (hue 0, no priority) and b (hue 240, priority); removing a leaves the icon at 240. Removing
     * the last entry deletes the visible marker and the position from both tables.
     */
    public void removeMarker(String markerId)
        {
        Enumeration<LatLng> positions = m_mapMarkers.keys();

        for (; positions.hasMoreElements();)
            {
            LatLng position = positions.nextElement();
            Hashtable<String, PendingMarker> markersInPosition = m_mapMarkers.get(position);
            PendingMarker marker = markersInPosition.get(markerId);

            // The id is not grouped at this position, so the search moves on.
            if (marker == null)
                continue;

            Marker representative = m_representativeMarkers.get(position);

            markersInPosition.remove(markerId);

            // Hashtable iteration order is unspecified, so with several non-priority entries the
            // chosen color is whichever entry comes first.
            if (markersInPosition.isEmpty() == false)
                {
                Iterator<PendingMarker> markerIterator = markersInPosition.values().iterator();

                PendingMarker currentMarker = markerIterator.next();
                float newColor = currentMarker.color;

                while (true)
                    {
                    if (currentMarker.firstPriority)
                        {
                        newColor = currentMarker.color;
                        break;
                        }

                    if (!markerIterator.hasNext())
                        break;

                    currentMarker = markerIterator.next();
                    }

                representative.setIcon(BitmapDescriptorFactory.defaultMarker(newColor));
                }
            else
                {
                // The visible marker is removed from the map and from both tables, so a later
                // addMarker at this position creates a fresh dropped marker.
                m_representativeMarkers.remove(position);
                representative.remove();
                m_mapMarkers.remove(position);
                }

            // The search stops after the first position with the id, which also keeps the
            // enumeration from running on after the table was changed.
            break;

            }

        }

    /**
     * The camera animates to the point, with the zoom narrowed to float as the camera update
     * requires.
     */
    public void setLocation(double latitude, double longitude, double zoom)
        {
        final double finalLatitude = latitude;
        final double finalLongitude = longitude;
        final double finalZoom = zoom;
        getMapAsync(new OnMapReadyCallback()
            {
            @Override
            public void onMapReady(GoogleMap map)
                {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(finalLatitude, finalLongitude), (float)finalZoom));
                }
            });
        }

    /**
     * Fits the camera to a box centered on latitude/longitude and spanning the two diffs. Example:
     * center (10, 20) with diffs (4, 6) gives southwest (8, 17) and northeast (12, 23).
     */
    public void zoomToBounds(double latitude, double longitude, double latitudeDiff, double longitudeDiff)
        {
        final double finalLatitude = latitude;
        final double finalLongitude = longitude;
        final double finalLatitudeDiff = latitudeDiff;
        final double finalLongitudeDiff = longitudeDiff;
        getMapAsync(new OnMapReadyCallback()
            {
            @Override
            public void onMapReady(GoogleMap map)
                {
                // Before the map view is laid out the zoom waits until the map has loaded.
                if (getView() == null || getView().getWidth() == 0)
                    {
                    map.setOnMapLoadedCallback(new MapLoadedCallback(new LatLng(finalLatitude, finalLongitude), finalLatitudeDiff, finalLongitudeDiff));
                    return;
                    }
                double long1 = finalLongitude - finalLongitudeDiff / 2.0;
                double long2 = finalLongitude + finalLongitudeDiff / 2.0;

                if (long1 < -180.0)
                    long1 += 360.0;

                if (long2 > 180.0)
                    long2 += -360.0;

                // newLatLngBounds with padding only needs the map's laid-out size, which is why a
                // view without width is deferred above. The padding of 0 lets the box touch the
                // view edges.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(finalLatitude - finalLatitudeDiff / 2.0, finalLongitude - finalLongitudeDiff / 2.0),
                    new LatLng(finalLatitude + finalLatitudeDiff / 2.0, finalLongitude + finalLongitudeDiff / 2.0)), 0));
                }
            });
        }

    /**
     * This overload only hops to animateMarkerDrop, which waits for the map again through its own
     * getMapAsync.
     */
    public void addMarker(final PendingMarker pendingMarker)
        {
        getMapAsync(new OnMapReadyCallback()
            {
            public void onMapReady(GoogleMap map)
                {
                animateMarkerDrop(pendingMarker);
                }
            });

        }

    /**
     * Builds the logical marker from the script's values. priority becomes firstPriority, and
     * color is a hue in degrees for defaultMarker.
     */
    public void addMarker(double latitude, double longitude, String markerId, String titleToShow, boolean priority, float color)
        {

        PendingMarker m = new PendingMarker();

        m.position = new LatLng (latitude, longitude);

        m.markerId = markerId;

        m.title = titleToShow;

        m.color = color;

        m.firstPriority = priority;

        addMarker (m);
        }

    private int getFillColor()
        {
        // Alpha goes in the top byte, 255 at transparency 0. For transparency 0.5, (int)127.5
        // shifted by 24 bits plus 0x1010FF gives 0x7F1010FF, a half-opaque blue. Above 127 the int
        // overflows to a negative value, but the ARGB bits are still correct.
        int alpha = (int)(255.0 * (1.0 - m_fillTransparency)) * 256 * 256 * 256;
        int red = 16;
        int green = 16;
        int blue = 255;

        return alpha + red * 256 * 256 + green * 256 + blue;
        }

    public double getOverlayTransparency()
        {
        return m_fillTransparency;
        }

    /**
     * Stores the new value and recolors every stored polygon at once. Polylines have no fill, so
     * they are left alone; overlays still waiting in addOverlay pick up the new value when they
     * are drawn.
     */
    public void setOverlayTransparency(double transparency)
        {
        m_fillTransparency = transparency;

        Enumeration<OverlayShape> shapeEnumeration = m_mapOverlays.elements();
        for (; shapeEnumeration.hasMoreElements();)
            {
            OverlayShape overlay = shapeEnumeration.nextElement();
            if (overlay.polygon != null)
                {
                overlay.polygon.setFillColor(getFillColor());
                }
            }
        }

    /**
     * The shape is stored under overlayId only inside the map callback, after it has been drawn.
     */
    public void addOverlay(final ArrayList<ArrayList<Double> > points, final String overlayId, final int overlayType)
    	{
        getMapAsync(new OnMapReadyCallback()
            {
            public void onMapReady(GoogleMap map)
                {
                List<LatLng> polyPoints = new ArrayList<LatLng>();

                for (int i = 0; i < points.size(); i++)
                    {
                    // Index 0 of each pair is latitude and index 1 is longitude.
                    polyPoints.add(new LatLng(points.get(i).get(0), points.get(i).get(1)));
                    }

                OverlayShape overlay = new OverlayShape();

                // Lines get a fixed blue 3-pixel stroke. Polygons get the same stroke plus the
                // current fill color, so later transparency changes go through
                // setOverlayTransparency.
                if (overlayType == OverlayType_Line)
                    {
                    PolylineOptions opts = new PolylineOptions().addAll(polyPoints)
                                                                .color(Color.BLUE)
                                                                .width(3);

                    overlay.polyline = map.addPolyline(opts);
                    }
                else
                    {
                    PolygonOptions opts = new PolygonOptions().addAll(polyPoints)
                                                              .fillColor(getFillColor())
                                                              .strokeColor(Color.BLUE)
                                                              .strokeWidth(3);

                    overlay.polygon = map.addPolygon(opts);
                    }



                m_mapOverlays.put(overlayId, overlay);
                }
            });


    	}

    /**
     * An overlayId that names no tracked overlay, such as one not yet added, removes nothing.
     */
    public void removeOverlay(String overlayId)
    	{
        OverlayShape overlay = m_mapOverlays.get(overlayId);
        if (overlay == null)
            return;

        // Exactly one of the two shapes is set, so when polygon is null the polyline is the one
        // drawn.
        if (overlay.polygon != null)
            overlay.polygon.remove();
        else
            overlay.polyline.remove();

    	m_mapOverlays.remove(overlayId);
    	}


    /**
     * Removes every stored shape from the map, then empties the table.
     */
    public void removeAllOverlays()
        {
        Enumeration<OverlayShape> shapeEnumeration = m_mapOverlays.elements();
        for (; shapeEnumeration.hasMoreElements();)
            {
            OverlayShape overlay = shapeEnumeration.nextElement();
            if (overlay.polygon != null)
                overlay.polygon.remove();
            else
                overlay.polyline.remove();
            }

        m_mapOverlays.clear();
        }

    /**
     * Empties the logical entries and the position table first, then removes each visible marker
     * from the map before clearing that table too.
     */
    public void removeAllMarkers()
        {
        Enumeration<Hashtable<String,PendingMarker> > enumerator =  m_mapMarkers.elements();

        for (; enumerator.hasMoreElements();)
            {
            Hashtable<String,PendingMarker> markersInPosition = enumerator.nextElement();
            markersInPosition.clear();
            }

        m_mapMarkers.clear();

        Enumeration<Marker> markerEnumerator = m_representativeMarkers.elements();

        for (; markerEnumerator.hasMoreElements();)
            markerEnumerator.nextElement().remove();

        m_representativeMarkers.clear();
        }

    /**
     * Uses the id when it has non-whitespace text, otherwise the title. Example: id "  " with
     * title "Cafe" gives "Cafe", so two blank-id markers with the same title at one position share
     * one entry. If both are null, the Hashtable.put calls in animateMarkerDrop throw
     * NullPointerException.
     */
    private String getMarkerId(PendingMarker marker)
    	{
    	return (marker.markerId != null) && !marker.markerId.trim().isEmpty() ? marker.markerId : marker.title;
    	}

    /**
     * If a visible marker already stands at the position, the entry joins that group and changes
     * the icon only when it has firstPriority. Otherwise a new marker is created 150 pixels above
     * the target on screen. It is registered in both tables and then animated down over 200 ms.
     */
    private void animateMarkerDrop(final PendingMarker marker)
        {

        final String markerId = getMarkerId(marker);

        getMapAsync(new OnMapReadyCallback()
            {
            @Override
            public void onMapReady(GoogleMap map)
                {
                Marker representative = m_representativeMarkers.get(marker.position);

                if(representative != null)
                    {
                         // if several markers at the same spot, we should use
                        // priorities
                        if (marker.firstPriority)
                            {
                            representative.setIcon(BitmapDescriptorFactory.defaultMarker(marker.color));
                            }

                        // A put with an id already present at this position replaces that entry.
                        Hashtable<String,PendingMarker>  markersInPosition =  m_mapMarkers.get(marker.position);

                        markersInPosition.put(markerId, marker);
                    }
                 else
                    {
                    // The start point is found in screen pixels and converted back to LatLng, so
                    // the drop height stays 150 pixels at any zoom.
                    Point endPoint = map.getProjection().toScreenLocation(marker.position);
                    Point startPoint = new Point(endPoint.x, endPoint.y - 150);
                    LatLng startPosition = map.getProjection().fromScreenLocation(startPoint);

                    MarkerOptions markerOptions = new MarkerOptions()
                                                      .position(startPosition)
                                                      .icon(BitmapDescriptorFactory.defaultMarker(marker.color));
                    if (marker.title != null && !marker.title.isEmpty() && !marker.title.trim().isEmpty())
                        markerOptions = markerOptions.title(marker.title);

                    representative = map.addMarker(markerOptions);

                    // The marker is stored under its final position, not its start position, so
                    // lookups by marker.position work while it is still moving.
                    m_representativeMarkers.put(marker.position, representative);

                    Hashtable<String,PendingMarker> markersInPosition = new Hashtable<String, PendingMarker >();

                    markersInPosition.put(markerId, marker);

                    m_mapMarkers.put(marker.position, markersInPosition);

                    //Create drop animation
                    final LinearFixedInterpolator interpolator = new LinearFixedInterpolator();
                    TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>()
                        {
                        @Override
                        public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue)
                            {
                            return interpolator.interpolate(fraction, startValue, endValue);
                            }
                        };
                    // Property.of reaches the Marker's getPosition and setPosition by the name
                    // "position", so the animator moves the marker through its own setter.
                    Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");

                    // Only the end value is given, so the animator starts from the marker's
                    // current position, which is the raised start point.
                    ObjectAnimator animator = ObjectAnimator.ofObject(representative, property, typeEvaluator, marker.position);
                    animator.setDuration(200);
                    animator.start();
                    }
                }
            });


        }

    //Interpolates lat,lon values linearly, taking the shorter way across the antimeridian.
    public class LinearFixedInterpolator
        {
        /**
         * Latitude is interpolated directly. The longitude step is shortened across the
         * antimeridian. Example: a at 170 and b at -170 give a delta of -340, which becomes +20,
         * so fraction 0.5 yields 180. LatLng normalizes longitudes outside -180 to 180.
         */
        public LatLng interpolate(float fraction, LatLng a, LatLng b)
            {
            double lat = (b.latitude - a.latitude) * fraction + a.latitude;
            double lngDelta = b.longitude - a.longitude;

            if (Math.abs(lngDelta) > 180.0)
            lngDelta -= Math.signum(lngDelta) * 360.0;

            double lng = (lngDelta * fraction) + a.longitude;
            return new LatLng(lat, lng);
            }
        }

    @Override
    public PortableUiViewContextProxy getPortableUiViewContextProxy()     { return m_portableUiViewContextProxy; }
    @Override
    public Fragment getFragment() { return this; }
    /**
     * The container id is kept on the proxy, and the show/hide and attach/detach operations below
     * are carried out by its ViewContext_ methods.
     */
    @Override
    public void setContainerViewId(int containerViewId) { getPortableUiViewContextProxy().setContainerViewId(containerViewId);}
    @Override
    public int getContainerViewId() { return getPortableUiViewContextProxy().getContainerViewId(); }
    @Override
    public void add() { getPortableUiViewContextProxy().ViewContext_Add(); }
    @Override
    public void remove() { getPortableUiViewContextProxy().ViewContext_Remove(); }
    @Override
    public void hide() { getPortableUiViewContextProxy().ViewContext_Hide(); }
    @Override
    public void show() { getPortableUiViewContextProxy().ViewContext_Show(); }
    @Override
    public void attach() { getPortableUiViewContextProxy().ViewContext_Attach(); }
    @Override
    public void detach() { getPortableUiViewContextProxy().ViewContext_Detach(); }

    /**
     * Sends {"Latitude":..,"Longitude":..}, with capitalized keys unlike the lat/lon keys of the
     * other events. It is reached only while location selection has registered this listener.
     */
    @Override
    public void onMapLongClick(LatLng point) //Implement OnMapLongClickListener
        {
        try
            {
            JsonObject data = new JsonObject();
            data.add("Latitude", point.latitude);
            data.add("Longitude", point.longitude);
            m_portableUiViewContextProxy.onLocationSelected(data.toString());
            }
        catch (Exception e)
            {
            e.printStackTrace();
            }
        }

    /**
     * The corners come from the visible region when the map callback runs, while the center is the
     * target of the camera position that was passed in.
     */
    @Override
    public void onCameraChange(final CameraPosition position)
        {
        getMapAsync(new OnMapReadyCallback()
           {
           @Override
           public void onMapReady(GoogleMap map)
               {
               // southwest and northeast become lower_left_coord and upper_right_coord below.
               LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

               //Convert bounds into json object
               JsonObject southwest = new JsonObject();
               southwest.add("lat", bounds.southwest.latitude);
               southwest.add("lon", bounds.southwest.longitude);

               JsonObject northeast = new JsonObject();
               northeast.add("lat", bounds.northeast.latitude);
               northeast.add("lon", bounds.northeast.longitude);

               JsonObject center = new JsonObject();
               center.add("lat", position.target.latitude);
               center.add("lon", position.target.longitude);

               JsonObject data = new JsonObject();

               //Pass data to JS
               data.add("lower_left_coord", southwest);
               data.add("upper_right_coord", northeast);
               data.add("center_of_region",center);
               m_portableUiViewContextProxy.onRegionChanged(data.toString());
               }
           });

        }
    @Override
    public boolean onMarkerClick(final Marker marker)
        {
        getMapAsync(new OnMapReadyCallback()
           {
           @Override
           public void onMapReady(GoogleMap map)
               {

               //Marker data
               JsonObject coord = new JsonObject();
               coord.add("lat", marker.getPosition().latitude);
               coord.add("lon", marker.getPosition().longitude);

               JsonArray markers = new JsonArray();
               // Lists every logical id grouped under the clicked marker's position. The position
               // it is stored under is found through the marker itself, because during its drop
               // the marker is still on its way there.
               LatLng storedPosition = marker.getPosition();
               for (LatLng position : m_representativeMarkers.keySet())
                   if (m_representativeMarkers.get(position).equals(marker))
                       storedPosition = position;
               Hashtable<String,PendingMarker> markersOnCoord = m_mapMarkers.get(storedPosition);

               for (String markerId: markersOnCoord.keySet())
                   {
                   markers.add(markerId);
                   }

               //Get view's location (or actually, top-left corner of view's location)
               int[] viewLocation = new int[2];
               // The view's offset in the window is added to the marker's position inside the map
               // to give a window position.
               getView().getLocationInWindow(viewLocation);

               //Get visible frame and pixel density of screen
               Rect visibleFrame = new Rect();
               getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
               DisplayMetrics metrics = new DisplayMetrics();
               getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

               Point screenLocation = map.getProjection().toScreenLocation(marker.getPosition());

               //Pass data to JS
               JsonObject point = new JsonObject();
               // Pixels are divided by scaledDensity to give script-side units. Example: view x 0,
               // marker x 300 and scaledDensity 2 give 150. For y, visibleFrame.top is subtracted
               // first.
               point.add("x", (int)((viewLocation[0]+screenLocation.x)/metrics.scaledDensity));
               //Off set by 1/2 icon's height to match HTML/JS location
               point.add("y", (int)((viewLocation[1]+screenLocation.y-visibleFrame.top)/metrics.scaledDensity) - 28);

               JsonObject mapSize = new JsonObject();
               // These values are int pixels divided by a float density, so the size fields are
               // sent as decimals while x and y are truncated to ints.
               mapSize.add("left",viewLocation[0]/metrics.scaledDensity);
               mapSize.add("right",(getView().getWidth()+viewLocation[0])/metrics.scaledDensity);
               mapSize.add("top",(viewLocation[1])/metrics.scaledDensity);
               mapSize.add("bottom",(getView().getHeight()+viewLocation[1])/metrics.scaledDensity);

               JsonObject data = new JsonObject();
               data.add("coord", coord);
               data.add("markers",markers);
               data.add("point", point);
               data.add("size", mapSize);
               m_portableUiViewContextProxy.OnAnnotationSelected(data.toString());
               }
           });

        //Return true to indicate we have handled the event, and that we shouldn't continue on to do default behaviors
        return true;
        }

    /**
     * Factory that gives each caller a new fragment with its own proxy and tables.
     */
    public static IPortableUiViewContext createPortableUiViewContext() { return new PortableUiMapFragment();}
}
