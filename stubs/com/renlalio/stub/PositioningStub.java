/*
 * Stand-in (stubs/): positioning (/positioning/...) and place search (/location/scenario/v1/placesearch)
 * over the place, Wi-Fi and cell data file shipped beside it (places.csv); passes the SDK's reported
 * positions to the backend.
 *
 * The location SDK posts observations (LocationTrack JSON) to /positioning/... and gets back
 * {"id", "location": {"address", "city", "position": {"point": {latitude, longitude}, accuracy, source,
 * timestamp, spatialReference}}}: located from the GNSS fix (WGS-84, converted to GCJ-02), else the known Wi-Fi BSSIDs (signal
 * weighted), else the known cells; address and city name the nearest place; 404 when nothing is known.
 * A post that holds only sensor samples (a sensor track) is acknowledged. Posts to .../report carry a
 * delivered location (LocationResult JSON). Any post with a user_id query parameter that yields a
 * position is handed to BackendStub.recordPosition.
 */
package com.renlalio.stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallano.location.toolkit.util.CoordinateUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PositioningStub {

    static class Place { double lat, lon; String name, address, province, city; }

    private final BackendStub backend;
    private final List<Place> places = new ArrayList<>();
    private final Map<String, double[]> wifis = new HashMap<>();
    private final Map<String, double[]> cells = new HashMap<>();

    public PositioningStub(BackendStub backend) {
        this.backend = backend;
        try {
            load();
        } catch (IOException e) {
            throw new IllegalStateException("positioning data file not found", e);
        }
    }

    private void load() throws IOException {
        String text;
        try (InputStream in = PositioningStub.class.getResourceAsStream("places.csv")) {
            text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8)
                    : Files.readString(new File(System.getProperty("user.dir"), "stubs/com/renlalio/stub/places.csv").toPath());
        }
        for (String line : text.split("\n")) {
            String[] f = line.trim().split(",");
            if (f.length < 4 || f[0].startsWith("#")) continue;
            if (f[0].equals("place") && f.length >= 7) {
                Place p = new Place();
                p.lat = Double.parseDouble(f[1]);
                p.lon = Double.parseDouble(f[2]);
                p.name = f[3];
                p.address = f[4];
                p.province = f[5];
                p.city = f[6];
                places.add(p);
            } else if (f[0].equals("wifi")) {
                wifis.put(f[1].toLowerCase(), new double[]{Double.parseDouble(f[2]), Double.parseDouble(f[3])});
            } else if (f[0].equals("cell")) {
                cells.put(f[1], new double[]{Double.parseDouble(f[2]), Double.parseDouble(f[3])});
            }
        }
    }

    void register(StubServer server) {
        server.route("/positioning/", this::positioning);
        server.route("/location/scenario/v1/placesearch", this::placeSearch);
    }

    private String positioning(StubServer.Call call) {
        JsonObject body = JsonParser.parseString(call.body.isEmpty() ? "{}" : call.body).getAsJsonObject();
        if (call.path.endsWith("/report")) {
            JsonObject loc = body.getAsJsonObject("location");
            JsonObject pos = loc == null ? null : loc.getAsJsonObject("position");
            if (pos == null || !pos.has("point")) return "{\"code\":400,\"msg\":\"no position\"}";
            JsonObject point = pos.getAsJsonObject("point");
            record(call, point.get("latitude").getAsDouble(), point.get("longitude").getAsDouble(),
                    string(loc, "address"), pos.has("timestamp") ? pos.get("timestamp").getAsLong() : System.currentTimeMillis());
            return "{\"code\":0,\"msg\":\"ok\"}";
        }
        boolean observed = body.has("gnss") || body.has("wifis") || body.has("cells");
        if (!observed && body.has("sensors")) return "{\"code\":0,\"msg\":\"ok\"}";
        double[] at = null;
        double accuracy = 0;
        String source = null;
        if (body.has("gnss")) {
            JsonObject g = body.getAsJsonObject("gnss");
            Double[] gcj = CoordinateUtils.wgs84ToGcj02(g.get("longitude").getAsDouble(), g.get("latitude").getAsDouble());
            at = new double[]{gcj[1], gcj[0]};
            accuracy = g.has("accuracy") ? g.get("accuracy").getAsDouble() : 10;
            source = "gnss";
        }
        if (at == null && body.has("wifis")) {
            double lat = 0, lon = 0, total = 0;
            for (JsonElement e : body.getAsJsonArray("wifis")) {
                JsonObject w = e.getAsJsonObject();
                double[] known = wifis.get(string(w, "macAddress") == null ? "" : string(w, "macAddress").toLowerCase());
                if (known == null) continue;
                double weight = Math.pow(10, (w.has("signalStrength") ? w.get("signalStrength").getAsDouble() : -70) / 20);
                lat += known[0] * weight;
                lon += known[1] * weight;
                total += weight;
            }
            if (total > 0) {
                at = new double[]{lat / total, lon / total};
                accuracy = 30;
                source = "wifi";
            }
        }
        if (at == null && body.has("cells")) {
            double lat = 0, lon = 0;
            int n = 0;
            for (JsonElement e : body.getAsJsonArray("cells")) {
                JsonObject c = e.getAsJsonObject();
                double[] known = cells.get(c.get("mcc").getAsInt() + "-" + c.get("mnc").getAsInt() + "-"
                        + c.get("lac").getAsInt() + "-" + c.get("cellId").getAsLong());
                if (known == null) continue;
                lat += known[0];
                lon += known[1];
                n++;
            }
            if (n > 0) {
                at = new double[]{lat / n, lon / n};
                accuracy = 500;
                source = "cell";
            }
        }
        if (at == null) return null;
        Place near = nearest(at[0], at[1]);
        long now = System.currentTimeMillis();
        String address = near.address + near.name;
        record(call, at[0], at[1], address, now);
        JsonObject point = new JsonObject();
        point.addProperty("latitude", at[0]);
        point.addProperty("longitude", at[1]);
        JsonObject position = new JsonObject();
        position.add("point", point);
        position.addProperty("accuracy", accuracy);
        position.addProperty("source", source);
        position.addProperty("timestamp", now);
        position.addProperty("spatialReference", "gcj02");
        JsonObject location = new JsonObject();
        location.addProperty("address", address);
        location.addProperty("city", near.city);
        location.add("position", position);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", string(body, "id"));
        answer.add("location", location);
        return answer.toString();
    }

    private void record(StubServer.Call call, double lat, double lon, String address, long time) {
        String user = call.get("user_id");
        if (user == null || user.isEmpty()) return;
        backend.recordPosition(Long.parseLong(user), lat, lon, address, time);
    }

    private Place nearest(double lat, double lon) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : places) {
            double d = meters(lat, lon, p.lat, p.lon);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** [{name, id, geoPoint "lon,lat", distance, address: {name, context: [{name: province}, {name: city}]}}] */
    private String placeSearch(StubServer.Call call) {
        String name = call.get("name") == null ? "" : call.get("name").trim();
        String city = call.get("city") == null ? "" : call.get("city").trim();
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < places.size(); i++) {
            Place p = places.get(i);
            if (name.isEmpty() || !(p.name.contains(name) || p.address.contains(name))) continue;
            if (!city.isEmpty() && !(p.city.contains(city) || city.contains(p.city.replace("市", "")))) continue;
            Map<String, Object> province = new LinkedHashMap<>();
            province.put("name", p.province);
            province.put("type", "province");
            Map<String, Object> cityPart = new LinkedHashMap<>();
            cityPart.put("name", p.city);
            cityPart.put("type", "city");
            Map<String, Object> address = new LinkedHashMap<>();
            address.put("name", p.address);
            address.put("context", List.of(province, cityPart));
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", "place-" + (i + 1));
            r.put("name", p.name);
            r.put("type", "poi");
            r.put("geoPoint", p.lon + "," + p.lat);
            r.put("address", address);
            out.add(r);
        }
        return new Gson().toJson(out);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(Math.min(1.0, h)));
    }
}
