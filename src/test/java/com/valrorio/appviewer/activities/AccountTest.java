/*
 * Checks logging in, the login error, logging out and reusing a stored refresh token, in the
 * single-location app "central" against the test server. accountScreen reaches the account screen
 * by posting a LinkEvent, and logIn fills and submits its form without waiting for the answer.
 * serverToken obtains a token straight from the server, by password or by refresh grant, and
 * blocks until the callback runs. The start-up tests store a refresh token in
 * LocationPermissionHelper before MainActivity is created, then check whether the app spends it,
 * renews it or clears it.
 */
package com.valrorio.appviewer.activities;

import static com.valrorio.appviewer.activities.StartTest.open;
import static com.valrorio.appviewer.activities.StartTest.shown;
import static com.valrorio.appviewer.activities.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;

import com.valrorio.appviewer.MeridianApplication;
import com.valrorio.appviewer.TestApp;
import com.valrorio.appviewer.events.LinkEvent;
import com.valrorio.appviewer.events.UriEvent;
import com.valrorio.appviewer.models.Link;
import com.valrorio.appviewer.user.AuthToken;
import com.valrorio.appviewer.utils.LocationPermissionHelper;
import com.valrorio.quotient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.Single.class)
public class AccountTest {

    /**
     * The fields are read after onCreateView, so the wait also needs a non-null view, not just the
     * fragment.
     */
    private static AccountFragment accountScreen(final MainActivity main) throws Exception {
        LinkEvent.of(Link.createAccount()).post();
        TestApp.waitUntil(() -> shown(main) instanceof AccountFragment && shown(main).getView() != null);
        return (AccountFragment) shown(main);
    }

    /**
     * The fragment is returned right after the click, before the server answers, so callers wait
     * for the outcome themselves.
     */
    private static AccountFragment logIn(MainActivity main, String user, String password) throws Exception {
        AccountFragment login = accountScreen(main);
        login.emailField.setText(user);
        login.passwordField.setText(password);
        login.loginButton.performClick();
        return login;
    }

    /** A token from the server, made the way the app logs in. */
    private static AuthToken serverToken(boolean byRefresh, String grant) throws Exception {
        // One-element arrays let the callback lambda set results that stay visible after it
        // returns.
        final AuthToken[] token = new AuthToken[1];
        final boolean[] done = new boolean[1];
        // With byRefresh the grant is sent as a refresh token; otherwise the password login for
        // alice is used and grant is ignored.
        if (byRefresh) {
            AuthToken.loginWithToken(RuntimeEnvironment.getApplication(), grant, t -> { token[0] = t; done[0] = true; });
        } else {
            AuthToken.login(RuntimeEnvironment.getApplication(), "alice", "alice-pass", t -> { token[0] = t; done[0] = true; });
        }
        // done is set even when the callback passes null, so a rejected grant returns null instead
        // of timing out.
        TestApp.waitUntil(() -> done[0]);
        return token[0];
    }

    /**
     * The badge layer keeps its text in a private count field, read here by reflection; a renamed
     * field throws NoSuchFieldException.
     */
    private static String badge(MainActivity main) throws Exception {
        Object layer = ((LayerDrawable) main.messagesItem.getIcon()).findDrawableByLayerId(R.id.ic_badge);
        Field count = layer.getClass().getDeclaredField("count");
        count.setAccessible(true);
        return (String) count.get(layer);
    }

    @Test
    public void loginWithTheRightPasswordShowsTheAccountAndTheUnreadBadge() throws Exception {
        final MainActivity main = open("central", null);
        logIn(main, "alice", "alice-pass");
        StartTest.waitForText(main, "Alice Ferri");
        AuthToken token = MeridianApplication.getAuthToken();
        // A successful login stores the token's refresh value and expiry in the helper, matching
        // the in-memory token exactly.
        assertEquals(token.getRefreshToken(), LocationPermissionHelper.getInstance().getRefreshToken());
        assertEquals(token.getExpiresAt(), LocationPermissionHelper.getInstance().getRefreshTokenExpiration());
        // The expiry must lie at least one minute ahead of now.
        assertTrue(token.getExpiresAt() > System.currentTimeMillis() + 60000);

        AccountFragment account = (AccountFragment) shown(main);
        assertTrue(texts(account.getView()).containsAll(Arrays.asList("Gold member", "Member since 2019")));
        StartTest.waitForText(main, "Members Lounge");
        assertEquals(2, account.linksAdapter.getItemCount());

        // The badge count and the logout item are updated asynchronously after login, so both are
        // awaited.
        TestApp.waitUntil(() -> main.badgeCount == 2 && main.logoutItem.isVisible());
        assertEquals("2", badge(main));

        account.linksList.getChildAt(0).findViewById(R.id.facc_link_name).performClick();
        TestApp.waitUntil(() -> shown(main) instanceof PageDetailFragment);
    }

