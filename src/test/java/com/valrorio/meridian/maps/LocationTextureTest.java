/*
 * Checks the location marker bitmaps for every LocationTexture state at two screen densities,
 * using Robolectric's native graphics so real pixels can be read. assertTexture sets the display
 * xdpi, builds a texture for each state, and then checks the square size, the state's colour at
 * the centre, white on the ring straight above the centre, and a transparent corner.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.valrorio.appviewer.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationTextureTest {

    private static void assertTexture(float xdpi, int size, int ring) {
        // Textures read the density when they are built, so it is set first. The change stays on
        // the shared display metrics until the next call overwrites it.
        RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().xdpi = xdpi;
        // all built first: each keeps its own state's colour
        LocationTexture[] textures = new LocationTexture[LocationTexture.State.values().length];
        for (LocationTexture.State state : LocationTexture.State.values()) {
            textures[state.ordinal()] = new LocationTexture(RuntimeEnvironment.getApplication(), state);
        }
        for (LocationTexture.State state : LocationTexture.State.values()) {
            LocationTexture texture = textures[state.ordinal()];
            assertArrayEquals(new int[]{size, size}, texture.getSize());
            Bitmap bitmap = texture.getBitmap();
            assertEquals(size, bitmap.getWidth());
            assertEquals(size, bitmap.getHeight());
            // The centre pixel lies inside the coloured dot: for size 20 it is (10, 10).
            assertEquals(state.name(), state.COLOR, bitmap.getPixel(size / 2, size / 2));
            // (size / 2, ring) lies on the ring directly above the centre, for example (10, 2) at
            // size 20.
            assertEquals(state.name(), Color.WHITE, bitmap.getPixel(size / 2, ring));
            // The corner is outside the circle, so nothing is drawn there.
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        }
    }

    @Test
    public void aColouredDotInAWhiteRingSizedToTheScreen() {
        assertTexture(160, 20, 2);    // 160 / 8.5 = 18.8 -> 19 -> 20, stroke 3 -> 4 (from 0.5 to 4.5)
        assertTexture(320, 38, 3);    // 37.6 -> 38, stroke 4.0 -> 4
    }
}
