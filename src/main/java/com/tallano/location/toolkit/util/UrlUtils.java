/*
 * Resolves the SDK's two endpoints, using a default when the given address is null or empty, and
 * can move any address onto another server.
 */
package com.tallano.location.toolkit.util;

import android.content.Context;
import android.text.TextUtils;

import java.net.URI;

/**
 * The SDK's addresses. When the system property location.server is set (e.g. http://127.0.0.1:18080)
 * every request's scheme, host and port are replaced by it; path and query stay.
 */
public class UrlUtils {
    public static final String DEFAULT_TRACE_URL = "https://api.positioning.example/positioning/trace";
    public static final String DEFAULT_REPORT_URL = "https://api.positioning.example/positioning/report";

    public static String getTraceUrl(Context context, String traceUrl) {
        return TextUtils.isEmpty(traceUrl) ? DEFAULT_TRACE_URL : traceUrl;
    }

    public static String getReportUrls(Context context, String reportUrls) {
        return TextUtils.isEmpty(reportUrls) ? DEFAULT_REPORT_URL : reportUrls;
    }

    public static String applyServer(String url) {
        // The property is read on every call, so changing it takes effect for the next request.
        String server = System.getProperty("location.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        try {
            URI u = new URI(url);
            // Only the raw path and query are kept; scheme, user info, host, port and fragment are
            // dropped, and a URI with no path contributes nothing.
            String rest = u.getRawPath() == null ? "" : u.getRawPath();
            if (u.getRawQuery() != null) {
                rest += "?" + u.getRawQuery();
            }
            // A trailing slash on the server is dropped so it doesn't double up: a server ending
            // in / plus path /a and query b=1 gives server/a?b=1.
            return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + rest;
        } catch (Exception e) {
            // An address that cannot be parsed comes back unchanged.
            return url;
        }
    }
}
