/*
 * Models one flight entry parsed from JSON by fromJson, with a setter for each field and a
 * toString that prints them all. id and name are required; every other key is checked before
 * reading. A value that fails to map to an enum or a date is logged and its field left null, and
 * parsing goes on with the remaining keys.
 */
package com.valrorio.appviewer.models;

import com.valrorio.appviewer.utils.DateParser;
import com.valrorio.meridian.log.MeridianLogger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Flight {

    private static final MeridianLogger logger = MeridianLogger.forTag("Flight");

    public enum Type {
        ARRIVAL,
        DEPARTURE
    }

    private String id;
    private String name;
    private String description;
    private String status;
    private Link.Kind kind;
    private String custom1;
    /**
     * Filled from the custom_2 key; the JSON type key goes to pageType instead.
     */
    private Type type;
    private String custom3;
    private String custom4;
    private String uid;
    /**
     * Parsed from the dtstart key; stays null when that key is missing or fails to parse.
     */
    private Date time;
    /**
     * Filled from the JSON type key as a Page.Type.
     */
    private Page.Type pageType;
    private String location;

    public String getId() {
        return id;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setKind(Link.Kind kind) {
        this.kind = kind;
    }

    public void setPageType(Page.Type pageType) {
        this.pageType = pageType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getTime() {
        return time;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLocation() {
        return location;
    }

    public void setCustom1(String custom1) {
        this.custom1 = custom1;
    }

    public void setCustom3(String custom3) {
        this.custom3 = custom3;
    }

    public void setCustom4(String custom4) {
        this.custom4 = custom4;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return "Flight{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", status='" + status + '\'' +
                ", kind=" + kind +
                ", custom1='" + custom1 + '\'' +
                ", type='" + type + '\'' +
                ", custom3='" + custom3 + '\'' +
                ", custom4='" + custom4 + '\'' +
                ", uid='" + uid + '\'' +
                ", time=" + time +
                ", pageType=" + pageType +
                ", location='" + location + '\'' +
                '}';
    }

    public static Flight fromJson(JSONObject object) throws JSONException {
        Flight flight = new Flight();

        // getString throws JSONException when id or name is absent, and nothing here catches it,
        // so a JSON object missing either one makes the whole parse fail.
        flight.setId(object.getString("id"));
        flight.setName(object.getString("name"));
        if (object.has("description")) flight.setDescription(object.getString("description"));
        if (object.has("flight_status")) flight.setStatus(object.getString("flight_status"));

        if (object.has("custom_1")) flight.setCustom1(object.getString("custom_1"));
        // custom_2 must name a Type constant in any case: "arrival" becomes ARRIVAL. Any other
        // text makes valueOf throw IllegalArgumentException, which is logged and leaves type null.
        if (object.has("custom_2")) {
            try {
                flight.setType(Flight.Type.valueOf(object.getString("custom_2").toUpperCase()));
            } catch (IllegalArgumentException e) {
                logger.e("%s is not a valid value for custom2 field", object.getString("custom_2"));
            }
        }
        if (object.has("custom_3")) flight.setCustom3(object.getString("custom_3"));
        if (object.has("custom_4")) flight.setCustom4(object.getString("custom_4"));
        if (object.has("uid")) flight.setUid(object.getString("uid"));
        if (object.has("location")) flight.setLocation(object.getString("location"));

        // Same pattern for kind: the upper-cased string must name a Link.Kind constant, otherwise
        // the error is logged and kind stays null.
        if (object.has("kind")) {
            try {
                flight.setKind(Link.Kind.valueOf(object.getString("kind").toUpperCase()));
            } catch (IllegalArgumentException e) {
                logger.e("%s is not a valid kind", object.getString("kind"));
            }
        }

        // The type key is read as a Page.Type; an unknown name is logged and leaves pageType null.
        if (object.has("type")) {
            try {
                flight.setPageType(Page.Type.valueOf(object.getString("type").toUpperCase()));
            } catch (IllegalArgumentException e) {
                logger.e("%s is not a valid type", object.getString("type"));
            }
        }

        // Catches Throwable, so any failure in DateParser.parseIsoDate is logged with the raw
        // string and time stays null instead of aborting the parse.
        if (object.has("dtstart")) {
            try {
                flight.setTime(DateParser.parseIsoDate(object.getString("dtstart")));
            } catch (Throwable throwable) {
                logger.e("Error parsing date: " + object.getString("dtstart"), throwable);
            }
        }

        return flight;
    }

}
