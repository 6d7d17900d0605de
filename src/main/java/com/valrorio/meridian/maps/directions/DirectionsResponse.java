package com.valrorio.meridian.maps.directions;

import java.util.List;

/**
 * The routes the server found, best first.
 */
public class DirectionsResponse {
    private final List<Route> routes;

    public DirectionsResponse(List<Route> routes) {
        // The list is kept as given, in the server's order.
        this.routes = routes;
    }

    public List<Route> getRoutes() {
        return routes;
    }
}
