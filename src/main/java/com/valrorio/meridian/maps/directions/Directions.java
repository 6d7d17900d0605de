/*
 * Wraps one directions lookup. A Builder checks the app key, source and destination and creates a
 * Directions. Its calculate method builds and sends a DirectionsRequest and passes the outcome to
 * a DirectionsRequestListener. The request field is the only in-flight state: it is set when a
 * calculation starts and cleared on response, error or cancel, so isCalculating, calculate and
 * cancel all depend on it. Only one calculation runs per instance at a time.
 */
package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.DirectionsRequest;
import com.valrorio.meridian.requests.MeridianRequest;

public class Directions {
    private static final MeridianLogger logger = MeridianLogger.forTag("Directions").andFeature(MeridianLogger.Feature.DIRECTIONS);

    /**
     * A call to calculate made while one is already running triggers only
     * onDirectionsRequestError, with no onDirectionsRequestStart before it.
     */
    public interface DirectionsRequestListener {
        void onDirectionsRequestStart();

        void onDirectionsRequestComplete(DirectionsResponse directions);

        void onDirectionsRequestCanceled();

        void onDirectionsRequestError(Throwable e);
    }

    private EditorKey appKey;
    private DirectionsSource source;
    private DirectionsDestination destination;
    private TransportType transportType;

    // True if this directions request is a reroute.
    private boolean reroute = false;

    private DirectionsRequest request;
    private DirectionsRequestListener listener;

    private Directions(
            EditorKey appKey,
            DirectionsSource source,
            DirectionsDestination destination,
            TransportType transportType,
            boolean isReroute,
            DirectionsRequestListener listener
    ) {
        this.appKey = appKey;
        this.source = source;
        this.destination = destination;
        this.transportType = transportType;
        this.listener = listener;
        this.reroute = isReroute;
    }

    /**
     * Begins a new directions calculation request.
     */
    public void calculate() {
        logger.d("Calculating directions");

        // Overlapping calculations are refused, not queued. The listener is called here and below
        // without a null check, so a listener must be set for calculate and cancel to work.
        if (isCalculating()) {
            listener.onDirectionsRequestError(new Exception("Directions calculation already in progress."));
            return;
        }

        // Start is reported before the request is built or sent.
        listener.onDirectionsRequestStart();

        // The field is assigned before sendRequest, so isCalculating is true while the request is
        // out and both callbacks can reset it to null.
        this.request = new DirectionsRequest.Builder()
                .setAppId(appKey.getId())
                .setSource(source)
                .setDestination(destination)
                .setTransportType(transportType)
                .setListener(
                        new MeridianRequest.Listener<DirectionsResponse>() {
                            @Override
                            public void onResponse(DirectionsResponse response) {
                                // Cleared as on an error, so a completed calculation can be
                                // started again.
                                request = null;
                                listener.onDirectionsRequestComplete(response);
                            }
                        }
                )
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable e) {
                        logger.e("Local Search request error", e);
                        // Clearing before notifying lets the listener call calculate again from
                        // inside onDirectionsRequestError.
                        request = null;
                        listener.onDirectionsRequestError(e);
                    }
                })
                .build();

        // Send the directions request to the server.
        request.sendRequest();
    }

    /**
     * Requests that the Directions calculation should be canceled.
     * This method will invoke {@link DirectionsRequest#cancel()}.
     */
    public void cancel() {
        // Does nothing, and sends no callback, when no calculation is running. Otherwise the
        // request is dropped, so isCalculating turns false and a new calculate can start.
        if (request != null) {
            request.cancel();
            request = null;
            listener.onDirectionsRequestCanceled();
        }
    }

    public DirectionsDestination getDestination() { return destination; }

    public boolean isCalculating() {return (request != null);}

    public static class Builder {

        private EditorKey appKey;
        private DirectionsSource source;
        private DirectionsDestination destination;
        /**
         * Walking is used unless setTransportType is called.
         */
        private TransportType transportType = TransportType.WALKING;
        private DirectionsRequestListener listener;
        private boolean reroute = false;

        public Builder() {
        }

        /**
         * Copies the key, source, destination, transport type and listener of an existing
         * instance, for example to repeat the lookup. Reroute is not copied and stays false unless
         * setReroute is called.
         */
        public Builder(Directions directions) {
            setAppKey(directions.appKey);
            setSource(directions.source);
            setDestination(directions.destination);
            setTransportType(directions.transportType);
            setListener(directions.listener);
        }

        /**
         * The three required values are checked here because the no-argument constructor leaves
         * them null. The setters already refuse null, so these errors only mean a setter was never
         * called. Listener and transport type may be null.
         */
        public Directions build() {
            if (appKey == null) {
                throw new UnsupportedOperationException("Must call Builder.setApp().");
            }

            if (source == null) {
                throw new UnsupportedOperationException("Must call Builder.setSource().");
            }

            if (destination == null) {
                throw new UnsupportedOperationException("Must call Builder.setDestination().");
            }

            return new Directions(
                    appKey,
                    source,
                    destination,
                    transportType,
                    reroute,
                    listener
            );
        }

        public Builder setAppKey(EditorKey appKey) {
            if (appKey == null) {
                throw new IllegalArgumentException("appKey parameter must not be null.");
            }

            this.appKey = appKey;
            return this;
        }

        public Builder setDestination(DirectionsDestination destination) {
            if (destination == null) {
                throw new IllegalArgumentException("destination parameter must not be null.");
            }

            this.destination = destination;
            return this;
        }

        public Builder setListener(DirectionsRequestListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setReroute(boolean isReroute) {
            this.reroute = isReroute;
            return this;
        }

        public Builder setSource(DirectionsSource source) {
            if (source == null) {
                throw new IllegalArgumentException("source parameter must not be null.");
            }

            this.source = source;
            return this;
        }

        public Builder setTransportType(TransportType transportType) {
            this.transportType = transportType;
            return this;
        }
    }
}
