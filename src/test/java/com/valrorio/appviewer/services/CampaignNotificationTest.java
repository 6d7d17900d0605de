/*
 * Checks how campaign broadcasts and pushes become notifications and what tapping them opens. Each
 * send broadcasts on the application and then runs the main looper, so the receiver has posted its
 * notification before the assertions read it back from the shadow notification manager. The first
 * test follows a campaign tap through NotificationActivity and StartupActivity into MainActivity,
 * waiting until the app is loaded and the event's name is shown. The others check that each push
 * keeps its own extras, that unreadable user data still notifies but without a link, and that
 * nothing is posted once notifications are turned off.
 */
package com.valrorio.appviewer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.TestApp;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.activities.NotificationActivity;
import com.valrorio.appviewer.activities.StartupActivity;
import com.valrorio.appviewer.utils.LocationPermissionHelper;
import com.valrorio.meridian.campaigns.CampaignBroadcastReceiver;
import com.valrorio.quotient.R;
import com.urbanairship.push.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.Single.class)
public class CampaignNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The shadow keeps every notification posted, so tests can count them and read their intents.
     */
    private final ShadowNotificationManager notifications = shadowOf(manager);

    private void sendCampaign(String userData) {
        app.sendBroadcast(new Intent(CampaignBroadcastReceiver.ACTION_CAMPAIGN)
                .putExtra(CampaignBroadcastReceiver.EXTRA_TITLE, "Tonight")
                .putExtra(CampaignBroadcastReceiver.EXTRA_MESSAGE, "Jazz at six")
                .putExtra(CampaignBroadcastReceiver.EXTRA_APP_ID, "central")
                .putExtra(CampaignBroadcastReceiver.EXTRA_USER_DATA, userData));
        // Runs the receiver's queued work now, so the notification exists when the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent tapIntent() {
        // The intent the first notification's PendingIntent starts on a tap.
        return shadowOf(notifications.getNotification(0).contentIntent).getSavedIntent();
    }

    @Test
    public void campaignNotificationOpensItsLink() throws Exception {
        sendCampaign("{\"appurl\":\"events/central-event-jazz\"}");
        Intent tap = tapIntent();
        assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("quotient://central/events/central-event-jazz", tap.getDataString());
        assertEquals("Tonight", tap.getStringExtra("title"));
        assertEquals("Jazz at six", tap.getStringExtra("message"));

        Activity notification = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();
        // NotificationActivity finishes at once and only forwards the same link to
        // StartupActivity.
        assertTrue(notification.isFinishing());
        Intent startup = shadowOf(notification).getNextStartedActivity();
        assertEquals(StartupActivity.class.getName(), startup.getComponent().getClassName());
        assertEquals(tap.getData(), startup.getData());

        Robolectric.buildActivity(StartupActivity.class, startup).setup();
        // MainActivity is built only after the app has loaded, so the started intent read next is
        // the one carrying the link.
        TestApp.waitUntil(() -> MeridianApplication.getApp() != null);
        Intent opened = shadowOf(app).getNextStartedActivity();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        // The screen is ready once the name view exists and shows the name of the event the link
        // points at.
        TestApp.waitUntil(() -> main.findViewById(R.id.fed_name) != null
                && "Jazz in the Hall".equals(((TextView) main.findViewById(R.id.fed_name)).getText().toString()));
    }

    private void sendPush(String alert) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra(PushMessage.EXTRA_TITLE, "Gate change")
                .putExtra(PushMessage.EXTRA_ALERT, alert));
        // Advances the looper clock by a full second, so delayed work posted while handling the
        // push also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pushesBecomeNotificationsThatOpenNotificationActivityWithTheirOwnExtras() throws Exception {
        sendPush("VA 210 now boards at A3");
        sendPush("VA 244 now boards at B4");
        // Two pushes give two notifications rather than the second replacing the first.
        assertEquals(2, notifications.size());
        for (Notification notification : notifications.getAllNotifications()) {
            assertEquals("Gate change", shadowOf(notification).getContentTitle().toString());
            // Sending each content intent and comparing its alert with that notification's ticker
            // shows every notification carries its own extras, not the last push's.
            notification.contentIntent.send();
            Intent tap = shadowOf(app).getNextStartedActivity();
            assertEquals(NotificationActivity.class.getName(), tap.getComponent().getClassName());
            assertEquals(notification.tickerText.toString(), tap.getStringExtra(PushMessage.EXTRA_ALERT));
        }
    }

    @Test
    public void malformedUserDataStillNotifiesAndNotificationsOffNone() {
        // Malformed JSON user data: the notification still carries its title but no link data.
        sendCampaign("{appurl");
        assertEquals("Tonight", tapIntent().getStringExtra("title"));
        assertNull(tapIntent().getData());

        // Cleared so the size check below counts only what the next campaign would post.
        manager.cancelAll();
        // The setting is read when the campaign arrives, so turning it off here suppresses the
        // next notification.
        LocationPermissionHelper.getInstance().setNotificationsEnabled(false);
        sendCampaign("{\"appurl\":\"events/central-event-jazz\"}");
        assertEquals(0, notifications.size());
    }
}
