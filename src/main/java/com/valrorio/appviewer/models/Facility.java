/*
 * Holds one facility's category, name and Type, filled from JSON by fromJson. Type parsing turns
 * any string that matches no constant into GENERIC instead of failing. getIconResId maps a Type to
 * an Android string resource id named ic_ followed by the constant's icon alias, or its
 * lower-cased name when it has none.
 */
package com.valrorio.appviewer.models;

import android.content.Context;

import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class Facility {

    private static final MeridianLogger logger = MeridianLogger.forTag("Facility");

    private Type type;
    private String category;
    private String name;

    public String getCategory() {
        return category;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Type getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static Facility fromJson(JSONObject object) throws JSONException {
        Facility facility = new Facility();
        if (object.has("category")) facility.setCategory(object.getString("category"));
        // Type.parse never throws, so a bad type string yields GENERIC rather than failing the
        // whole parse; keys that are absent leave their field null.
        if (object.has("type")) {
            facility.setType(Type.parse(object.getString("type")));
        }
        if (object.has("name")) facility.setName(object.getString("name"));
        return facility;
    }

    /**
     * Facility kinds; a constant given a string argument uses that string, not its own name, to
     * find its icon resource, and several share generic.
     */
    public enum Type {
        AED,
        AMUSEMENT_PARK,
        ATM,
        ATTRACTION,
        BAGGAGE("generic"),
        BAGGAGE_CARTS("generic"),
        BANK("generic"),
        BAR,
        BUS,
        CAFE("restaurant"),
        CAFETERIA("restaurant"),
        CASHIER("generic"),
        CHANGING_STATION,
        CHARGING_STATION("generic"),
        CLUB("generic"),
        COAT_CHECK,
        CONFERENCE_ROOM,
        CURRENCY_EXCHANGE("generic"),
        CUSTOMER_SERVICE("generic"),
        ELEVATOR,
        EMERGENCY_DEPT,
        EMERGENCY_EXIT,
        ESCALATOR,
        EXIT,
        EXHIBIT("generic"),
        FIRST_AID,
        FITNESS_CENTER,
        FOUNTAIN,
        GALLERY,
        GAMING,
        GATE,
        GENERIC,
        GLOBAL_ENTRY_OFFICE("generic"),
        HANDICAP,
        INFORMATION,
        KIOSK("generic"),
        LABEL_DEPARTMENT("generic"),
        LAPTOP_LOUNGE,
        LOST_FOUND("generic"),
        LOUNGE,
        MAILBOX("generic"),
        MUSEUM,
        NURSING_STATION,
        OUTDOOR_AREA("generic"),
        PAGING_PHONE("phone"),
        PARKING,
        PET_RELIEF("generic"),
        PHARMACY,
        PHONE("paging_phone"),
        PLAY_AREA,
        PRINTER,
        REGISTRATION("generic"),
        RENTAL_CARS("generic"),
        RESTAURANT,
        RESTROOM,
        RESTROOM_ADA("restroom"),
        RESTROOM_MEN,
        RESTROOM_MEN_ADA("restroom_men"),
        RESTROOM_WOMEN,
        RESTROOM_WOMEN_ADA("restroom_women"),
        REWARDS("generic"),
        SECURITY("security_checkpoint"),
        SECURITY_CHECKPOINT,
        SHOE_SHINE("generic"),
        SHOP,
        SPA,
        STADIUM,
        STAIRS,
        SWIMMING_POOL,
        TAXI,
        THEATER,
        TICKETING,
        TOURS("generic"),
        TRAIN,
        TRAINING,
        VALET("generic"),
        VENDING_MACHINES("vending_machine"),
        WATER_FOUNTAIN,
        WEDDING;

        /**
         * Null for constants built with the no-argument constructor, which makes getIconResId fall
         * back to the constant's own name.
         */
        private String icon;

        Type() {}

        Type(String icon) {
            this.icon = icon;
        }

        /**
         * valueOf needs an exact constant name, so the input is upper-cased first: "cafe" becomes
         * CAFE. Catching Exception also covers a null input, whose toUpperCase throws
         * NullPointerException, so that case returns GENERIC too.
         */
        public static Type parse(String type) {
            try {
                return Type.valueOf(type.toUpperCase());
            } catch (Exception e) {
                return Type.GENERIC;
            }
        }

        /**
         * Example: CAFE has the alias restaurant, so it looks up ic_restaurant, while ATM has none
         * and looks up ic_atm. getIdentifier returns 0 when no string resource has that name; the
         * 0 is logged and still returned, so a 0 result means no resource was found.
         */
        public int getIconResId(Context context) {
            String stringName = "ic_" + (!Strings.isNullOrEmpty(icon) ? icon : this.toString().toLowerCase());
            int stringId = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
            if (stringId == 0) {
                logger.e("String not found: %s", stringName);
            }
            return stringId;
        }

    }

}
