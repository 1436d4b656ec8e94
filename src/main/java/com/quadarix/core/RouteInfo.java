package com.quadarix.core;

/**
 * Immutable holder for a computed route, its endpoints, labels and timestamp.
 */
final class RouteInfo {
    private final MPRouteResult routeResult;
    private final MPPoint startPoint;
    private final MPPoint endPoint;
    private final long timestamp;
    private final String toLabel;
    private final String fromLabel;

    /**
     * The from label comes before the to label here, though the fields are declared in the
     * opposite order.
     */
    public RouteInfo(MPRouteResult routeResult, MPPoint start, MPPoint end, long timestamp, String from, String to) {
        this.routeResult = routeResult;
        this.startPoint = start;
        this.endPoint = end;
        this.timestamp = timestamp;
        this.fromLabel = from;
        this.toLabel = to;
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

    public final String getToLabel() {
        return toLabel;
    }

    public final String getFromLabel() {
        return fromLabel;
    }

}
