/*
 * Plans routes between two map points, and query picks one of three paths. Outdoor-only queries
 * use the map provider's directions service. Queries inside one venue graph use an online
 * RouteQuery, or a RouteCalculator on the static graph data when offline. All other queries get a
 * route stitched from indoor and outdoor parts through venue entry points: query gathers candidate
 * entry points and requests two or three distance matrices, and every matrix callback enters
 * mergeMatrices, which stores it and, once the set is complete, picks the entry point or pair with
 * the least total duration and requests the partial routes. Each partial route enters
 * onRouteReady, which stores it and joins the legs with joinLegs once every part is present; both
 * merge steps hold the static routeLock and share per-instance pending fields that query resets.
 * Every result reaches the listener on a new thread through notifyRouteResultAsync and
 * deliverRouteResult, so the listener must be set before query.
 */
package com.quadarix.core;

import android.content.Context;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;
import com.quadarix.core.errors.QuadaRixException;
import com.quadarix.core.models.MPIMapProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Directions Service class of QuadaRix. This class makes it possible to query routes between
 * points
 * on the map. If the two points are both within the same building it will be possible to get only
 * the indoor path between them. The class supports different travel modes.
 * Results will be notified through a route result listener.
 */
public final class MPDirectionsService implements MPDirectionsServiceInterface
{

    /**
     * Raw list of way-type names from addAvoidWayType. Each request copies them into its
     * RouteQuery, RouteCalculator or MPDirectionsConfig, the analytics event lists them, and
     * deliverRouteResult attaches them to every delivered route. The loops cast it to
     * ArrayList<String>, so it must hold only strings.
     */
    private final ArrayList avoidWayTypes = new ArrayList();
    /**
     * Cached by getMapProvider from the first MapControl on first use; stays null until one
     * exists.
     */
    private MPIMapProvider mapProvider;

    /**
     * Static, so one graph set serves every instance: offline indoor routing, the entrance search
     * in findEntryPoints and the graph lookup in findGraphIdForPoint all read it.
     */
    private static GraphSet graphData;
    /**
     * Static like graphData and handed to every RouteCalculator this class builds.
     */
    private static ObstacleFinder obstacleFinder;

    /**
     * Chooses whether time is a departure or an arrival time; read by buildConfig and by the
     * indoor RouteQuery.
     */
    private boolean isDeparture = true;
    /**
     * Null means no time: the indoor query then gets no time constraint, while buildConfig still
     * passes the null on.
     */
    private Date time = null;
    /**
     * Read at each request and again while merging matrices and joining legs; onRouteReady
     * compares it with "TRANSIT" ignoring case, and joinLegs converts it with
     * MPTravelMode.toVehicle.
     */
    private String travelMode = "WALKING";
    private OnRouteResultListener routeResultListener;
    /**
     * Filled at construction and read again in logDirectionsEvent before it is logged.
     */
    private List<MPUserRole> userRoles = QuadaRix.getAppliedUserRoles();

    /**
     * Partial routes held until a query's set is complete. departureRoute holds the venue part in
     * stage 0 and the origin-venue part in stage 1, arrivalRoute always holds the outdoor part,
     * and intermediateRoute holds the destination-venue part of stage 1; onRouteReady clears them
     * after joining.
     */
    private MPRoute departureRoute, arrivalRoute, intermediateRoute;
    /**
     * Fixed at construction and passed to every RouteQuery and MPDirectionsConfig.
     */
    private final String language;

    /**
     * 0 when only one end of the query lies in a venue graph, 1 when the ends lie in two different
     * graphs. query sets it, and mergeMatrices and onRouteReady read it to decide which slot a
     * result fills and when the set is complete.
     */
    private int routingStage;
    /**
     * In stage 0 originGraphId holds the one venue graph even when that venue is at the
     * destination end; destinationGraphId is only set and used in stage 1.
     */
    private String originGraphId, destinationGraphId;
    /**
     * Matrices held until mergeMatrices has the full set. departureMatrix is the venue matrix of
     * stage 0 or the origin-venue matrix of stage 1, arrivalMatrix is the outdoor one, and
     * intermediateMatrix is the destination-venue one.
     */
    private MPDistanceMatrixResponse departureMatrix, arrivalMatrix, intermediateMatrix;
    /**
     * Set by mergeMatrices for arrival-side flows and cleared for departure ones. Its name labels
     * the start of the arrival venue route, and its flags decide one of joinLegs' merge cases.
     */
    NamedPoint selectedEntryPoint;

    /**
     * Fair and static, so all instances queue on one lock in arrival order. mergeMatrices and
     * onRouteReady hold it while they store results and test for a complete set.
     */
    private static final ReentrantLock routeLock = new ReentrantLock(true);

    /**
     * Entry-point cap per venue for two-venue queries, where candidates of both venues are paired,
     * so 10 per side gives at most 100 outdoor pairs.
     */
    int shortEntryPointLimit = 10;
    /**
     * Entry-point cap for a query with one venue end, where each candidate is tried on its own.
     */
    int longEntryPointLimit = 25;


    //--------------------------------

    @Deprecated( since = "4.1.0" )
    public MPDirectionsService( final Context context )
    {
        // The context is not read; construction is the same as with the no-argument constructor,
        // which picks the language.
        this();
    }

    //--------------------------------


    private void fetchDistanceMatrix( final List<MPPoint> origin, final List<MPPoint> destination, final MPPoint userOrigin, final MPPoint userDestination, final String graphId, final boolean departure )
    {
        // Checked per matrix request, so a query that needs two or three matrices while offline
        // notifies the listener once for each of them.
        if ( !NetworkUtils.isOnline( null ) )
        {
            notifyRouteResultAsync( null, new MIError( MIErrorEnum.ROUTING_DISTANCE_MATRIX_RESPONSE_ERROR ) );
            return;
        }

        // A null graphId means the outdoor stretch between a user point and the entry points. The
        // flag is carried into the handler so that mergeMatrices stores the response in the
        // outdoor slot rather than a venue slot.
        final boolean fromVenueGraph = graphId != null;
        if ( !fromVenueGraph )
        {
            final MPIMapProvider mapProvider = getMapProvider();
            if ( mapProvider == null )
            {
                // getMapProvider has already notified the listener of the missing MapControl.
                return;
            }

            // The departure flag goes to the matrix service and into the handler, where
            // mergeMatrices uses it to choose the matrix layout and the slot.
            mapProvider.getDistanceMatrixService().getMatrix(
                    origin,
                    destination,
                    ( matrixResp, miErr ) -> handleOutdoorMatrixResult( fromVenueGraph, userOrigin, userDestination, departure, matrixResp, miErr ),
                    departure );
        }
        else
        {
            // Venue matrices come from the indoor graph of graphId, not from the map provider.
            new VenueDistanceMatrixService( graphId ).getMatrix(
                    origin,
                    destination,
                    ( matrixResp, miErr ) -> handleVenueMatrixResult( fromVenueGraph, userOrigin, userDestination, departure, matrixResp, miErr ),
                    departure );
        }
    }

    /**
     * Turns a null response that has no error into a distance-matrix error before anything else,
     * so mergeMatrices only receives responses that arrived without an error.
     */
    private void handleOutdoorMatrixResult( final boolean fromVenueGraph, final MPPoint userOrigin, final MPPoint userDestination, final boolean departure, final MPDistanceMatrixResponse matrixResp, final MIError miErr )
    {
        final MIError err;
        if ( miErr == null && matrixResp == null )
        {
            err = new MIError( MIError.ROUTING_DISTANCE_MATRIX_RESPONSE_ERROR );
        }
        else
        {
            err = miErr;
        }

        if ( err == null )
        {
            if ( mergeMatrices( matrixResp, fromVenueGraph, userOrigin, userDestination, departure ) != 0 )
            {
                // Any failure code from mergeMatrices is reported as a result with neither route
                // nor error; code 0 means it either requested routes or is still waiting for
                // matrices.
                notifyRouteResultAsync( null, null );
            }
        }
        else
        {
            notifyRouteResultAsync( null, err );
        }

    }


