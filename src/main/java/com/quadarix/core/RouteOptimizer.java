/*
 * Shortens a route's path inside rooms using the native MI path optimization. optimizePath either
 * returns the input unchanged or asks NodeSnapper for each node's room. optimizeWithObstacles then
 * points each segment away from its node, groups consecutive edges by room and builds each room's
 * polygon with its obstacles as holes. It runs optimizePathEx with the strategies enabled in the
 * current options. The optimized edges become segments and nodes again and go to the
 * PathOptimizationCallback, the only way results are returned.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MIEdge;
import com.mapspeople.micommon.MIPath;
import com.mapspeople.micommon.MIPathOptimization;
import com.mapspeople.micommon.MIPathOptimizationStrategy;
import com.mapspeople.micommon.MIPolygon;
import com.mapspeople.micommon.MIRoomPathSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Class used to handle optimizing of the RouteLegs
 */
final class RouteOptimizer {
    static {
        // Runs once when the class is initialized, so the library is loaded before any method here
        // can run.
        NativeLibLoader.loadNativeLibrary();
    }

    /**
     * State of the Optimization options
     */
    static final class OptimizationOptions {

        /**
         * All three strategies stay off until enableAll is called, so default options add nothing
         * to the strategy set.
         */
        private boolean lineOfSight = false;
        private boolean alwaysOptimize = false;
        private boolean overshootPrevention = false;

        public OptimizationOptions() {
        }

        public final void enableAll() {
            this.overshootPrevention = true;
            this.alwaysOptimize = true;
            this.lineOfSight = true;
        }

        /**
         * Delegates to enableAll, so all three strategies are turned on.
         */
        public OptimizationOptions(boolean allEnabled) {
            this.enableAll();
        }

        static boolean isLineOfSight(OptimizationOptions options) {
            return options.lineOfSight;
        }

        static boolean isAlwaysOptimize(OptimizationOptions options) {
            return options.alwaysOptimize;
        }

        static boolean isOvershootPrevention(OptimizationOptions options) {
            return options.overshootPrevention;
        }
    }

    /**
     * Read once per optimization when the strategy set is built; setOptions replaces the whole
     * object rather than merging flags.
     */
    private OptimizationOptions options = new OptimizationOptions();

    public final void setOptions(OptimizationOptions options) {
        this.options = options;
    }

    /**
     * Optimize a given path
     */
    public final void optimizePath(final List<RouteSegment> segments, final List<MPNodeData> nodes, ObstacleFinder obstacleFinder, boolean optimize, PathOptimizationCallback callback) {
        // Without optimization the callback runs at once, on the caller's thread, with the very
        // same lists.
        if (!optimize) {
            callback.onOptimized(segments, nodes);

        } else {
            // The work continues only inside the callback given to findRoomsForNodes, with the
            // rooms it reports.
            NodeSnapper.findRoomsForNodes(nodes, (locations, error) -> {
                optimizeWithObstacles(segments, nodes, obstacleFinder, callback, locations, error);
            });
        }
    }

