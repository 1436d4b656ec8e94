package com.quadarix.core;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Builds routes between two points. Without a travel mode it builds a straight line; otherwise it
 * solves a shortest path over the graph set. Results reach the listener on the executor thread.
 */
final class RouteCalculator
{
    private OnRouteResultListener routeResultListener;
    private String travelMode="WALKING";
    private final List<MPUserRole> userRoles;
    private final ArrayList<String> avoidWayTypes=new ArrayList<>();
    private ObstacleFinder obstacleFinder;
    private GraphSet graphSet;
    private final NodeSnapper snapper;

    /**
     * Only the first graph set is kept and later calls are ignored. The snapper and the static
     * solver state receive the same instance, so all three work on one graph.
     */
    final void setGraphSet(GraphSet graphSet)
    {
        if (this.graphSet == null) {
            this.graphSet = graphSet;
            snapper.graphSet = graphSet;
            RouteSolver.init(this.graphSet);
        }
    }

    /**
     * Only the first obstacle finder is kept; later calls are ignored.
     */
    final void setObstacleFinder(ObstacleFinder obstacleFinder)
    {
        if (this.obstacleFinder == null) {
            this.obstacleFinder = obstacleFinder;
        }
    }

    RouteCalculator()
    {
        snapper = new NodeSnapper();
        // Applied roles are fetched once here, when the calculator is created.
        userRoles = QuadaRix.getAppliedUserRoles();
    }

    public final void setRouteResultListener(OnRouteResultListener listener)
    {
        this.routeResultListener=listener;
    }


    public final void resetTravelMode()
    {
        travelMode="WALKING";
    }

    /**
     * Adds a way type to the list of way types to avoid when solving routes.
     *
     * @param wayType Way type to add.
     */
    public final void addAvoidWayType(String wayType)
    {
        this.avoidWayTypes.add(wayType);
    }

    /**
     * Returns at once; the listener is called from the executor thread, not from the caller's
     * thread.
     */
    public final void calculateRoute(MPPoint origin, MPPoint destination, String mode)
    {
        BackgroundExecutor.execute(() -> buildRoute(mode, origin, destination));
    }

    private void buildRoute(final String mode, final MPPoint origin, final MPPoint dest)
    {
        MPRoute mpRoute = null;
        if (mode == null)
        {
            ArrayList<MPPoint> waypoints = new ArrayList<>(2);
            waypoints.add(origin);
            waypoints.add(dest);
            if (routeResultListener != null)
            {
                // Without a travel mode, a straight line route between the first and last point is built
                if (waypoints.size() >= 2)
                {
                    MPPoint start = waypoints.get(0);
                    MPPoint end = waypoints.get(waypoints.size() - 1);
                    MPRouteCoordinate startCoordinate = new MPRouteCoordinate(start);
                    MPRouteCoordinate endCoordinate = new MPRouteCoordinate(end);
                    ArrayList<MPRouteCoordinate> geometry = new ArrayList<>(2);
                    geometry.add(startCoordinate);
                    geometry.add(endCoordinate);
                    MPRouteStep step = new MPRouteStep();
                    step.setGeometry(geometry);
                    step.setStartLocation(startCoordinate);
                    step.setEndLocation(endCoordinate);
                    step.setTravelMode(travelMode);
                    step.setHighway("residential");
                    ArrayList<MPRouteStep> steps = new ArrayList<>();
                    steps.add(step);
                    double distance = start.distanceTo(end);
                    // Speed in meters per second
                    double speed = travelMode.equalsIgnoreCase("WALKING") ? 1.399999976158142 : 14.0;
                    ArrayList<MPRouteLeg> legs = new ArrayList<>();
                    legs.add(new MPRouteLeg((float) distance, (float) (distance / speed), start, end, steps));
                    mpRoute = new MPRoute(legs);
                }
                routeResultListener.onRouteResult(mpRoute, null);
            }
        }
        else
        {
            // Stays null when no roles are applied, so the search receives null rather than an
            // empty list.
            List<String> applicableRoles = null;
            if (userRoles != null && userRoles.size() > 0)
            {
                applicableRoles = new ArrayList<>();

                for (MPUserRole role : userRoles)
                {
                    applicableRoles.add(role.getKey());
                }
            }
            findPath(origin, dest, mode, applicableRoles, (route, error) -> onRouteCalculated(route, error));
        }
    }
    
