/*
 * Builds and posts system notifications that open NotificationActivity, both for app-local
 * messages and for Urban Airship push messages. buildNotification copies extras, except a few push
 * transport keys, and an optional data URI into an intent, wraps it in a PendingIntent and builds
 * a Notification suited to the API level. showNotification posts the result under id 0 when
 * notifications are enabled. The instance methods plug into the push library: getNextId supplies
 * ids and createNotification builds from the push bundle, title and alert.
 */
package com.valrorio.appviewer.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.valrorio.appviewer.activities.NotificationActivity;
import com.valrorio.appviewer.utils.FeatureFlags;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.quotient.R;
import com.urbanairship.push.PushMessage;
import com.urbanairship.util.NotificationIDGenerator;

import java.util.Arrays;
import java.util.List;

public class NotificationFactory extends com.urbanairship.push.notifications.NotificationFactory {
    private static final WhitelabelLogger log = WhitelabelLogger.getLogger(NotificationFactory.class.getSimpleName());

    /**
     * Kept from the constructor because createNotification needs a Context for the static builder.
     */
    private Context context;

    public NotificationFactory(Context context) {
        super(context);

        this.context = context;
    }

    /**
     * Both extras and data may be null; each is then simply left off the intent.
     */
    public static Notification buildNotification(Context context, Bundle extras, Uri data, String title, String message) {
        long when = System.currentTimeMillis();

        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        if (data != null) {
            notificationIntent.setData(data);
        }
        notificationIntent.setAction("meridian.app.NOTIFICATION");
        if (extras != null) {
            copyExtras(extras, notificationIntent);
        }

        // This comes after copyExtras, so it replaces any copied "notification" value with the
        // boolean true.
        notificationIntent.putExtra("notification", true);
        // If NotificationActivity is already on top, that instance receives the intent instead of
        // a new one being stacked.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The time as request code gives each notification a PendingIntent of its own, so each
        // keeps its own extras; one matched in the same millisecond takes this one's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) when, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = null;
        // Before API 11 there is no Notification.Builder, so the notification is built with the
        // old constructor. Auto-cancel is set by flag here, and no default sound or vibration is
        // set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            notification = new Notification(R.drawable.ic_launcher, message, when);
            notification.setLatestEventInfo(context, title, message, contentIntent);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setContentIntent(contentIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(Color.parseColor("#ffffff"));
            }
            builder.setWhen(when);
            builder.setAutoCancel(true);
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            builder.setTicker(message);

            // For API 11 to 15 the notification comes from getNotification, because build() exists
            // only from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    notification = builder.getNotification();
                }
            } else {
                // Call this for JELLY_BEAN and higher.
                notification = builder.build();
            }
        }
        return notification;
    }

    /**
     * Same as the full overload with no data URI; createNotification uses this one.
     */
    public static Notification buildNotification(Context context, Bundle extras, String title, String message) {
        return buildNotification(context, extras, null, title, message);
    }

    /**
     * Does nothing when notifications are disabled in the settings, and then no analytics event
     * is sent.
     */
    public static void showNotification(Context context, Intent intent, String title, String body) {
        if (FeatureFlags.areNotificationsEnabled()) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With the fixed id 0, each new local notification replaces whichever one from this
            // method is still shown.
            notificationManager.notify(0, buildNotification(
                context,
                intent != null ? intent.getExtras() : null,
                intent != null ? intent.getData() : null,
                title,
                body));
            // Sent only after the notification is posted, so disabled notifications produce no
            // event.
            MeridianAnalytics.event("Application", "Local Notification", "Received");
        }
    }

    /**
     * Skips the three listed push transport keys. Values are read with getString, so an extra
     * whose value is not a String is copied as null.
     */
    private static void copyExtras(Bundle extras, Intent outIntent)
    {
        List<String> ignoredExtras = Arrays.asList("collapse_key", "from", "com.urbanairship.push.NOTIFICATION_ID");

        for (String key : extras.keySet())
        {
            if (!ignoredExtras.contains(key))
            {
                outIntent.putExtra(key, extras.getString(key));
            }
        }
    }

    @Override
    public int getNextId(PushMessage message) {
        // Push notifications take their ids from the library's generator, unlike showNotification,
        // which always uses id 0.
        return NotificationIDGenerator.nextID();
    }

    @Override
    public Notification createNotification(PushMessage message, int notificationId) {
        log.debug("Creating notification from message %s", message);
        // Push notifications carry no data URI; the push bundle becomes the intent's extras.
        return buildNotification(context, message.getPushBundle(), message.getTitle(), message.getAlert());
    }
}
