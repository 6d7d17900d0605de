/*
 * Two check boxes show and write the location and notification flags kept by
 * LocationPermissionHelper. Each box is filled from the stored value before its listener is
 * attached.
 */
package com.valrorio.appviewer.activities;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.valrorio.appviewer.utils.LocationPermissionHelper;
import com.valrorio.quotient.R;

/**
 * Edits the settings the app reads from LocationPermissionHelper: whether to use the location and
 * whether to show notifications. Each change is stored at once.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // setChecked runs before setOnCheckedChangeListener, so filling in the stored value
        // doesn't write it back.
        CheckBox location = (CheckBox) findViewById(R.id.as_location);
        location.setChecked(LocationPermissionHelper.getInstance().isLocationEnabled());
        location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored on every toggle; there is no separate save step.
                LocationPermissionHelper.getInstance().setLocationEnabled(isChecked);
            }
        });

        CheckBox notifications = (CheckBox) findViewById(R.id.as_notifications);
        notifications.setChecked(LocationPermissionHelper.getInstance().isNotificationsEnabled());
        notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes the notification flag at once on every toggle, in the same way as the
                // location flag.
                LocationPermissionHelper.getInstance().setNotificationsEnabled(isChecked);
            }
        });
    }
}
