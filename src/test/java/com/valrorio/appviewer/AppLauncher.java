/*
 * Runs the app under Robolectric the way a launcher would, against a local ApiServer, and prints a
 * text snapshot of each screen. start points the app's endpoint and Meridian at the server,
 * resolves the launcher activity from the package manager and creates it. It then pumps the main
 * looper in 100 ms steps, following any newly started activity and printing the screen whenever
 * its snapshot changes. It stops after 3000 ms without change, or once MainActivity shows text
 * with an app loaded. describe and collectTexts build each snapshot from the title and every
 * visible non-empty TextView.
 */
package com.valrorio.appviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.activities.MainActivity;
import com.valrorio.appviewer.utils.LocationPermissionHelper;
import com.valrorio.meridian.Meridian;
import com.valrorio.standin.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command (mvn -q test -Dtest=AppLauncher): runs the app in its host as Android
 * starts it and prints what the screen shows each time it changes. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take a free port, so the real URL is read back with getBaseUrl.
        ApiServer server = ApiServer.start(0);
        System.out.println("Stand-in server: " + server.getBaseUrl());
        // The application class came from the manifest; point it at the server as its start does.
        Application app = RuntimeEnvironment.getApplication();
        // The helper must hold the endpoint first, because Meridian is configured from the value
        // read back from it.
        LocationPermissionHelper.getInstance().setEndpoint(server.getBaseUrl());
        Meridian.configure(Uri.parse(LocationPermissionHelper.getInstance().getEndpoint()));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // The first activity matching MAIN and LAUNCHER in this package is used; an empty result
        // throws IndexOutOfBoundsException.
        launch.setClassName(app, launchers.get(0).activityInfo.name);
        Activity activity = start(launch);

        String shown = describe(activity);
        System.out.println(shown);
        // quiet counts milliseconds since the last new activity or screen change; both reset it,
        // so the loop ends only after 3000 ms of stillness.
        for (long quiet = 0; quiet < 3000; quiet += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(app).getNextStartedActivity();
            // A start may be recorded on the application or on the current activity, so both
            // queues are polled, the application first.
            if (next == null) next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = start(next);
                quiet = 0;
            }
            String screen = describe(activity);
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
                quiet = 0;
            }
            // A "\n  " appears only once describe has added at least one text line, so this waits
            // for real content rather than an empty MainActivity.
            if (activity instanceof MainActivity && MeridianApplication.getApp() != null && screen.contains("\n  ")) break;
        }
        server.stop();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent needs an explicit component; its class name is loaded and must be an
        // Activity, or asSubclass throws ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start and resume, so its views exist when
        // describe walks them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String describe(Activity activity) {
        StringBuilder screen = new StringBuilder("== " + activity.getClass().getSimpleName());
        // An AppCompat action bar's title wins over the activity title when the bar exists.
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        screen.append(" | title: ").append(title);
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        for (String text : texts) screen.append("\n  ").append(text);
        return screen.toString();
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown is false for a hidden view or one with a hidden ancestor, so the whole subtree
        // is skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines are flattened so each text stays on the single line that describe indents.
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
