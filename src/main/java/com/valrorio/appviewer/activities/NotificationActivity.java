package com.valrorio.appviewer.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a notification of NotificationFactory: hands its app link (the data) and its extras,
 * title and message among them, to StartupActivity, which opens the app at that link, and closes.
 */
public class NotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, StartupActivity.class);
        intent.setData(getIntent().getData());
        // Copies every extra of the notification intent, title and message among them.
        intent.putExtras(getIntent());
        startActivity(intent);
        // Closes at once, so this screen never stays in the back stack.
        finish();
    }
}
