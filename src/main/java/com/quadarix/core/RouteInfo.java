package com.quadarix.core;

/**
 * Immutable holder for a computed route, its endpoints, travel mode, graph id and timestamp.
 */
final class RouteInfo {
    private final MPRouteResult routeResult;
    private final MPPoint startPoint;
    private final MPPoint endPoint;
    private final long timestamp;
    private final String graphId;
    private final String travelMode;

    /**
     * The travel mode comes before the graph id here, though the fields are declared in the
     * opposite order.
     */
    public RouteInfo(MPRouteResult routeResult, MPPoint start, MPPoint end, long timestamp, String travelMode, String graphId) {
        this.routeResult = routeResult;
        this.startPoint = start;
        this.endPoint = end;
        this.timestamp = timestamp;
        this.travelMode = travelMode;
        this.graphId = graphId;
    }

    public final MPRouteResult getRouteResult() {
        return routeResult;
    }

    public final MPPoint getStartPoint() {
        return startPoint;
    }

    public final MPPoint getEndPoint() {
        return endPoint;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final String getGraphId() {
        return graphId;
    }

    public final String getTravelMode() {
        return travelMode;
    }

}
