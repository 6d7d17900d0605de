/*
 * Builds the request for several placemarks of an app. The constructor joins the id list into a
 * comma list, and getUrl puts it into the query. fromResults turns the "results" array into
 * placemarks, and AmenitiesRequest uses it too, so both requests share one answer format.
 */
package com.valrorio.appviewer.requests;

import android.text.TextUtils;

import com.valrorio.appviewer.models.Placemark;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads several placemarks of an app by id.
 */
public class PlacemarksRequest extends MeridianJSONRequest<List<Placemark>> {

    private final String appId;
    private final String placemarkIds;

    private PlacemarksRequest(Builder builder) {
        super(builder);
        // A builder without setAppKey throws NullPointerException here; so does a null id list,
        // from the join below.
        this.appId = builder.appKey.getId();
        // Joined now: the caller clears its list when the answer comes.
        this.placemarkIds = TextUtils.join(",", builder.placemarkIds);
    }

    @Override
    protected String getUrl() {
        // The ids go in unencoded: ["m1","m2"] gives ids=m1,m2. An empty list gives ids= with
        // nothing after it.
        return apiUrl("apps/" + appId + "/placemarks?ids=" + placemarkIds);
    }

    @Override
    protected List<Placemark> parseResponse(JSONObject json) throws JSONException {
        return fromResults(json);
    }

    /**
     * The placemarks of a {"results":[...]} answer.
     */
    static List<Placemark> fromResults(JSONObject json) throws JSONException {
        // Keeps the server's order. An element that is not an object, or a missing "results" key,
        // throws JSONException.
        List<Placemark> placemarks = new ArrayList<>();
        JSONArray results = json.getJSONArray("results");
        for (int i = 0; i < results.length(); i++) {
            placemarks.add(Placemark.fromJson(results.getJSONObject(i)));
        }
        return placemarks;
    }

    public static class Builder extends MeridianRequest.Builder<Builder> {
        private EditorKey appKey;
        /**
         * build() reads the list only once, so changing it afterwards does not change a request
         * that is already built.
         */
        private List<String> placemarkIds;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setPlacemarkIds(List<String> placemarkIds) {
            this.placemarkIds = placemarkIds;
            return this;
        }

        public PlacemarksRequest build() {
            return new PlacemarksRequest(this);
        }
    }
}