    /**
     * The listener is called only when no error came back. A null route without an error is then
     * reported as error 3005.
     */
    private void onRouteCalculated(MPRoute route, MIError error)
    {
        if (routeResultListener != null && error == null)
        {
            if (route == null)
                error = new MIError(MIError.ROUTING_OFF_NETWORK_CANNOT_CREATE_INTERNAL_ROUTE);

            routeResultListener.onRouteResult(route, error);
        }
    }

    /**
     * Snaps both points to their nearest edge and solves between the nearest nodes. It then
     * replaces the path ends with the projected points, so the route starts and ends beside the
     * given points rather than at graph nodes.
     */
    private void findPath(final MPPoint origin, final MPPoint destination, final String vehicle, List<String> roles, OnResultAndDataReadyListener<MPRoute> listener)
    {
        final RouteSegment originEdge, destinationEdge;
        originEdge = snapper.findNearestEdge(origin, vehicle);
        destinationEdge = snapper.findNearestEdge(destination, vehicle);

        if (null != originEdge && null != destinationEdge)
        {
            final MPNodeData originNode = originEdge.findNearestNode(origin);
            final MPNodeData destinationNode = destinationEdge.findNearestNode(destination);

            if (snapper.solver != null && originNode.nodeId == 0)
            {
                throw null;
            }
            // Each search replaces the previous solver; buildSteps reads snapper.solver later.
            snapper.solver = new RouteSolver(originNode.nodeId, vehicle, avoidWayTypes, roles);
            List<MPNodeData> path = snapper.solver.findShortestPath(destinationNode.nodeId);
            if (path != null)
            {
                List<RouteSegment> edgePath;
                if (snapper.solver != null && !path.isEmpty())
                    edgePath = snapper.solver.collectSegments(path);
                else
                    edgePath = null;

                // Reshape first route edge according to nearest-point projection, i.e. adjust weights.
                {
                    final RouteSegment iterEdge = originEdge;

                    MPLatLng a = iterEdge.getStartNode().coordinate.getLatLng();
                    MPLatLng b = iterEdge.getEndNode().coordinate.getLatLng();

                    final MPLatLng nearestPoint = NearestPointCalculator.nearestPointOnSegment(origin.getLatLng(), a, b);

                    final MPRouteCoordinate midPoint = new MPRouteCoordinate();
                    midPoint.setLat(nearestPoint.getLat());
                    midPoint.setLng(nearestPoint.getLng());
                    midPoint.setFloorIndex(originNode.coordinate.getFloorIndex());
                    midPoint.setFloorName(originNode.coordinate.getFloorName());

                    // The gap between the projected point and the nearest node becomes the weight
                    // of a prepended first segment.
                    final float distanceFromMidPointToOrigin = (float) GeoUtils.atan2Distance(nearestPoint, originNode.coordinate.getLatLng());
                    // A null first segment means the origin and destination share their nearest
                    // node: the solver gives that node twice, and the path is the node alone.
                    if (edgePath.get(0) == null)
                    {
                        edgePath.remove(0);
                        path.remove(0);
                    }
                    // If the snapped edge is not already first (or there is no edge), a copy of it
                    // and a node at the projected point are prepended. Otherwise the first node is replaced by the
                    // projected point, and the first segment then runs from it to the second node.
                    // Either way, edgePath and path stay aligned, and the first segment starts at
                    // the projected point's node, as the optimizer orients segments by their
                    // nodes. Synthetic nodes get id -1.
                    if (edgePath.isEmpty() || iterEdge.routeIndex != edgePath.get(0).routeIndex)
                    {
                        RouteSegment newOriginEdge = new RouteSegment(iterEdge);
                        newOriginEdge.distance = distanceFromMidPointToOrigin;
                        edgePath.add(0, newOriginEdge);
                        MPNodeData originMidNode = new MPNodeData();
                        originMidNode.coordinate = midPoint;
                        originMidNode.nodeId = -1;
                        newOriginEdge.nodes = new MPNodeData[]{originMidNode, originNode};
                        path.add(0, originMidNode);
                    }
                    else
                    {
                        edgePath.get(0).distance = (float) GeoUtils.atan2Distance(nearestPoint, path.get(1).coordinate.getLatLng());
                        MPNodeData originMidNode = new MPNodeData();
                        originMidNode.coordinate = midPoint;
                        originMidNode.nodeId = -1;
                        edgePath.get(0).nodes = new MPNodeData[]{originMidNode, path.get(1)};
                        path.set(0, originMidNode);
                    }
                }
                // Reshape last route edge according to nearest-point projection, i.e. adjust weights.
                {
                    final RouteSegment iterEdge = destinationEdge;

                    MPLatLng a = iterEdge.getStartNode().coordinate.getLatLng();
                    MPLatLng b = iterEdge.getEndNode().coordinate.getLatLng();

                    final MPLatLng nearestPoint = NearestPointCalculator.nearestPointOnSegment(destination.getLatLng(), a, b);

                    final MPRouteCoordinate midPoint = new MPRouteCoordinate();
                    midPoint.setLat(nearestPoint.getLat());
                    midPoint.setLng(nearestPoint.getLng());
                    midPoint.setFloorIndex(destinationNode.coordinate.getFloorIndex());
                    midPoint.setFloorName(destinationNode.coordinate.getFloorName());

                    final float distanceFromDestinationToMidPoint = (float) GeoUtils.atan2Distance(nearestPoint, destinationNode.coordinate.getLatLng());
                    int lastIndex = edgePath.size() - 1;
                    int lastIterIndex = path.size() - 1;
                    MPNodeData destinationMidNode = new MPNodeData();
                    destinationMidNode.coordinate = midPoint;
                    destinationMidNode.nodeId = -1;
                    RouteSegment newDestinationEdge = new RouteSegment(iterEdge);
                    // An appended segment runs from the nearest node to the projected point, so
                    // its distance is only that gap.
                    newDestinationEdge.nodes[0] = destinationNode;
                    newDestinationEdge.nodes[1] = destinationMidNode;
                    newDestinationEdge.distance = distanceFromDestinationToMidPoint;
                    // The destination end follows the same rule: append when the last segment is
                    // another edge, and replace it when it is the snapped edge, which then runs
                    // from the node before the last to the projected point.
                    if (iterEdge.routeIndex != edgePath.get(lastIndex).routeIndex)
                    {
                        edgePath.add(newDestinationEdge);
                        path.add(destinationMidNode);
                    }
                    else
                    {
                        newDestinationEdge.nodes[0] = path.get(lastIterIndex - 1);
                        newDestinationEdge.distance = (float) GeoUtils.atan2Distance(nearestPoint, path.get(lastIterIndex - 1).coordinate.getLatLng());
                        edgePath.set(lastIndex, newDestinationEdge);
                        path.set(lastIterIndex, destinationMidNode);
                    }
                }

                final RouteOptimizer optimizer = new RouteOptimizer();
                optimizer.setOptions(new RouteOptimizer.OptimizationOptions(true));
                // Steps are built from the optimizer's output lists, not directly from edgePath
                // and path.
                optimizer.optimizePath(edgePath, path, obstacleFinder, snapper.isCached(vehicle), (outEdgePath, outPath) -> buildSteps(listener, outEdgePath, outPath));
            }
            else
            {
                listener.onResult(null, null);
            }
        }
        else
        {
            listener.onResult(null, null);
        }
    }

