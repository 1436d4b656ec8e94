/*
 * Fetches directions between two points and reports the first route to routeListener.
 * calculateRoute first tries the single cached RouteInfo. Otherwise it fills a URL template,
 * appends avoid, user role and transit time parameters, and sends the request through
 * UrlClient.fetchIfValid. onRouteResponse parses the reply, stores it as the new cache entry and
 * notifies the listener. Changing the avoids, time constraint or travel mode clears the cache, and
 * when the listener is null, results are dropped.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Class used to handle routing Queries.
 * The last route result is cached.
 *
 * @see #cachedRoute
 */
final class RouteQuery {

    private Date time;
    private boolean departAt;
    private String graphId;
    /**
     * The one cached result, replaced by every 200 response whose status is OK and that has at
     * least one route.
     */
    private RouteInfo cachedRoute;
    OnRouteResultListener routeListener;

    private final HashMap<String, String> params = new HashMap<>(10);
    private final StringBuilder urlBuilder = new StringBuilder();
    private final MPDistanceMatrixServiceInterface distanceMatrixService;
    private final String language;
    private String travelMode = "WALKING";

    /**
     * Read once when the RouteQuery is created, so roles applied later are not sent by this
     * instance.
     */
    private final List<MPUserRole> userRoles = QuadaRix.getAppliedUserRoles();
    /**
     * Keeps insertion order and duplicates; its values are sent comma-joined and copied onto every
     * returned route.
     */
    private final ArrayList avoidList = new ArrayList<String>();

    /**
     * Constructor of the RouteQuery class
     *
     * @param language                  The language that should be used for the generated items
     * @param distanceMatrixServiceInterface The distance matrix service
     */
    public RouteQuery(String language, MPDistanceMatrixServiceInterface distanceMatrixServiceInterface) {
        this.language = language;
        this.distanceMatrixService = distanceMatrixServiceInterface;
    }

