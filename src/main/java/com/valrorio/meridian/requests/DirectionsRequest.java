/*
 * Builds a directions URL from the source map point and the destination, and turns the JSON reply
 * into a DirectionsResponse. The Builder's settings are copied into final fields at construction.
 * getUrl and parseResponse then read those fields, and parseResponse reuses appId and source to
 * build keys and routes.
 */
package com.valrorio.meridian.requests;

import android.net.Uri;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.TransportType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Routes from a point on a map to a placemark, or to the nearest placemark of a type.
 */
public class DirectionsRequest extends MeridianJSONRequest<DirectionsResponse> {
    private final String appId;
    private final DirectionsSource source;
    private final DirectionsDestination destination;
    private final TransportType transportType;

    private DirectionsRequest(Builder builder) {
        super(builder);
        this.appId = builder.appId;
        this.source = builder.source;
        this.destination = builder.destination;
        this.transportType = builder.transportType;
    }

    @Override
    protected String getUrl() {
        // Source and destination must be set on the builder, because both are dereferenced here.
        // Only the map's own id is sent, not its parent key.
        DirectionsSource.MapPoint from = source.getMapPoint();
        // Coordinates are appended as Java floats, so map m1 at (10.5, 20) gives
        // ?from_map=m1&from_x=10.5&from_y=20.0.
        StringBuilder url = new StringBuilder(apiUrl("apps/" + appId + "/directions"))
                .append("?from_map=").append(Uri.encode(from.getMapKey().getId()))
                .append("&from_x=").append(from.getPoint().x)
                .append("&from_y=").append(from.getPoint().y);
        // A placemark key takes precedence, and to_type is sent only when the destination has no
        // key.
        if (destination.getPlacemarkKey() != null) {
            url.append("&to_placemark=").append(Uri.encode(destination.getPlacemarkKey().getId()));
        } else {
            url.append("&to_type=").append(Uri.encode(destination.getPlacemarkType()));
        }
        // With no transport type the server's default applies.
        if (transportType != null) {
            // Enum names are lower-cased in a fixed locale, giving walking or accessible whatever
            // the device language.
            url.append("&transport=").append(transportType.name().toLowerCase(Locale.US));
        }
        return url.toString();
    }

    @Override
    protected DirectionsResponse parseResponse(JSONObject json) throws JSONException {
        // Map keys in the reply are built under this app's key. Routes keep the server's order,
        // and each one is given the request's starting point.
        EditorKey appKey = EditorKey.forApp(appId);
        JSONArray routesJSON = json.getJSONArray("routes");
        List<Route> routes = new ArrayList<>();
        for (int i = 0; i < routesJSON.length(); i++) {
            routes.add(Route.fromJSONObject(routesJSON.getJSONObject(i), appKey, source.getMapPoint()));
        }
        return new DirectionsResponse(routes);
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private String appId;
        private DirectionsSource source;
        private DirectionsDestination destination;
        private TransportType transportType;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setSource(DirectionsSource source) {
            this.source = source;
            return this;
        }

        public Builder setDestination(DirectionsDestination destination) {
            this.destination = destination;
            return this;
        }

        public Builder setTransportType(TransportType transportType) {
            this.transportType = transportType;
            return this;
        }

        /**
         * Settings are not checked here. Leaving out the transport type is allowed, but source and
         * destination are needed once getUrl runs.
         */
        public DirectionsRequest build() {
            return new DirectionsRequest(this);
        }
    }
}
