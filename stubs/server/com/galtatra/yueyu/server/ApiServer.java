/*
 * Stand-in for the app's own HTTP API server, which can't be had here: the API of shared/APP.md
 * in memory on 127.0.0.1, users and settings from server.properties (or Properties handed in).
 * Start it alone: java ... com.galtatra.yueyu.server.ApiServer [settings file].
 */
package com.galtatra.yueyu.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    /** An answer with a non-2xx status and {error}. */
    public static class Failure extends RuntimeException {
        final int status;
        public Failure(int status, String message) { super(message); this.status = status; }
    }
    public static class User { long id; String nickname, token; }
    static class Message { long id, sender, target, created; String content, imageId, requestId; boolean read; }
    static class Signal { long id, from; JSONObject body; }
    static class Call { long id, caller, target, changed, heartbeat; String kind, status = "ringing"; final List<Signal> signals = new ArrayList<>(); }

    final Properties settings;
    final Map<String, User> tokens = new HashMap<>();
    final Map<Long, User> users = new HashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<Long, String> images = new HashMap<>();
    final Map<Long, Call> calls = new LinkedHashMap<>();
    final long ringMillis, heartbeatMillis;
    long ids;
    HttpServer http;

    public ApiServer(Properties settings) {
        this.settings = settings;
        for (String entry : settings.getProperty("users", "").split(",")) {
            String[] parts = entry.trim().split(":"); if (parts.length != 3) continue;
            User u = new User(); u.id = Long.parseLong(parts[0]); u.nickname = parts[1]; u.token = parts[2];
            users.put(u.id, u); tokens.put(u.token, u);
        }
        ringMillis = Long.parseLong(settings.getProperty("ring_seconds", "45")) * 1000;
        heartbeatMillis = Long.parseLong(settings.getProperty("heartbeat_seconds", "60")) * 1000;
    }

    /** Listens on 127.0.0.1 at the settings' port (0 takes a free one) and returns the port. */
    public int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port", "8080"))), 0);
        http.createContext("/", this::handle); http.start();
        return http.getAddress().getPort();
    }

    public void stop() { http.stop(0); }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200; JSONObject answer;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            User me = auth == null || !auth.startsWith("Bearer ") ? null : tokens.get(auth.substring(7));
            if (me == null) throw new Failure(401, "请先登录");
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (this) { answer = route(me, exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query == null ? "" : query, text.isEmpty() ? new JSONObject() : new JSONObject(text)); }
        } catch (Failure f) { status = f.status; answer = new JSONObject(Map.of("error", f.getMessage())); }
        catch (Exception e) { status = 400; answer = new JSONObject(Map.of("error", "请求格式不正确")); }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length); exchange.getResponseBody().write(out); exchange.close();
    }

    protected JSONObject route(User me, String method, String path, String query, JSONObject body) throws JSONException {
        String[] p = path.substring(1).split("/"); String route = method + " " + p[0] + (p.length > 2 ? "/" + p[2] : "");
        long after = query.startsWith("after=") ? Long.parseLong(query.substring(6)) : 0;
        if (p.length == 1) switch (route) {
            case "GET conversations": return conversations(me);
            case "POST chat-images": return upload(body);
            case "POST calls": return ring(me, body);
            case "GET calls": return invitations(me);
            case "GET rtc-config": return new JSONObject().put("iceServers", new JSONArray(settings.getProperty("ice_servers", "[]")));
        } else switch (route) {
            case "GET messages": return read(me, user(Long.parseLong(p[1])), after);
            case "POST messages": return send(me, user(Long.parseLong(p[1])), body);
            case "GET chat-images": { String data = images.get(Long.parseLong(p[1])); if (data == null) throw new Failure(404, "图片不存在"); return new JSONObject().put("data", data); }
            case "GET calls": return status(call(me, p[1]));
            case "PATCH calls": return act(me, call(me, p[1]), body.optString("action"));
            case "POST calls/signals": return signal(me, call(me, p[1]), body.getJSONObject("signal"));
            case "GET calls/signals": return signals(me, call(me, p[1]), after);
        }
        throw new Failure(404, "找不到该内容");
    }

    User user(long id) { User u = users.get(id); if (u == null) throw new Failure(404, "用户不存在"); return u; }

    static JSONObject json(User u) throws JSONException { return new JSONObject().put("id", u.id).put("nickname", u.nickname); }

    static JSONObject json(Message m) throws JSONException {
        return new JSONObject().put("id", m.id).put("sender", m.sender).put("content", m.content).put("image_id", m.imageId).put("created", m.created);
    }

    JSONObject conversations(User me) throws JSONException {
        Map<Long, Message> last = new LinkedHashMap<>(); Map<Long, Integer> unread = new HashMap<>(); int total = 0;
        for (Message m : messages) {
            if (m.sender != me.id && m.target != me.id) continue;
            long peer = m.sender == me.id ? m.target : m.sender; last.remove(peer); last.put(peer, m);
            if (m.target == me.id && !m.read) { unread.merge(peer, 1, Integer::sum); total++; }
        }
        JSONArray items = new JSONArray(); List<Long> peers = new ArrayList<>(last.keySet());
        for (int i = peers.size() - 1; i >= 0; i--) { long peer = peers.get(i); // newest conversation first
            items.put(new JSONObject().put("user", json(users.get(peer))).put("last", json(last.get(peer))).put("unread", unread.getOrDefault(peer, 0))); }
        return new JSONObject().put("unread", total).put("items", items);
    }

    JSONObject read(User me, User peer, long after) throws JSONException {
        JSONArray items = new JSONArray();
        for (Message m : messages) if (m.id > after && (m.sender == me.id && m.target == peer.id || m.sender == peer.id && m.target == me.id)) {
            if (m.target == me.id) m.read = true; items.put(json(m));
        }
        return new JSONObject().put("user", json(peer)).put("items", items);
    }

    JSONObject send(User me, User peer, JSONObject body) throws JSONException {
        String content = body.optString("content").trim(), imageId = body.optString("image_id"), requestId = body.optString("request_id");
        if (content.isEmpty() && imageId.isEmpty()) throw new Failure(400, "消息不能为空");
        if (!requestId.isEmpty()) for (Message m : messages) if (m.sender == me.id && requestId.equals(m.requestId)) return json(m);
        Message m = new Message(); m.id = ++ids; m.sender = me.id; m.target = peer.id; m.content = content; m.imageId = imageId; m.requestId = requestId;
        m.created = System.currentTimeMillis() / 1000; messages.add(m); return json(m);
    }

    JSONObject upload(JSONObject body) throws JSONException {
        String data = body.optString("data"); if (data.isEmpty()) throw new Failure(400, "图片不能为空");
        long id = ++ids; images.put(id, data); return new JSONObject().put("id", id);
    }

    JSONObject ring(User me, JSONObject body) throws JSONException {
        User target = user(body.optLong("target")); String kind = body.optString("kind");
        if (target.id == me.id || !kind.equals("audio") && !kind.equals("video")) throw new Failure(400, "无法发起通话");
        Call c = new Call(); c.id = ++ids; c.caller = me.id; c.target = target.id; c.kind = kind; c.changed = System.currentTimeMillis();
        calls.put(c.id, c); return new JSONObject().put("id", c.id).put("status", c.status);
    }

    /** Brings a call's status up to date: ringing too long is missed, accepted without heartbeats is ended. */
    Call expire(Call c) {
        long now = System.currentTimeMillis();
        if (c.status.equals("ringing") && now - c.changed > ringMillis) { c.status = "missed"; c.changed = now; }
        if (c.status.equals("accepted") && now - c.heartbeat > heartbeatMillis) { c.status = "ended"; c.changed = now; }
        return c;
    }

    JSONObject invitations(User me) throws JSONException {
        JSONArray items = new JSONArray();
        for (Call c : calls.values()) if (c.target == me.id && expire(c).status.equals("ringing"))
            items.put(new JSONObject().put("id", c.id).put("caller", c.caller).put("kind", c.kind).put("nickname", users.get(c.caller).nickname));
        return new JSONObject().put("items", items);
    }

    Call call(User me, String id) {
        Call c = calls.get(Long.parseLong(id)); if (c == null || c.caller != me.id && c.target != me.id) throw new Failure(404, "通话不存在");
        return expire(c);
    }

    static JSONObject status(Call c) throws JSONException { return new JSONObject().put("id", c.id).put("status", c.status); }

    JSONObject act(User me, Call c, String action) throws JSONException {
        boolean ringing = c.status.equals("ringing"), accepted = c.status.equals("accepted"); long now = System.currentTimeMillis();
        switch (action) {
            case "accept": case "reject":
                if (me.id != c.target) throw new Failure(403, "只有被叫方可以接听或拒绝");
                if (!ringing) throw new Failure(409, "通话已结束");
                c.status = action.equals("accept") ? "accepted" : "rejected"; c.heartbeat = now; break;
            case "end": if (!ringing && !accepted) throw new Failure(409, "通话已结束"); c.status = "ended"; break;
            case "heartbeat": if (!accepted) throw new Failure(409, "通话已结束"); c.heartbeat = now; return status(c);
            default: throw new Failure(400, "不支持的操作");
        }
        c.changed = now; return status(c);
    }

    JSONObject signal(User me, Call c, JSONObject body) throws JSONException {
        if (!c.status.equals("ringing") && !c.status.equals("accepted")) throw new Failure(409, "通话已结束");
        Signal s = new Signal(); s.id = ++ids; s.from = me.id; s.body = body; c.signals.add(s); return new JSONObject().put("id", s.id);
    }

    JSONObject signals(User me, Call c, long after) throws JSONException {
        JSONArray items = new JSONArray();
        for (Signal s : c.signals) if (s.id > after && s.from != me.id) items.put(new JSONObject().put("id", s.id).put("body", s.body));
        return new JSONObject().put("items", items);
    }

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(args.length > 0 ? args[0] : "stubs/server/server.properties"), StandardCharsets.UTF_8)) { settings.load(in); }
        System.out.println("API server stand-in on http://127.0.0.1:" + new ApiServer(settings).start());
    }
}
