package com.valrorio.appviewer.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.quotient.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Drives the app in the tests as a user would: start it as it joins itself, wait, read and tap what is shown. */
final class Ui {
    private Ui() {
    }

    /** StartupActivity (with the link, if any) -> the app loads -> its MainActivity. */
    static MainActivity start(String link) throws Exception {
        // Both steps are needed: StartupActivity only hands on the intent, and MainActivity has to
        // be built from that intent before anything is shown.
        return open(launch(link, MainActivity.class));
    }

    /** Launches StartupActivity and returns the intent the app then starts the next activity with. */
    static Intent launch(String link, Class<? extends Activity> next) throws Exception {
        // Without a link the app starts as from the launcher. With one it starts as a view of that
        // URI, as a tapped link would.
        Intent launch = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        build(StartupActivity.class, launch);
        return nextStarted(next);
    }

    static MainActivity open(Intent intent) throws Exception {
        MainActivity main = build(MainActivity.class, intent);
        waitUntil(() -> shown(main) != null);
        return main;
    }

    /**
     * Holds every controller built so that close() can tear them all down. It is emptied there, so
     * each test starts with none.
     */
    private static final List<ActivityController<?>> built = new ArrayList<>();

    static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is showing before it
        // is returned.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        built.add(controller);
        return controller.get();
    }

    /** Closes the activities built, as leaving the app does, so their screens cancel what they still wait for. */
    static void close() {
        // Pause, stop and destroy follow the lifecycle order. Destroy is the step that makes
        // screens drop the requests they still wait for.
        for (ActivityController<?> controller : built) controller.pause().stop().destroy();
        built.clear();
    }

    /**
     * The next activity of that class the application started. Skips what requests of an earlier test, answering late,
     * started (MainActivity before this test's app is loaded).
     */
    static Intent nextStarted(Class<? extends Activity> activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(() -> {
            // Each call takes the intent off the queue, so intents skipped here are gone for good.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())
                    && (activity != MainActivity.class || MeridianApplication.getApp() != null)) next[0] = intent;
            return next[0] != null;
        });
        return next[0];
    }

    /** Runs the main looper and its clock (layout, animations) until the condition holds; requests answer meanwhile. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after ten seconds of real time. Each round moves the looper clock 50 ms on,
        // then sleeps 5 ms so request threads can answer.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
        }
        throw new AssertionError("timed out");
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Waits until the main screen shows a fragment of the type, and returns it. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitForScreen(final MainActivity main, Class<T> type) throws Exception {
        // The fragment must also be resumed, because it can sit in the container before its views
        // are ready.
        waitUntil(() -> type.isInstance(shown(main)) && shown(main).isResumed());
        return (T) shown(main);
    }

    /** The shown texts under the root, top to bottom, then left to right. */
    static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        // Ties on the top edge are broken by the left edge, so a row reads left to right.
        Collections.sort(views, (a, b) -> top(a) != top(b)
                ? Integer.compare(top(a), top(b)) : Integer.compare(left(a), left(b)));
        List<String> texts = new ArrayList<>();
        for (TextView view : views) texts.add(view.getText().toString());
        return texts;
    }

    private static int top(View view) {
        return view.getLocationOnScreen()[1];
    }

    private static int left(View view) {
        return view.getLocationOnScreen()[0];
    }

    static TextView find(View root, String text) {
        List<TextView> views = new ArrayList<>();
        collect(root, views);
        // Only the whole text matches. The first view found in tree order wins.
        for (TextView view : views) if (text.contentEquals(view.getText())) return view;
        return null;
    }

    private static void collect(View view, List<TextView> views) {
        // A hidden view hides its whole subtree, and a TextView with empty text is never
        // collected.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) views.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    /** Waits until the text is shown in the activity. */
    static TextView waitFor(final Activity activity, final String text) throws Exception {
        final TextView[] view = new TextView[1];
        // Assigned through an array because the lambda cannot assign a local variable.
        waitUntil(() -> (view[0] = find(activity.getWindow().getDecorView(), text)) != null);
        return view[0];
    }

    /** Taps the clickable view holding the shown text, waiting for it first. */
    static void tap(Activity activity, String text) throws Exception {
        View view = waitFor(activity, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}
