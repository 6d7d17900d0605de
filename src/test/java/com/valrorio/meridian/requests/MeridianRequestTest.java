/*
 * Tests that requests deliver answers and errors to their listeners on the main thread, and
 * deliver nothing once canceled. listen() wires both listeners to record the value and the calling
 * thread into shared lists, and group() builds a map group request for app "central". UrlRequest
 * points a JSON request at any URL so that a body which is not JSON can be fetched.
 */
package com.valrorio.meridian.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valrorio.appviewer.TestApp;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class MeridianRequestTest {
    private final List<Object> delivered = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();

    /**
     * The self-typed builder lets the chained setters return the concrete builder type, so group()
     * can go on to call setAppId.
     */
    private <B extends MeridianRequest.Builder<B>> B listen(B builder) {
        return builder.setListener(response -> {
            threads.add(Thread.currentThread());
            delivered.add(response);
        }).setErrorListener(error -> {
            threads.add(Thread.currentThread());
            delivered.add(error);
        });
    }

    private MapInfoGroupRequest group(String groupId) {
        return listen(new MapInfoGroupRequest.Builder()).setAppId("central").setGroupId(groupId).build();
    }

    /** A JSON request of any URL, to reach answers that are not JSON. */
    private static class UrlRequest extends MeridianJSONRequest<JSONObject> {
        private final String url;

        UrlRequest(String url, Builder builder) {
            super(builder);
            this.url = url;
        }

        @Override
        protected String getUrl() {
            return url;
        }

        @Override
        protected JSONObject parseResponse(JSONObject json) {
            return json;
        }

        static class Builder extends MeridianRequest.Builder<Builder> {
        }
    }

    @Test
    public void answersAndErrorsReachTheirListenersOnTheMainThread() throws Exception {
        group("central-terminal").sendRequest();
        TestApp.waitUntil(() -> delivered.size() == 1);
        // "central-terminal" is expected to parse into a list of two MapInfo entries.
        assertEquals(2, ((List<?>) delivered.get(0)).size());
        assertTrue(((List<?>) delivered.get(0)).get(0) instanceof MapInfo);

        group("nowhere").sendRequest();
        TestApp.waitUntil(() -> delivered.size() == 2);
        // An unknown group is expected to come back as an HttpError with status 404.
        assertEquals(404, ((MeridianRequest.HttpError) delivered.get(1)).status);

        // An image body is not JSON, so parsing fails and the JSONException goes to the error
        // listener.
        new UrlRequest(TestApp.baseUrl().replace("/api/", "/img/logo-central.png"), listen(new UrlRequest.Builder())).sendRequest();
        TestApp.waitUntil(() -> delivered.size() == 3);
        assertTrue(delivered.get(2) instanceof JSONException);
        // Every answer and error recorded above ran on the main looper's thread.
        for (Thread thread : threads) assertSame(Looper.getMainLooper().getThread(), thread);
    }

    @Test
    public void nothingIsDeliveredAfterCancelEvenWhenTheAnswerHasArrived() throws Exception {
        // Leftover main-thread work is run first, so the idle check below sees only this request's
        // delivery.
        ShadowLooper.idleMainLooper();
        MapInfoGroupRequest request = group("central-terminal");
        request.sendRequest();
        // Polls until the main looper has queued work, meaning the answer has arrived but not yet
        // run, and fails after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(5)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        // Canceling after the answer is queued must still stop its delivery.
        request.cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(0, delivered.size());

        MapInfoGroupRequest failing = group("nowhere");
        failing.sendRequest();
        // This request is canceled before its error can arrive; the pause gives the error time to
        // arrive and be dropped.
        failing.cancel();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, delivered.size());
    }
}