    /**
     * Routes a whole query with one request, for outdoor-only queries and for two points in one
     * graph. Unlike requestPartialRoute, every result and error goes straight to the listener
     * without joining.
     */
    final void requestRoute( final MPPoint origin, final MPPoint destination, final String graphRegion )
    {
        final MPIMapProvider mapProvider = getMapProvider();
        if ( mapProvider == null )
        {
            return;
        }

        // Both objects are built up front; each branch below uses at most one of them.
        final RouteQuery query = new RouteQuery( language, mapProvider.getDistanceMatrixService() );
        final RouteCalculator calculator = new RouteCalculator();

        final boolean indoor = graphRegion != null;
        if ( indoor )
        {
            if ( NetworkUtils.isOnline( null ) )
            {
                final String indoorTravelMode = travelMode;

                query.setTravelMode( indoorTravelMode );
                if ( time != null )
                {
                    // A time constraint is added only when setTime gave a non-null date.
                    query.setTimeConstraint( time, isDeparture );
                }

                for ( String avoidWayType : (ArrayList<String>) avoidWayTypes )
                {
                    query.addAvoid( avoidWayType );
                }

                // The listener must be in place before calculateRoute starts.
                query.routeListener = ( route, err ) -> notifyRouteResultAsync( route, err );
                query.calculateRoute( origin, destination, graphRegion );
            }
            else // offline
            {
                // Offline indoor routing uses the static graph data set through setGraphData and
                // setObstacleFinder.
                calculator.setGraphSet( graphData );
                calculator.setObstacleFinder( obstacleFinder );
                // Only the avoided way types are applied on this offline path; travelMode and time
                // are not passed to the calculator.
                calculator.resetTravelMode();

                final ArrayList<String> avoids = avoidWayTypes;
                for ( String avoid : avoids )
                {
                    calculator.addAvoidWayType( avoid );
                }
                calculator.setRouteResultListener( ( route, err ) -> notifyRouteResultAsync( route, err ) );
                calculator.calculateRoute( origin, destination, graphRegion );
            }
        }
        else // no graphRegion
        {
            if ( NetworkUtils.isOnline( null ) )
            {
                // buildConfig carries the avoids, travel mode, time and language into the
                // provider's directions request.
                mapProvider.getDirectionsService().query( origin, destination, buildConfig(), ( route, err ) -> notifyRouteResultAsync( route, err ) );
            }
            else
            {
                // Outdoor routing needs the network, so an offline outdoor query fails at once
                // with a network error.
                notifyRouteResultAsync( null, new MIError( MIErrorEnum.ROUTING_NETWORK_ERROR ) );
            }
        }

    }

    /**
     * Lazily caches the provider of the first MapControl. Without a MapControl it logs, notifies
     * the listener of an error and returns null. Nothing is cached in that case, so each later
     * call tries again and notifies again.
     */
    final MPIMapProvider getMapProvider()
    {
        if ( mapProvider == null )
        {
            final MapControl mc = QuadaRix.getInstance().getFirstMapControl();
            if ( mc == null )
            {
                MPDebugLog.LogE( MPDirectionsService.class.getSimpleName(), "MPDirectionsService requires a running mapControl instance" );
                notifyRouteResultAsync( null, new MIError( MIError.UNKNOWN_ERROR, "Cannot create external route, MapControl has not been initialized" ) );
                return null;
            }

            mapProvider = mc.getMapProvider();
        }
        return mapProvider;
    }

    /**
     * Requests one part of a stitched route through the same branches as requestRoute. Results go
     * into onRouteReady, tagged with graphRegion and the departure flag, so the parts can be
     * joined. Only outdoor errors and offline outdoor requests reach the listener directly.
     */
    final void requestPartialRoute( final MPPoint origin, final MPPoint destination, final String graphRegion, final boolean departure )
    {
        final MPIMapProvider mapProvider = getMapProvider();
        if ( mapProvider == null )
        {
            return;
        }

        final RouteQuery query = new RouteQuery( language, mapProvider.getDistanceMatrixService() );
        final RouteCalculator calculator = new RouteCalculator();

        final boolean indoor = graphRegion != null;
        if ( indoor )
        {
            if ( NetworkUtils.isOnline( null ) )
            {
                final String indoorTravelMode = travelMode;

                query.setTravelMode( indoorTravelMode );
                if ( time != null )
                {
                    query.setTimeConstraint( time, isDeparture );
                }

                for ( String avoidWayType : (ArrayList<String>) avoidWayTypes )
                {
                    query.addAvoid( avoidWayType );
                }

                // The err argument is passed on but applyVenueRouteResult does not read it; a null
                // route reaches onRouteReady, which reports a parse error.
                query.routeListener = ( route, err ) -> applyVenueRouteResult( departure, graphRegion, route, err );
                query.calculateRoute( origin, destination, graphRegion );
            }
            else // offline
            {
                calculator.setGraphSet( graphData );
                calculator.setObstacleFinder( obstacleFinder );
                calculator.resetTravelMode();

                final ArrayList<String> avoids = avoidWayTypes;
                for ( String avoid : avoids )
                {
                    calculator.addAvoidWayType( avoid );
                }
                // Offline results take the same path as online ones, through
                // applyOfflineVenueRouteResult.
                calculator.setRouteResultListener( ( route, err ) -> applyOfflineVenueRouteResult( departure, graphRegion, route, err ) );
                calculator.calculateRoute( origin, destination, graphRegion );
            }
        }
        else // no graphRegion
        {
            if ( NetworkUtils.isOnline( null ) )
            {
                // graphRegion is always null in this branch, so onRouteReady files the result as
                // the outdoor part.
                mapProvider.getDirectionsService().query( origin, destination, buildConfig(), ( route, err ) -> handleExternalRoute( graphRegion, departure, route, err ) );
            }
            else
            {
                MPDebugLog.LogE( MPDirectionsService.class.getSimpleName(), "Could not resolve directions!" );
                // Partial routes already stored for the same query stay pending; the next query
                // clears them.
                notifyRouteResultAsync( null, new MIError( MIErrorEnum.ROUTING_NETWORK_ERROR ) );
            }
        }

    }

    /**
     * For the arrival side (departure false), the first step's start location is labelled with
     * selectedEntryPoint's name before the route is filed; departure-side routes pass through
     * unchanged.
     */
    private void applyVenueRouteResult( final boolean departure, final String graphRegion, final MPRoute route, final MIError err )
    {
        if ( !departure )
        {
            try
            {
                // Any exception here, such as from a null route, empty legs or steps, or no
                // selected entry point, is swallowed so that the route still reaches onRouteReady.
                route.getLegs().get( 0 ).getSteps().get( 0 ).getStartLocation().label = selectedEntryPoint.name;
            }
            catch ( Exception e )
            {
            }
        }

        onRouteReady( route, graphRegion, departure );
    }

    /**
     * Same labelling as applyVenueRouteResult, for results of the offline calculator.
     */
    private void applyOfflineVenueRouteResult( final boolean departure, final String graphRegion, final MPRoute route, final MIError err )
    {
        if ( !departure )
        {
            try
            {
                route.getLegs().get( 0 ).getSteps().get( 0 ).getStartLocation().label = selectedEntryPoint.name;
            }
            catch ( Exception e )
            {
            }
        }

        onRouteReady( route, graphRegion, departure );
    }

    /**
     * Handles outdoor partial routes. An error is reported at once and the route is not filed;
     * otherwise the route goes to onRouteReady with a null graphRegion.
     */
    private void handleExternalRoute( final String graphRegion, final boolean departure, final MPRoute route, final MIError err )
    {
        if ( err != null )
        {
            MPDebugLog.LogE( MPDirectionsService.class.getSimpleName(), "Could not resolve external directions" );
            notifyRouteResultAsync( null, err );
        }
        else
        {
            onRouteReady( route, graphRegion, departure );
        }
    }

