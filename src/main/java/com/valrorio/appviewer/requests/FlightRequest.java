/*
 * Builds the request for the flight list of one direction. The builder holds a Flight.Type, and
 * getUrl turns that into the query value. parseResponse turns each element of "results" into a
 * Flight, keeping the order of the answer.
 */
package com.valrorio.appviewer.requests;

import com.valrorio.appviewer.models.Flight;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the arriving or the departing flights.
 */
public class FlightRequest extends MeridianJSONRequest<List<Flight>> {

    private final Flight.Type type;

    private FlightRequest(Builder builder) {
        super(builder);
        this.type = builder.type;
    }

    @Override
    protected String getUrl() {
        // The query value is the constant's name in lower case, so a constant FOO gives
        // flights?type=foo. A builder whose type was never set throws NullPointerException here.
        return apiUrl("flights?type=" + type.name().toLowerCase(Locale.US));
    }

    @Override
    protected List<Flight> parseResponse(JSONObject json) throws JSONException {
        List<Flight> flights = new ArrayList<>();
        // getJSONArray throws JSONException when "results" is missing, so an answer without it
        // fails as a whole instead of giving an empty list.
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            flights.add(Flight.fromJson(results.getJSONObject(i)));
        }
        return flights;
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private Flight.Type type;

        public Builder setType(Flight.Type type) {
            this.type = type;
            return this;
        }

        public FlightRequest build() {
            return new FlightRequest(this);
        }
    }
}
