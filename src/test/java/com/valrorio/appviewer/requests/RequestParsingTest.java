/*
 * Sends requests and checks the models the app parses from the answers: pages with their sections,
 * tabs, slides and events, placemarks, nearby and looked-up apps, auth tokens and user info. Every
 * request goes through send, which clears one shared answer slot, fires the request and waits
 * through TestApp until a listener fills it, so requests run strictly one at a time. Success and
 * error listeners write to that same slot, and status reads it as an HttpError, so status only
 * fits requests built with the error listener. Token expiry and unknown placemark categories are
 * checked by parsing JSON directly, with no request at all.
 */
package com.valrorio.appviewer.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Parcel;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.TestApp;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.app.AppFeatured;
import com.valrorio.appviewer.models.Facility;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.models.Page;
import com.valrorio.appviewer.models.Placemark;
import com.valrorio.appviewer.user.AuthToken;
import com.valrorio.appviewer.user.UserInfo;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The models the screens rest on, as the requests parse them from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class RequestParsingTest {
    /**
     * One-element array so the lambdas below can write into it; send resets it and reads back the
     * latest response or error.
     */
    private final Object[] answer = new Object[1];
    /**
     * Shared by every successful request; the cast in send decides the type the caller receives,
     * so a wrong target type fails with ClassCastException at the assignment.
     */
    private final MeridianRequest.Listener<Object> listener = response -> answer[0] = response;
    /**
     * Errors land in the same slot as responses, so a request expected to fail that succeeds makes
     * status throw ClassCastException instead of returning a code.
     */
    private final MeridianRequest.ErrorListener errors = error -> answer[0] = error;

    /**
     * Unchecked because the slot holds Object; T is inferred from the variable the result is
     * assigned to.
     */
    @SuppressWarnings("unchecked")
    private <T> T send(MeridianRequest<?> request) throws Exception {
        // Cleared first so the wait below cannot end at once on the previous request's answer.
        answer[0] = null;
        request.sendRequest();
        // Waits until either listener has filled the slot.
        TestApp.waitUntil(() -> answer[0] != null);
        return (T) answer[0];
    }

    /**
     * Sends a request expected to fail and returns the HTTP status carried by its error.
     */
    private int status(MeridianRequest<?> request) throws Exception {
        return ((MeridianRequest.HttpError) send(request)).status;
    }

    @Test
    public void pagesParseTheirTypeSectionsTabsSlidesAndEvents() throws Exception {
        // Six page ids go in one request, and the checks below rely on the list keeping that
        // order: tabs, list, slideshow, events, webpage, flight stats.
        List<Page> pages = send(new PagesRequest.Builder().setAppKey(EditorKey.forApp("central"))
                .setPageIds(new String[]{"4100", "central-services", "central-gallery", "central-events", "central-lounge", "central-flights"})
                .setListener(listener).build());
        Page tabs = pages.get(0), list = pages.get(1), slideshow = pages.get(2), events = pages.get(3), web = pages.get(4);
        assertEquals(Page.Type.TABS, tabs.getType());
        // The second tab points at the events page also requested here.
        assertEquals("central-events", tabs.getTabs().get(1).getPageId());
        assertEquals(Page.Type.LIST, list.getType());
        assertEquals("Help", list.getSections().get(1).getTitle());
        // Second link of the first section: a placemark link that also carries its facility type.
        Link shop = list.getSections().get(0).getLinks().get(1);
        assertEquals(Link.Kind.PLACEMARK, shop.getKind());
        assertEquals(Facility.Type.SHOP, shop.getFacilityType());
        // A section link to a page carries that page's type without loading the page.
        assertEquals(Page.Type.DEFAULT, list.getSections().get(1).getLinks().get(0).getPageType());
        assertEquals(Page.Type.SLIDESHOW, slideshow.getType());
        assertEquals("Gates at sunset", slideshow.getSlides().get(1).getCaption());
        // Slide URLs come back absolute with an http host, so only the path is matched exactly.
        assertTrue(slideshow.getSlides().get(1).getUrl().matches("http://.*/img/slide-gates.png"));
        assertEquals(Page.Type.EVENT_LIST, events.getType());
        Link jazz = events.getLinks().get(0), market = events.getLinks().get(1);
        assertEquals(Link.Kind.EVENT, jazz.getKind());
        // The start is compared in epoch milliseconds; the end is checked as an offset, 7200000 ms
        // being two hours after the start.
        assertEquals(new Date(1907517600000L), jazz.getStartDate());
        assertEquals(7200000L, jazz.getEndDate().getTime() - jazz.getStartDate().getTime());
        assertFalse(jazz.getAllDay());
        // The second event is all-day while the first is not, so the flag is read per link.
        assertTrue(market.getAllDay());
        assertEquals(Page.Type.WEBPAGE, web.getType());
        assertEquals(Link.Mode.HOSTED, web.getMode());
        assertTrue(web.getUrl().startsWith("http://"));
        // A flight stats page parses with an empty link list rather than null, since isEmpty is
        // called on it.
        assertEquals(Page.Type.FLIGHTSTATS, pages.get(5).getType());
        assertTrue(pages.get(5).getLinks().isEmpty());

        // An unknown page id answers 404 through the error listener.
        assertEquals(404, status(new PageRequest.Builder().setAppId("central").setPageId("nowhere").setErrorListener(errors).build()));
    }

    @Test
    public void placemarksParseTheirCategoryAndLinks() throws Exception {
        // Two ids, answered in request order: the café on map central-l1, then the gate on
        // central-l2.
        List<Placemark> placemarks = send(new PlacemarksRequest.Builder().setAppKey(EditorKey.forApp("central"))
                .setPlacemarkIds(Arrays.asList("central-cafe", "central-gate-a1")).setListener(listener).build());
        Placemark cafe = placemarks.get(0);
        assertEquals(Facility.Type.CAFE, cafe.getType());
        assertEquals("central-l1", cafe.getMapId());
        // A placemark's first link carries both the linked page id and that page's type.
        assertEquals("central-services", cafe.getLinks().get(0).getId());
        assertEquals(Page.Type.LIST, cafe.getLinks().get(0).getPageType());
        assertEquals(Facility.Type.GATE, placemarks.get(1).getType());
        assertEquals("central-l2", placemarks.get(1).getMapId());
        // categories the app does not know fall back to the generic one
        assertEquals(Facility.Type.GENERIC, Placemark.fromJson(new JSONObject("{\"id\":\"p\",\"type\":\"moon_base\"}")).getType());
        // A missing type also falls back to GENERIC rather than leaving the type null.
        assertEquals(Facility.Type.GENERIC, Placemark.fromJson(new JSONObject("{\"id\":\"p\"}")).getType());

        // An unknown placemark id answers 404 like an unknown page.
        assertEquals(404, status(new PlacemarkRequest.Builder().setAppKey(EditorKey.forApp("central"))
                .setPlacemarkId("nowhere").setErrorListener(errors).build()));
    }

    @Test
    public void appsParseTheirInfoThemeFeaturedMapsAndFacilities() throws Exception {
        // The checks assume the answer lists harbor before central, with harbor's distance from
        // this point under 10 and central's over 100000.
        Location harborPier = new Location("gps");
        harborPier.setLatitude(44.4072);
        harborPier.setLongitude(8.9339);
        List<App> apps = send(new NearbyAppsRequest.Builder().setOrgId("valrorio").setLocation(harborPier).setListener(listener).build());
        App harbor = apps.get(0), central = apps.get(1);
        assertEquals("harbor", harbor.getAppInfo().getAppId());
        assertTrue(harbor.getAppInfo().getDistance() < 10);
        assertTrue(central.getAppInfo().getDistance() > 100000);
        assertEquals("central.valrorio.test", central.getAppInfo().getDomain());
        assertEquals(AppFeatured.Style.CLASSIC, central.getAppFeatured().getStyle());
        assertEquals(AppFeatured.Style.GLASS, harbor.getAppFeatured().getStyle());
        // Twelve featured links, the last of them the account link.
        assertEquals(12, central.getAppFeatured().getLinks().size());
        assertEquals(Link.Kind.ACCOUNT, central.getAppFeatured().getLinks().get(11).getKind());
        // The primary color is compared as a packed ARGB int, not as the string the server sends.
        assertEquals(0xFF0B5FA5, central.getAppTheme().getPrimaryColorInt());
        assertEquals("central-l2", central.getMaps().get(1).getMapId());
        // the categories' groups are flattened into one list
        assertEquals(5, central.getFacilities().size());
        assertTrue(central.getOrganization().getLoginUrl().matches("http://.*/api/auth/login"));

        // A lookup by id returns a single App rather than a list.
        App looked = send(new AppLookupRequest.Builder().setAppId("central").setListener(listener).build());
        assertEquals("Central Terminal", looked.getAppInfo().getName());
        // An unknown app id answers 404.
        assertEquals(404, status(new AppLookupRequest.Builder().setAppId("nowhere").setErrorListener(errors).build()));
    }

    @Test
    public void authTokenExpiresAfterItsLifetimeOrTwoHours() throws Exception {
        // Expiry is set relative to the time of parsing, so each check allows 5000 ms of slack
        // around this reading of the clock.
        long now = System.currentTimeMillis();
        // expires_in is in seconds: 3600 gives an expiry 3600000 ms after now.
        AuthToken hour = AuthToken.fromJson(new JSONObject("{\"access_token\":\"a\",\"refresh_token\":\"r\",\"expires_in\":3600}"));
        assertTrue(Math.abs(hour.getExpiresAt() - now - 3600000L) < 5000);
        // Without expires_in the token lasts two hours, 7200000 ms, and the missing refresh token
        // reads as null.
        AuthToken unset = AuthToken.fromJson(new JSONObject("{\"access_token\":\"a\"}"));
        assertTrue(Math.abs(unset.getExpiresAt() - now - 7200000L) < 5000);
        assertNull(unset.getRefreshToken());
        // A body without access_token yields no token at all.
        assertNull(AuthToken.fromJson(new JSONObject("{\"refresh_token\":\"r\"}")));
    }

    @Test
    public void userInfoLinksBecomePagesPlacemarksOrHostedPagesBehindTheLogin() throws Exception {
        // The looked-up app's organization gives the login and user-info URLs the rest of the test
        // uses.
        App central = send(new AppLookupRequest.Builder().setAppId("central").setListener(listener).build());
        String login = central.getOrganization().getLoginUrl(), info = central.getOrganization().getUserInfoUrl();
        // A wrong password answers 401 through the error listener.
        assertEquals(401, status(new PasswordLoginRequest.Builder().setUrl(login).setUsername("bruno").setPassword("x").setErrorListener(errors).build()));

        // The parsed token is stored app-wide, and the user-info request that follows answers with
        // bruno's links.
        MeridianApplication.setAuthToken((AuthToken) send(new PasswordLoginRequest.Builder().setUrl(login).setUsername("bruno").setPassword("bruno-pass").setListener(listener).build()));
        // Bruno's links: a placemark first, then a hosted page that needs the login.
        List<Link> bruno = ((UserInfo) send(new UserInfoRequest.Builder().setUrl(info).setListener(listener).build())).getLinks();
        assertEquals(Link.Kind.PLACEMARK, bruno.get(0).getKind());
        assertEquals("central-cafe", bruno.get(0).getId());
        assertEquals(Link.Kind.PAGE, bruno.get(1).getKind());
        assertEquals(Link.Mode.HOSTED, bruno.get(1).getMode());
        assertTrue(bruno.get(1).getRequiresLogin());
        assertTrue(bruno.get(1).getUrl().matches("http://.*/api/inbox"));
        // kept through a parcel, as the login screen keeps the link it opens afterwards
        Parcel parcel = Parcel.obtain();
        bruno.get(1).writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the link just written.
        parcel.setDataPosition(0);
        assertTrue(Link.CREATOR.createFromParcel(parcel).getRequiresLogin());

        // Logging in as alice replaces the stored token, and the same user-info URL now answers
        // with her links.
        MeridianApplication.setAuthToken((AuthToken) send(new PasswordLoginRequest.Builder().setUrl(login).setUsername("alice").setPassword("alice-pass").setListener(listener).build()));
        Link page = ((UserInfo) send(new UserInfoRequest.Builder().setUrl(info).setListener(listener).build())).getLinks().get(0);
        assertEquals(Link.Kind.PAGE, page.getKind());
        assertEquals("central-info", page.getId());
        // A plain page link from user info carries no page type.
        assertNull(page.getPageType());
    }
}