    /**
     * Files one partial route by its graphRegion, departure flag and routingStage. Once the set
     * for the stage is complete it joins the legs and notifies the listener; until then it only
     * stores.
     */
    final void onRouteReady( final MPRoute route, final String graphRegion, final boolean departure )
    {
        // Shared with mergeMatrices across all instances, because the partial routes of one query
        // may arrive on different threads. It is released in the finally block, also when a join
        // throws; the listener runs on the thread that notifyRouteResultAsync starts.
        routeLock.lock();
        try
        {
            final boolean isTransit = travelMode.equalsIgnoreCase( "TRANSIT" );
            final boolean interior = graphRegion != null;
            // A null route is reported as a parse error, while any other stored parts remain until
            // the next query.
            if ( route == null )
            {
                notifyRouteResultAsync( null, new MIError( MIErrorEnum.ROUTING_ROUTE_RESULT_PARSE_ERROR ) );
                return;
            }

            // Every leg of a venue route is flagged indoor before it is stored, and every leg of
            // an outdoor route is flagged outdoor below.
            if ( interior )
            {
                for ( MPRouteLeg leg : route.getLegs() )
                {
                    leg.setIndoor( true );
                }

                // In stage 1 the departure flag separates the origin-venue part (true) from the
                // destination-venue part (false); in stage 0 there is only one venue part,
                // whatever the flag.
                if ( routingStage != 0 )
                {
                    if ( departure )
                    {
                        departureRoute = route;
                    }
                    else
                    {
                        intermediateRoute = route;
                    }
                }
                else
                {
                    departureRoute = route;
                }
            }
            else
            {
                arrivalRoute = route;
                for ( MPRouteLeg leg : route.getLegs() )
                {
                    leg.setIndoor( false );
                }
            }

            // Stage 0 is complete once both the venue and the outdoor parts are present. Both
            // parts of one stage-0 query carry the same flag, since mergeMatrices passes one value
            // to both requests. True puts the venue legs first, and false puts the outdoor legs
            // first.
            if ( routingStage == 0 && departureRoute != null && arrivalRoute != null )
            {
                MPRoute joinedRoute;

                final List<MPRouteLeg> legs;
                if ( departure )
                {
                    legs = joinLegs( departureRoute.getLegs(), arrivalRoute.getLegs(), true, isTransit );
                    joinedRoute = new MPRoute( legs, departureRoute, arrivalRoute );
                }
                else
                {
                    legs = joinLegs( arrivalRoute.getLegs(), departureRoute.getLegs(), false, isTransit );
                    joinedRoute = new MPRoute( legs, arrivalRoute, departureRoute );
                }

                // Cleared before notifying so that a later route cannot join the same parts a
                // second time.
                arrivalRoute = null;
                departureRoute = null;
                notifyRouteResultAsync( joinedRoute, null );
            }
            else if ( routingStage == 1 && departureRoute != null && arrivalRoute != null && intermediateRoute != null )
            {
                // Stage 1 joins in two passes. First the origin-venue legs are joined with the
                // outdoor legs as a departure join, then that result is joined with the
                // destination-venue legs as an arrival join.
                final List<MPRouteLeg> legs1, legs2;
                MPRoute joinedRoute1, joinedRoute2;

                legs1 = joinLegs( departureRoute.getLegs(), arrivalRoute.getLegs(), true, isTransit );
                joinedRoute1 = new MPRoute( legs1, departureRoute, arrivalRoute );

                legs2 = joinLegs( legs1, intermediateRoute.getLegs(), false, isTransit );
                joinedRoute2 = new MPRoute( legs2, joinedRoute1, intermediateRoute );

                intermediateRoute = null;
                arrivalRoute = null;
                departureRoute = null;
                notifyRouteResultAsync( joinedRoute2, null );
            }
            // Otherwise wait for more routes.
        }
        finally
        {
            routeLock.unlock();
        }
    }

