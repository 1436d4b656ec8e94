/*
 * Keeps the current route and the index of its active leg. setRoute, nextLeg and previousLeg
 * change the index and call drawLeg, which flattens that leg's steps into points without adjacent
 * repeats, hands them to the map provider's route renderer and then reports the leg to the
 * listener. All drawing goes through getRouteRenderer, so with no provider or renderer the calls
 * only update state. clear drops the route and wipes what the renderer drew.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.quadarix.core.models.MPIMapProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Draws a route on the map one leg at a time, through the route renderer of the map's provider,
 * and moves the camera to the active leg.
 */
public final class MPDirectionsRenderer
{
    /**
     * The names of the renderer's actions on a route, as an app may offer them to its user.
     */
    public static final List<String> ACTION_NAMES = Collections.unmodifiableList( Arrays.asList( "nextLeg", "previousLeg", "clear" ) );

    private static final int LINE_COLOR = Color.BLUE;
    private static final int HIGHLIGHT_COLOR = Color.MAGENTA;
    /**
     * The same width is passed for both the route line and its animated line.
     */
    private static final int LINE_WIDTH_DP = 4;
    /**
     * One animation run lasts 1.5 s; drawLeg asks for animation without repeat.
     */
    private static final long ANIMATION_DURATION_MS = 1500;
    private static final int CAMERA_DURATION_MS = 500;

    private final MapControl mapControl;
    private MPRoute route;
    /**
     * Index into route.getLegs(), kept within 0 to size - 1 by nextLeg and previousLeg and reset
     * to 0 by setRoute and clear.
     */
    private int legIndex;
    private OnLegSelectedListener legSelectedListener;

    public MPDirectionsRenderer( MapControl mapControl )
    {
        this.mapControl = mapControl;
    }

    /**
     * Shows the route, starting with its first leg.
     */
    public void setRoute( MPRoute route )
    {
        this.route = route;
        // The reset must come before drawLeg, because the previous route's index could exceed this
        // route's leg count and get(legIndex) would throw.
        legIndex = 0;
        drawLeg();
    }

    /**
     * Shows the leg after the active one; on the last leg nothing changes.
     */
    public void nextLeg()
    {
        // With 3 legs (indices 0 to 2), at index 2 the test 2 < 2 fails, so nothing is redrawn.
        if ( route != null && legIndex < route.getLegs().size() - 1 )
        {
            legIndex++;
            drawLeg();
        }
    }

    /**
     * Shows the leg before the active one; on the first leg nothing changes.
     */
    public void previousLeg()
    {
        if ( route != null && legIndex > 0 )
        {
            legIndex--;
            drawLeg();
        }
    }

    /**
     * Removes the route from the map.
     */
    public void clear()
    {
        // State is reset even when there is no renderer, so a later nextLeg or previousLeg does
        // nothing until setRoute.
        route = null;
        legIndex = 0;
        final MPIRouteRenderer renderer = getRouteRenderer();
        if ( renderer != null )
        {
            renderer.clear();
        }
    }

    /**
     * Registers a listener told the index of each leg the renderer shows.
     */
    public void setOnLegSelectedListener( OnLegSelectedListener listener )
    {
        legSelectedListener = listener;
    }

    private MPIRouteRenderer getRouteRenderer()
    {
        // Looked up again on every call rather than cached, so null comes back whenever mapControl
        // has no provider.
        final MPIMapProvider mapProvider = mapControl.getMapProvider();
        return mapProvider != null ? mapProvider.getRouteRenderer() : null;
    }

    /**
     * Draws the active leg along its steps' geometry with a marker at each end, shows its first
     * floor and fits the camera to it.
     */
    private void drawLeg()
    {
        final MPIRouteRenderer renderer = getRouteRenderer();
        // A missing renderer or route, or no legs, ends here silently; this returns before
        // anything is cleared, so setRoute(null) leaves the earlier drawing until clear is called.
        if ( renderer == null || route == null || route.getLegs() == null || route.getLegs().isEmpty() )
        {
            return;
        }

        final List<MPPoint> points = new ArrayList<>();
        // Steps are walked in order, so the points run from the leg's start to its end.
        for ( MPRouteStep step : route.getLegs().get( legIndex ).getSteps() )
        {
            final List<MPRouteCoordinate> geometry = step.getGeometry();
            // A step without geometry contributes only its start and end points.
            if ( geometry == null || geometry.isEmpty() )
            {
                addPoint( points, step.getStartPoint() );
                addPoint( points, step.getEndPoint() );
            }
            else
            {
                for ( MPRouteCoordinate coordinate : geometry )
                {
                    addPoint( points, coordinate.toPoint() );
                }
            }
        }
        // A leg whose steps yield no points is not drawn, and the listener is not told.
        if ( points.isEmpty() )
        {
            return;
        }

        // The first point's floor is selected before drawing, so the route starts on the visible
        // floor.
        mapControl.selectFloor( points.get( 0 ).getFloorIndex() );
        // Both ends use the same default marker bitmap, which is decoded again on every draw.
        final Bitmap icon = BitmapFactory.decodeResource( mapControl.getContext().getResources(), MapIconLoader.defaultMarkerRes );
        renderer.apply( points, LINE_COLOR, HIGHLIGHT_COLOR, LINE_WIDTH_DP, LINE_WIDTH_DP, true, false, ANIMATION_DURATION_MS,
                new GeoJsonViewModel( points.get( 0 ), icon ), new GeoJsonViewModel( points.get( points.size() - 1 ), icon ) );
        // Fits the points north-aligned, with no tilt and no padding.
        renderer.moveCamera( points, true, CAMERA_DURATION_MS, 0f, MPCameraViewFitMode.NORTH_ALIGNED, 0, 0, 0, 0 );

        // The listener hears only about legs that were actually drawn.
        if ( legSelectedListener != null )
        {
            legSelectedListener.onLegSelected( legIndex );
        }
    }

    /**
     * Adds the point unless it repeats the last one, where one step ends and the next begins.
     */
    private static void addPoint( List<MPPoint> points, MPPoint point )
    {
        // Only adjacent repeats are dropped: the points A, B, B, A become A, B, A.
        if ( points.isEmpty() || !points.get( points.size() - 1 ).equals( point ) )
        {
            points.add( point );
        }
    }
}
