/*
 * Handles campaign pushes from the Meridian campaigns library. It supplies the user's access token
 * when the library registers for push or asks about a campaign, and it turns each received
 * campaign into a local notification. Both user-info hooks depend on whether MeridianApplication
 * holds an auth token: with one they return their own map, and without one they defer to the
 * superclass. onReceive collects the title, message, an optional app URL and the app key's id into
 * an intent. It then hands that intent to NotificationFactory.showNotification, which decides
 * whether anything is shown.
 */
package com.valrorio.appviewer.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.campaigns.CampaignBroadcastReceiver;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.quotient.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignReceiver extends CampaignBroadcastReceiver {
    private static final WhitelabelLogger log = WhitelabelLogger.getLogger(CampaignReceiver.class.getSimpleName());

    @Override
    protected Map<String, String> getPushRegistrationUserInfo(Context context) {
        Map<String, String> map = null;

        // With a token, the map holds only the access_token entry, and nothing the superclass
        // would have supplied is added.
        if (MeridianApplication.getAuthToken() != null) {
            map = new HashMap<>();
            map.put("access_token", MeridianApplication.getAuthToken().getAccessToken());
        } else {
            map = super.getPushRegistrationUserInfo(context);
        }
        return map;
    }

    @Override
    protected Map<String, String> getUserInfoForCampaign(Context context, String campaignIdentifier) {
        Map<String, String> map = null;

        if (MeridianApplication.getAuthToken() != null) {
            map = new HashMap<>();
            map.put("access_token", MeridianApplication.getAuthToken().getAccessToken());
        } else {
            map = super.getUserInfoForCampaign(context, campaignIdentifier);
        }
        return map;
    }

    @Override
    protected void onReceive(Context context, Intent intent, String title, String message) {
        Intent notificationIntent = new Intent(context, StartupActivity.class);
        notificationIntent.putExtra("message", message);
        notificationIntent.putExtra("title", title);
        String userData = getUserData(intent);
        // A malformed payload is only logged: the notification is still shown, just without an
        // appurl extra.
        if (!Strings.isNullOrEmpty(userData)) {
            try {
                JSONObject json = new JSONObject(userData);
                String url = json.optString("appurl", null);
                log.debug("Got this link from notification: %s", url);
                if (url != null) {
                    notificationIntent.putExtra("appurl", url);
                }
            } catch (JSONException e) {
                log.error("Error Parsing userData", e);
            }
        }

        EditorKey appKey = getAppKey(intent);
        if (appKey != null) {
            notificationIntent.putExtra("appid", appKey.getId());
        }

        log.debug("K is null? %s", appKey == null);

        if (appKey != null && notificationIntent.getStringExtra("appurl") != null) {
            log.debug("This is the final url %s", (context.getString(R.string.url_scheme) + "://" + appKey.getId() + "/" + notificationIntent.getStringExtra("appurl")));
            notificationIntent.setData(Uri.parse(context.getString(R.string.url_scheme) + "://" + appKey.getId() + "/" + notificationIntent.getStringExtra("appurl")));
        }

        // Only this intent's extras and data reach the notification, because NotificationFactory
        // wraps them in a new intent aimed at NotificationActivity. Nothing is shown when
        // notifications are disabled.
        NotificationFactory.showNotification(context, notificationIntent, title, message);
    }
}