    /**
     * Joins two leg lists end to end and returns a new list, except that an empty side returns the
     * other list itself. The last leg of the first list and the first leg of the second are either
     * merged into one leg or kept apart. For example, [A1, A2] and [B1, B2, B3] give [A1, A2+B1,
     * B2, B3] when merged and [A1, A2, B1, B2, B3] when not.
     */
    private List<MPRouteLeg> joinLegs( final List<MPRouteLeg> firstLegs, final List<MPRouteLeg> secondLegs, final boolean departure, final boolean isTransit )
    {
        final ArrayList<MPRouteLeg> returnLegs = new ArrayList<>();

        if ( FormatUtils.isEmpty( firstLegs ) )
        {
            return secondLegs;
        }
        else if ( FormatUtils.isEmpty( secondLegs ) )
        {
            return firstLegs;
        }
        else
        {
            final int lastAIndex = firstLegs.size() - 1;
            for ( int i = 0; i < lastAIndex; i++ )
            {
                //All but the last leg of the first list
                returnLegs.add( firstLegs.get( i ) );
            }

            final MPRouteLeg lastALeg = firstLegs.get( lastAIndex );
            final MPRouteLeg firstBLeg = secondLegs.get( 0 );

            // The merged leg's totals are plain sums: distances 120 and 300 give 420, and
            // durations add the same way.
            final float newDistance = ( lastALeg.getDistance() + firstBLeg.getDistance() );
            final float newDuration = ( lastALeg.getDuration() + firstBLeg.getDuration() );


            // Both junction legs must hold at least one step, otherwise these lookups throw.
            MPRouteStep lastStepLastLeg = lastALeg.getSteps().get( lastALeg.getSteps().size() - 1 );
            MPRouteStep firstStepFirstLeg = firstBLeg.getSteps().get( 0 );

            boolean legsCombined = false;
            // True only when an entry point is selected and its flags are 1.
            boolean aLegEndsOnEntry = selectedEntryPoint != null && selectedEntryPoint.flags == 1;

            // In transit mode the legs merge only when both junction steps report vehicle 0;
            // otherwise they stay separate below.
            if ( isTransit )
            {
                //Check if the steps at the join need to be combined together
                if ( lastStepLastLeg.getTravelModeVehicle() == 0
                        && firstStepFirstLeg.getTravelModeVehicle() == 0 )
                {
                    final ArrayList<MPRouteStep> newSteps = new ArrayList<>();
                    MPRouteStep combinedStep = new MPRouteStep();

                    // Departure join: the steps of the last A leg are folded into the first step
                    // of B. If that step has no sub-steps, a new WALKING step wraps all last-A
                    // steps and takes B's start location. Otherwise the last-A steps are inserted
                    // in order at the front of its own sub-step list, changing that list in place,
                    // so sub-steps [s1] with A steps [a1, a2] become [a1, a2, s1].
                    if ( departure )
                    {
                        combinedStep.setManeuver( lastStepLastLeg.getManeuver() );
                        combinedStep.setAbutters( lastStepLastLeg.getAbutters() );
                        combinedStep.setHighway( travelMode );
                        final List<MPRouteStep> firstStepSubSteps = firstStepFirstLeg.getSteps();

                        if ( firstStepSubSteps == null )
                        {
                            combinedStep.setTravelMode( "WALKING" );
                            combinedStep.setSteps( lastALeg.getSteps() );
                            combinedStep.setStartLocation( firstStepFirstLeg.getStartLocation() );
                            firstStepFirstLeg = combinedStep;
                        }
                        else
                        {
                            final int lastALegStepCount = lastALeg.getSteps().size();
                            for ( int i = 0; i < lastALegStepCount; i++ )
                            {
                                firstStepSubSteps.add( i, lastALeg.getSteps().get( i ) );
                            }
                            firstStepFirstLeg.setSteps( firstStepSubSteps );
                        }
                        newSteps.add( firstStepFirstLeg );


                        // The rest of the first B leg's steps follow the folded step unchanged.
                        final List<MPRouteStep> firstBLegSteps = firstBLeg.getSteps();
                        final int firstBLegStepCount = firstBLegSteps.size();
                        for ( int i = 1; i < firstBLegStepCount; i++ )
                        {
                            newSteps.add( firstBLegSteps.get( i ) );
                        }
                    }
                    else
                    {
                        // Arrival join: all but the last step of the last A leg are kept, and the
                        // whole first B leg is folded into that last step. A new WALKING step
                        // wraps them when the last step has no sub-steps; otherwise they are
                        // appended to its sub-steps in place.
                        final List<MPRouteStep> lastALegSteps = lastALeg.getSteps();
                        int lastAStepsIndex = lastALegSteps.size() - 1;
                        for ( int i = 0; i < lastAStepsIndex; i++ )
                        {
                            newSteps.add( lastALegSteps.get( i ) );
                        }

                        combinedStep.setManeuver( firstStepFirstLeg.getManeuver() );
                        combinedStep.setAbutters( firstStepFirstLeg.getAbutters() );
                        combinedStep.setHighway( travelMode );

                        final List<MPRouteStep> lastStepSubSteps = lastStepLastLeg.getSteps();
                        if ( lastStepSubSteps == null )
                        {
                            combinedStep.setTravelMode( "WALKING" );
                            combinedStep.setSteps( firstBLeg.getSteps() );
                            combinedStep.setStartLocation( lastStepLastLeg.getStartLocation() );
                            lastStepLastLeg = combinedStep;
                        }
                        else
                        {
                            lastStepSubSteps.addAll( firstBLeg.getSteps() );
                            lastStepLastLeg.setSteps( lastStepSubSteps );
                        }
                        // Only the folded step is added, since it already contains every step of
                        // the first B leg.
                        newSteps.add( lastStepLastLeg );
                    }
                    // The new leg runs from the start of the last A leg to the end of the first B
                    // leg.
                    final MPRouteLeg newTransitLeg = new MPRouteLeg( newDistance, newDuration, lastALeg.getStartPoint(), secondLegs.get( 0 ).getEndPoint(), newSteps );
                    // The first step's start label is copied from the first step of the first B
                    // leg.
                    newTransitLeg.getSteps().get( 0 ).getStartLocation().label = ( secondLegs.get( 0 ).getSteps().get( 0 ) ).getStartLocation().label;
                    returnLegs.add( newTransitLeg );

                    legsCombined = true;
                }
            }
            else if ( departure || MPTravelMode.toVehicle( travelMode ) == 0 || aLegEndsOnEntry )
            {
                final ArrayList<MPRouteStep> newSteps = new ArrayList<>();
                // The last A leg's steps are changed in place: each takes the current travel mode
                // and loses its abutters and highway values.
                for ( MPRouteStep item : lastALeg.getSteps() )
                {
                    item.setTravelMode( travelMode );
                    item.setAbutters( "" );
                    item.setHighway( "" );
                }
                newSteps.addAll( lastALeg.getSteps() );
                // The merged leg holds all steps of the last A leg followed by all steps of the
                // first B leg.
                newSteps.addAll( secondLegs.get( 0 ).getSteps() );

                final MPRouteLeg newCombinedLeg = new MPRouteLeg( newDistance, newDuration, lastALeg.getStartPoint(), secondLegs.get( 0 ).getEndPoint(), newSteps );
                newCombinedLeg.getSteps().get( 0 ).getStartLocation().label = ( secondLegs.get( 0 ).getSteps().get( 0 ) ).getStartLocation().label;
                returnLegs.add( newCombinedLeg );
                legsCombined = true;
            }

            // Reached for transit joins whose junction steps are not both vehicle 0, and for
            // non-transit joins that the case above rejects.
            if ( !legsCombined )
            {
                //Add Final leg
                returnLegs.add( lastALeg );

                //Add first B leg
                returnLegs.add( firstBLeg );
            }

            //Add all but first B leg
            final int lastBLegIndex = secondLegs.size();
            // Starts at 1 because the first B leg is already in, either merged or on its own.
            for ( int i = 1; i < lastBLegIndex; i++ )
            {
                returnLegs.add( secondLegs.get( i ) );
            }

            return returnLegs;
        }
    }

    /**
     * Tells whether setGraphData has supplied graph data; findGraphIdForPoint checks it before
     * reading graphs.
     */
    static boolean hasGraphData()
    {
        return graphData != null;
    }

    static boolean hasObstacleFinder()
    {
        return obstacleFinder != null;
    }

    /**
     * Starts one new thread per notification, so the listener never runs on the caller's thread;
     * with no listener set, the result is dropped. deliverRouteResult reads the listener field
     * again on that thread.
     */
    final void notifyRouteResultAsync( final MPRoute route, final MIError err )
    {
        if ( routeResultListener != null )
        {
            new Thread( () -> deliverRouteResult( route, err ) ).start();
        }
    }

    /**
     * Static: this replaces the graph set for every instance, and later reads by queries already
     * in progress see the new set too.
     */
    static void setGraphData( final GraphSet graphData )
    {
        MPDirectionsService.graphData = graphData;
    }

    static void setObstacleFinder( final ObstacleFinder obstacles )
    {
        obstacleFinder = obstacles;
    }

    /**
     * Maps a null response without an error to a distance-matrix error, the same rule the query
     * handlers use, then passes both to the caller's listener.
     */
    private static void deliverMatrixResult( final OnDistanceMatrixResultListener listener, final MPDistanceMatrixResponse response, final MIError miErr )
    {
        final MIError err;
        if ( miErr == null && response == null )
        {
            err = new MIError( MIError.ROUTING_DISTANCE_MATRIX_RESPONSE_ERROR );
        }
        else
        {
            err = miErr;
        }

        listener.onDistanceMatrixResult( response, err );
    }

    /**
     * Logs one directions event with a fixed provider value and the travel mode, plus the avoids
     * and user-role values joined by commas when there are any. The trailing comma is dropped, so
     * avoids "a" and "b" become "a,b".
     */
    private void logDirectionsEvent()
    {
        final LogEventBuilder eventBuilder = LogEventBuilder
                .create( LogDomain.DIRECTIONS, Event.DIRECTIONS_PERFORMED )
                .putParameter( "provider", "google" )
                .putParameter( "travel_modes", travelMode );

        if ( avoidWayTypes.size() != 0 )
        {
            final StringBuilder builder = new StringBuilder();
            for ( String way : (ArrayList<String>) avoidWayTypes )
            {
                builder.append( way + "," );
            }
            builder.deleteCharAt( builder.length() - 1 );
            eventBuilder.putParameter( "avoids", builder.toString() );
        }

        // The roles are read again here, so the event carries the roles applied when the query
        // runs.
        userRoles = QuadaRix.getAppliedUserRoles();
        if ( userRoles != null && userRoles.size() != 0 )
        {
            final StringBuilder builder = new StringBuilder();
            for ( MPUserRole role : userRoles )
            {
                builder.append( role.getValue() + "," );
            }
            builder.deleteCharAt( builder.length() - 1 );
            eventBuilder.putParameter( "user_roles", builder.toString() );
        }

        LogManager.getInstance().addEntry( eventBuilder );
    }

    /**
     * Mirrors handleOutdoorMatrixResult for venue-graph matrices; both feed mergeMatrices, which
     * uses fromVenueGraph to choose the slot.
     */
    private void handleVenueMatrixResult( final boolean fromVenueGraph, final MPPoint userOrigin, final MPPoint userDestination, final boolean departure, final MPDistanceMatrixResponse matrixResp, final MIError miErr )
    {
        final MIError err;
        if ( miErr == null && matrixResp == null )
        {
            err = new MIError( MIError.ROUTING_DISTANCE_MATRIX_RESPONSE_ERROR );
        }
        else
        {
            err = miErr;
        }

        if ( err == null )
        {
            if ( mergeMatrices( matrixResp, fromVenueGraph, userOrigin, userDestination, departure ) != 0 )
            {
                notifyRouteResultAsync( null, null );
            }
        }
        else
        {
            notifyRouteResultAsync( null, err );
        }
    }

