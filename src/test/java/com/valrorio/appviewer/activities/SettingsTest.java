/*
 * Robolectric test of the settings screen. It opens the screen from MainActivity's menu, checks
 * the defaults (location off, notifications on), and clicks both switches. It then checks that the
 * app's location helper and feature flags return the new values, and that a fresh settings screen
 * shows them too.
 */
package com.valrorio.appviewer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.TestApp;
import com.valrorio.appviewer.events.UriEvent;
import com.valrorio.appviewer.utils.FeatureFlags;
import com.valrorio.appviewer.utils.LocationPermissionHelper;
import com.valrorio.quotient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.Single.class)
public class SettingsTest {

    /**
     * Reads the checked state of the CheckBox with this id.
     */
    private static boolean checked(Activity settings, int id) {
        return ((CheckBox) settings.findViewById(id)).isChecked();
    }

    @Test
    public void switchesAreReadBackByTheApp() throws Exception {
        // The application only starts MainActivity after the UriEvent is handled, so the test
        // waits for the app object before taking the intent.
        UriEvent.ofTitle("central").post();
        TestApp.waitUntil(() -> MeridianApplication.getApp() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

        // The settings menu item must start SettingsActivity. The intent it records is used to
        // build that screen.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        assertFalse(checked(settings, R.id.as_location));
        assertTrue(checked(settings, R.id.as_notifications));

        // Each click flips a switch, so the stored values become location on and notifications
        // off.
        settings.findViewById(R.id.as_location).performClick();
        settings.findViewById(R.id.as_notifications).performClick();
        assertTrue(LocationPermissionHelper.getInstance().isLocationEnabled());
        assertFalse(FeatureFlags.areNotificationsEnabled());

        // The screen opened again shows the stored values.
        Activity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(checked(again, R.id.as_location));
        assertFalse(checked(again, R.id.as_notifications));
    }
}
