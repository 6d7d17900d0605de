package com.valrorio.appviewer;

import android.provider.Settings;

import com.valrorio.appviewer.utils.LocationPermissionHelper;
import com.valrorio.standin.ApiServer;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/**
 * The app as the tests start it: the stand-in server runs on a free port and the pref_endpoint
 * setting points the app at it before the app starts. Multi-location (the organisation) unless
 * a test picks {@link Single}.
 */
public class TestApp extends MeridianApplication {
    /**
     * One server for the whole JVM, shared by every test and started on first use.
     */
    private static ApiServer server;

    /**
     * synchronized so that two callers can't start two servers.
     */
    public static synchronized String baseUrl() {
        if (server == null) server = ApiServer.start(0);
        return server.getBaseUrl();
    }

    @Override
    public void onCreate() {
        // Robolectric keeps static state between tests: start each test with a fresh helper and bus.
        setStatic(LocationPermissionHelper.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        // A device has an id (the account's requests send it); Robolectric's has none.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e71");
        // Set before super.onCreate so that the app reads this endpoint when it starts.
        LocationPermissionHelper.init(this).setEndpoint(baseUrl());
        super.onCreate();
    }

    @Override
    protected String getAppIdSetting() {
        return "";
    }

    @Override
    protected String getOrgIdSetting() {
        // Both variants use this; Single changes only the app.
        return "valrorio";
    }

    /** One location: the app "central". */
    public static class Single extends TestApp {
        @Override
        protected String getAppIdSetting() {
            return "central";
        }
    }

    /** Runs the main looper until the condition holds (requests answer on background threads). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 10 s of real time and polls every 10 ms. The condition runs on the test
        // thread after each idle.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
        }
        throw new AssertionError("timed out");
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // The target is null because the field is static.
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
