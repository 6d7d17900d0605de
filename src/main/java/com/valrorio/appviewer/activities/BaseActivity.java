/*
 * Base activity that gives each subclass a logger named after its class and tagged with the UI
 * feature, and wraps the base context with Calligraphy so its fonts apply.
 */
package com.valrorio.appviewer.activities;

import android.content.Context;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import uk.co.chrisbanes.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends android.support.v7.app.AppCompatActivity {
    protected final WhitelabelLogger logger = WhitelabelLogger.getLogger(getClass().getSimpleName()).withFeature(WhitelabelLogger.Feature.UI);

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