    /**
     * Validates the all the matrix response parameters and, once all needed matrices have arrived,
     * picks the entry points and requests the routes.
     * @return a non-zero code if any of the matrices have invalid parameters; <code>0</code> otherwise
     */
    private int mergeMatrices( final MPDistanceMatrixResponse matrixResponse, final boolean fromVenueGraph, final MPPoint userOrigin, final MPPoint userDestination, final boolean departure )
    {
        // The codes mean the following: 1 no entry points; 2 or 3 an unusable venue or outdoor
        // matrix in stage 0; 4 no entry with both durations; 5 to 7 an unusable origin-venue,
        // destination-venue or outdoor matrix in stage 1; 8 missing entry lists; 9 no usable pair.
        // 0 is also returned while matrices are still missing.
        final List<NamedPoint> entryPoints;

        int resultCode = 0;

        // Shared with onRouteReady, so storing a matrix and testing for a full set happen as one
        // step even when the matrix callbacks arrive on different threads.
        routeLock.lock();
        if ( departure )
        {//Calling requestPartialRoute for the indoors departure workflow
            // Entry points are rebuilt on every call from originGraphId, which in stage 0 is the
            // only venue graph, and sorted by distance to the user's point at the other end. In
            // stage 1 this list is only checked for emptiness; the pair search builds its own
            // lists.
            entryPoints = findEntryPoints( originGraphId, travelMode, userDestination, longEntryPointLimit );
        }
        else
        {//Calling requestPartialRoute for the indoors arrival workflow
            entryPoints = findEntryPoints( originGraphId, travelMode, userOrigin, longEntryPointLimit );
        }

        if ( FormatUtils.isEmpty( entryPoints ) )
        {
            MPDebugLog.LogW( MPDirectionsService.class.getSimpleName(), "No entry points found! Not able to give a response from matrixResultReceiver" );
            resultCode = 1;
        }
        else
        {
            // A stage-0 venue matrix always goes to departureMatrix. In stage 1 the origin-venue
            // matrix (departure true) goes there and the destination-venue one goes to
            // intermediateMatrix. Outdoor matrices go to arrivalMatrix.
            if ( fromVenueGraph )
            {
                if ( routingStage != 0 )
                {
                    if ( departure )
                    {
                        departureMatrix = matrixResponse;
                    }
                    else
                    {
                        intermediateMatrix = matrixResponse;
                    }
                }
                else
                {
                    departureMatrix = matrixResponse;
                }
            }
            else
            {
                arrivalMatrix = matrixResponse;
            }

            // The first matrix of a stage-0 query is only stored; the second one triggers the
            // choice.
            if ( routingStage == 0 && arrivalMatrix != null && departureMatrix != null )
            {
                final List<MPDistanceMatrixResponse.Row> internalRows, externalRows;

                internalRows = departureMatrix.getRows();
                externalRows = arrivalMatrix.getRows();

                // The venue matrix is checked before the outdoor one, so the code is 2 when both
                // are unusable.
                if ( internalRows != null
                        && internalRows.size() != 0
                        && internalRows.get( 0 ).getElements() != null
                        && internalRows.get( 0 ).getElements().size() != 0 )
                {
                    if ( externalRows == null
                            || externalRows.size() == 0
                            || externalRows.get( 0 ).getElements() == null
                            || externalRows.get( 0 ).getElements().size() == 0 )
                    {
                        MPDebugLog.LogW( MPDirectionsService.class.getSimpleName(), "Unable to parse the given external matrix. Not able to give a proper response from matrixResultReceiver" );
                        resultCode = 3;
                    }
                    else // External and internal matrixResponses are OK
                    {
                        final List<MPDistanceMatrixResponse.DistanceMatrixElement> internalElements, externalElements;
                        final int externalRowsSize, internalRowsSize;

                        internalRowsSize = internalRows.size();
                        externalRowsSize = externalRows.size();

                        internalElements = internalRows.get( 0 ).getElements();
                        externalElements = externalRows.get( 0 ).getElements();

                        // idx stays -1 until some entry has both durations; a duration of -1 below
                        // marks a missing or non-OK value.
                        int idx = -1;
                        double minDuration = Double.MAX_VALUE;
                        double intDuration, extDuration;

                        final int entryCount = entryPoints.size();
                        for ( int i = 0; i < entryCount; i++ )
                        {
                            if ( !departure )
                            {// origin is outside
                                // internal matrix has one row per entry point
                                // external matrix has one element per entry point in its first row

                                if ( internalRowsSize > i )
                                {
                                    final List<MPDistanceMatrixResponse.DistanceMatrixElement> internElements = internalRows.get( i ).getElements();

                                    // The status is compared with "OK" ignoring case; any other
                                    // status sets that duration to -1, and the entry is skipped.
                                    if ( internElements.get( 0 ).getStatus().equalsIgnoreCase( "OK" ) )
                                    {
                                        intDuration = internElements.get( 0 ).getDuration();
                                    }
                                    else
                                    {
                                        intDuration = -1;
                                    }
                                }
                                else
                                {
                                    intDuration = -1;
                                }

                                if ( externalElements.size() > i )
                                {
                                    if ( externalElements.get( i ).getStatus().equalsIgnoreCase( "OK" ) )
                                    {
                                        extDuration = externalElements.get( i ).getDuration();
                                    }
                                    else
                                    {
                                        extDuration = -1;
                                    }
                                }
                                else
                                {
                                    extDuration = -1;
                                }
                            }
                            else
                            {// origin is inside
                                // internal matrix has one element per entry point in its first row
                                // external matrix has one row per entry point
                                if ( internalElements.size() > i )
                                {
                                    if ( internalElements.get( i ).getStatus().equalsIgnoreCase( "OK" ) )
                                    {
                                        intDuration = internalElements.get( i ).getDuration();
                                    }
                                    else
                                    {
                                        intDuration = -1;
                                    }
                                }
                                else
                                {
                                    intDuration = -1;
                                }

                                if ( externalRowsSize > i )
                                {
                                    final List<MPDistanceMatrixResponse.DistanceMatrixElement> extElements = externalRows.get( i ).getElements();
                                    if ( extElements.get( 0 ).getStatus().equalsIgnoreCase( "OK" ) )
                                    {
                                        extDuration = extElements.get( 0 ).getDuration();
                                    }
                                    else
                                    {
                                        extDuration = -1;
                                    }
                                }
                                else
                                {
                                    extDuration = -1;
                                }
                            }

                            // An entry counts only when both durations are known. The least sum
                            // wins, and ties keep the earlier entry, which is the nearer one when
                            // findEntryPoints sorted the list. For example, 120 + 300 for entry 0
                            // and 200 + 150 for entry 1 give 420 and 350, so entry 1 is picked.
                            if ( intDuration >= 0 && extDuration >= 0 )
                            {
                                final double totalDuration = intDuration + extDuration;
                                if ( totalDuration < minDuration )
                                {
                                    minDuration = totalDuration;
                                    idx = i;
                                }
                            }
                        }

                        if ( idx < 0 )
                        {
                            MPDebugLog.LogW( MPDirectionsService.class.getSimpleName(), "Unable to parse the given matrices. Not able to give a proper response from matrixResultReceiver" );
                            resultCode = 4;
                        }
                        else
                        {
                            // Cleared before the routes are requested so that a later matrix
                            // cannot start the same choice again.
                            departureMatrix = null;
                            arrivalMatrix = null;

                            final MPPoint entryPoint = entryPoints.get( idx ).point;

                            // Departure flows keep no selected entry point, so no venue route is
                            // relabelled and joinLegs' entry-flag case stays off.
                            selectedEntryPoint = null;

                            if ( departure )
                            {
                                final NamedPoint originEntryPoint = entryPoints.get( idx );// entry point for external route

                                // Both parts carry departure true: the venue route from the user
                                // to the entry, then the outdoor route from the entry to the
                                // destination.
                                requestPartialRoute( userOrigin, entryPoint, originGraphId, true );
                                requestPartialRoute( entryPoint, userDestination, null, true );
                            }
                            else
                            {
                                // Arrival flow: the outdoor route to the entry, then the venue
                                // route onward, whose first step is labelled with this entry's
                                // name.
                                selectedEntryPoint = entryPoints.get( idx );
                                requestPartialRoute( userOrigin, entryPoint, null, false );
                                requestPartialRoute( entryPoint, userDestination, originGraphId, false );
                            }
                        }
                    }
                }
                else
                {
                    if ( MPDebugLog.isDeveloperMode() )
                    {
                        // Each flag is also true when an earlier check failed, so a later check
                        // never reads a null list.
                        final boolean internMatrixRowsIsNull = internalRows == null;
                        final boolean internMatrixRowsSizeIsZero = internMatrixRowsIsNull || internalRows.size() == 0;
                        final boolean internMatrixRowsFirstElementElementsIsNull = internMatrixRowsSizeIsZero || internalRows.get( 0 ).getElements() == null;

                        MPDebugLog.LogW( MPDirectionsService.class.getSimpleName(), "Unable to parse the given venue matrix. Not able to give a proper response from matrixResultReceiver" +
                                "\n-- internMatrixRowsIsNull: " + internMatrixRowsIsNull +
                                "\n-- internMatrixRowsSizeIsZero: " + internMatrixRowsSizeIsZero +
                                "\n-- internMatrixRowsFirstElementElementsIsNull: " + internMatrixRowsFirstElementElementsIsNull +
                                "\n-- internMatrixRowsFirstElementElementsSizeIsZero: " + ( internMatrixRowsFirstElementElementsIsNull || ( internalRows.get( 0 ).getElements().size() == 0 ) ) );
                    }
                    resultCode = 2;
                }
            }
            else if ( routingStage == 1 && arrivalMatrix != null && departureMatrix != null && intermediateMatrix != null )
            {
                // Stage 1 waits for all three matrices: the origin venue, the destination venue,
                // and the outdoor stretch between the two sets of entries.
                final List<MPDistanceMatrixResponse.Row> internalRows, externalRows, intermediateRows;

                internalRows = departureMatrix.getRows();
                externalRows = arrivalMatrix.getRows();
                intermediateRows = intermediateMatrix.getRows();

                // The matrices are checked in the order origin venue, destination venue, outdoor,
                // so the first unusable one sets the code.
                if ( internalRows != null
                        && internalRows.size() != 0
                        && internalRows.get( 0 ).getElements() != null
                        && internalRows.get( 0 ).getElements().size() != 0 )
                {
                    if ( intermediateRows == null
                            || intermediateRows.size() == 0
                            || intermediateRows.get( 0 ).getElements() == null
                            || intermediateRows.get( 0 ).getElements().size() == 0 )
                    {
                        MPDebugLog.LogW( MPDirectionsService.class.getSimpleName(), "Unable to parse the given destination venue matrix. Not able to give a proper response from matrixResultReceiver" );
                        resultCode = 6;
                    }
                    else
                    {
                        if ( externalRows == null
                                || externalRows.size() == 0
                                || externalRows.get( 0 ).getElements() == null
                                || externalRows.get( 0 ).getElements().size() == 0 )
                        {
                            MPDebugLog.LogW( MPDirectionsService.class.getSimpleName(), "Unable to parse the given external matrix. Not able to give a proper response from matrixResultReceiver" );
                            resultCode = 7;
                        }
                        else
                        {
                            final List<NamedPoint> originEntryPoints, destinationEntryPoints;
                            // Rebuilt with the same arguments as in query. Index m then matches
                            // the origin-venue elements and outdoor rows, and index n matches the
                            // outdoor elements and destination-venue rows, as long as travelMode
                            // and the graph data are unchanged since then.
                            originEntryPoints = findEntryPoints( originGraphId, travelMode, userDestination, shortEntryPointLimit );
                            destinationEntryPoints = findEntryPoints( destinationGraphId, travelMode, userOrigin, shortEntryPointLimit );

                            if ( originEntryPoints == null || destinationEntryPoints == null )
                            {
                                MPDebugLog.LogW( MPDirectionsService.class.getSimpleName(), "Entrypoints not found. Not able to give a proper response from matrixResultReceiver" );
                                resultCode = 8;
                            }
                            else
                            {
                                final List<MPDistanceMatrixResponse.DistanceMatrixElement> origElements;
                                origElements = internalRows.get( 0 ).getElements();

                                final int originEntryCount = originEntryPoints.size();
                                final int destinationEntryCount = destinationEntryPoints.size();

                                double minDuration = Double.MAX_VALUE;
                                // -1 marks a missing or non-OK element.
                                double originVenueDuration, outdoorDuration, destinationVenueDuration;

                                int origIdx = -1, destIdx = -1;

                                // Tries every pair of entries; 10 entries per venue give 100
                                // candidate pairs.
                                for ( int m = 0; m < originEntryCount; m++ )
                                {
                                    for ( int n = 0; n < destinationEntryCount; n++ )
                                    {
                                        // Here the status must equal "OK" exactly, while the
                                        // stage-0 loop ignores case.
                                        if ( origElements.size() > m && origElements.get( m ).getStatus().equals("OK") )
                                        {
                                            originVenueDuration = origElements.get( m ).getDuration();
                                        }
                                        else
                                        {
                                            originVenueDuration = -1;
                                        }

                                        // The outdoor duration is read from row m, element n: from
                                        // origin entry m to destination entry n.
                                        outdoorDuration = -1;
                                        if ( ( externalRows.size() > m ) )
                                        {
                                            final List<MPDistanceMatrixResponse.DistanceMatrixElement> elements = externalRows.get( m ).getElements();
                                            if ( elements != null && elements.size() > n && elements.get( n ).getStatus().equals("OK") )
                                            {
                                                outdoorDuration = elements.get( n ).getDuration();
                                            }
                                        }

                                        // The destination-venue duration is read from row n,
                                        // element 0: from destination entry n to the user's
                                        // destination.
                                        if ( intermediateRows.size() > n )
                                        {
                                            final List<MPDistanceMatrixResponse.DistanceMatrixElement> destinationVenueElements = intermediateRows.get( n ).getElements();
                                            if ( destinationVenueElements.get( 0 ).getStatus().equals("OK") )
                                            {
                                                destinationVenueDuration = destinationVenueElements.get( 0 ).getDuration();
                                            }
                                            else
                                            {
                                                destinationVenueDuration = -1;
                                            }
                                        }
                                        else
                                        {
                                            destinationVenueDuration = -1;
                                        }

                                        if ( destinationVenueDuration == -1 && intermediateRows.size() > n )
                                        {
                                            final List<MPDistanceMatrixResponse.DistanceMatrixElement> destinationVenueElements = intermediateRows.get( n ).getElements();

                                            for ( MPDistanceMatrixResponse.DistanceMatrixElement matrixElement : destinationVenueElements )
                                            {
                                                if ( matrixElement.getStatus().equals("OK") )
                                                {
                                                    if ( destinationVenueDuration > matrixElement.getDuration() )
                                                    {
                                                        destinationVenueDuration = matrixElement.getDuration();
                                                    }
                                                }
                                            }
                                        }

                                        // Each pair of entries with all three parts known is
                                        // scored as a whole. Example: 60 to leave the origin
                                        // venue, 400 outdoors and 90 inside the destination venue
                                        // give 550.
                                        if ( originVenueDuration >= 0 && outdoorDuration >= 0 && destinationVenueDuration >= 0 )
                                        {
                                            final double sum = originVenueDuration + outdoorDuration + destinationVenueDuration;

                                            // Ties keep the first pair found, with the lowest m
                                            // and then the lowest n.
                                            if ( sum < minDuration )
                                            {
                                                minDuration = sum;
                                                origIdx = m;
                                                destIdx = n;
                                            }
                                        }
                                    }
                                }

                                // origIdx and destIdx are only ever set together, so origIdx stays
                                // -1 exactly when no pair had all three durations.
                                if ( origIdx < 0 || origIdx < 0 )
                                {
                                    MPDebugLog.LogW( MPDirectionsService.class.getSimpleName(), "Unable to parse the given matrices. Not able to give a proper response from matrixResultReceiver" );
                                    resultCode = 9;
                                }
                                else
                                {
                                    final NamedPoint originEntryPoint, destinationEntryPoint;
                                    originEntryPoint = originEntryPoints.get( origIdx );
                                    destinationEntryPoint = destinationEntryPoints.get( destIdx );

                                    // The destination-venue entry names the start of the last leg
                                    // through applyVenueRouteResult or applyOfflineVenueRouteResult.
                                    selectedEntryPoint = destinationEntryPoint;

                                    final MPPoint originEntry, destinationEntry;
                                    originEntry = originEntryPoints.get( origIdx ).point;
                                    destinationEntry = destinationEntryPoints.get( destIdx ).point;

                                    // Three parts are requested. The origin-venue route (departure
                                    // true) is filed as departureRoute. The outdoor route between
                                    // the entries (null graph) is filed as arrivalRoute. The
                                    // destination-venue route (departure false) is filed as
                                    // intermediateRoute and labelled.
                                    requestPartialRoute( userOrigin, originEntry, originGraphId, true );
                                    requestPartialRoute( originEntry, destinationEntry, null, false );
                                    requestPartialRoute( destinationEntry, userDestination, destinationGraphId, false );
                                }
                            }
                        }
                    }
                }
                else
                {
                    MPDebugLog.LogW( MPDirectionsService.class.getSimpleName(), "Unable to parse the given origin venue matrix. Not able to give a proper response from matrixResultReceiver" );
                    resultCode = 5;
                }
            }
        }
        // Unlocked only after all partial routes are requested, so onRouteReady calls on other
        // threads wait until the choice is stored.
        routeLock.unlock();
        return resultCode;
    }

