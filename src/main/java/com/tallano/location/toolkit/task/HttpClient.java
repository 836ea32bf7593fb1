/*
 * Sends one request and waits for the answer on the calling thread; HttpTask wraps it for use in
 * the background. Every failure, from a malformed address to a timeout or network access refused
 * on the main thread, becomes code -1 with no body. Callers therefore decide by the code alone.
 */
package com.tallano.location.toolkit.task;

import com.tallano.location.toolkit.util.UrlUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Blocking HTTP requests; addresses follow the location.server setting (UrlUtils.applyServer). */
public class HttpClient {

    public static HttpResponse request(String url, String method, int timeout, String body, boolean json) {
        return request(url, method, timeout, body, json, null);
    }

    public static HttpResponse request(String url, String method, int timeout, String body, boolean json,
                                       String userAgent) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(UrlUtils.applyServer(url)).openConnection();
            conn.setRequestMethod(method);
            // The same timeout applies to connecting and to each read separately, so one request
            // can take longer than timeout.
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestProperty("Content-Type", json ? "application/json; charset=utf-8"
                    : "application/x-www-form-urlencoded; charset=utf-8");
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }
            // GET never sends a body, even when one is given.
            if (body != null && !"GET".equals(method)) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            // Codes of 400 and above read the error stream, so an error body still reaches the
            // caller with its code. getErrorStream can return null, which leaves text null.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String text = null;
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = stream.read(chunk)) > 0) {
                        buffer.write(chunk, 0, n);
                    }
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    text = buffer.toString("UTF-8");
                }
            }
            return new HttpResponse(code, text);
        } catch (Exception e) {
            return new HttpResponse(-1, null);
        } finally {
            if (conn != null) {
                // Runs on success and on failure alike, so the connection is always released.
                conn.disconnect();
            }
        }
    }
}
