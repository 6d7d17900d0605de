/*
 * Checks the small helpers the screens use: date parsing and formatting, mile conversion, HTML to
 * text, joining, e-mail and URL checks, the device MAC address, shake detection, and the event
 * factories. The runner uses a plain Application, so the helpers run without the app's own
 * start-up. Dates come from at, built in the default time zone, while sensor and Wi-Fi values are
 * fed through Robolectric shadows.
 */
package com.valrorio.appviewer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.valrorio.appviewer.events.FlagEvent;
import com.valrorio.appviewer.events.LabelEvent;
import com.valrorio.appviewer.events.SettingEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelpersTest {

    /**
     * Cleared first so seconds and milliseconds are zero; the month is zero-based, as the Calendar
     * constants passed in are.
     */
    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTime();
    }

    @Test
    public void dateParserReadsServerDatesAndComparesDays() {
        // An explicit +0100 offset is honoured: 18:00 there is 17:00 UTC.
        assertEquals(Instant.parse("2030-06-12T17:00:00Z").toEpochMilli(),
                DateParser.parseIsoDate("2030-06-12T18:00:00+0100").getTime());
        // Only numeric offsets are accepted; a Z suffix or free text gives null rather than an
        // exception.
        assertNull(DateParser.parseIsoDate("2030-06-12T18:00:00Z"));
        assertNull(DateParser.parseIsoDate("12 June 2030"));

        // A 12-hour clock with zero-padded hours and an AM/PM marker: 15:07 becomes 03:07PM.
        assertEquals("03:07PM", DateParser.formatTime(at(2030, Calendar.JUNE, 12, 15, 7)));
        assertTrue(DateParser.isSameDay(at(2030, Calendar.JUNE, 12, 0, 10), at(2030, Calendar.JUNE, 12, 23, 50)));
        assertFalse(DateParser.isSameDay(at(2030, Calendar.JUNE, 12, 23, 50), at(2030, Calendar.JUNE, 13, 0, 10)));
        // The same day and month in another year count as different days.
        assertFalse(DateParser.isSameDay(at(2030, Calendar.JUNE, 12, 12, 0), at(2031, Calendar.JUNE, 12, 12, 0)));
        try {
            // A null date throws IllegalArgumentException instead of answering false.
            DateParser.isSameDay(at(2030, Calendar.JUNE, 12, 12, 0), null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void distanceRoundsMilesToHundredths() {
        // Results are rounded to two decimals and compared exactly: 5000 m is about 3.107 miles,
        // giving 3.11.
        assertEquals(3.11, DistanceUtils.metersToMiles(5000), 0);
        assertEquals(1.0, DistanceUtils.metersToMiles(1609.344), 0);
        // 4 m is about 0.0025 miles, which rounds down to 0.
        assertEquals(0.0, DistanceUtils.metersToMiles(4), 0);
    }

    @Test
    public void htmlToTextDropsEmptyParagraphsAndTrailingSpace() {
        // The entity decodes to &, while the paragraph holding only a non-breaking space and the
        // trailing newline and spaces are dropped.
        assertEquals("Coffee & cake", HtmlUtils.htmlToText("<p>Coffee &amp; cake</p><p>&nbsp;</p>\n  ").toString());
        // Null gives an empty result rather than an exception.
        assertEquals("", HtmlUtils.htmlToText(null).toString());
        assertEquals("", HtmlUtils.trimTrailingWhitespace(" \n ").toString());
    }

    @Test
    public void joinKeepsSeparatorsForNullsAndSkipsLeadingEmpty() {
        // A null element becomes an empty entry, so both separators stay.
        assertEquals("a,,b", JoinUtils.join(Arrays.asList("a", null, "b"), ","));
        // A null separator joins the items with nothing between them.
        assertEquals("ab", JoinUtils.join(Arrays.asList("a", "b"), (String) null));
        assertEquals("", JoinUtils.join((java.util.Collection<?>) null, ","));
        assertEquals("", JoinUtils.join(Collections.emptyList(), ","));
        // A leading empty string adds no separator before the first real item.
        assertEquals("a-b", JoinUtils.join(new String[]{"", "a", "b"}, "-"));
    }

    @Test
    public void stringUtilsCheckEmailsAndUrls() {
        assertTrue(StringUtils.isValidEmail("info@example.com"));
        // An address without a domain part fails, and null is rejected rather than throwing.
        assertFalse(StringUtils.isValidEmail("info@"));
        assertFalse(StringUtils.isValidEmail(null));
        assertTrue(StringUtils.isValidUrl("http://central.valrorio.test/web"));
        assertFalse(StringUtils.isValidUrl(""));
        assertFalse(StringUtils.isNotEmpty(""));
    }

    @Test
    public void macAddressPrefersWifiThenLowercaseInterface() {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // An uppercase Wi-Fi address is returned exactly as given.
        shadowOf(info).setMacAddress("AA:BB:CC:DD:EE:0F");
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("AA:BB:CC:DD:EE:0F", MacAddressUtils.getMacAddress(context));

        // Without a Wi-Fi address, the host's interfaces decide: a lowercase address or none.
        shadowOf(info).setMacAddress("");
        String fallback = MacAddressUtils.getMacAddress(context);
        // The value found is the assertion message, so a failure shows it.
        assertTrue(fallback, fallback == null || fallback.matches("[0-9a-f]{2}(:[0-9a-f]{2})*"));
    }

    @Test
    public void shakeNeedsAQuarterSecondOfMostlyStrongSamples() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        final int[] shakes = {0};
        ShakeDetector detector = new ShakeDetector(() -> shakes[0]++);
        // Registration fails while the manager has no accelerometer.
        assertFalse(detector.register(manager));

        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        assertTrue(detector.register(manager));
        // Registering a second time still succeeds but leaves a single listener, as the count
        // below shows.
        assertTrue(detector.register(manager));
        assertEquals(1, shadowOf(manager).getListeners().size());

        // Sensor timestamps are in nanoseconds, so each millisecond step is scaled by 1000000.
        long ms = 1000000;
        for (long t = 0; t <= 1000; t += 20) {
            // A device at rest feels gravity only.
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0, 0, 9.8f}).setTimestamp(t * ms).build());
        }
        assertEquals(0, shakes[0]);
        // Strong samples run from 1020 ms to 1660 ms, 20 ms apart, each adding 12 along x to
        // gravity.
        for (long t = 1020; t <= 1660; t += 20) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{12, 0, 9.8f}).setTimestamp(t * ms).build());
            // Three quarters of the last half second are strong at 1380 ms; after a shake a fresh
            // window has to fill for 250 ms again.
            assertEquals("at " + t, t < 1380 ? 0 : t < 1660 ? 1 : 2, shakes[0]);
        }
    }

    /**
     * Public, with a public onEvent, so the event bus can find and call it by reflection.
     */
    public static class SettingListener {
        SettingEvent received;

        public void onEvent(SettingEvent event) {
            received = event;
        }
    }

    @Test
    public void eventFactoriesAndSettingNameRule() {
        // Listeners tell the two flag events and the two label events apart by these.
        assertTrue(FlagEvent.withFlag(false).getFlag());
        assertFalse(FlagEvent.withoutFlag(true).getFlag());
        // withoutFlag clears the flag but keeps the value passed in.
        assertTrue(FlagEvent.withoutFlag(true).getValue());
        assertTrue(LabelEvent.ofLabelRequiringLogin("gate").getRequiresLogin());
        assertFalse(LabelEvent.ofLabel("gate").getRequiresLogin());

        SettingListener listener = new SettingListener();
        EventBus.getDefault().register(listener);
        try {
            // Both a null and an empty name are refused when posting, with IllegalStateException.
            for (String name : new String[]{null, ""}) {
                try {
                    SettingEvent.ofName(name).withValue(true).post();
                    fail();
                } catch (IllegalStateException expected) {
                }
            }
            // Nothing reached the listener from the refused posts.
            assertNull(listener.received);
            SettingEvent.ofName("pref_location").withValue(true).post();
            assertEquals("pref_location", listener.received.getName());
            assertEquals(true, listener.received.getValue());
        } finally {
            // Unregistered in finally so the default bus, shared by all tests, keeps no stale
            // listener when an assertion fails.
            EventBus.getDefault().unregister(listener);
        }
    }
}
