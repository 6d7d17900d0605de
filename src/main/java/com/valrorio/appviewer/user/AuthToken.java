/*
 * Holds an access and refresh token pair with an absolute expiry time, plus static helpers that
 * log a user in. fromJson turns a login response into a token and computes the expiry from the
 * current clock. login and loginWithToken send a password or access-grant request to the
 * organization's login URL and pass the listener either the token or null. deviceUuid derives a
 * UUID for the device.
 */
package com.valrorio.appviewer.user;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.requests.PasswordLoginRequest;
import com.valrorio.appviewer.requests.TokenLoginRequest;
import com.valrorio.appviewer.utils.StringUtils;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.requests.MeridianRequest;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthToken {
    private static final WhitelabelLogger log = WhitelabelLogger.getLogger("UserSession");

    String accessToken;
    String refreshToken;
    long expiresAt;

    private AuthToken() {
        // Empty.
    }

    /**
     * access_token is the only required key, and without it the method returns null rather than
     * throwing. refresh_token stays null when absent, and expires_in is in seconds with a default
     * of 7200. For example, expires_in 3600 at clock t ms gives t + 3,600,000; a missing key gives
     * t + 7,200,000.
     */
    public static AuthToken fromJson(JSONObject json) {
        AuthToken token = null;

        try {
            token = new AuthToken();

            token.setAccessToken(json.getString("access_token"));
            token.setRefreshToken(json.optString("refresh_token", null));
            token.setExpiresAt(System.currentTimeMillis() + json.optLong("expires_in", 7200) * 1000);
        } catch (JSONException e) {
            token = null;
        }
        return token;
    }

    /**
     * Name-based UUIDs come from the UTF-8 bytes, so the same ANDROID_ID always gives the same
     * UUID. If ANDROID_ID equals the one listed value, the telephony device id is used instead. If
     * that is null, the result is a random UUID that differs on every call.
     */
    public static UUID deviceUuid(Context context) {
        final String androidId =
            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            UUID uuid;
            if (!"9774d56d682e549c".equals(androidId)) {
                uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            } else {
                final String deviceId =
                    ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID
                    .randomUUID();
            }
            return uuid;
        } catch (UnsupportedEncodingException e) {
            // The checked encoding exception is rethrown unchecked, so callers need no catch.
            throw new RuntimeException(e);
        }
    }

    /**
     * Does nothing, with no request and no callback, when the listener is null or the
     * organization's login URL is null or empty. On failure the error is logged and the listener
     * gets null, so a null token is its only failure signal.
     */
    public static void loginWithToken(Context context, String accessGrant, final MeridianRequest.Listener<AuthToken> listener) {
        if (listener != null && StringUtils.isNotEmpty(MeridianApplication.getApp().getOrganization().getLoginUrl())) {
            new TokenLoginRequest.Builder()
                .setContext(context)
                .setUrl(MeridianApplication.getApp().getOrganization().getLoginUrl())
                .setAccessGrant(accessGrant)
                .setListener(new MeridianRequest.Listener<AuthToken>() {
                    @Override
                    public void onResponse(AuthToken authToken) {
                        listener.onResponse(authToken);
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        log.debug("Error logging user in", error);
                        listener.onResponse(null);
                    }
                })
                .build()
                .sendRequest();
        }
    }

    /**
     * Unlike loginWithToken, this skips the login URL check and sends the request whenever a
     * listener is given; failures also arrive as a null token.
     */
    public static void login(Context context, String username, String password, final MeridianRequest.Listener<AuthToken> listener) {
        if (listener != null) {
            new PasswordLoginRequest.Builder()
                .setContext(context)
                .setUrl(MeridianApplication.getApp().getOrganization().getLoginUrl())
                .setUsername(username)
                .setPassword(password)
                .setListener(new MeridianRequest.Listener<AuthToken>() {
                    @Override
                    public void onResponse(AuthToken authToken) {
                        listener.onResponse(authToken);
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable error) {
                        log.debug("Error logging user in", error);
                        listener.onResponse(null);
                    }
                })
                .build()
                .sendRequest();
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Epoch milliseconds, comparable with System.currentTimeMillis() to test for expiry.
     */
    public long getExpiresAt() {
        return expiresAt;
    }

    @Override
    public String toString() {
        return "UserSession{" +
            "accessToken='" + accessToken + '\'' +
            ", refreshToken='" + refreshToken + '\'' +
            ", expiresAt=" + expiresAt +
            '}';
    }
}
