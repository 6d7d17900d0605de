/*
 * Describes a navigation target in the app: its kind, an id, texts, a URL, a display mode, dates,
 * a login flag and an optional nested link to open after an account step. Links come from the
 * static factories, each filling only the fields its kind uses, from fromJson, or from a Parcel
 * through CREATOR. Parsing and Parcel round trips work field by field with no cross-checks, so a
 * Link's fields are only as consistent as the factory or JSON that filled them.
 */
package com.valrorio.appviewer.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.valrorio.appviewer.utils.DateParser;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Link implements Parcelable {

    private static final WhitelabelLogger logger = WhitelabelLogger.forTag("Link");

    /**
     * Required by Parcelable: createFromParcel rebuilds through the protected Parcel constructor,
     * and newArray returns an array of nulls of the asked size.
     */
    public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel source) {
            return new Link(source);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };

    /**
     * fromJson upper-cases the kind string before matching, so "page" and "PAGE" both map to PAGE.
     */
    public enum Kind {
        PAGE,
        EVENT,
        PLACEMARK,
        HOME,
        SEARCH,
        FEATUREDPAGE,
        AMENITIES,
        NEAREST_AMENITY,
        DIRECTIONS,
        ACCOUNT,
        MAP
    }

    /**
     * Parsed from the mode key in the same upper-casing way as Kind.
     */
    public enum Mode {
        BROWSER,
        HOSTED
    }

    /**
     * Holds a page id, placemark id or event id depending on kind, as createPage, createPlacemark
     * and createEvent show.
     */
    private String id;
    private Kind kind;
    private Facility.Type facilityType;
    private Page.Type pageType;
    /**
     * Set by createEvent and by fromJson from label or name; most other factories leave it null
     * and fill title instead.
     */
    private String name;
    private String title;
    private String url;
    private String imageUrl;
    private Mode mode;
    /**
     * Set by createNearestAmenity and createAmenitiesByType; never read from JSON.
     */
    private String amenitiesCategory;
    /**
     * Set only by createDirections or setPlacemark; fromJson never fills it.
     */
    private Placemark placemark;
    private Date startDate;
    private Date endDate;
    private boolean allDay;
    private boolean requiresLogin;
    /**
     * Set by createAccountRedirect; it is itself a Link, so it can carry its own redirectLink in
     * turn.
     */
    private Link redirectLink;
    private String description;

    /**
     * Leaves every object field null and both booleans false; fromJson starts from this.
     */
    public Link() {
        // Empty constructor
    }

    /**
     * Used by the factories whose kind needs no other field.
     */
    private Link(Kind kind) {
        this.kind = kind;
    }

    /**
     * The read order must match writeToParcel exactly; placemark and description are not carried
     * across a parcel.
     */
    protected Link(Parcel in) {
        this.id = in.readString();
        // readValue gives back null when null was written, so a Link with no kind round-trips as
        // null.
        this.kind = (Kind) in.readValue(Kind.class.getClassLoader());
        this.facilityType = (Facility.Type) in.readValue(Facility.Type.class.getClassLoader());
        this.pageType = (Page.Type) in.readValue(Page.Type.class.getClassLoader());
        this.name = in.readString();
        this.title = in.readString();
        this.url = in.readString();
        this.imageUrl = in.readString();
        this.mode = (Mode) in.readValue(Mode.class.getClassLoader());
        this.amenitiesCategory = in.readString();
        // allDay was written with writeSerializable as a boxed Boolean, so readSerializable
        // returns a Boolean that is unboxed here.
        this.allDay = (Boolean) in.readSerializable();
        this.startDate = (Date) in.readValue(Date.class.getClassLoader());
        this.endDate = (Date) in.readValue(Date.class.getClassLoader());
        this.redirectLink = (Link) in.readValue(Link.class.getClassLoader());
        this.requiresLogin = (Boolean) in.readSerializable();
    }

    public static Link createSearch() {
        return new Link(Kind.SEARCH);
    }

    /**
     * Wraps the target in an ACCOUNT link; the target stays reachable through getRedirectLink.
     */
    public static Link createAccountRedirect(Link redirectLink) {
        Link redirect = new Link(Kind.ACCOUNT);
        redirect.setRedirectLink(redirectLink);
        return redirect;
    }

    /**
     * Always gives a PAGE link of type WEBPAGE, whatever the page's own type, copying its id, name
     * as title, mode and url.
     */
    public static Link fromPage(Page page) {
        Link result = new Link();
        result.id = page.getId();
        result.title= page.getName();
        result.kind= Kind.PAGE;
        result.pageType= Page.Type.WEBPAGE;
        result.mode = page.getMode();
        result.url = page.getUrl();
        // A page behind the login keeps that through the link the fetched page is reposted as.
        result.requiresLogin = page.getRequiresLogin();
        return result;
    }

    public static Link createDirections(Placemark placemark) {
        Link link = new Link();
        link.kind = Kind.DIRECTIONS;
        link.placemark = placemark;
        return link;
    }

    /**
     * Sets only kind and the amenity category; title and facility type stay null.
     */
    public static Link createNearestAmenity(String amenitiesCategory) {
        Link link = new Link();
        link.kind = Kind.NEAREST_AMENITY;
        link.amenitiesCategory = amenitiesCategory;
        return link;
    }

    /**
     * Fills title, facility type and category together under AMENITIES, unlike createAmenities,
     * which sets the kind alone.
     */
    public static Link createAmenitiesByType(String title, Facility.Type type, String amenitiesCategory){
        Link link = new Link();
        link.kind = Kind.AMENITIES;
        link.title = title;
        link.facilityType = type;
        link.amenitiesCategory = amenitiesCategory;
        return link;
    }

    /**
     * Identifies the page by id and pageType, leaving url and mode null, unlike
     * createPageWithLogin.
     */
    public static Link createPage(String id, Page.Type pageType, String title) {
        Link link = new Link();
        link.kind = Kind.PAGE;
        link.pageType = pageType;
        link.id = id;
        link.title = title;
        return link;
    }

    public static Link createPlacemark(String title, String id){
        Link link = new Link();
        link.title = title;
        link.kind = Kind.PLACEMARK;
        link.id = id;
        return link;
    }

    /**
     * Delegates with requiresLogin false.
     */
    public static Link createPageWithMode(String title, String pageUrl, Mode mode) {
        return createPageWithLogin(title, pageUrl, mode, false);
    }

    /**
     * Always uses page type WEBPAGE and takes the URL as given; id stays null.
     */
    public static Link createPageWithLogin(String title, String pageUrl, Mode mode, boolean requiresLogin) {
        Link link = new Link();
        link.title = title;
        link.kind = Kind.PAGE;
        link.pageType = Page.Type.WEBPAGE;
        link.mode = mode;
        link.url = pageUrl;
        link.requiresLogin = requiresLogin;
        return link;
    }

    public static Link fromJson(JSONObject object) throws JSONException {
        // Logs the whole raw JSON at debug level before any field is read.
        logger.debug("Link JSON: %s", object.toString());
        try {
            Link link = new Link();

            if (object.has("id")) link.setId(object.getString("id"));

            // Kind.valueOf throws IllegalArgumentException for an unknown kind and nothing catches
            // it on the way out, so the whole parse fails rather than leaving kind null.
            if (object.has("kind")) {
                link.setKind(Kind.valueOf(object.getString("kind").toUpperCase()));
            }

            // type is read only once kind is set: PAGE reads it as a Page.Type, PLACEMARK as a
            // Facility.Type, and any other kind or a missing kind ignores it. Unlike
            // Facility.Type.parse, valueOf here throws for an unknown name.
            if (object.has("type") && link.getKind() != null) {
                switch (link.getKind()) {
                    case PAGE:
                        link.setPageType(Page.Type.valueOf(object.getString("type").toUpperCase()));
                        break;
                    case PLACEMARK:
                        link.setFacilityType(Facility.Type.valueOf(object.getString("type").toUpperCase()));
                        break;
                    default:
                        break;
                }
            }

            // label and name both go to name; name is read second, so it wins when both are
            // present: {label: "A", name: "B"} gives name "B".
            if (object.has("label")) link.setName(object.getString("label"));

            if (object.has("name")) link.setName(object.getString("name"));

            if (object.has("title")) link.setTitle(object.getString("title"));

            if (object.has("description")) link.setDescription(object.getString("description"));

            // url takes precedence; link is used only when url is absent.
            if (object.has("url")) link.setUrl(object.getString("url"));
            if (object.has("link") && !object.has("url")) link.setUrl(object.getString("link"));

            if (object.has("image")) link.setImageUrl(object.getString("image"));

            // An unknown mode makes valueOf throw IllegalArgumentException, which aborts the parse
            // like an unknown kind.
            if (object.has("mode")) {
                link.setMode(Mode.valueOf(object.getString("mode").toUpperCase()));
            }

            // Missing keys leave both flags false.
            link.setRequiresLogin(object.optBoolean("requires_login",false));
            link.setAllDay(object.optBoolean("allday", false));

            // Date errors are caught as any Throwable, logged at debug level and leave startDate
            // null; unlike a bad kind or mode, they do not abort the parse.
            if (object.has("dtstart")) {
                try{
                    link.setStartDate(DateParser.parseIsoDate(object.getString("dtstart")));
                } catch (Throwable throwable) {
                    logger.debug("Error parsing date: " + object.getString("dtstart"), throwable);
                }
            }

            // Same handling for the end date: a failure leaves endDate null.
            if (object.has("dtend")) {
                try{
                    link.setEndDate(DateParser.parseIsoDate(object.getString("dtend")));
                } catch (Throwable throwable) {
                    logger.debug("Error parsing date: " + object.getString("dtend"), throwable);
                }
            }
            return link;

        } catch (IllegalArgumentException e) {
            throw e;
        }

    }

    public static Link createHome() {
        return new Link(Kind.HOME);
    }

    /**
     * Stores the event name in name, not title, unlike the page and placemark factories.
     */
    public static Link createEvent(String eventId, String eventName) {
        Link link = new Link();
        link.id = eventId;
        link.name = eventName;
        link.kind = Kind.EVENT;
        return link;
    }

    /**
     * Unlike createAccountRedirect, carries no redirect link.
     */
    public static Link createAccount() {
        return new Link(Kind.ACCOUNT);
    }

    public static Link createAmenities() {
        return new Link(Kind.AMENITIES);
    }

    public static Link createMap() {
        return new Link(Kind.MAP);
    }

    public void setFacilityType(Facility.Type facilityType) {
        this.facilityType = facilityType;
    }

    public void setKind(Kind kind) {
        this.kind = kind;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setPageType(Page.Type pageType) {
        this.pageType = pageType;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setRequiresLogin(boolean requiresLogin) {
        this.requiresLogin = requiresLogin;
    }

    public void setRedirectLink(Link link) {
        this.redirectLink = link;
    }

    public void setPlacemark(Placemark placemark) {
        this.placemark = placemark;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setAllDay(boolean allDay) {
        this.allDay = allDay;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Kind getKind() {
        return kind;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public Mode getMode() {
        return mode;
    }

    public Facility.Type getFacilityType() {
        return facilityType;
    }

    public Page.Type getPageType() {
        return pageType;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAmenitiesCategory() {
        return amenitiesCategory;
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public boolean getRequiresLogin() {
        return requiresLogin;
    }

    public boolean getAllDay() {
        return allDay;
    }

    @Override
    public String toString() {
        return "Link{" +
                "id='" + id + '\'' +
                ", kind=" + kind +
                ", facilityType=" + facilityType +
                ", pageType=" + pageType +
                ", name='" + name + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                ", imageURL='" + imageUrl + '\'' +
                ", mode=" + mode +
                ", amenitiesCategory='" + amenitiesCategory + '\'' +
                ", placemark=" + placemark +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", allDay=" + allDay +
                ", requiresLogin=" + requiresLogin +
                ", redirectToLink=" + redirectLink +
                '}';
    }

    public Link getRedirectLink() {
        return redirectLink;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Enums, dates and redirectLink go through writeValue, which can write null, while the two
     * primitive booleans are boxed by writeSerializable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeValue(this.kind);
        dest.writeValue(this.facilityType);
        dest.writeValue(this.pageType);
        dest.writeString(this.name);
        dest.writeString(this.title);
        dest.writeString(this.url);
        dest.writeString(this.imageUrl);
        dest.writeValue(this.mode);
        dest.writeString(this.amenitiesCategory);
        dest.writeSerializable(this.allDay);
        dest.writeValue(this.startDate);
        dest.writeValue(this.endDate);
        // writeValue writes the nested Link as a Parcelable through its own writeToParcel, so a
        // chain of redirect links is parcelled in full.
        dest.writeValue(this.redirectLink);
        dest.writeSerializable(this.requiresLogin);
    }
}