    /**
     * Runs on the notification thread. For a route, it attaches the avoided way types and rewrites
     * instructions at building boundaries before calling the listener; a null route is passed on
     * with its error.
     */
    private void deliverRouteResult( final MPRoute route, final MIError err )
    {
        if ( route != null )
        {

            route.setAvoidedWayTypes( (String[]) avoidWayTypes.toArray( new String[avoidWayTypes.size()] ) );

            for ( int i = 0; i < route.getLegs().size(); i++ )
            {
                final MPRouteLeg leg = route.getLegs().get( i );
                // A leg counts as inside when its first step is inside. Neighbours are also judged
                // by their first steps, so every adjacent leg must hold at least one step.
                if ( !leg.getSteps().isEmpty() && leg.getSteps().get( 0 ).isInsideBuilding() )
                {
                    if ( i != 0 )
                    {
                        final MPRouteLeg prior = route.getLegs().get( i - 1 );
                        if ( prior.getSteps().get( 0 ).isOutsideOnVenue() || prior.getSteps().get( 0 ).isOutsideVenue() )
                        {
                            // An indoor leg after an outdoor one gets "Walk inside building" on
                            // its first step.
                            leg.getSteps().get( 0 ).setHtmlInstructions( "Walk inside building" );
                        }
                    }
                    if ( i != route.getLegs().size() - 1 )
                    {
                        final MPRouteLeg next = route.getLegs().get( i + 1 );
                        if ( next.getSteps().get( 0 ).isOutsideVenue() || next.getSteps().get( 0 ).isOutsideOnVenue() )
                        {
                            // An indoor leg before an outdoor one gets "Walk outside" on its last
                            // step.
                            leg.getSteps().get( leg.getSteps().size() - 1 ).setHtmlInstructions( "Walk outside" );
                        }
                    }
                }
            }
        }

        routeResultListener.onRouteResult( route, err );
    }

