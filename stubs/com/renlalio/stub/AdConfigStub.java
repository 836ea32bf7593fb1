/*
 * Stand-in (stubs/): the ad config server (/ytkapplicaton/twxLocation and /ytkapplicaton/ipInsert).
 * twxLocation serves the page switches and ad keys it holds (per channel, else the defaults) in the
 * shape AdUtil reads; ipInsert records each install report.
 */
package com.renlalio.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdConfigStub {

    private static final String[] AD_KEYS = {"kTouTiaoAppKey", "kTouTiaoKaiPing", "kTouTiaoBannerKey",
            "kTouTiaoChaPingKey", "kTouTiaoJiLiKey", "kTouTiaoSeniorKey", "kGDTMobSDKAppKey", "kGDTMobSDKChaPingKey",
            "kGDTMobSDKKaiPingKey", "kGDTMobSDKBannerKey", "kGDTMobSDKNativeKey", "kGDTMobSDKJiLiKey",
            "kTouTiaoFullScreenVideoKey", "kTouTiaoDrawVideoKey"};

    /** channel ("" = default) -> page key -> AdPager JSON. */
    private final Map<String, Map<String, String>> pages = new HashMap<>();
    private final Map<String, String> adKeys = new LinkedHashMap<>();
    private final List<Map<String, String>> reports = new ArrayList<>();

    public AdConfigStub() {
        Map<String, String> d = new LinkedHashMap<>();
        d.put("start_page", pager(false, 0, 2));
        d.put("exit_page", pager(false, 0, 0));
        d.put("alert_page", pager(false, 10, 0));
        d.put("freeuse_page", pager(true, 0, 0));
        d.put("select_agreement_page", pager(false, 0, 0));
        d.put("freetrial_page", pager(true, 60, 0));
        pages.put("", d);
        for (String k : AD_KEYS) adKeys.put(k, "");
    }

    private static String pager(boolean status, int times, int payAdd) {
        String screen = "{\"status\":" + status + ",\"times\":" + times + ",\"pay_add\":" + payAdd + "}";
        return "{\"spread_screen\":" + screen + ",\"native_screen\":" + screen + "}";
    }

    void register(StubServer server) {
        server.route("/ytkapplicaton/twxLocation", this::config);
        server.route("/ytkapplicaton/ipInsert", this::ipInsert);
    }

    /** Sets one page's switches (PagerEnum key, e.g. "freetrial_page") for a channel ("" or null = default). */
    public synchronized void setPage(String channel, String key, boolean status, int times, int payAdd) {
        pages.computeIfAbsent(channel == null ? "" : channel, k -> new LinkedHashMap<>()).put(key, pager(status, times, payAdd));
    }

    /** Sets one ad key (an AdKeyEnum name). */
    public synchronized void setAdKey(String name, String value) {
        adKeys.put(name, value);
    }

    /** The install reports received by ipInsert, oldest first (name, version, channel, model, time). */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(reports);
    }

    private synchronized String config(StubServer.Call c) {
        String name = c.get("name"), channel = c.get("channel");
        if (name == null || name.isEmpty() || channel == null) return BackendStub.fail(400, "缺少参数");
        Map<String, Object> data = new LinkedHashMap<>(pages.get(""));
        data.putAll(pages.getOrDefault(channel, new HashMap<>()));
        data.put("Advertisement", new LinkedHashMap<>(adKeys));
        return BackendStub.ok("ok", data);
    }

    private synchronized String ipInsert(StubServer.Call c) {
        if (c.get("name") == null || c.get("channel") == null) return BackendStub.fail(400, "缺少参数");
        Map<String, String> r = new LinkedHashMap<>();
        for (String k : new String[]{"name", "version", "channel", "model"}) r.put(k, c.get(k));
        r.put("time", String.valueOf(System.currentTimeMillis()));
        reports.add(r);
        return BackendStub.ok("ok", reports.size());
    }
}
