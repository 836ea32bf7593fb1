/*
 * A plain holder. ClientMessenger uses tenant as user_id and userAgent as the User-Agent request
 * header.
 */
package com.tallano.location.toolkit.model;

/** Who is asking: app key, application, device and user (tenant). */
public class ClientInfo {
    public String apiKey = "";
    public String applicationId;
    public String deviceId;
    public String product;
    public String userAgent;
    public String tenant;
}
