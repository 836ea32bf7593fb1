/*
 * Stand-in (stubs/): the app backend. Holds users, friends, messages, positions and the rest in memory
 * and answers the app's /location/..., /usercenter/... and /weilaixing/... paths in {code, msg, data}.
 * SMS texts go to the log (System.out); orders stay unpaid until a test calls payOrder.
 */
package com.renlalio.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class BackendStub {

    /** Message categories (the "category" of messageList). */
    public static final int INVITE = 1, HELP = 2, FENCE = 3, NOTICE = 4;

    static class User { long id; String mobile, unique; long vipUntil; boolean permanent; long created; }
    /** One side of a friendship: the remark I gave the friend, and permit 1 = the friend may see my position and track. */
    static class Friend { String remark; int permit = 1; }
    static class Pos { double lat, lon; String address; long time; }
    static class Msg { long id, userId, senderId; int category, status; String title, content; long time; }
    static class Fence { long id, selfId, fredId; String selfPhone, fredPhone, remark, place; double lat, lon; int distance; long time; Boolean inside; }
    static class Contact { long id, userId; String phone; long time; }
    static class Item { long id, userId; int kind, status; String nick, phone, remark, image, send, receive, company, order; long time; }
    static class Order { String number, channel, body; long userId; int planId; float fee; boolean paid; long time; Item item; }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private long nextId = 10001;
    private String base = "http://127.0.0.1:18080";

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Map<Long, Friend>> friends = new HashMap<>();
    private final Map<Long, List<Pos>> tracks = new HashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<Fence> fences = new ArrayList<>();
    private final List<Contact> contacts = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Integer> payTypes = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> plans = new HashMap<>();
    private final Map<String, Map<String, Object>> shares = new HashMap<>();
    private int defaultPayType = 3;

    public BackendStub() {
        List<Map<String, Object>> fairy = new ArrayList<>();
        fairy.add(plan(1, "VIP", "1个月", 18f, 25f, 30));
        fairy.add(plan(2, "VIP", "3个月", 38f, 58f, 90));
        fairy.add(plan(3, "VIP", "1年", 58f, 98f, 365));
        fairy.add(plan(4, "VIP", "终身", 78f, 98f, 36500));
        fairy.add(plan(5, "尊享会员", "尊享会员", 68f, 68f, 365));
        plans.put("fairy", fairy);
        Map<String, Object> share = new LinkedHashMap<>();
        share.put("title", "好友定位");
        share.put("content", "下载好友定位，和家人朋友互相查看位置");
        shares.put("21", share);
    }

    private static Map<String, Object> plan(int id, String name, String describe, float now, float original, int expire) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("name", name);
        m.put("describe", describe);
        m.put("now_price", now);
        m.put("original_price", original);
        m.put("expire", expire);
        return m;
    }

    void register(StubServer server) {
        base = server.url();
        for (String prefix : new String[]{"/location/user/", "/location/first/", "/location/notice/", "/location/urgency/",
                "/location/redbagpicture/", "/location/charge/", "/usercenter/payment/", "/weilaixing/notice/",
                "/locationfairy/", "/userUpload/"}) {
            server.route(prefix, this::handle);
        }
    }

    // ---------------------------------------------------------------- test-only calls

    /** The last SMS code "sent" to this mobile, or null. */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    /** Registers a one-click sign-in token for a phone number (as the carrier service would). */
    public synchronized void registerOneClickToken(String token, String mobile) {
        tokens.put(token, mobile);
    }

    /** Adds (or finds) the user with this mobile and returns the id. */
    public synchronized long addUser(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u.id;
        User u = new User();
        u.id = nextId++;
        u.mobile = mobile;
        u.created = System.currentTimeMillis();
        users.put(u.id, u);
        return u.id;
    }

    /** Makes two users friends of each other at once. */
    public synchronized void addFriend(long userId, long friendId) {
        befriend(userId, friendId);
    }

    /** The newest order number created by a user, or null. */
    public synchronized String lastOrder(long userId) {
        String last = null;
        for (Order o : orders.values()) if (o.userId == userId) last = o.number;
        return last;
    }

    /** Pays an order: a VIP order makes its user VIP for the plan's days, a red packet order makes it sent. */
    public synchronized boolean payOrder(String number) {
        Order o = orders.get(number);
        if (o == null || o.paid) return false;
        o.paid = true;
        if (o.item != null) {
            o.item.status = 1;
            o.item.time = System.currentTimeMillis();
            return true;
        }
        User u = users.get(o.userId);
        Map<String, Object> p = findPlan(o.planId);
        if (u == null || p == null) return true;
        int days = (Integer) p.get("expire");
        u.vipUntil = Math.max(u.vipUntil, System.currentTimeMillis()) + days * 86_400_000L;
        u.permanent |= days >= 36500;
        return true;
    }

    /** The WeChat pay type PosiPayment answers for a package (3 app, 2 Lakala, 1 none); null sets the default. */
    public synchronized void setPayType(String userPackage, int type) {
        if (userPackage == null) defaultPayType = type;
        else payTypes.put(userPackage, type);
    }

    /** A position the location SDK reported for a user (through PositioningStub's report and trace paths). */
    public synchronized void recordPosition(long userId, double latitude, double longitude, String address, long time) {
        Pos p = new Pos();
        p.lat = latitude;
        p.lon = longitude;
        p.address = address;
        p.time = time;
        List<Pos> list = tracks.computeIfAbsent(userId, k -> new ArrayList<>());
        int i = list.size();
        while (i > 0 && list.get(i - 1).time > time) i--;
        list.add(i, p);
        for (Fence f : fences) {
            if (f.fredId != userId) continue;
            boolean in = meters(f.lat, f.lon, latitude, longitude) <= f.distance;
            if (f.inside != null && f.inside != in) {
                Friend who = friend(f.selfId, userId);
                String name = who != null ? who.remark : users.containsKey(userId) ? users.get(userId).mobile : "";
                String place = f.remark == null || f.remark.isEmpty() ? f.place : f.remark;
                send(f.selfId, userId, FENCE, "围栏提醒", name + (in ? " 进入了 " : " 离开了 ") + place);
            }
            f.inside = in;
        }
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized String handle(StubServer.Call c) throws Exception {
        switch (c.path) {
            case "/location/user/sendCode": return sendCode(c);
            case "/location/user/bindMobile": return bindMobile(c);
            case "/location/user/keyLogin": return keyLogin(c);
            case "/location/user/userInfo": return userInfo(c);
            case "/location/user/getShareUrl": return shareUrl(c);
            case "/location/user/logout": return logout(c);
            case "/location/first/friendList": return friendList(c);
            case "/location/first/updateMark": return updateMark(c);
            case "/location/first/alterPermit": return alterPermit(c);
            case "/location/first/deleFriend": return deleteFriend(c);
            case "/location/first/checkTrack": return checkTrack(c);
            case "/location/first/scopeList": return scopeList(c);
            case "/location/first/plusScope": return saveScope(c, false);
            case "/location/first/updateScope": return saveScope(c, true);
            case "/location/first/deleteScope": return deleteScope(c);
            case "/location/notice/sendInvite": return sendInvite(c);
            case "/location/notice/allowInvite": return answerInvite(c, true);
            case "/location/notice/refuseInvite": return answerInvite(c, false);
            case "/location/notice/lastMessage":
            case "/weilaixing/notice/lastMessage": return lastMessage(c);
            case "/location/notice/messageList": return messageList(c);
            case "/location/urgency/fastLinkmanList": return contactList(c);
            case "/location/urgency/addFastLinkman": return addContact(c);
            case "/location/urgency/deleFastLinkman": return deleteContact(c);
            case "/location/urgency/sendHelpMessage": return sendHelp(c);
            case "/location/redbagpicture/picturePlus": return addPicture(c);
            case "/location/redbagpicture/pictureList": return itemList(c, 1);
            case "/location/redbagpicture/redbagList": return itemList(c, 0);
            case "/location/redbagpicture/pictureTime": return itemTime(c, 1);
            case "/location/redbagpicture/redbagTime": return itemTime(c, 0);
            case "/location/redbagpicture/pictureRemove": return removePicture(c);
            case "/location/redbagpicture/createAliRedBag": return createRedPacket(c);
            case "/location/redbagpicture/refund": return refund(c);
            case "/location/charge/memberList": return memberList(c);
            case "/location/charge/aliPaymentAndroid": return payVip(c, "ALI");
            case "/location/charge/weixinPaymentAndroid": return payVip(c, "WX");
            case "/usercenter/payment/kaweixinPayment": return payVip(c, "LAKALA");
            case "/usercenter/payment/PosiPayment": return payType(c);
            case "/usercenter/payment/counter": return counter(c);
            default:
                if (c.path.startsWith("/locationfairy/") || c.path.startsWith("/userUpload/")) return storeObject(c);
                return null;
        }
    }

    // ---------------------------------------------------------------- users and login

    private String sendCode(StubServer.Call c) {
        String mobile = c.get("mobile");
        if (!isMobile(mobile)) return fail(400, "手机号格式错误");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(mobile, code);
        System.out.println("[sms] to " + mobile + ": 您的验证码是 " + code);
        return ok("发送成功", null);
    }

    private String bindMobile(StubServer.Call c) {
        String mobile = c.get("mobile"), code = c.get("code_key");
        if (!isMobile(mobile)) return fail(400, "手机号格式错误");
        if (code == null || !code.equals(codes.get(mobile))) return fail(400, "验证码错误");
        codes.remove(mobile);
        return login(mobile, c);
    }

    private String keyLogin(StubServer.Call c) {
        String mobile = tokens.remove(String.valueOf(c.get("ali_token")));
        if (mobile == null) return fail(400, "一键登录失败");
        return login(mobile, c);
    }

    private String login(String mobile, StubServer.Call c) {
        User u = users.get(addUser(mobile));
        if (c.get("user_unique") != null) u.unique = c.get("user_unique");
        return ok("登录成功", userJson(u));
    }

    private String userInfo(StubServer.Call c) {
        User u = user(c, "user_id");
        return u == null ? noUser() : ok("ok", userJson(u));
    }

    private String shareUrl(StubServer.Call c) {
        String type = String.valueOf(c.get("user_type"));
        Map<String, Object> share = shares.get(type);
        if (share == null) return fail(400, "未知应用");
        Map<String, Object> data = new LinkedHashMap<>(share);
        data.put("down_url", base + "/download?user_type=" + type);
        return ok("ok", data);
    }

    private String logout(StubServer.Call c) {
        User u = user(c, "user_id");
        if (u == null) return noUser();
        users.remove(u.id);
        Map<Long, Friend> mine = friends.remove(u.id);
        if (mine != null) for (Long f : mine.keySet()) friends.getOrDefault(f, new HashMap<>()).remove(u.id);
        tracks.remove(u.id);
        fences.removeIf(f -> f.selfId == u.id || f.fredId == u.id);
        contacts.removeIf(k -> k.userId == u.id);
        messages.removeIf(m -> m.userId == u.id);
        tokens.values().removeIf(u.mobile::equals);
        return ok("注销成功", null);
    }

    private Map<String, Object> userJson(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", u.id);
        m.put("user_mobile", u.mobile);
        m.put("vip", u.permanent || u.vipUntil > System.currentTimeMillis() ? 1 : 0);
        m.put("vip_expire_time", u.vipUntil == 0 ? "" : time(u.vipUntil));
        m.put("vip_permanent", u.permanent ? 1 : 0);
        m.put("create_time", time(u.created));
        return m;
    }

    // ---------------------------------------------------------------- friends and tracks

    private String friendList(StubServer.Call c) {
        User u = user(c, "user_id");
        if (u == null) return noUser();
        List<Object> list = new ArrayList<>();
        for (Map.Entry<Long, Friend> e : friends.getOrDefault(u.id, new HashMap<>()).entrySet()) {
            User f = users.get(e.getKey());
            if (f == null) continue;
            Friend theirs = friend(f.id, u.id);
            boolean sees = theirs != null && theirs.permit == 1;
            Pos last = sees ? lastPos(f.id) : null;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("user_id", f.id);
            m.put("user_mobile", f.mobile);
            m.put("remark", e.getValue().remark);
            m.put("place_str", last == null ? "未知" : last.address);
            m.put("latitude", last == null ? "0" : String.valueOf(last.lat));
            m.put("longitude", last == null ? "0" : String.valueOf(last.lon));
            m.put("create_time", last == null ? "" : time(last.time));
            m.put("permission", e.getValue().permit == 1);
            m.put("see_permission", sees);
            list.add(m);
        }
        return ok("ok", list);
    }

    private String updateMark(StubServer.Call c) {
        Friend f = friend(num(c, "user_id"), num(c, "fred_id"));
        if (f == null) return fail(404, "不是好友");
        String remark = c.get("remark");
        if (remark == null || remark.trim().isEmpty()) return fail(400, "备注不能为空");
        f.remark = remark.trim();
        return ok("修改成功", null);
    }

    private String alterPermit(StubServer.Call c) {
        Friend f = friend(num(c, "user_id"), num(c, "fred_id"));
        if (f == null) return fail(404, "不是好友");
        long permit = num(c, "permit");
        if (permit != 0 && permit != 1) return fail(400, "参数错误");
        f.permit = (int) permit;
        return ok("设置成功", null);
    }

    private String deleteFriend(StubServer.Call c) {
        long a = num(c, "user_id"), b = num(c, "dele_id");
        if (friend(a, b) == null) return fail(404, "不是好友");
        friends.get(a).remove(b);
        if (friends.containsKey(b)) friends.get(b).remove(a);
        fences.removeIf(f -> f.selfId == a && f.fredId == b || f.selfId == b && f.fredId == a);
        return ok("删除成功", null);
    }

    private String checkTrack(StubServer.Call c) {
        long a = num(c, "user_id"), b = num(c, "fred_id");
        if (!users.containsKey(a)) return noUser();
        if (a != b) {
            Friend theirs = friend(b, a);
            if (friend(a, b) == null || theirs == null) return fail(404, "不是好友");
            if (theirs.permit != 1) return fail(403, "对方未允许您查看轨迹");
        }
        long start, end;
        try {
            start = parseTime(c.get("start_time"));
            end = parseTime(c.get("end_time"));
        } catch (ParseException | RuntimeException e) {
            return fail(400, "时间格式错误");
        }
        if (end < start) return fail(400, "开始时间必须早于结束时间");
        if (end - start > 30 * 86_400_000L) return fail(400, "最大支持查询30天范围内的轨迹记录信息");
        List<Object> list = new ArrayList<>();
        for (Pos p : tracks.getOrDefault(b, new ArrayList<>())) {
            if (p.time < start || p.time > end) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("latitude", String.format(Locale.ROOT, "%.7f", p.lat));
            m.put("longitude", String.format(Locale.ROOT, "%.7f", p.lon));
            m.put("place_str", p.address);
            m.put("create_time", time(p.time));
            list.add(m);
        }
        return ok("ok", list);
    }

    // ---------------------------------------------------------------- fences

    private String scopeList(StubServer.Call c) {
        long self = num(c, "self_user_id"), fred = num(c, "fred_user_id");
        if (!users.containsKey(self)) return noUser();
        List<Object> list = new ArrayList<>();
        for (Fence f : fences) if (f.selfId == self && f.fredId == fred) list.add(fenceJson(f));
        return ok("ok", list);
    }

    private String saveScope(StubServer.Call c, boolean update) {
        long self = num(c, "self_user_id"), fred = num(c, "fred_user_id");
        if (!users.containsKey(self)) return noUser();
        if (self != fred && friend(self, fred) == null) return fail(404, "不是好友");
        Fence f;
        if (update) {
            f = fence(num(c, "id"), self, fred);
            if (f == null) return fail(404, "围栏不存在");
        } else {
            f = new Fence();
            f.id = nextId++;
            f.selfId = self;
            f.fredId = fred;
            f.selfPhone = users.get(self).mobile;
            f.fredPhone = users.containsKey(fred) ? users.get(fred).mobile : c.get("fred_phone");
            f.time = System.currentTimeMillis();
        }
        double lat, lon;
        int distance;
        try {
            lat = Double.parseDouble(c.get("latitude"));
            lon = Double.parseDouble(c.get("longitude"));
            distance = Integer.parseInt(c.get("distance"));
        } catch (RuntimeException e) {
            return fail(400, "地址或范围错误");
        }
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || distance <= 0) return fail(400, "地址或范围错误");
        f.lat = lat;
        f.lon = lon;
        f.distance = distance;
        f.remark = c.get("remark") == null ? "" : c.get("remark");
        f.place = c.get("place_str") == null ? "" : c.get("place_str");
        Pos last = lastPos(fred);
        f.inside = last == null ? null : meters(lat, lon, last.lat, last.lon) <= distance;
        if (!update) fences.add(f);
        return ok(update ? "修改成功" : "添加成功", fenceJson(f));
    }

    private String deleteScope(StubServer.Call c) {
        Fence f = fence(num(c, "id"), num(c, "self_user_id"), num(c, "fred_user_id"));
        if (f == null) return fail(404, "围栏不存在");
        fences.remove(f);
        return ok("删除成功", null);
    }

    private Fence fence(long id, long self, long fred) {
        for (Fence f : fences) if (f.id == id && f.selfId == self && f.fredId == fred) return f;
        return null;
    }

    private Map<String, Object> fenceJson(Fence f) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", f.id);
        m.put("self_user_id", f.selfId);
        m.put("fred_user_id", f.fredId);
        m.put("self_phone", f.selfPhone);
        m.put("fred_phone", f.fredPhone);
        m.put("remark", f.remark);
        m.put("place_str", f.place);
        m.put("latitude", String.valueOf(f.lat));
        m.put("longitude", String.valueOf(f.lon));
        m.put("distance", f.distance);
        m.put("create_time", time(f.time));
        return m;
    }

    // ---------------------------------------------------------------- invitations and messages

    private String sendInvite(StubServer.Call c) {
        User u = user(c, "user_id");
        if (u == null) return noUser();
        String phone = c.get("fred_phone");
        if (!isMobile(phone)) return fail(400, "请输入正确的手机号");
        if (phone.equals(u.mobile)) return fail(400, "不能添加自己为好友");
        User f = null;
        for (User x : users.values()) if (x.mobile.equals(phone)) f = x;
        if (f == null) return fail(404, "该手机号还未注册");
        if (friend(u.id, f.id) != null) return fail(400, "你们已经是好友了");
        for (Msg m : messages)
            if (m.userId == f.id && m.senderId == u.id && m.category == INVITE && m.status == 0) return fail(400, "已发送过邀请，请等待对方处理");
        Msg m = send(f.id, u.id, INVITE, "好友邀请", u.mobile + " 请求添加您为好友，同意后可互相查看位置");
        return ok("发送成功", m.id);
    }

    private String answerInvite(StubServer.Call c, boolean agree) {
        long uid = num(c, "user_id"), mid = num(c, "message_id");
        Msg m = null;
        for (Msg x : messages) if (x.id == mid && x.userId == uid && x.category == INVITE) m = x;
        if (m == null) return fail(404, "消息不存在");
        if (m.status != 0) return fail(400, "该邀请已处理");
        if (agree && c.get("fred_id") != null && num(c, "fred_id") != m.senderId) return fail(400, "邀请人不符");
        if (agree && !users.containsKey(m.senderId)) return fail(404, "对方已注销");
        m.status = agree ? 1 : 2;
        User me = users.get(uid);
        String who = me == null ? "" : me.mobile;
        if (agree) befriend(uid, m.senderId);
        send(m.senderId, uid, NOTICE, "好友通知", who + (agree ? " 同意了您的好友请求" : " 拒绝了您的好友请求"));
        return ok(agree ? "已同意" : "已拒绝", null);
    }

    private String lastMessage(StubServer.Call c) {
        User u = user(c, "user_id");
        if (u == null) return noUser();
        Msg last = null;
        for (Msg m : messages) if (m.userId == u.id && (last == null || m.time >= last.time)) last = m;
        if (last != null) return ok("ok", msgJson(last));
        Map<String, Object> none = new LinkedHashMap<>();
        none.put("lastUpdateTime", 0);
        return ok("ok", none);
    }

    private String messageList(StubServer.Call c) {
        User u = user(c, "user_id");
        if (u == null) return noUser();
        long category = num(c, "category");
        List<Object> all = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if (m.userId == u.id && m.category == category) all.add(msgJson(m));
        }
        return ok("ok", page(all, c));
    }

    private Msg send(long to, long from, int category, String title, String content) {
        Msg m = new Msg();
        m.id = nextId++;
        m.userId = to;
        m.senderId = from;
        m.category = category;
        m.title = title;
        m.content = content;
        m.time = Math.max(System.currentTimeMillis(), messages.isEmpty() ? 0 : messages.get(messages.size() - 1).time + 1);
        messages.add(m);
        return m;
    }

    private Map<String, Object> msgJson(Msg m) {
        Map<String, Object> j = new LinkedHashMap<>();
        User s = users.get(m.senderId);
        j.put("id", m.id);
        j.put("user_id", m.userId);
        j.put("sendout_user_id", m.senderId);
        j.put("sendout_phone", s == null ? "" : s.mobile);
        j.put("category", m.category);
        j.put("title", m.title);
        j.put("content", m.content);
        j.put("status", m.status);
        j.put("create_time", time(m.time));
        j.put("lastUpdateTime", m.time);
        return j;
    }

    // ---------------------------------------------------------------- emergency contacts

    private String contactList(StubServer.Call c) {
        User u = user(c, "user_id");
        if (u == null) return noUser();
        List<Object> list = new ArrayList<>();
        for (Contact k : contacts) {
            if (k.userId != u.id) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", k.id);
            m.put("user_id", k.userId);
            m.put("fred_phone", k.phone);
            m.put("create_time", time(k.time));
            list.add(m);
        }
        return ok("ok", list);
    }

    private String addContact(StubServer.Call c) {
        User u = user(c, "user_id");
        if (u == null) return noUser();
        String phone = c.get("fred_phone");
        if (!isMobile(phone)) return fail(400, "请输入11位手机号码");
        if (phone.equals(u.mobile)) return fail(400, "不能添加自己");
        for (Contact k : contacts) if (k.userId == u.id && k.phone.equals(phone)) return fail(400, "该联系人已添加");
        Contact k = new Contact();
        k.id = nextId++;
        k.userId = u.id;
        k.phone = phone;
        k.time = System.currentTimeMillis();
        contacts.add(k);
        return ok("添加成功", k.id);
    }

    private String deleteContact(StubServer.Call c) {
        long uid = num(c, "user_id");
        String phone = c.get("fred_phone");
        if (!contacts.removeIf(k -> k.userId == uid && k.phone.equals(phone))) return fail(404, "联系人不存在");
        return ok("删除成功", null);
    }

    private String sendHelp(StubServer.Call c) {
        User u = user(c, "user_id");
        if (u == null) return noUser();
        Pos last = lastPos(u.id);
        String text = u.mobile + " 向您发出紧急求助" + (last == null ? "" : "，最后位置：" + last.address
                + " (" + last.lat + "," + last.lon + ")");
        int sent = 0;
        for (Contact k : contacts) {
            if (k.userId != u.id) continue;
            sent++;
            User to = null;
            for (User x : users.values()) if (x.mobile.equals(k.phone)) to = x;
            if (to != null) send(to.id, u.id, HELP, "紧急求助", text);
            else System.out.println("[sms] to " + k.phone + ": " + text);
        }
        if (sent == 0) return fail(400, "请先添加紧急联系人");
        return ok("求助已发送", sent);
    }

    // ---------------------------------------------------------------- red packets and pictures

    private String addPicture(StubServer.Call c) {
        User u = user(c, "user_id");
        if (u == null) return noUser();
        String image = c.get("picture_image");
        if (image == null || image.isEmpty()) return fail(400, "请上传图片");
        Item i = item(u.id, 1);
        i.nick = c.get("fred_nick");
        i.remark = c.get("notice_remark");
        i.image = image;
        i.status = 1;
        return ok("创建成功", i.id);
    }

    private String createRedPacket(StubServer.Call c) {
        User u = user(c, "user_id");
        if (u == null) return noUser();
        float send, receive, company;
        try {
            send = Float.parseFloat(c.get("user_send_money"));
            receive = Float.parseFloat(c.get("fred_receive_money"));
            company = Float.parseFloat(c.get("company_in_money"));
        } catch (RuntimeException e) {
            return fail(400, "金额错误");
        }
        if (receive <= 0 || company < 0 || Math.abs(receive + company - send) > 0.011f) return fail(400, "金额错误");
        String number = c.get("buy_order_number");
        if (number == null || number.isEmpty() || orders.containsKey(number)) return fail(400, "订单号错误");
        Item i = item(u.id, 0);
        i.phone = c.get("user_phone");
        i.nick = i.phone;
        i.remark = c.get("notice_remark");
        i.send = c.get("user_send_money");
        i.receive = c.get("fred_receive_money");
        i.company = c.get("company_in_money");
        i.order = number;
        Order o = order(number, u.id, 0, send, number.contains("_WX_") ? "WX" : "ALI", "红包");
        o.item = i;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("str", aliOrderString(o));
        data.put("order_number", number);
        return ok("ok", data);
    }

    private Item item(long userId, int kind) {
        Item i = new Item();
        i.id = nextId++;
        i.userId = userId;
        i.kind = kind;
        i.time = System.currentTimeMillis();
        items.add(i);
        return i;
    }

    private String itemList(StubServer.Call c, int kind) {
        User u = user(c, "user_id");
        if (u == null) return noUser();
        List<Object> all = new ArrayList<>();
        for (int k = items.size() - 1; k >= 0; k--) {
            Item i = items.get(k);
            if (i.userId == u.id && i.kind == kind && i.status > 0) all.add(itemJson(i));
        }
        return ok("ok", page(all, c));
    }

    private String itemTime(StubServer.Call c, int kind) {
        User u = user(c, "user_id");
        if (u == null) return noUser();
        long last = 0;
        for (Item i : items) if (i.userId == u.id && i.kind == kind && i.status > 0) last = Math.max(last, i.time);
        return last == 0 ? fail(404, "暂无记录") : ok("ok", time(last));
    }

    private String removePicture(StubServer.Call c) {
        long uid = num(c, "user_id"), id = num(c, "photo_id");
        if (!items.removeIf(i -> i.id == id && i.userId == uid && i.kind == 1)) return fail(404, "照片定位不存在");
        return ok("删除成功", null);
    }

    private String refund(StubServer.Call c) {
        long uid = num(c, "user_id"), id = num(c, "red_id");
        for (Item i : items) {
            if (i.id != id || i.userId != uid || i.kind != 0) continue;
            if (i.status == 0) return fail(400, "红包未支付");
            if (i.status == 2) return fail(400, "红包已退款");
            i.status = 2;
            return ok("退款成功", null);
        }
        return fail(404, "红包不存在");
    }

    private Map<String, Object> itemJson(Item i) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", i.id);
        m.put("user_id", i.userId);
        m.put("fred_nick", i.nick);
        m.put("user_phone", i.phone);
        m.put("notice_remark", i.remark);
        m.put("picture_image", i.image);
        m.put("user_send_money", i.send);
        m.put("fred_receive_money", i.receive);
        m.put("company_in_money", i.company);
        m.put("buy_order_number", i.order);
        m.put("status", i.status);
        m.put("create_time", time(i.time));
        return m;
    }

    // ---------------------------------------------------------------- VIP and payment

    private String memberList(StubServer.Call c) {
        List<Map<String, Object>> list = plans.get(c.get("project"));
        return list == null ? fail(404, "未知项目") : ok("ok", list);
    }

    private String payVip(StubServer.Call c, String channel) {
        String number = c.get("buy_order_number");
        if (number == null || orders.containsKey(number)) return fail(400, "订单号错误");
        // name_planId_userId_channel_payType_time_21
        String[] parts = number.split("_");
        if (parts.length < 7) return fail(400, "订单号错误");
        long userId, planId;
        float fee;
        try {
            userId = Long.parseLong(parts[parts.length - 5]);
            planId = Long.parseLong(parts[parts.length - 6]);
            fee = Float.parseFloat(c.get("fee"));
        } catch (RuntimeException e) {
            return fail(400, "订单参数错误");
        }
        if (!users.containsKey(userId)) return noUser();
        Map<String, Object> p = findPlan(planId);
        if (p == null) return fail(404, "套餐不存在");
        if (Math.abs((Float) p.get("now_price") - fee) > 0.001f) return fail(400, "金额与套餐不符");
        Order o = order(number, userId, (int) planId, fee, channel, c.get("body"));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_number", number);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 200);
        answer.put("msg", "ok");
        answer.put("data", data);
        if (channel.equals("ALI")) data.put("str", aliOrderString(o));
        if (channel.equals("LAKALA")) data.put("counter_url", base + "/usercenter/payment/counter?order_no=" + enc(number));
        if (channel.equals("WX")) {
            Map<String, Object> wx = new LinkedHashMap<>();
            wx.put("appid", "wxstubappid");
            wx.put("partnerid", "1900000001");
            wx.put("prepayid", "wx" + Long.toHexString(o.time) + Integer.toHexString(number.hashCode()));
            wx.put("noncestr", Long.toHexString(random.nextLong()));
            wx.put("timestamp", String.valueOf(o.time / 1000));
            wx.put("package", "Sign=WXPay");
            // The sign here is the lowercase MD5 hex of the map's toString() text. WeChat Pay's
            // APP sign is instead computed over the key=value pairs sorted by key, with the
            // merchant key appended.
            wx.put("sign", md5(wx.toString()));
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("notify_url", base + "/usercenter/payment/counter?order_no=" + enc(number));
            response.put("app_response", wx);
            answer.put("responseData", response);
        }
        return GSON.toJson(answer);
    }

    private String payType(StubServer.Call c) {
        String pkg = c.get("user_package");
        if (pkg == null || pkg.isEmpty()) return fail(400, "缺少包名");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pay_type", payTypes.getOrDefault(pkg, defaultPayType));
        return ok("ok", data);
    }

    private String counter(StubServer.Call c) {
        Order o = orders.get(c.get("order_no"));
        if (o == null) return fail(404, "订单不存在");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_number", o.number);
        data.put("fee", o.fee);
        data.put("body", o.body);
        data.put("paid", o.paid);
        return ok("ok", data);
    }

    private Order order(String number, long userId, int planId, float fee, String channel, String body) {
        Order o = new Order();
        o.number = number;
        o.userId = userId;
        o.planId = planId;
        o.fee = fee;
        o.channel = channel;
        o.body = body;
        o.time = System.currentTimeMillis();
        orders.put(number, o);
        return o;
    }

    private String aliOrderString(Order o) {
        String biz = "{\"out_trade_no\":\"" + o.number + "\",\"total_amount\":\"" + String.format(Locale.ROOT, "%.2f", o.fee)
                + "\",\"subject\":\"" + (o.body == null ? "" : o.body) + "\"}";
        String s = "app_id=2021000000000000&method=alipay.trade.app.pay&charset=utf-8&timestamp=" + enc(time(o.time))
                + "&biz_content=" + enc(biz);
        // This order string carries an MD5 hex of the unsorted parameter text and no sign_type or
        // version parameter. Alipay app-pay order strings carry an RSA or RSA2 signature over the
        // sorted parameters, together with sign_type and version.
        return s + "&sign=" + md5(s);
    }

    private Map<String, Object> findPlan(long id) {
        for (List<Map<String, Object>> list : plans.values())
            for (Map<String, Object> p : list) if (((Integer) p.get("id")) == id) return p;
        return null;
    }

    // ---------------------------------------------------------------- object storage (OSSUtils.pushFile)

    private final Map<String, Integer> objects = new HashMap<>();

    private String storeObject(StubServer.Call c) {
        String key = c.path.startsWith("/locationfairy/") ? c.path.substring("/locationfairy/".length()) : c.path.substring(1);
        Map<String, Object> data = new LinkedHashMap<>();
        if (c.body != null && !c.body.isEmpty()) objects.put(key, c.body.length());
        if (!objects.containsKey(key)) return fail(404, "NoSuchKey");
        data.put("key", key);
        data.put("size", objects.get(key));
        return ok("ok", data);
    }

    /** Whether an object was put under this key (e.g. "userUpload/…jpg"). */
    public synchronized boolean hasObject(String key) {
        return objects.containsKey(key.startsWith("/") ? key.substring(1) : key);
    }

    // ---------------------------------------------------------------- helpers

    private void befriend(long a, long b) {
        for (long[] pair : new long[][]{{a, b}, {b, a}}) {
            Map<Long, Friend> map = friends.computeIfAbsent(pair[0], k -> new LinkedHashMap<>());
            if (map.containsKey(pair[1])) continue;
            Friend f = new Friend();
            User other = users.get(pair[1]);
            f.remark = other == null ? "" : other.mobile;
            map.put(pair[1], f);
        }
    }

    private Friend friend(long a, long b) {
        Map<Long, Friend> map = friends.get(a);
        return map == null ? null : map.get(b);
    }

    private Pos lastPos(long userId) {
        List<Pos> list = tracks.get(userId);
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private User user(StubServer.Call c, String name) {
        return users.get(num(c, name));
    }

    private static long num(StubServer.Call c, String name) {
        try {
            return Long.parseLong(c.get(name).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Map<String, Object> page(List<Object> all, StubServer.Call c) {
        long page = Math.max(1, num(c, "page")), size = num(c, "size") > 0 ? num(c, "size") : 20;
        int from = (int) Math.min(all.size(), (page - 1) * size), to = (int) Math.min(all.size(), from + size);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("lists", all.subList(from, to));
        data.put("page", page);
        data.put("size", size);
        data.put("total", all.size());
        return data;
    }

    private static boolean isMobile(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    /** Distance in metres between two WGS-84 points. */
    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String time(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    private static long parseTime(String s) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String ok(String msg, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 200);
        m.put("msg", msg);
        m.put("data", data);
        return GSON.toJson(m);
    }

    static String fail(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("msg", msg);
        return GSON.toJson(m);
    }

    private static String noUser() {
        return fail(401, "用户不存在");
    }
}
