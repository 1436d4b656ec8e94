/*
 * Snaps a point to a route graph. findNearestEdge keeps the ten or fewer nodes on the point's
 * floor that are closest by squared distance, read from RouteSolver's static node map. It then
 * picks, among their connected segments, the one with the smallest haversine distance to the
 * point. findRoomsForNodes sends one small map-extent filter per node to the location service, and
 * its callback reports, per node, the smallest-area room containing it or a shared empty
 * placeholder location. graphSet must be set before findNearestEdge or isCached is called.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Snaps points to the nearest edge of a route graph
final class NodeSnapper {
    /**
     * Node data is read from RouteSolver's static map; graphSet is only used to check that the
     * graph exists. solver is the last search, set by RouteCalculator.
     */
    RouteSolver solver;
    /**
     * Only asked whether a graph id exists; node data comes from RouteSolver instead.
     */
    GraphSet graphSet;
    
    /**
     * Its reference latitude is reset on each findNearestEdge call, so the instance carries that
     * state between calls.
     */
    MPFastSphericalUtils sphericalUtils = new MPFastSphericalUtils(0.0);
    
	/**
	 * Returns the Edge of the Routing graph that is nearest to a point in the same floor as the point.
	 * */
	public final RouteSegment findNearestEdge(MPPoint p, String graphId) {
		// Floor indices are truncated to int on both sides, so floor 1.7 matches nodes on floor 1.
		final int floor           = (int)p.getFloorIndex();
		ArrayList<MPNodeData> nodesOnFloor = null;
		
        // An unknown graph id leaves nodesOnFloor null, and the method returns null.
        Graph graph = graphSet.findGraph(graphId);
		
		if (null != graph) {
            nodesOnFloor = new ArrayList<MPNodeData>();
            ArrayList<Double> distances = new ArrayList<Double>();
        
            double distance = 0.0;
            final int MAXNODES = 10;
            final MPLatLng pLL = p.getLatLng();
            // sqrDistance depends on the reference latitude, so it is set to the query point
            // first.
            sphericalUtils.updateReferenceLatitude(pLL.getLat());
            
            // With no entry for graphId the candidate list stays empty, no segment is tested, and
            // null is returned.
            MPNodeData[] graphNodes = RouteSolver.getNodeDataMap().get(graphId);
            
            if (null != graphNodes) {
                for (MPNodeData node : graphNodes) {
                    if (node == null)
                        continue;
                    final MPRouteCoordinate c = node.coordinate;
                    final int nodeFloor = (int) c.getFloorIndex();
                    if (nodeFloor == floor) {
                        // Insertion into a list sorted by distance: i becomes the first index with
                        // a larger distance. With [1, 4, 9] a new 5 gives i = 2 and [1, 4, 5, 9].
                        // When ten entries are held and none is larger, mustAdd stays false and
                        // the node is skipped.
                        boolean mustAdd = distances.size() < MAXNODES;
                        distance = sphericalUtils.sqrDistance(pLL.getLat(), pLL.getLng(), c.latitude, c.longitude);
                        int i = 0;
                        for (double d : distances) {
                            if (distance < d || nodesOnFloor.isEmpty()) {
                                mustAdd = true;
                                break;
                            }
                            ++i;
                        }
                        if (mustAdd) {
                            distances.add(i, distance);
                            nodesOnFloor.add(i, node);
                            // Drops the farthest entry to keep at most ten candidates.
                            if (nodesOnFloor.size() > MAXNODES) {
                                distances.remove(distances.size() - 1);
                                nodesOnFloor.remove(nodesOnFloor.size() - 1);
                            }
                        }
                    }
                }
            }			
		}

        // Null here only means the graph was not found; an empty candidate list falls through and
        // yields null from bestEdge.
        if (null == nodesOnFloor)
            return null;
        
        // Loop through each node and for each node check all segments connected to the node.
        double dist = Double.MAX_VALUE;
        RouteSegment bestEdge = null;
        for (MPNodeData node : nodesOnFloor) {
            // A segment shared by two candidate nodes is measured twice, which does not change the
            // result.
            for (RouteSegment segment : (node.edgesList)) {
                MPLatLng startLL = segment.getStartNode().coordinate.getLatLng();
                MPLatLng endLL = segment.getEndNode().coordinate.getLatLng();
                
                double newDist;
                // Cope with duplicate nodes
                if (startLL.equals(endLL)) {
                    // A zero-length segment would make q divide 0 by 0, so the distance is taken
                    // to the endpoint instead.
                    newDist = GeoUtils.haversineDistance(endLL, p.getLatLng());
                }
                else {
                    MPLatLng p0 = p.getLatLng();
                    double px = Math.toRadians(p0.getLat());
                    double py = Math.toRadians(p0.getLng());
                    double v1x = Math.toRadians(startLL.getLat());
                    double v1y = Math.toRadians(startLL.getLng());
                    double v2x = Math.toRadians(endLL.getLat());
                    double v2y = Math.toRadians(endLL.getLng());
                    
                    double ux = px - v1x;
                    double uy = py - v1y;
                    double vx = v2x - v1x;
                    double vy = v2y - v1y;
                    // q is the planar projection parameter of p onto the segment, computed in
                    // lat/lng radians: 0 at the start, 1 at the end. For start (0,0), end (0,2)
                    // and p (1,1): u=(1,1), v=(0,2), q=2/4=0.5, which is the midpoint.
                    double q = (ux*vx + uy*vy) / (vx*vx + vy*vy);

                    // Projections before the start or past the end are clamped to that endpoint.
                    if (q <= 0.0) {
                        newDist = GeoUtils.haversineDistance(p.getLatLng(), startLL);
                    }
                    else if (q >= 1.0) {
                        newDist = GeoUtils.haversineDistance(p.getLatLng(), endLL);
                    }
                    else {
                        // Measures between p and its projection on the segment, at their own
                        // latitude, as the endpoint cases do.
                        final MPLatLng projection = new MPLatLng(startLL.getLat() + (endLL.getLat() - startLL.getLat()) * q, startLL.getLng() + (endLL.getLng() - startLL.getLng()) * q);
                        newDist = GeoUtils.haversineDistance(p.getLatLng(), projection);
                    }
                }
                
                // The strict comparison keeps the first segment found when distances tie.
                if (dist > newDist) {
                    bestEdge = segment;
                    dist = newDist;
                }
            }
        }
        
        return bestEdge;
	}
	
	/**
	 * True only when the graph exists and reports immutable nodes.
	 */
	public final boolean isCached(String graphId) {
	    Graph g = graphSet.findGraph(graphId);
	    if (null != g)
	        return g.hasImmutableNodes();
	    else
	        return false;
	}

    /* ***************************************************************************
     * Helper methods
     * ***************************************************************************
     */

    /**
     * @param locations A list of locations to test
     * @param resultsListener Callback to invoke with results once done.
     */
    public static void findRoomsForNodes(final List<MPNodeData> nodes, final OnLocationsReadyListener resultsListener)
    {
        // Filled by onRoomsFetched, one entry per node in node order.
        final List<MPLocation> nodeRooms = new ArrayList<>();
        // A single placeholder instance is reused for every node that has no containing room.
        final MPLocation defaultLoc = new MPLocation.Builder().build();

        ArrayList<MPFilter> filters = new ArrayList<>();
        for(MPNodeData node : nodes) {
            double lat = node.coordinate.getLatLng().getLat();
            double lng = node.coordinate.getLatLng().getLng();

            new MPQuery.Builder().build();

            // 0.00001 ~ 1.11 meters in degrees
            MPLatLng sw = new MPLatLng(lat - 0.00001, lng - 0.00001);
            MPLatLng ne = new MPLatLng(lat + 0.00001, lng + 0.00001);
            MPMapExtend extend = new MPMapExtend(sw, ne);
            // Each filter is a box of plus or minus 0.00001 degrees around the node, on the node's
            // truncated floor.
            MPFilter filter = new MPFilter.Builder().setMapExtend(extend).setFloorIndex((int)node.coordinate.getFloorIndex()).build();
            filters.add(filter);
        }

        // The callback gets one result list per filter, matched to nodes by index.
        QuadaRix.getInstance().getLocationService().queryFiltered(filters, (results, error) -> onRoomsFetched(nodes, nodeRooms, defaultLoc, resultsListener, results, error));
    }

    private static void onRoomsFetched(List<MPNodeData> nodes, List<MPLocation> nodeRooms, MPLocation defaultLoc, OnLocationsReadyListener resultsListener, List<List<MPLocation>> results, MIError error) {
        // On error the listener is still called, with an empty list and the error.
        if (error == null) {
            for (int i = 0; i < results.size(); i++) {
                List<MPLocation> locationsList = results.get(i);
                MPNodeData node = nodes.get(i);

                List<MPLocation> rooms = new ArrayList<>();
                for (MPLocation l : locationsList) {
                    // A location counts only if it is a ROOM and its geometry contains the node;
                    // lying inside the query box is not enough.
                    boolean inside = l.getGeometry().isInside(node.coordinate.getLatLng());
                    if (l.getBaseType().equals(MPLocationBaseType.ROOM) && inside) {
                        rooms.add(l);
                    }
                }
                if (rooms.size() > 1) {
                    // Ascending area, so the smallest enclosing room comes first.
                    Collections.sort(rooms, (room1, room2) -> compareByArea(room1, room2));
                }
                if(rooms.size() > 0){
                    nodeRooms.add(rooms.get(0));
                }
                else{
                    nodeRooms.add(defaultLoc);
                }
            }
        }

        // On error nodeRooms is still empty when the listener receives it.
        resultsListener.onLocationsReady(nodeRooms, error);
    }

    private static int compareByArea(MPLocation room1, MPLocation room2) {
        // The area difference is truncated to int, so rooms differing by less than 1 compare as
        // equal: 10.4 versus 10.9 gives (int)-0.5 = 0.
        return (int)(room1.getGeometry().getArea() - room2.getGeometry().getArea());
    }
}
