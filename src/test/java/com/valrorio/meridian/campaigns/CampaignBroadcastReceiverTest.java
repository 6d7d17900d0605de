/*
 * Tests a campaign broadcast receiver under Robolectric by registering an anonymous subclass that
 * records what it is handed, sending broadcasts on the application context, and draining the main
 * looper so delivery happens before the assertions. One test checks that a campaign broadcast's
 * extras reach onReceive together with the user info bundle built from the overridden hook. The
 * other checks that an ordered push-registration broadcast is answered with the registration user
 * info as result extras, without reaching onReceive.
 */
package com.valrorio.meridian.campaigns;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.valrorio.appviewer.TestApp;
import com.valrorio.meridian.editor.EditorKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class CampaignBroadcastReceiverTest {
    /**
     * Values seen by onReceive, in the order they were added; the first test compares the whole
     * list, the second only its size.
     */
    private final List<Object> received = new ArrayList<>();

    private final CampaignBroadcastReceiver receiver = new CampaignBroadcastReceiver() {
        @Override
        protected void onReceive(Context context, Intent intent, String title, String message) {
            // The order here must match the expected list in the first test. The last entry reads
            // the "campaign" key from the EXTRA_USER_INFO bundle, which only
            // getUserInfoForCampaign below fills, so it shows the hook was called with the
            // broadcast's campaign id.
            Collections.addAll(received, title, message, getUserData(intent), getAppKey(intent),
                    intent.getBundleExtra(EXTRA_USER_INFO).getString("campaign"));
        }

        @Override
        protected Map<String, String> getUserInfoForCampaign(Context context, String campaignIdentifier) {
            // Echoes the id back so the test sees which id the receiver passed in: "c-7" yields
            // {"campaign": "c-7"}.
            return Collections.singletonMap("campaign", campaignIdentifier);
        }

        @Override
        protected Map<String, String> getPushRegistrationUserInfo(Context context) {
            // A fixed value the ordered-broadcast test looks for in the result extras.
            return Collections.singletonMap("access_token", "t-1");
        }
    };

    @Test
    public void aCampaignReachesOnReceiveWithItsUserInfo() {
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(receiver, new IntentFilter(CampaignBroadcastReceiver.ACTION_CAMPAIGN), Context.RECEIVER_NOT_EXPORTED);
        context.sendBroadcast(new Intent(CampaignBroadcastReceiver.ACTION_CAMPAIGN)
                .putExtra(CampaignBroadcastReceiver.EXTRA_CAMPAIGN_ID, "c-7")
                .putExtra(CampaignBroadcastReceiver.EXTRA_TITLE, "Boarding")
                .putExtra(CampaignBroadcastReceiver.EXTRA_MESSAGE, "Gate A1 is open")
                .putExtra(CampaignBroadcastReceiver.EXTRA_USER_DATA, "{\"appurl\":\"page/1\"}")
                .putExtra(CampaignBroadcastReceiver.EXTRA_APP_ID, "central"));
        // sendBroadcast only queues delivery on the main looper; idling it runs onReceive before
        // the assertion.
        ShadowLooper.idleMainLooper();
        // The user data JSON is expected back unchanged, and the app id "central" is expected to
        // come back from getAppKey as EditorKey.forApp("central").
        assertEquals(List.of("Boarding", "Gate A1 is open", "{\"appurl\":\"page/1\"}", EditorKey.forApp("central"), "c-7"), received);
    }

    @Test
    public void anOrderedPushRegistrationIsAnsweredWithTheUserInfo() {
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(receiver, new IntentFilter(CampaignBroadcastReceiver.ACTION_PUSH_REGISTRATION), Context.RECEIVER_NOT_EXPORTED);
        // A one-element array lets the anonymous result receiver hand the bundle out, since a
        // captured local must be effectively final.
        final Bundle[] result = new Bundle[1];
        // The final result receiver runs after the registered one, so it sees the extras that
        // receiver set; the initial code is RESULT_OK with no initial data or extras.
        context.sendOrderedBroadcast(new Intent(CampaignBroadcastReceiver.ACTION_PUSH_REGISTRATION), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultExtras(true);
            }
        }, null, Activity.RESULT_OK, null, null);
        ShadowLooper.idleMainLooper();
        assertEquals("t-1", result[0].getString("access_token"));
        // A push-registration broadcast must not be routed to the campaign onReceive.
        assertEquals(0, received.size());
    }
}
