package com.valrorio.meridian.requests;

import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.Meridian;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every web API request. sendRequest runs the HTTP call and the parsing on a background
 * thread and hands the result to the listener, or the failure to the error listener, on the main
 * thread. After cancel() nothing is delivered.
 */
public abstract class MeridianRequest<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onError(Throwable tr);
    }

    /**
     * An HTTP status of 400 or more.
     */
    public static class HttpError extends IOException {
        public final int status;

        public HttpError(int status, String url) {
            super("HTTP " + status + " for " + url);
            this.status = status;
        }
    }

    /**
     * A cached pool reuses an idle thread or starts a new one, so requests never queue behind each
     * other. All requests share it.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Listener<T> listener;
    private final ErrorListener errorListener;
    /**
     * volatile because cancel and sendRequest write it on the caller's thread, and delivery reads
     * it on the main thread.
     */
    private volatile boolean cancelled;

    /**
     * The builder holds raw listeners, and they are taken as Listener<T> with no check here.
     */
    @SuppressWarnings("unchecked")
    protected MeridianRequest(Builder<?> builder) {
        this.listener = builder.listener;
        this.errorListener = builder.errorListener;
    }

    public void sendRequest() {
        // Clears an earlier cancel, so a cancelled request can be sent again.
        cancelled = false;
        // Bound to the main looper, so delivery happens on the main thread whichever thread calls
        // sendRequest.
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T response = perform();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked when the result is delivered, so a cancel() made after the
                            // answer arrived but before this runs still drops it.
                            if (!cancelled && listener != null) listener.onResponse(response);
                        }
                    });
                } catch (final Throwable tr) {
                    // Any Throwable lands here: HttpError, IOException, JSONException and runtime
                    // exceptions alike.
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled && errorListener != null) errorListener.onError(tr);
                        }
                    });
                }
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Runs on the background thread: makes the call and parses its answer.
     */
    protected abstract T perform() throws Exception;

    /**
     * The API base of Meridian with the given path (no leading slash) appended.
     */
    protected static String apiUrl(String path) {
        String base = Meridian.getShared().getAPIBaseUri().toString();
        // Adds a slash only when one is missing, so bases "x" and "x/" both give "x/path".
        return (base.endsWith("/") ? base : base + "/") + path;
    }

    /**
     * Makes one HTTP call and returns the body. A status of 400 or more throws HttpError.
     *
     * @param body form or JSON body for POST, null for none
     */
    protected static String http(String method, String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // 15000 ms to connect and 15000 ms for each read. A timeout surfaces as an
            // IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                // Output is enabled only when there is a body, so a GET never opens the output
                // stream.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            // The error body is never read; the exception carries only the status and the URL.
            if (status >= 400) throw new HttpError(status, url);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end and never 0 for a non-empty buffer, so this stops only at
            // end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            in.close();
            return bytes.toString("UTF-8");
        } finally {
            // In finally, so the connection is released on every path, HttpError included.
            connection.disconnect();
        }
    }

    /**
     * Base of the request builders. B is the concrete builder, so chained setters keep its type.
     * The listener parameter is raw so that callers may pass raw listeners.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static abstract class Builder<B extends Builder<B>> {
        Listener listener;
        ErrorListener errorListener;

        // The cast to B lets the concrete builder's own setters follow in the same chain.
        public B setListener(Listener listener) {
            this.listener = listener;
            return (B) this;
        }

        public B setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return (B) this;
        }
    }
}
