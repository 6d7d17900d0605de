package com.valrorio.meridian.campaigns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valrorio.meridian.editor.EditorKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives campaign broadcasts. A campaign intent carries its id, title, message, user data and
 * app id as extras; the receiver adds the user info for that campaign (EXTRA_USER_INFO, a Bundle)
 * and hands the intent on to onReceive(context, intent, title, message).
 * A push registration broadcast (ACTION_PUSH_REGISTRATION, sent ordered) is answered with the
 * push registration user info as its result extras.
 */
public abstract class CampaignBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_CAMPAIGN = "com.valrorio.meridian.campaigns.CAMPAIGN";
    public static final String ACTION_PUSH_REGISTRATION = "com.valrorio.meridian.campaigns.PUSH_REGISTRATION";

    public static final String EXTRA_CAMPAIGN_ID = "com.valrorio.meridian.campaigns.CAMPAIGN_ID";
    public static final String EXTRA_TITLE = "com.valrorio.meridian.campaigns.TITLE";
    public static final String EXTRA_MESSAGE = "com.valrorio.meridian.campaigns.MESSAGE";
    public static final String EXTRA_USER_DATA = "com.valrorio.meridian.campaigns.USER_DATA";
    public static final String EXTRA_APP_ID = "com.valrorio.meridian.campaigns.APP_ID";
    public static final String EXTRA_USER_INFO = "com.valrorio.meridian.campaigns.USER_INFO";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A push registration broadcast is answered here and never reaches the abstract onReceive.
        if (ACTION_PUSH_REGISTRATION.equals(intent.getAction())) {
            // Only an ordered broadcast carries a result back to its sender, so the user info is
            // set only then.
            if (isOrderedBroadcast()) setResultExtras(toBundle(getPushRegistrationUserInfo(context)));
            return;
        }

        // Extras are added to a copy, leaving the received intent as it came.
        Intent campaign = new Intent(intent);
        // The campaign id is null when its extra is missing, and is passed on as it is.
        campaign.putExtra(EXTRA_USER_INFO, toBundle(getUserInfoForCampaign(context, intent.getStringExtra(EXTRA_CAMPAIGN_ID))));
        // Title and message are null when their extras are absent.
        onReceive(context, campaign, intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MESSAGE));
    }

    /**
     * Called for each campaign received, with its title and message.
     */
    protected abstract void onReceive(Context context, Intent intent, String title, String message);

    /**
     * User info to register for push with. None by default.
     */
    protected Map<String, String> getPushRegistrationUserInfo(Context context) {
        return new HashMap<>();
    }

    /**
     * User info to hand on with the given campaign. None by default.
     */
    protected Map<String, String> getUserInfoForCampaign(Context context, String campaignIdentifier) {
        return new HashMap<>();
    }

    /**
     * The campaign's user data (a JSON text set with the campaign), or null.
     */
    protected String getUserData(Intent intent) {
        return intent.getStringExtra(EXTRA_USER_DATA);
    }

    /**
     * The key of the app the campaign belongs to, or null.
     */
    protected EditorKey getAppKey(Intent intent) {
        String appId = intent.getStringExtra(EXTRA_APP_ID);
        return appId == null ? null : EditorKey.forApp(appId);
    }

    /**
     * Each entry becomes a string extra under the same key; an empty map gives an empty Bundle.
     */
    private static Bundle toBundle(Map<String, String> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) bundle.putString(entry.getKey(), entry.getValue());
        return bundle;
    }
}