    /**
     * Walks the node path in triples and starts a new step wherever the turn is not straight or
     * the highway or abutters tag changes. It then groups the steps into legs.
     */
    private void buildSteps(OnResultAndDataReadyListener listener, List<RouteSegment> edgePath, List<MPNodeData> nodePath)
    {
        List<MPRouteStep> list = null;

        if (nodePath != null)
        {
            List<RouteSegment> edges = edgePath;

            if (edgePath == null)
            {
                if (snapper.solver != null && !nodePath.isEmpty())
                    edges = snapper.solver.collectSegments(nodePath);
            }

            if (edges != null)
            {
                list = new ArrayList<>();

                // vectorize and map osm tags to list so indexes match
                List<String> highwaysList = new ArrayList<>();
                List<String> abuttersList = new ArrayList<>();
                for (int i = 0, size = edges.size(); i < size; i++)
                {
                    highwaysList.add(edges.get(i).highwayType);
                    abuttersList.add(edges.get(i).context);
                }

                MPRouteStep thisStep = new MPRouteStep();
                thisStep.setManeuver("straight");

                float distance = 0f;
                float time = 0f;

                if (nodePath.size() > 2)
                {
                    // Nodes i, j and k are consecutive, and edge i joins nodes i and j. So edges
                    // must hold at least nodePath.size() - 1 entries.
                    int cSize = nodePath.size() - 2;
                    for (int i = 0, j = 1, k = 2; i < cSize; i++, j++, k++)
                    {
                        MPRouteCoordinate first = nodePath.get(i).coordinate;
                        MPRouteCoordinate second = nodePath.get(j).coordinate;
                        MPRouteCoordinate third = nodePath.get(k).coordinate;
                        double bearing1 = first.bearing(second);
                        double bearing2 = second.bearing(third);
                        // The turn is the difference of the two bearings, brought into 0..360. For
                        // example, 10 - 350 = -340 becomes 20.
                        double bearing = bearing2 - bearing1;
                        float final_bearing;
                        if (bearing > 360)
                        {
                            final_bearing = (float) (bearing - 360);
                        }
                        else
                        {
                            final_bearing = (float) ((bearing < 0) ? bearing + 360 : bearing);
                        }
                        String maneuver = MPManeuver.getManeuver(final_bearing);

                        boolean isHighwayDifferent = !highwaysList.get(i).equalsIgnoreCase(highwaysList.get(j));
                        boolean isAbuttersDifferent = !abuttersList.get(i).equalsIgnoreCase(abuttersList.get(j));

                        thisStep.addGeometry(first);
                        distance += edges.get(i).distance;
                        time += (float) edges.get(i).waitTime;

                        // Conditional statement. Split steps if maneuver is non-straight, or the
                        // 'highway' or 'abutters' OSM-tags differ between segment 1 and 2.
                        if (!maneuver.equalsIgnoreCase("straight") || isHighwayDifferent || isAbuttersDifferent)
                        {
                            thisStep.addGeometry(second);

                            // Set distance/duration
                            thisStep.setDistanceProperty(new MPRouteProperty(distance, null, null));
                            // 0.71428573 is 1/1.4, the walking speed used above, so 14 m with no
                            // wait gives 10.
                            thisStep.setDurationProperty(new MPRouteProperty(0.71428573F * distance + time, null, null));

                            // Set OSM-tags
                            thisStep.setHighway(highwaysList.get(i));
                            thisStep.setAbutters(abuttersList.get(i));
                            thisStep.setTravelMode("WALKING");
                            thisStep.setManeuver(maneuver);

                            list.add(thisStep);
                            thisStep = new MPRouteStep();
                            distance = 0;
                            time = 0;
                        }
                        // Special case for last iteration
                        if (k == nodePath.size() - 1)
                        {
                            /* Handle geometry for both origin/destination at the same time
                             * to avoid ending up with a single point geometry in case
                             * both the origin and the destination is located on the
                             * same edge. */
                            thisStep.addGeometry(second);
                            // Adds the last edge, which the loop index i never reaches because it
                            // stops at nodePath.size() - 3.
                            distance += edges.get(j).distance;
                            time += (float) edges.get(j).waitTime;

                            thisStep.addGeometry(third);
                        }
                    }
                }
                else
                {
                    // With exactly two nodes, the single edge forms the only step.
                    thisStep.addGeometry(nodePath.get(0).coordinate);
                    time += (float) edges.get(0).waitTime;
                    distance += edges.get(0).distance;

                    thisStep.addGeometry(nodePath.get(1).coordinate);
                }

                //Add last step

                int lastIndex = edges.size() - 1;

                //Round distance to nearest int and ensure that it is never < 1
                float roundedToIntDistance = Math.max(1, Math.round(distance));

                // Set distance/duration
                thisStep.setDistanceProperty(new MPRouteProperty(roundedToIntDistance, null, null));
                // Duration uses the rounded distance, so a 0.3 m step counts as 1 m, giving 0.714
                // plus wait time.
                thisStep.setDurationProperty(new MPRouteProperty(0.71428573F * roundedToIntDistance + time, null, null));

                // Set OSM-tags
                thisStep.setHighway(highwaysList.get(lastIndex));
                thisStep.setAbutters(abuttersList.get(lastIndex));
                thisStep.setTravelMode("WALKING");
                thisStep.setManeuver(MPManeuver.getManeuver(0));

                //Add the step to the list
                list.add(thisStep);
            }
        }

        Pattern uturnPattern = MPConstants.HIGHWAY_TYPE_PATTERN;
        List<MPRouteStep> stepList = list;
        List<MPRouteLeg> legsList = new ArrayList<>();
        MPRouteLeg currentLeg = new MPRouteLeg();
        List<MPRouteStep> currentLegSteps = currentLeg.getSteps();

        MPRouteStep fakeNextStep;
        MPRouteStep previousStep;

        for (int i = 0, size = stepList.size(), j = 1; i < size; i++, j++)
        {
            MPRouteStep currentStep = stepList.get(i);
            if (j >= size) //Create a fake step as the next-move-Step if the current is the last step.
            {
                fakeNextStep = new MPRouteStep();
                fakeNextStep.setHighway("");
            }
            else
            {
                fakeNextStep = stepList.get(j);
            }

            if (currentLegSteps.size() > 0)
            {
                previousStep = currentLegSteps.get(currentLegSteps.size() - 1);
            }
            else
            {
                // With an empty leg, the step is compared with itself, so the first step of a leg
                // always joins and is never skipped as a u-turn.
                previousStep = currentStep;
            }

            String maneuver = currentStep.getManeuver();

            // A step stays in the current leg when its abutters match the previous step and it
            // either stays on one floor or keeps the previous highway. Otherwise it opens a new
            // leg.
            if ((currentLegSteps.size() == 0 || currentStep.getAbutters().equalsIgnoreCase(previousStep.getAbutters())) // abutters are the same
                    && (currentStep.getStartPoint().getFloorIndex() == currentStep.getEndPoint().getFloorIndex() // floor is the same
                    || currentStep.getHighway().equals(previousStep.getHighway())) // or highway is the same
            )
            {
                // Skip u-turns where the current highway does not match the pattern
                // while both the next and the previous highways do.
                if (maneuver != null)
                {
                    if (maneuver.contains("uturn") &&
                            !uturnPattern.matcher(currentStep.getHighway()).matches() &&
                            uturnPattern.matcher(fakeNextStep.getHighway()).matches() && uturnPattern.matcher(previousStep.getHighway()).matches())
                    {
                        // A skipped u-turn step is dropped entirely, so its distance and duration
                        // are left out of the leg totals.
                        continue;
                    }
                }
                currentLeg.getSteps().add(currentStep);
            }
            else
            {
                // Because a leg's first step is always kept, every leg closed here holds at least
                // one step.
                legsList.add(currentLeg);
                currentLeg = new MPRouteLeg();
                currentLegSteps = currentLeg.getSteps();
                currentLegSteps.add(currentStep);
            }
        }
        legsList.add(currentLeg);

        for (MPRouteLeg leg : legsList)
        {
            List<MPRouteStep> legSteps = leg.getSteps();
            double legDistance = 0;
            double legDuration = 0;
            for (int i = 0, steps = legSteps.size(); i < steps; i++)
            {
                MPRouteStep step = legSteps.get(i);
                legDistance += step.getDistance();
                legDuration += step.getDuration();
            }
            // Leg distance is rounded and at least 1. Duration is only rounded, so it can be 0.
            float distance = Math.max(1, Math.round(legDistance));
            float duration = Math.round(legDuration);
            leg.setStartCoordinate(new com.quadarix.core.MPRouteCoordinate(legSteps.get(0).getStartPoint()));
            leg.setEndCoordinate(new com.quadarix.core.MPRouteCoordinate(legSteps.get(legSteps.size() - 1).getEndPoint()));
            leg.setDistance(new MPRouteProperty(distance, "", null));
            leg.setDuration(new MPRouteProperty(duration, "", null));
        }
        MPRoute route = new MPRoute(legsList);
        listener.onResult(route, null);
    }