    @Test
    public void loginWithAWrongPasswordShowsTheError() throws Exception {
        MainActivity main = open("central", null);
        AccountFragment login = logIn(main, "alice", "wrong");
        // A ProgressDialog is also an AlertDialog and is the latest one while the request runs, so
        // it must be passed over.
        TestApp.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.account_error_logging_in), shadowOf(error).getMessage().toString());
        assertNull(MeridianApplication.getAuthToken());
        assertNull(LocationPermissionHelper.getInstance().getRefreshToken());
        // After a failure the same fragment stays on screen with the typed email kept.
        assertEquals("alice", login.emailField.getText().toString());
        assertSame(login, shown(main));
    }

    @Test
    public void logoutForgetsTheTokenAndShowsTheLogin() throws Exception {
        final MainActivity main = open("central", null);
        logIn(main, "alice", "alice-pass");
        TestApp.waitUntil(() -> main.logoutItem != null && main.logoutItem.isVisible());
        // Logout clears the token and the stored refresh token synchronously, so they are checked
        // without waiting; the screen change is awaited afterwards.
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertNull(MeridianApplication.getAuthToken());
        assertNull(LocationPermissionHelper.getInstance().getRefreshToken());
        TestApp.waitUntil(() -> !main.logoutItem.isVisible() && ((AccountFragment) shown(main)).emailField != null);
    }

    @Test
    public void storedTokenLogsInOnStartWhileNotExpired() throws Exception {
        // Choosing central first yields the start intent; the token is then stored before
        // MainActivity exists, so start-up sees it.
        UriEvent.ofTitle("central").post();
        Intent start = StartTest.started();
        String refresh = serverToken(false, null).getRefreshToken();
        LocationPermissionHelper.getInstance().setRefreshToken(refresh, System.currentTimeMillis() + 60000);

        final MainActivity main = StartTest.main(start);
        TestApp.waitUntil(() -> MeridianApplication.getAuthToken() != null);
        // A differing stored value shows the app exchanged the stored token for a new one.
        assertNotEquals(refresh, LocationPermissionHelper.getInstance().getRefreshToken());
        TestApp.waitUntil(() -> main.badgeCount == 2);
    }

    @Test
    public void expiredOrRejectedStoredTokenIsClearedOnStart() throws Exception {
        UriEvent.ofTitle("central").post();
        Intent start = StartTest.started();
        String refresh = serverToken(false, null).getRefreshToken();
        // The expiry one second in the past must make start-up drop the token without sending it.
        LocationPermissionHelper.getInstance().setRefreshToken(refresh, System.currentTimeMillis() - 1000);

        StartTest.main(start);
        // Clearing happens during start itself, with no wait.
        assertNull(LocationPermissionHelper.getInstance().getRefreshToken());
        // The server still accepts the refresh grant, which shows the app never spent it.
        assertNotNull("the stored token was not spent", serverToken(true, refresh));
        assertNull(MeridianApplication.getAuthToken());

        // An unexpired value the server does not know is sent and rejected, and the clearing
        // happens asynchronously, hence the wait.
        LocationPermissionHelper.getInstance().setRefreshToken("forgotten", System.currentTimeMillis() + 60000);
        StartTest.main(start);
        TestApp.waitUntil(() -> LocationPermissionHelper.getInstance().getRefreshToken() == null);
        assertNull(MeridianApplication.getAuthToken());
    }
}
