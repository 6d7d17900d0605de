package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valrorio.appviewer.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class StartTest {

    @Test
    public void multiLocationWithoutFixListsTheApps() throws Exception {
        final Activity startup = Robolectric.buildActivity(StartupActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        TestApp.waitUntil(() -> shadowOf(startup).getNextStartedActivity() != null || startup.isFinishing());
        assertEquals(2, com.valrorio.appviewer.MeridianApplication.getApps().size());
    }
}
