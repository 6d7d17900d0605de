package com.valrorio.appviewer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;
import com.urbanairship.push.PushReceiver;
import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.app.App;
import com.valrorio.appviewer.events.DismissEvent;
import com.valrorio.appviewer.events.UriEvent;
import com.valrorio.appviewer.requests.AppLookupRequest;
import com.valrorio.appviewer.services.NotificationFactory;
import com.valrorio.appviewer.user.AuthToken;
import com.valrorio.appviewer.utils.LocationPermissionHelper;
import com.valrorio.appviewer.utils.log.WhitelabelLogger;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.quotient.R;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * App-wide state: the app type from the shipped settings, the apps found, the loaded app and the
 * signed-in user's token. It opens the app a UriEvent names and closes the app's screens on a
 * DismissEvent.
 */
public class MeridianApplication extends Application {
    private static final WhitelabelLogger logger = WhitelabelLogger.getLogger("MeridianApplication");

    public enum AppType {
        SINGLE_LOCATION,
        MULTIPLE_LOCATION,
    }

    /**
     * Set first thing in onCreate. Every static getter below reads it and throws
     * NullPointerException if called before the application's onCreate.
     */
    private static MeridianApplication instance;

    private String appId;
    private String orgId;
    private RefWatcher refWatcher;
    private final List<App> apps = new ArrayList<>();
    /**
     * Every activity created and not yet destroyed, kept by the lifecycle callbacks below. A
     * DismissEvent finishes all of them.
     */
    private final List<Activity> activities = new ArrayList<>();
    private App app;
    private AuthToken authToken;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Must come before the getInstance calls on the next lines and in setAuthToken.
        LocationPermissionHelper.init(this);
        Dev.init(this);
        Meridian.configure(this);
        // A stored pref_endpoint points the web API elsewhere; without one this is the default.
        Meridian.configure(Uri.parse(LocationPermissionHelper.getInstance().getEndpoint()));

        refWatcher = LeakCanary.install(this);
        PushReceiver.setNotificationFactory(new NotificationFactory(this));

        appId = getAppIdSetting();
        orgId = getOrgIdSetting();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { activities.add(activity); }
            @Override public void onActivityDestroyed(Activity activity) { activities.remove(activity); }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });

        // Registered last, so the UriEvent and DismissEvent handlers find the lists and ids
        // already set. The application stays registered for its whole life.
        EventBus.getDefault().register(this);
    }

    /**
     * The app id shipped in res/values/app_settings.xml.
     */
    protected String getAppIdSetting() {
        return getString(R.string.app_id);
    }

    /**
     * The organization id shipped in res/values/app_settings.xml.
     */
    protected String getOrgIdSetting() {
        return getString(R.string.org_id);
    }

    /**
     * An app id gives SINGLE_LOCATION, else an organization id MULTIPLE_LOCATION, else null.
     */
    public static AppType getAppType() {
        // An app id wins when both ids are set.
        if (!Strings.isNullOrEmpty(instance.appId)) {
            return AppType.SINGLE_LOCATION;
        } else if (!Strings.isNullOrEmpty(instance.orgId)) {
            return AppType.MULTIPLE_LOCATION;
        }
        return null;
    }

    /**
     * The id of the loaded app, or the shipped app id while none is loaded.
     */
    public static String getAppId() {
        // Once a UriEvent has loaded an app, getAppKey and every request built from it follow that
        // app instead of the shipped id.
        return instance.app != null ? instance.app.getAppInfo().getAppId() : instance.appId;
    }

    public static String getOrgId() {
        return instance.orgId;
    }

    public static EditorKey getAppKey() {
        return EditorKey.forApp(getAppId());
    }

    /**
     * The loaded app, null until a UriEvent has loaded one.
     */
    public static App getApp() {
        return instance.app;
    }

    public static List<App> getApps() {
        // The live list, not a copy: changes by addApp and clearApps show through to callers.
        return instance.apps;
    }

    public static void addApp(App app) {
        instance.apps.add(app);
    }

    public static void clearApps() {
        instance.apps.clear();
    }

    public static RefWatcher getRefWatcher() {
        return instance.refWatcher;
    }

    public static AuthToken getAuthToken() {
        return instance.authToken;
    }

    /**
     * Keeps the token's refresh token and expiry for the login with the stored token on the next
     * start; null signs out and clears them.
     */
    public static void setAuthToken(AuthToken authToken) {
        instance.authToken = authToken;
        if (authToken != null) {
            LocationPermissionHelper.getInstance().setRefreshToken(authToken.getRefreshToken(), authToken.getExpiresAt());
        } else {
            LocationPermissionHelper.getInstance().clearSession();
        }
    }

    /**
     * The event's title is the id of the app to open, its uri the link to open in it.
     */
    public void onEventMainThread(final UriEvent ev) {
        // A failed lookup leaves the current app in place.
        new AppLookupRequest.Builder()
                .setAppId(ev.getTitle())
                .setListener(new MeridianRequest.Listener<App>() {
                    @Override
                    public void onResponse(App response) {
                        // Set before the activity starts, so MainActivity already sees the new
                        // app.
                        app = response;
                        Intent intent = new Intent(MeridianApplication.this, MainActivity.class);
                        intent.setData(ev.getUri());
                        // NEW_TASK is needed to start an activity from the application context.
                        // CLEAR_TASK drops the screens of the previous app.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                })
                .setErrorListener(new MeridianRequest.ErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        logger.error("Error loading app %s", ev.getTitle());
                        logger.debug("Error", t);
                        // Closes every open screen when the app can't be loaded.
                        DismissEvent.create().post();
                    }
                })
                .build()
                .sendRequest();
    }

    public void onEventMainThread(DismissEvent ev) {
        // Walks a copy, so onActivityDestroyed removing entries never changes the list under the
        // loop.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
    }
}
