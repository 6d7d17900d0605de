/*
 * Holds one organization's configuration as read from a JSON object: its id and display name, the
 * endpoint URLs for login, logout, account creation, password reset, user info and the inbox, the
 * login screen's text and field label, and two beacon UUIDs. The constructor is private, so
 * fromJson is the only way to get an instance, and this class never changes a field after that.
 * Callers read most values through getters. A key absent from the JSON leaves its field null, not
 * empty, so each getter can return null.
 */
package com.valrorio.appviewer.models;

import org.json.JSONObject;

public class Organization {
    String id;						// ID.
    String name;					// Name.
    String loginUrl;				// login_url
    String logoutUrl;				// logout_url
    String createAccountUrl;		// Create account url
    String inboxCountUrl;			// Inbox count url.
    String forgotPasswordUrl;		// Forgot password url.
    String userInfoUrl;				// User info url.
    String inboxUrl;				// Inbox url.
    String loginText;				// login_text
    String loginNameLabel;			// login_name_label
    String locationBeaconUuid;		// LocationBeacon UUID.
    String proximityBeaconUuid;		// ProximityBeacon UUID.

    private Organization() {
        // Empty.
    }

    /**
     * Each key is read with optString and a null fallback, so a missing key stays null. The keys
     * are independent, so a partial object still parses without error. Callers must check before
     * use; AuthToken.loginWithToken, for example, sends nothing when the login URL is null or
     * empty.
     */
    public static Organization fromJson(JSONObject json) {
        Organization organization = new Organization();

        organization.id = json.optString("id", null);
        organization.name = json.optString("name", null);
        organization.loginUrl = json.optString("login_url", null);
        organization.logoutUrl = json.optString("logout_url", null);
        organization.createAccountUrl = json.optString("create_account_url", null);
        organization.inboxCountUrl = json.optString("inbox_count_url", null);
        organization.forgotPasswordUrl = json.optString("forgot_password_url", null);
        organization.userInfoUrl = json.optString("user_info_url", null);
        organization.inboxUrl = json.optString("inbox_url", null);
        organization.loginText = json.optString("login_text", null);
        organization.loginNameLabel = json.optString("login_name_label", null);
        organization.locationBeaconUuid = json.optString("location_beacon_uuid", null);
        organization.proximityBeaconUuid = json.optString("proximity_beacon_uuid", null);
        return organization;
    }

    /**
     * Returns the value read from the "name" key.
     */
    public String getProviderName() {
        return name;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }

    public String getCreateAccountUrl() {
        return createAccountUrl;
    }

    public String getInboxCountUrl() {
        return inboxCountUrl;
    }

    public String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public String getUserInfoUrl() {
        return userInfoUrl;
    }

    public String getInboxUrl() {
        return inboxUrl;
    }

    public String getLoginText() {
        return loginText;
    }

    public String getLoginNameLabel() {
        return loginNameLabel;
    }

    /**
     * Prints every field, including id and both beacon UUIDs, so a key missing from the source
     * JSON shows up here as null.
     */
    @Override
    public String toString() {
        return "Organization{" +
            "id='" + id + "\', " +
            "name='" + name + "\', " +
            "loginURL='" + loginUrl + "\', " +
            "logoutURL='" + logoutUrl + "\', " +
            "createAccountURL='" + createAccountUrl + "\', " +
            "inboxCountURL='" + inboxCountUrl + "\', " +
            "forgotPasswordURL='" + forgotPasswordUrl + "\', " +
            "userInfoURL='" + userInfoUrl + "\', " +
            "inboxURL='" + inboxUrl + "\', " +
            "loginText='" + loginText + "\', " +
            "loginNameLabel='" + loginNameLabel + "\', " +
            "locationBeacondUUID='" + locationBeaconUuid + "\', " +
            "proximityBeaconUUID='" + proximityBeaconUuid + "'" +
            '}';
    }
}