    private void optimizeWithObstacles(List segments, List nodes, ObstacleFinder obstacleFinder, PathOptimizationCallback callback, List rooms, MIError error) {
        ArrayList orientedSegments = new ArrayList();

            // Segment i is paired with node i, so nodes needs at least as many entries as
            // segments. When node i is the segment's end node, a copy with its two nodes swapped
            // is used: with nodes A, B, segment B-A becomes A-B, so each edge follows the route's
            // direction.
            for (int i = 0; i < segments.size(); ++i) {
                RouteSegment segment = (RouteSegment) segments.get(i);
                MPNodeData node = (MPNodeData) nodes.get(i);
                if (node.equals(segment.getEndNode())) {
                    RouteSegment reversedSegment = new RouteSegment(segment);
                    reversedSegment.nodes = new MPNodeData[]{reversedSegment.getEndNode(), reversedSegment.getStartNode()};
                    orientedSegments.add(reversedSegment);
                } else {
                    orientedSegments.add(segment);
                }
            }

            // The loop first gathers every room's location id. When the iterator runs out, the
            // real work runs and the method returns from inside the loop.
            ArrayList roomList = new ArrayList();
            Iterator iterator = rooms.iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    //Getter vi alle rum-obstacles
                    List roomObstacles = obstacleFinder.findObstacles(new ArrayList(new HashSet(roomList)));
                    HashMap obstaclesByLocationId = new HashMap();
                    iterator = roomObstacles.iterator();

                    while (iterator.hasNext()) {
                        MPRouteObstacle routeObstacle = (MPRouteObstacle) iterator.next();
                        // An obstacle can list several location ids; its geometry is appended to
                        // the list for each id, and a list is created the first time an id is
                        // seen.
                        for (String obstacleLocId : routeObstacle.getLocationIds()) {
                            ArrayList obstacles = new ArrayList();
                            if (!obstaclesByLocationId.containsKey(obstacleLocId)) {
                                obstaclesByLocationId.put(obstacleLocId, obstacles);
                            }

                            obstacles = (ArrayList) obstaclesByLocationId.get(obstacleLocId);
                            obstacles.add(routeObstacle.getGeometry());
                            obstaclesByLocationId.put(obstacleLocId, obstacles);
                        }
                    }

                    ArrayList mpRoomPathSegments = new ArrayList();
                    ArrayList roomPathSegments = new ArrayList();

                    // Edges are grouped by the room at their start node. Edge i-1 joins the open
                    // group, which closes with room i-1's polygon when the room changes or at the
                    // last index. With rooms R, R, S, both edges form one group for R. Rooms are
                    // compared by reference, and fewer than two rooms yield no groups.
                    for (int i = 1; i < rooms.size(); ++i) {
                        MPLocation location = (MPLocation) rooms.get(i - 1);
                        MPLocation nextLocation = (MPLocation) rooms.get(i);

                        MIEdge mpiEdge = ((RouteSegment) orientedSegments.get(i - 1)).toEdge();
                        roomPathSegments.add(mpiEdge);

                        if (location != nextLocation) {
                            // The room geometry is cast to MPPolygonGeometry, and the obstacles
                            // stored under its id become holes.
                            MIPolygon polygon = buildPolygon((MPPolygonGeometry) ((MPLocation) rooms.get(i - 1)).getGeometry(), (List<MPPolygonGeometry>) obstaclesByLocationId.get(location.getLocationId()));
                            MIRoomPathSegment roomSegment = new MIRoomPathSegment(polygon, roomPathSegments);
                            mpRoomPathSegments.add(roomSegment);
                            roomPathSegments = new ArrayList();
                        } else if (i == rooms.size() - 1) {
                            MIPolygon polygon = buildPolygon((MPPolygonGeometry) ((MPLocation) rooms.get(i - 1)).getGeometry(), (List<MPPolygonGeometry>) obstaclesByLocationId.get(location.getLocationId()));
                            MIRoomPathSegment roomSegment = new MIRoomPathSegment(polygon, roomPathSegments);
                            mpRoomPathSegments.add(roomSegment);
                        }
                    }

                    MIPathOptimization optimization = MIPathOptimization.create();
                    OptimizationOptions currentOptions = this.options;
                    EnumSet<MIPathOptimizationStrategy> strategies = EnumSet.noneOf(MIPathOptimizationStrategy.class);
                    if (OptimizationOptions.isLineOfSight(currentOptions)) {
                        strategies.add(MIPathOptimizationStrategy.LINEOFSIGHT);
                    }

                    if (OptimizationOptions.isAlwaysOptimize(currentOptions)) {
                        strategies.add(MIPathOptimizationStrategy.ALWAYSOPTIMIZE);
                    }

                    if (OptimizationOptions.isOvershootPrevention(currentOptions)) {
                        strategies.add(MIPathOptimizationStrategy.OVERSHOOTPREVENTION);
                    }

                    List optimizedEdges = optimization.optimizePathEx(mpRoomPathSegments, strategies, 0.5F);
                    ArrayList optimizedSegments = new ArrayList(optimizedEdges.size());
                    ArrayList optimizedNodes = new ArrayList(optimizedEdges.size() + 1);
                    Iterator edgeIterator = optimizedEdges.iterator();

                    // Each edge becomes a segment and adds its start point U as a node. The last
                    // edge's end point V is added afterwards, so n edges give n + 1 nodes. That
                    // final step needs at least one optimized edge.
                    while (edgeIterator.hasNext()) {
                        MIEdge edge = (MIEdge) edgeIterator.next();
                        RouteSegment routeSegment = new RouteSegment(edge);
                        MPNodeData nodeData = new MPNodeData(edge.getU());
                        optimizedSegments.add(routeSegment);
                        optimizedNodes.add(nodeData);
                    }

                    optimizedNodes.add(new MPNodeData(((MIEdge) optimizedEdges.get(optimizedEdges.size() - 1)).getV()));
                    callback.onOptimized(optimizedSegments, optimizedNodes);
                    return;
                }

                MPLocation location = (MPLocation) iterator.next();
                roomList.add(location.getLocationId());
            }
    }

    /**
     * A null room geometry gives an empty outer ring, but the obstacle holes are still added.
     */
    private static com.mapspeople.micommon.MIPolygon buildPolygon(MPPolygonGeometry outerRing, List<MPPolygonGeometry> innerRings) {
        com.mapspeople.micommon.MIPolygon polyRoomOut;
        if (outerRing != null) {
            polyRoomOut = outerRing.toMIPolygon();
        } else {
            polyRoomOut = new MIPolygon(new MIPath(new ArrayList<>()), new ArrayList<>());
        }

        if (innerRings != null && innerRings.size() != 0) {
            ArrayList<MIPath> mpiPathList = polyRoomOut.getInnerRings();
            Iterator listIterator = innerRings.iterator();

            while (listIterator.hasNext()) {
                MPPolygonGeometry mpPolygonGeometry = (MPPolygonGeometry) listIterator.next();
                MIPolygon mpiPolygon = mpPolygonGeometry.toMIPolygon();
                ArrayList<MICoordinate> coordinates = mpiPolygon.getOuterRing().getCoordinates();
                // Each obstacle's outer ring is reversed, flipping its winding, before it is added
                // as an inner ring.
                Collections.reverse(coordinates);
                MIPath mpiPath = new MIPath(coordinates);
                mpiPathList.add(mpiPath);
            }

            polyRoomOut = new MIPolygon(polyRoomOut.getOuterRing(), mpiPathList);
        }

        return polyRoomOut;
    }

}