    /**
     * Request the route between the two given points
     *
     * @param from Start MPPoint
     * @param to   MPPoint destination
     */
    public final void calculateRoute(MPPoint from, MPPoint to, final String graphId) {
        MPDebugLog.Assert(null != from, "from != null");
        MPDebugLog.Assert(null != to, "to != null");

        // Null points end here with an error, which reaches only a listener that has been set.
        if (null == from || null == to) {
            if (null != this.routeListener) {
                this.routeListener.onRouteResult(null, new MIError(MIError.ROUTING_EITHER_ORIGIN_OR_DESTINATION_IS_NULL));
            }
            return;
        }

        // Only the start and end points are compared; the other inputs are covered by the setters
        // clearing the cache.
        if (null != this.cachedRoute &&
                from.equals(this.cachedRoute.getStartPoint()) &&
                to.equals(this.cachedRoute.getEndPoint())) {
            // A transit route cached without a graph id at time t is reused until t + 59 s and
            // fetched again from t + 60 s, since the test is >= 60000 ms. Every other cached route
            // is reused with no time limit.
            final boolean noGraphId = null == this.cachedRoute.getGraphId();
            final boolean isTransit = this.cachedRoute.getTravelMode().equalsIgnoreCase("TRANSIT");

            // A cached transit route without a graph id is only reused for a minute
            if (!(noGraphId && isTransit && System.currentTimeMillis() - this.cachedRoute.getTimestamp() >= 60000L)) {
                MPDebugLog.LogD("w1", "Routing query(): Returning a cached value");
                final MPRouteResult routeResult = this.cachedRoute.getRouteResult();
                if (routeResult != null &&
                        routeResult.getRoutes() != null &&
                        routeResult.getRoutes().size() > 0) {

                    final MPRoute mpRoute = routeResult.getRoutes().get(0);
                    if (null != this.routeListener && null != mpRoute) {
                        // The current avoid list is stamped onto the cached route on each call,
                        // and its legs are not marked fresh, unlike in onRouteResponse.
                        mpRoute.setAvoidedWayTypes((String[]) this.avoidList.toArray(new String[0]));
                        this.routeListener.onRouteResult(mpRoute, null);
                    }
                } else {
                    if (null != this.routeListener) {
                        this.routeListener.onRouteResult(null, new MIError(MIError.ROUTING_ROUTE_NOT_FOUND));
                    }
                }
                return;
            }
        }

        this.graphId = graphId;
        final MPUriTemplate template = new MPUriTemplate("https://api.quadarix.com/{solutionId}/api/directions/{graphId}?origin={fromLat},{fromLng},{fromLevel}&destination={toLat},{toLng},{toLevel}&mode={mode}&language={language}");
        this.params.clear();
        this.params.put("solutionId", QuadaRix.getCurrentApiKeyOrEmpty());
        this.params.put("graphId", graphId);
        this.params.put("fromLat", FormatUtils.formatCoordinate(from.getLat()));
        this.params.put("fromLng", FormatUtils.formatCoordinate(from.getLng()));
        // Floor indexes are rounded to whole levels: 2.5 becomes 3 and 1.4 becomes 1.
        this.params.put("fromLevel", Integer.toString(Math.round(from.getFloorIndex())));
        this.params.put("toLat", FormatUtils.formatCoordinate(to.getLat()));
        this.params.put("toLng", FormatUtils.formatCoordinate(to.getLng()));
        this.params.put("toLevel", Integer.toString(Math.round(to.getFloorIndex())));
        this.params.put("mode", this.travelMode.toLowerCase(Locale.ROOT));
        this.params.put("language", this.language);

        this.urlBuilder.setLength(0);
        this.urlBuilder.append(template.generate(this.params));
        // Values are joined with commas after the template: a and b give &avoid=a,b, and an empty
        // list adds nothing.
        if (this.avoidList.size() > 0) {
            StringBuilder avoidBuilder = new StringBuilder();
            avoidBuilder.append((String) this.avoidList.get(0));
            int size = this.avoidList.size();

            for (int i = 1; i < size; ++i) {
                avoidBuilder.append(',');
                avoidBuilder.append((String) this.avoidList.get(i));
            }

            this.urlBuilder.append("&avoid=");
            this.urlBuilder.append(avoidBuilder.toString());
        }

        if (this.userRoles != null && this.userRoles.size() > 0) {
            StringBuilder rolesBuilder = new StringBuilder();
            rolesBuilder.append(userRoles.get(0).getKey());
            final int roleCount = this.userRoles.size();

            for (int i = 1; i < roleCount; ++i) {
                rolesBuilder.append(',');
                rolesBuilder.append(userRoles.get(i).getKey());
            }

            this.urlBuilder.append("&appUserRoleIds=");
            this.urlBuilder.append(rolesBuilder.toString());
        }

        // Time parameters are sent only for transit with a constraint set. A time in the past is
        // replaced by now, and the field keeps that new value.
        if (this.travelMode.equalsIgnoreCase("TRANSIT") && null != this.time) {
            Date nowDate = new Date(System.currentTimeMillis());
            if (this.time.before(nowDate)) {
                this.time = nowDate;
            }

            // Sent as milliseconds since the epoch; departAt selects departure_time, otherwise
            // arrival_time.
            String timeParam = Long.toString(this.time.getTime());
            final String timeConstraint;
            if (this.departAt) {
                timeConstraint = "&departure_time=";
            } else {
                timeConstraint = "&arrival_time=";
            }

            this.urlBuilder.append(timeConstraint);
            this.urlBuilder.append(timeParam);
        }

        HttpRequest request = new HttpRequest.HttpRequestBuilder(this.urlBuilder.toString()).build();
        // The lambda keeps the original request and the points, so the response is cached under
        // the points that were asked for.
        UrlClient.fetchIfValid(request, (HttpResponseCallback) (req, result, status, errorMessage) -> {
            onRouteResponse(request, from, to, req, result, status, errorMessage);
        });
    }