    /**
     * Returns up to limit entrances of graphId from the static graph data, or null when graphId is
     * null or no entrances are found. They are sorted by distance to point only when the travel
     * mode converts to vehicle 0 or 1; otherwise they keep findEntrances' order. With a limit of
     * 25, 30 entrances give the first 25 as a subList view, and 8 entrances give all 8.
     */
    final List<NamedPoint> findEntryPoints( final String graphId, final String travelMode, final MPPoint point, final int limit )
    {
        final RouteCalculator calculator = new RouteCalculator();
        calculator.setGraphSet( graphData );
        calculator.setObstacleFinder( obstacleFinder );

        if ( graphId != null )
        {
            final List<NamedPoint> allPoints = calculator.findEntrances( graphId, travelMode );
            if ( allPoints != null )
            {
                final int vehicle = MPTravelMode.toVehicle( travelMode );
                if ( vehicle == 0 || vehicle == 1 )
                {
                    Collections.sort( allPoints, ( a, b ) -> compareByDistance( point, a, b ) );
                }

                if ( allPoints.size() < limit )
                {
                    return allPoints;
                }
                else
                {
                    return allPoints.subList( 0, limit );
                }
            }
        }
        return null;
    }

    private static int compareByDistance( final MPPoint testPoint, final NamedPoint left, final NamedPoint right )
    {
        // The distance difference is cast to int, truncating toward zero, so 12.7 against 12.2
        // compares as 0. Collections.sort is stable, so such near ties keep their earlier order.
        return (int) ( left.point.distanceTo( testPoint ) - right.point.distanceTo( testPoint ) );
    }

    /**
     * Keeps list order, so matrix row and element indices match the entry-point indices.
     */
    private List<MPPoint> toPoints( final List<NamedPoint> namedPoints )
    {
        final ArrayList<MPPoint> out = new ArrayList<>();
        for ( NamedPoint namedPoint : namedPoints )
        {
            out.add( namedPoint.point );
        }
        return out;
    }

