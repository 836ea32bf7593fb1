/*
 * A plain holder; jsonData is the raw body text, or null when there was no body or the request
 * failed.
 */
package com.tallano.location.toolkit.task;

/** A status code (-1 when no answer came) and the body. */
public class HttpResponse {
    public int code;
    public String jsonData;

    public HttpResponse(int code, String jsonData) {
        this.code = code;
        this.jsonData = jsonData;
    }
}
