/*
 * Drives the map view context through its proxy the way the JavaScript engine would, and checks
 * the Google Maps objects it produces. Every test first calls addMap, which places a container,
 * attaches the fragment, lays it out and waits for getMapAsync to put the map into m_map; m_map
 * can only be read after that. Most proxy calls queue their work on the main looper, so tests call
 * settle before reading the camera or markers, while removals and transparency changes are checked
 * at once. What goes back to JavaScript is read as strings from Engine.callbacks.
 */
package com.obtenix.android.dgn;

import android.graphics.Color;
import android.graphics.Point;
import android.view.ViewGroup;

import com.obtenix.stub.engine.Engine;
import com.obtenix.stub.engine.ShadowJavaScriptUiContext;
import com.eclipsesource.json.JsonObject;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The map view context as the engine drives it, on the Google Maps stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest extends RunningJavaScriptUi
{
    private PortableUiMapFragment m_fragment;
    private PortableUiMapFragment.PortableUiMapFragmentProxy m_proxy;
    /**
     * Set by the onMapReady callback in addMap, and still null until the main looper has run after
     * getMapAsync.
     */
    private GoogleMap m_map;

    private void addMap()
    {
        addMap(null);
    }

    /** Adds the map; the engine's first calls, when given, come before the map view is laid out. */
    private void addMap(Runnable firstCalls)
    {
        // The area the engine gives the map.
        PortableUiViewGroup area = place(PortableUiViewGroup.class, 0, 0, 160, 200);
        m_fragment = ShadowJavaScriptUiContext.createViewContext(PortableUiMapFragment.class);
        m_proxy = (PortableUiMapFragment.PortableUiMapFragmentProxy) m_fragment.getPortableUiViewContextProxy();
        // The map view is laid out inside the 160 by 200 group placed above, so the region
        // reported later follows that taller-than-wide shape.
        m_proxy.setContainerView((ViewGroup) area);
        m_fragment.add();
        // Runs after add but before the looper idles and layout runs, so these calls reach a map
        // view that has no size yet.
        if (firstCalls != null)
            firstCalls.run();
        ShadowLooper.idleMainLooper();
        layout();
        m_fragment.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap map)
            {
                m_map = map;
            }
        });
        // The ready callback is delivered through the main looper; without this idle m_map would
        // still be null when the test starts.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the queued map calls and the marker drop animation run. */
    private void settle()
    {
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theCameraGoesWhereItIsSentAndReportsItsRegion()
    {
        addMap();
        m_proxy.ViewContext_GoToLocation(46.5, 6.6, 12);
        settle();
        assertEquals(new LatLng(46.5, 6.6), m_map.getCameraPosition().target);
        assertEquals(12f, m_map.getCameraPosition().zoom, 0);
        // Only the start of the region callback is checked here; its numbers are read in the
        // bounds case below.
        assertTrue(Engine.callbacks.toString().contains("_OnRegionChanged {\"lower_left_coord\""));

        m_proxy.ViewContext_ZoomToBounds(10, 20, 2, 4);
        settle();
        LatLng target = m_map.getCameraPosition().target;
        // Latitude is allowed 0.01 while longitude must match exactly, because the map's
        // projection spaces latitudes unevenly.
        assertEquals(10, target.latitude, 0.01);
        assertEquals(20, target.longitude, 1e-9);
        // The last callback is a number, the callback name and the JSON; the pattern strips the
        // first two so the rest parses as an object.
        JsonObject region = JsonObject.readFrom(Engine.callbacks.get(Engine.callbacks.size() - 1).replaceFirst("^\\d+ _OnRegionChanged ", ""));
        JsonObject lowerLeft = region.get("lower_left_coord").asObject();
        // The whole of the bounds shows: 4 degrees of longitude fill the width.
        assertTrue(region.toString(), lowerLeft.get("lat").asDouble() <= 9);
        // Worked: centre longitude 20 less half of the 4-degree width gives 18, and latitude only
        // has to reach 9 or lower, 10 less half of 2, since the taller area shows more than the
        // bounds vertically.
        assertEquals(18, lowerLeft.get("lon").asDouble(), 1e-6);
    }

    @Test
    public void aZoomAskedForBeforeTheMapIsLaidOutWaitsForIt()
    {
        // The zoom is issued in addMap's early slot, so this passes only if it is applied once the
        // view has a size.
        addMap(() -> m_proxy.ViewContext_ZoomToBounds(10, 20, 2, 4));
        settle();
        assertEquals(20, m_map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void markersAtOnePositionShareOneMarkerColouredByTheFirstPriorityOne()
    {
        addMap();
        m_proxy.ViewContext_PostAnnotation(1, 2, "a", "A", false, 30);
        settle();
        // Same position as "a", so no new marker is made; with its true flag this one's hue of 200
        // colours the shared marker.
        m_proxy.ViewContext_PostAnnotation(1, 2, "b", "B", true, 200);
        m_proxy.ViewContext_PostAnnotation(3, 4, "c", "C", false, 60);
        settle();
        assertEquals(2, m_map.markers.size());
        Marker shared = m_map.markers.get(0);
        assertEquals(new LatLng(1, 2), shared.getPosition());
        assertEquals(200f, shared.getIcon().hue, 0);

        // Removal takes effect without settle; with "b" gone the shared marker falls back to the
        // hue of "a", 30.
        m_proxy.ViewContext_RemoveAnnotation("b");
        assertEquals(30f, shared.getIcon().hue, 0);
        m_proxy.ViewContext_RemoveAnnotation("a");
        // With the last annotation at (1,2) removed its marker goes too, leaving only the one for
        // "c".
        assertEquals(1, m_map.markers.size());
        m_proxy.ViewContext_RemoveAllAnnotations();
        assertTrue(m_map.markers.isEmpty());
    }

    @Test
    public void overlaysAreLinesOrPolygonsWithTheirTransparency()
    {
        addMap();
        m_proxy.ViewContext_AddRegionOverlay("[[1,2],[3,4]]", "road", 1);
        m_proxy.ViewContext_AddRegionOverlay("[[1,2],[3,4],[5,2]]", "zone", 2);
        settle();
        // The two-point overlay ends as a polyline and the three-point one as a polygon, its
        // points kept in the order given.
        assertEquals(1, m_map.polylines.size());
        assertEquals(1, m_map.polygons.size());
        assertEquals(new LatLng(3, 4), m_map.polylines.get(0).getPoints().get(1));
        // The polygon fill starts half transparent, alpha 127 of 255.
        assertEquals(127, Color.alpha(m_map.polygons.get(0).getFillColor()));
        m_proxy.ViewContext_SetOverlayTransparency(0);
        // Transparency 0 applies at once without settle and brings the fill alpha up to 0xFF.
        assertEquals(0xFF1010FF, m_map.polygons.get(0).getFillColor());
        assertEquals(0, m_proxy.ViewContext_GetOverlayTransparency(), 0);

        m_proxy.ViewContext_RemoveOverlay("road");
        assertTrue(m_map.polylines.isEmpty());
        // Removing an id that was never added must not throw.
        m_proxy.ViewContext_RemoveOverlay("unknown");
        m_proxy.ViewContext_RemoveAllOverlays();
        assertTrue(m_map.polygons.isEmpty());
    }

    @Test
    public void mapTypeSwitchesAndTheUsersGesturesReachJavaScript()
    {
        addMap();
        m_proxy.ViewContext_ChangeMapType(GoogleMap.MAP_TYPE_SATELLITE);
        m_proxy.ViewContext_SetUserLocationEnabled(true);
        m_proxy.ViewContext_SetSelectLocationEnabled(true);
        settle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, m_map.getMapType());
        assertTrue(m_map.isMyLocationEnabled());
        // Turning selection on makes the fragment itself the map's long-click listener.
        assertSame(m_fragment, m_map.getOnMapLongClickListener());

        m_map.getOnMapLongClickListener().onMapLongClick(new LatLng(5, 6));
        // A long press is reported straight away, with the position under the keys Latitude and
        // Longitude.
        assertTrue(Engine.callbacks.toString().contains("_OnLocationSelected {\"Latitude\":5,\"Longitude\":6}"));
        m_proxy.ViewContext_SetSelectLocationEnabled(false);
        settle();
        assertNull(m_map.getOnMapLongClickListener());

        m_proxy.ViewContext_PostAnnotation(0, 0, "m1", "Here", false, 10);
        settle();
        Marker marker = m_map.markers.get(0);
        // Returning true consumes the tap; the selection callback itself only arrives after
        // settle.
        assertTrue(m_map.getOnMarkerClickListener().onMarkerClick(marker));
        settle();
        String clicked = Engine.callbacks.get(Engine.callbacks.size() - 1);
        assertTrue(clicked, clicked.contains("_OnAnnotationSelected {\"coord\":{\"lat\":0,\"lon\":0},\"markers\":[\"m1\"],\"point\":{\"x\":"));
        Point centre = m_map.getProjection().toScreenLocation(new LatLng(0, 0));
        // The projection puts the marker at (0,0) at the horizontal middle of the fragment's view.
        assertEquals(m_fragment.getView().getWidth() / 2, centre.x);
        // The callback also carries the marker's size, which must not be an empty object.
        assertFalse(clicked.contains("\"size\":{}"));

        // Tapped while it still drops into place, above its position.
        m_proxy.ViewContext_PostAnnotation(5, 5, "m2", "There", false, 10);
        settle();
        // Moving the marker above its annotation's position mimics a tap during the drop
        // animation.
        m_map.markers.get(1).setPosition(new LatLng(5.5, 5));
        assertTrue(m_map.getOnMarkerClickListener().onMarkerClick(m_map.markers.get(1)));
        settle();
        // The tap still reports m2, found from the moved marker.
        assertTrue(Engine.callbacks.get(Engine.callbacks.size() - 1).contains("\"markers\":[\"m2\"]"));
    }
}
