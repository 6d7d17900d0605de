// Stand-in for Calligraphy's uk.co.chrisbanes.calligraphy.CalligraphyContextWrapper (not served).
// No font is configured anywhere in the app, so wrapping hands the context on unchanged.
package uk.co.chrisbanes.calligraphy;

import android.content.Context;

public class CalligraphyContextWrapper {

    public static Context wrap(Context base) {
        // Returns base itself, unlike Calligraphy, which wraps it in a new ContextWrapper.
        return base;
    }
}