    /**
     * Returns null when the floor has no node list, otherwise a list that may be empty. Exact flag
     * matches for the travel mode are tried first, and the looser match runs only when none is
     * found.
     */
    final List<NamedPoint> findEntrances(String floorId, String vehicle)
    {
        // Searches the nodes of the given floor for entry points matching the travel mode.
        List<NamedPoint> outPointList = null;

        int selectedTravelMode = MPTravelMode.toVehicle(vehicle);

        outPointList = new ArrayList<>();
        List<MPNodeData> list = RouteSolver.getNodeList(floorId);

        if (list == null)
            return null;

        Iterator<MPNodeData> iterator = list.iterator();

        // Check that the node is an entry point and that it matches the travel mode exactly.
        while (iterator.hasNext())
        {
            MPNodeData node = iterator.next();

            boolean isInList = (node.isEntryPoint()) ? ((node.flags == MPNodeData.ENTRY_TYPES.get(selectedTravelMode))) : false;

            //Entrance point is found!
            if (isInList)
            {
                MPPoint mpPoint = new MPPoint(node.coordinate.latitude, node.coordinate.longitude, node.coordinate.getFloorIndex());
                String language = QuadaRix.getLanguage();
                String name = null;
                // The name stays null when the node has no names or none for the current language.
                if (null != node.names)
                    name = node.names.get(language);

                NamedPoint namedPoint = new NamedPoint(name, node.flags, mpPoint);

                outPointList.add(namedPoint);
            }
        }

        // If no entrance was found, fall back to a broader match on the same nodes.
        if (outPointList.size() == 0)
        {
            iterator = list.iterator();

            while (iterator.hasNext())
            {
                MPNodeData node = iterator.next();//Get the node, check if it is an entry point!

                // An entry node with bit 0 set always qualifies here, as does one with the travel
                // mode's bit set.
                boolean isInList = (node.isEntryPoint()) ? ((node.flags & 1) == 1 || (node.flags & MPNodeData.ENTRY_MASKS.get(selectedTravelMode)) != 0) : false;

                //Door-point is found!
                if (isInList)
                {
                    MPPoint mpPoint = new MPPoint(node.coordinate.latitude, node.coordinate.longitude, node.coordinate.getFloorIndex());
                    String language = QuadaRix.getLanguage();
                    String name = null;

                    if (null != node.names)
                        name = node.names.get(language);

                    NamedPoint namedPoint = new NamedPoint(name, node.flags, mpPoint);

                    outPointList.add(namedPoint);
                }
            }
        }

        return outPointList;
    }
}