    /**
     * Used to add a routing avoids
     *
     * @param avoid String containing information on what to avoid.
     */
    public final void addAvoid(String avoid) {
        // Invalidate the cached route
        this.avoidList.add(avoid);
        this.cachedRoute = null;
    }

    /**
     * Sets a time constraint used for routing.
     *
     * @param time     The time constraint
     * @param departAt If true then depart at this time else arrive at this time
     */
    public final void setTimeConstraint(Date time, boolean departAt) {
        this.time = time;
        this.departAt = departAt;
        // Any call, even with the same values, drops the cached route.
        this.cachedRoute = null;
    }

    /**
     * Set the travel mode User for the Routing Request
     *
     * @param travelMode The travel mode
     */
    public final void setTravelMode(String travelMode) {
        // A null mode is ignored, and a mode that matches ignoring case keeps the cache: walking
        // after WALKING changes nothing.
        if (null != travelMode && !this.travelMode.equalsIgnoreCase(travelMode)) {
            this.travelMode = travelMode;
            this.cachedRoute = null;
        }

    }

    private void onRouteResponse(HttpRequest request, MPPoint from, MPPoint to, final HttpRequest responseRequest, final String response, final int statusCode, final String errorMessage) {
        // Success needs status 200 and a non-empty body. Anything else is reported as a network
        // error carrying the status code.
        if (statusCode == 200 && response != null && !response.isEmpty()) {
            MPRouteResult routeResult;
            try {
                routeResult = MPJsonParser.parse(response, MPRouteResult.class);
            } catch (com.google.gson.JsonSyntaxException err) {
                if (null != this.routeListener) {
                    this.routeListener.onRouteResult(null, new MIError(MIError.ROUTING_ROUTE_RESULT_PARSE_ERROR, err.getMessage()));
                }
                return;
            }

            String status = routeResult.getStatus();
            // The status is matched ignoring case. Any other value reports a network error built
            // from the status and the result's error message.
            if (status.equalsIgnoreCase("OK")) {
                List<MPRoute> routes = routeResult.getRoutes();
                if (routes.size() > 0) {
                    final MPRoute mpRoute = routes.get(0);
                    // The result is cached before the listener check, so it is stored even when
                    // nobody is listening.
                    this.cachedRoute = new RouteInfo(
                            routeResult,
                            from,
                            to,
                            System.currentTimeMillis(),
                            this.travelMode,
                            this.graphId
                    );

                    if (null != this.routeListener) {
                        if (null != mpRoute) {
                            mpRoute.setAvoidedWayTypes((String[])this.avoidList.toArray(new String[0]));
                        }
                        final List<MPRouteLeg> legs = mpRoute.getLegs();

                        final int legCount = legs.size();

                        // Legs of a freshly fetched route are marked fresh; routes served from the
                        // cache skip this step.
                        for(int i = 0; i < legCount; ++i) {
                            final MPRouteLeg leg = legs.get(i);
                            leg.setFresh(true);
                        }

                        this.routeListener.onRouteResult(mpRoute, null);
                    }

                } else {
                    if (null != this.routeListener) {
                        this.routeListener.onRouteResult(null, new MIError(MIError.ROUTING_ROUTE_NOT_FOUND));
                    }
                }
            } else {
                if (null != this.routeListener) {
                    status = status + ": " + routeResult.errorMessage;
                    this.routeListener.onRouteResult(null, new MIError(MIError.ROUTING_NETWORK_ERROR, status));
                }
            }
        } else {
            MPDebugLog.LogE("w1", "query() - ERROR -> result: " + response + ", status: " + statusCode);
            if (this.routeListener != null) {
                this.routeListener.onRouteResult(null, new MIError(MIError.ROUTING_NETWORK_ERROR, statusCode));
            }

        }

    }
}