    /**
     * Returns the id of the first graph, in getGraphs order, whose area contains location and that
     * belongs to a known venue. It returns null for a null location, no venues or no match.
     * Missing graph data throws a QuadaRixException in developer mode and returns null otherwise.
     */
    final String findGraphIdForPoint( final MPPoint location )
    {
        if ( location != null )
        {
            if ( !hasGraphData() )
            {
                if ( MPDebugLog.isDeveloperMode() )
                {
                    throw new QuadaRixException( "MPDirectionsService.getGraphId(): Graph data hasn't been set" );
                }
                return null;
            }
            final Graph[] graphs = graphData.getGraphs();
            if ( graphs == null )
            {
                if ( MPDebugLog.isDeveloperMode() )
                {
                    throw new QuadaRixException( "MPDirectionsService.getGraphId(): Graph data hasn't been set" );
                }
                return null;
            }

            final MPVenueCollection venues = QuadaRix.getVenues();

            for ( Graph graph : graphs )
            {
                if ( graph.isInGraphArea( location ) )
                {
                    final String id = graph.getGraphId();
                    if ( venues != null )
                    {
                        if ( venues.getVenueByGraphId( id ) != null )
                        {
                            return id;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the outdoor request config from the current fields; time is set as a departure or
     * arrival time by isDeparture, even when it is null.
     */
    final MPDirectionsConfig buildConfig()
    {
        final MPDirectionsConfig.Builder builder = new MPDirectionsConfig.Builder();

        for ( String avoidWayType : (ArrayList<String>) avoidWayTypes )
        {
            builder.addAvoidedWayType( avoidWayType );
        }

        builder.setTravelMode( travelMode );

        if ( isDeparture )
        {
            builder.setDepartureTime( time );
        }
        else
        {
            builder.setArrivalTime( time );
        }

        builder.setLanguage( language );

        return builder.build();
    }


    //--------------------------------

    /**
     * Make it possible to avoid specified feature while searching for the best route.
     *
     * @param wayType String with the name of the way type to avoid.
     * @see #clearWayType()
     */
    public void addAvoidWayType( String wayType )
    {
        // Duplicates are kept; the list applies to every later request until clearWayType.
        avoidWayTypes.add( wayType );
    }

    /**
     * Clear ways to avoid and calculate path without factoring in the existence of case of the way types
     * being avoided
     */
    public void clearWayType()
    {
        avoidWayTypes.clear();
    }

    /**
     * Make it possible to request distances matrix for a list of points from a to b.
     *
     * @param origin   is the collection of points the distance matrix is relative to.
     * @param target   is the collection of points that will be used to calculate the time it takes to
     *                 reach from
     *                 the origin
     * @param graphId  is the ID of the graph which the origin and target are both located within.
     * @param listener will return an array of result
     */
    public void getMatrix( final List<MPPoint> origin, final List<MPPoint> target, final String graphId, final OnDistanceMatrixResultListener listener )
    {
        // Always uses the venue graph matrix service and passes false as the departure flag;
        // deliverMatrixResult maps a null response without an error to a distance-matrix error.
        new VenueDistanceMatrixService( graphId ).getMatrix( origin, target, ( resp, error ) -> deliverMatrixResult( listener, resp, error ), false );
    }

    /**
     * Set up a query to get the shortest route between two points either on different or the same map
     * areas.
     *
     * @param origin      is the point to calculate distance from
     * @param destination is the point to calculate distance to
     */
    @Override
    public void query( final MPPoint origin, final MPPoint destination )
    {
        // Pending parts from a previous query are dropped so they cannot join with this one;
        // routingStage is set only by the stitched branches below.
        arrivalRoute = null;
        departureRoute = null;
        intermediateRoute = null;

        intermediateMatrix = null;
        arrivalMatrix = null;
        departureMatrix = null;

        // Each lookup is null when the point lies in no graph of a known venue, and the pair of
        // results picks the branch.
        final String originGraph = findGraphIdForPoint( origin );
        final String destGraph = findGraphIdForPoint( destination );

        if ( originGraph == null && destGraph == null )
        {// Outdoors only
            // Outdoor only: one request and no analytics event.
            requestRoute( origin, destination, null );
        }
        else if ( originGraph != null && destGraph != null )
        {// Both points are inside graphs
            // Graph ids are compared ignoring case.
            if ( originGraph.equalsIgnoreCase( destGraph ) )
            {// Both points are inside same graph
                logDirectionsEvent();
                requestRoute( origin, destination, originGraph );
            }
            else
            {// Points are inside separate graphs
                // Two venues: stage 1, with both graph ids kept for mergeMatrices.
                routingStage = 1;

                originGraphId = originGraph;
                destinationGraphId = destGraph;

                // The candidates are the origin-venue entries nearest the destination and the
                // destination-venue entries nearest the origin, at most shortEntryPointLimit each.
                final List<NamedPoint> listAlternativeOrigins = findEntryPoints( originGraph, travelMode, destination, shortEntryPointLimit );
                final List<NamedPoint> listAlternativeDestinations = findEntryPoints( destGraph, travelMode, origin, shortEntryPointLimit );

                if ( listAlternativeOrigins == null
                        || listAlternativeOrigins.isEmpty()
                        || listAlternativeDestinations == null
                        || listAlternativeDestinations.isEmpty() )
                {
                    notifyRouteResultAsync( null, new MIError( MIError.ROUTING_ENTRY_POINTS_ERROR ) );
                }
                else
                {
                    // Three matrices are requested, and they may complete in any order: user
                    // origin to origin entries (origin graph, departure true), destination entries
                    // to user destination (destination graph, departure false), and origin entries
                    // to destination entries outdoors.
                    fetchDistanceMatrix( Collections.singletonList( origin ), toPoints( listAlternativeOrigins ), origin, destination, originGraphId, true );
                    fetchDistanceMatrix( toPoints( listAlternativeDestinations ), Collections.singletonList( destination ), origin, destination, destinationGraphId, false );
                    fetchDistanceMatrix( toPoints( listAlternativeOrigins ), toPoints( listAlternativeDestinations ), origin, destination, null, false );

                    logDirectionsEvent();
                }
            }
        }
        else // Points inside and outside
        {
            // One end in a venue: stage 0, with two matrices whose direction depends on which end
            // is inside.
            routingStage = 0;

            final List<MPPoint> userOriginList = new ArrayList<>();
            userOriginList.add( origin );

            final List<MPPoint> userDestinationList = new ArrayList<>();
            userDestinationList.add( destination );

            if ( originGraph == null )
            {
                // The destination venue's graph is stored as originGraphId, because mergeMatrices
                // reads the single stage-0 venue from that field.
                originGraphId = destGraph;
                final List<NamedPoint> listAlternativeDestinations = findEntryPoints( destGraph, travelMode, origin, longEntryPointLimit );
                if ( listAlternativeDestinations == null || listAlternativeDestinations.size() == 0 )
                {
                    notifyRouteResultAsync( null, new MIError( MIError.ROUTING_ENTRY_POINTS_ERROR ) );
                }
                else
                {
                    // Origin outside: an outdoor matrix from the user to the entries and a venue
                    // matrix from the entries to the destination, both with departure false.
                    fetchDistanceMatrix( userOriginList, toPoints( listAlternativeDestinations ), origin, destination, null, false );
                    fetchDistanceMatrix( toPoints( listAlternativeDestinations ), userDestinationList, origin, destination, originGraphId, false );

                    logDirectionsEvent();
                }
            }
            else
            {
                originGraphId = originGraph;
                final List<NamedPoint> listAlternativeOrigins = findEntryPoints( originGraph, travelMode, destination, longEntryPointLimit );
                if ( listAlternativeOrigins == null || listAlternativeOrigins.size() == 0 )
                {
                    notifyRouteResultAsync( null, new MIError( MIError.ROUTING_ENTRY_POINTS_ERROR ) );
                }
                else
                {
                    // Origin inside: a venue matrix from the user to the entries and an outdoor
                    // matrix from the entries to the destination, both with departure true.
                    fetchDistanceMatrix( userOriginList, toPoints( listAlternativeOrigins ), origin, destination, originGraphId, true );
                    fetchDistanceMatrix( toPoints( listAlternativeOrigins ), userDestinationList, origin, destination, null, true );

                    logDirectionsEvent();
                }
            }
        }
    }

    /**
     * Specify whether the time set with {@link #setTime(Date)} is a departure time or an arrival time.
     */
    public void setIsDeparture( boolean isDeparture )
    {
        this.isDeparture = isDeparture;
    }

    /**
     * Registers a listener to get asynchronous response route when query of routes has been performed.
     */
    public void setRouteResultListener( OnRouteResultListener listener )
    {
        // With no listener set, every result is dropped, so set it before query.
        routeResultListener = listener;
    }

    /**
     * Makes it possible to set preferred time. Used to find routes based on mode of transportation that
     * change based on time of day, such as transit.
     */
    public void setTime( Date time )
    {
        // Null clears the time, and indoor queries then get no time constraint.
        this.time = time;
    }

    /**
     * Determines the mode of transport used for the trip. The default is "WALKING".
     */
    public void setTravelMode( String travelMode )
    {
        // Also read while matrices are merged and legs are joined, so a change during a running
        // query affects its later steps.
        this.travelMode = travelMode;
    }

    //--------------------------------

    /**
     * Constructs a new directions service object.
     */
    public MPDirectionsService()
    {
        // Falls back to "en" when LanguageManager is not initialized; the value stays fixed for
        // this object.
        language = LanguageManager.isInitialized() ? LanguageManager.getInstance().getCurrentLanguage() : "en";
    }
}
