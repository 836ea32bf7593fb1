/*
 * Runs an HttpClient request on a shared pool and hands the response to the callback on the pool's
 * thread, not on the caller's thread.
 */
package com.tallano.location.toolkit.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** An HTTP request run on a background thread; the callback (may be null) gets the answer. */
public class HttpTask {
    /**
     * Threads are created on demand and reused when idle. Because they are daemon threads, they do
     * not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "http-task");
        t.setDaemon(true);
        return t;
    });

    public interface Callback {
        void onResponse(HttpResponse response);
    }

    private final int timeout;
    private final String userAgent;
    private final String method;
    private final String url;
    private final String body;
    private final boolean json;
    private final Callback callback;

    public HttpTask(int timeout, String userAgent, String method, String url, String body, boolean json,
                    Callback callback) {
        this.timeout = timeout;
        this.userAgent = userAgent;
        this.method = method;
        this.url = url;
        this.body = body;
        this.json = json;
        this.callback = callback;
    }

    /**
     * Returns at once, and nothing can cancel the request once it starts. Any UI work in the
     * callback needs its own hand-off to the main thread.
     */
    public void execute() {
        EXECUTOR.execute(() -> {
            HttpResponse response = HttpClient.request(url, method, timeout, body, json, userAgent);
            if (callback != null) {
                callback.onResponse(response);
            }
        });
    }
}
