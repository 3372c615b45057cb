/*
 * Local stand-in for the watch API server (https://watch.example/api/watch/v1/), which cannot be
 * reached here. One program serving https://localhost:<port>/api/watch/v1/<path> over TLS with the
 * certificate LocalTls makes at start. Everything is kept in memory and every answer is computed
 * from that data and the request; the operations the watch uploads change it.
 *
 *   Demo account: identifier "demo" (or "demo@watch.example"), password "watch-demo".
 *   MFA (off by default, setMfaRequired(true) turns it on): the code is today's date as yyMMdd.
 *   Pairing: pair/create gives {id, claimSecret, code, url, expiresAt}; the web side signs the code
 *   in with POST pair/approve {code, identifier, password} (or approvePairing(code) in tests), and
 *   the watch's next pair/claim receives the session.
 *
 * Paths: login, mfa, refresh, logout, pair/create, pair/claim, pair/cancel, pair/approve, snapshot
 * (GET), operations, ai (text/event-stream when "stream" is true), reader/list, reader/chapter,
 * reader/contents. Errors are {"code","error"}: 401 for an expired token (refresh), 401
 * DEVICE_REVOKED, 403 ACCOUNT_DISABLED, 404/409/422 on operations.
 *
 * Standalone: java -cp <classes, bcprov, bcpkix, bcutil, android-all (org.json)> server.WatchServer
 * [port] [cert.pem]: prints the port; the certificate is written to cert.pem when named.
 * Uses org.json (android-all on the class path).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers the watch API over HTTPS from in-memory data guarded by the instance monitor. handle()
 * records every request, parses POST bodies as JSON and passes them to route(). route() serves
 * sign-in and pairing without a token, then authenticates the Bearer token together with the
 * X-Watch-Device and X-Watch-Secret headers before it serves data paths. A thrown Failure becomes
 * its own JSON error, and any other JSON or runtime error becomes 422 INVALID. Operations are
 * applied once per operationId and only when the version sent matches the target's, and tests
 * steer the state through reset() and the setters.
 */
public final class WatchServer {

    public static final String PREFIX = "/api/watch/v1/";
    public static final String DEMO_ID = "demo";
    public static final String DEMO_EMAIL = "demo@watch.example";
    public static final String DEMO_PASSWORD = "watch-demo";
    static final long ACCESS_TTL = 60 * 60_000L;
    static final long PAIR_TTL = 10 * 60_000L;
    static final int WINDOW = 6000;
    static final String[] MODULES = {"timetable", "tasks", "notifications", "countdowns", "cue",
            "agenda", "learning", "plans", "activity"};

    /** An error answer: HTTP status plus {code, error}. */
    static final class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** A signed-in watch: its credentials and current tokens. */
    static final class Device {
        String id;
        String secret;
        String name;
        String accessToken;
        String refreshToken;
        long expiresAt;
        boolean revoked;
    }

    private final SecureRandom random = new SecureRandom();
    private HttpsServer http;
    private ExecutorService executor;

    // The server's data; every field below is guarded by "this".
    private boolean accountDisabled;
    private boolean mfaRequired;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> challenges = new HashMap<>();
    private final Map<String, JSONObject> pairings = new LinkedHashMap<>();
    private final Map<String, JSONObject> appliedOperations = new HashMap<>();
    private final Map<String, String> moduleStatus = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private JSONArray lessons;
    private long lessonsDay;
    private JSONArray tasks;
    private JSONArray plans;
    private JSONArray notifications;
    private JSONArray countdowns;
    private JSONArray learningRecords;
    private JSONArray activity;
    private JSONArray books;

    public WatchServer() {
        reset();
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public synchronized WatchServer start(int port) throws IOException {
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(LocalTls.serverContext()));
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "watch-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base address the client's "watch.api.base" setting takes. */
    public String baseUrl() {
        return "https://localhost:" + port() + PREFIX;
    }

    public static void main(String[] args) throws Exception {
        WatchServer server = new WatchServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 1) Files.write(Paths.get(args[1]), LocalTls.certificatePem().getBytes(StandardCharsets.US_ASCII));
        System.out.println("Watch API server on " + server.baseUrl() + " (port " + server.port() + ")");
        System.out.println("Demo account: " + DEMO_ID + " / " + DEMO_PASSWORD);
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- data set-up and test controls

    /** Puts back the first data: the demo account, today's lessons, tasks, plans, books... */
    public synchronized void reset() {
        accountDisabled = false;
        mfaRequired = false;
        devices.clear();
        challenges.clear();
        pairings.clear();
        appliedOperations.clear();
        moduleStatus.clear();
        requests.clear();
        try {
            long now = System.currentTimeMillis();
            lessons = makeLessons(now);
            plans = new JSONArray()
                    .put(plan("p1", "期末复习", "每天完成一项复习任务"))
                    .put(plan("p2", "英语阅读", "每周读完两篇短文"));
            tasks = new JSONArray()
                    .put(task("t1", "数学错题整理", "p1", now + 86_400_000L))
                    .put(task("t2", "物理公式默写", "p1", now + 2 * 86_400_000L))
                    .put(task("t3", "阅读短文《春》", "p2", now + 3 * 86_400_000L))
                    .put(task("t4", "背诵二十个单词", "p2", now + 86_400_000L));
            notifications = new JSONArray()
                    .put(notice("n1", "班级通知", "明天上午九点前交回执。", now - 3_600_000L))
                    .put(notice("n2", "作业提醒", "数学练习册第三章今晚完成。", now - 600_000L));
            countdowns = new JSONArray()
                    .put(new JSONObject().put("id", "c1").put("title", "期中考试").put("at", dayStart(now) + 14 * 86_400_000L))
                    .put(new JSONObject().put("id", "c2").put("title", "运动会").put("at", dayStart(now) + 30 * 86_400_000L));
            learningRecords = new JSONArray();
            activity = new JSONArray()
                    .put(new JSONObject().put("name", "阅读").put("seconds", 1800))
                    .put(new JSONObject().put("name", "练习").put("seconds", 1200));
            books = new JSONArray()
                    .put(book("b1", "星河夜读", "林远", 30))
                    .put(book("b2", "山海小记", "周青", 5));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setAccountDisabled(boolean disabled) {
        accountDisabled = disabled;
    }

    public synchronized void setMfaRequired(boolean required) {
        mfaRequired = required;
    }

    /** Replaces today's lessons (id, title, teacher, location, startsAt, endsAt) until the next reset. */
    public synchronized void setLessons(JSONArray today) {
        lessons = today;
    }

    /** Today's MFA code: the date as yyMMdd. */
    public static String mfaCode() {
        return new SimpleDateFormat("yyMMdd").format(new Date());
    }

    /** Lets every access token run out, so the next authenticated call gets 401 and refreshes. */
    public synchronized void expireAccessTokens() {
        for (Device device : devices.values()) device.expiresAt = 0;
    }

    /** Revokes a device (as the web page does), or every device when deviceId is null. */
    public synchronized void revokeDevice(String deviceId) {
        for (Device device : devices.values()) {
            if (deviceId == null || device.id.equals(deviceId)) device.revoked = true;
        }
    }

    /** Reports a module with another status than "ready" in the next snapshots ("error", ...). */
    public synchronized void setModuleStatus(String module, String status) {
        moduleStatus.put(module, status);
    }

    /** Signs a pairing code in for the demo account; the watch's next claim gets the session. */
    public synchronized boolean approvePairing(String code) {
        for (JSONObject pairing : pairings.values()) {
            if (pairing.optString("code").equals(code) && "pending".equals(pairing.optString("status"))
                    && pairing.optLong("expiresAt") > System.currentTimeMillis()) {
                try {
                    pairing.put("status", "approved");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return false;
    }

    /** "METHOD path" of every request so far, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** A copy of a task by id, or null. */
    public synchronized JSONObject task(String id) {
        JSONObject found = find(tasks, id);
        return found == null ? null : copy(found);
    }

    /** A copy of the snapshot the server would send now. */
    public synchronized JSONObject snapshot() {
        try {
            return snapshotNow();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String uriPath = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            synchronized (this) {
                requests.add(method + " " + (uriPath.startsWith(PREFIX) ? uriPath.substring(PREFIX.length()) : uriPath));
            }
            if (!uriPath.startsWith(PREFIX.substring(0, PREFIX.length() - 1))) {
                throw new Failure(404, "NOT_FOUND", "没有这个接口");
            }
            String path = uriPath.length() > PREFIX.length() ? uriPath.substring(PREFIX.length()) : "";
            JSONObject body = null;
            if ("POST".equals(method)) {
                String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                try {
                    body = new JSONObject(text);
                } catch (JSONException e) {
                    throw new Failure(400, "BAD_REQUEST", "请求内容不是 JSON 对象");
                }
            } else if (!"GET".equals(method)) {
                throw new Failure(405, "METHOD_NOT_ALLOWED", "不支持的请求方式");
            }
            if ("ai".equals(path)) {
                Device device = authenticate(exchange);
                answerAi(exchange, device, requirePost(body));
                return;
            }
            JSONObject answer = route(exchange, path, body);
            send(exchange, 200, answer);
        } catch (Failure failure) {
            try {
                send(exchange, failure.status, new JSONObject().put("code", failure.code).put("error", failure.getMessage()));
            } catch (JSONException e) {
                exchange.sendResponseHeaders(500, -1);
            }
        } catch (JSONException | RuntimeException e) {
            try {
                send(exchange, 422, new JSONObject().put("code", "INVALID").put("error", "请求内容无效：" + e.getMessage()));
            } catch (JSONException ignored) {
                exchange.sendResponseHeaders(500, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(HttpExchange exchange, String path, JSONObject body) throws Failure, JSONException {
        switch (path) {
            case "":
                return new JSONObject().put("apiVersion", 1).put("time", System.currentTimeMillis());
            case "login":
                return login(requirePost(body));
            case "mfa":
                return mfa(requirePost(body));
            case "refresh":
                return refresh(requirePost(body));
            case "pair/create":
                return pairCreate(requirePost(body));
            case "pair/claim":
                return pairClaim(requirePost(body));
            case "pair/cancel":
                return pairCancel(requirePost(body));
            case "pair/approve":
                return pairApprove(requirePost(body));
            default:
                break;
        }
        Device device = authenticate(exchange);
        switch (path) {
            case "logout":
                requirePost(body);
                synchronized (this) {
                    devices.remove(device.id);
                }
                return new JSONObject().put("ok", true).put("deviceId", device.id);
            case "snapshot":
                if (body != null) throw new Failure(405, "METHOD_NOT_ALLOWED", "snapshot 只接受 GET");
                synchronized (this) {
                    return snapshotNow();
                }
            case "operations":
                return operation(requirePost(body));
            case "reader/list":
                requirePost(body);
                return readerList();
            case "reader/chapter":
                return readerChapter(requirePost(body));
            case "reader/contents":
                return readerContents(requirePost(body));
            default:
                throw new Failure(404, "NOT_FOUND", "没有这个接口");
        }
    }

    private static JSONObject requirePost(JSONObject body) throws Failure {
        if (body == null) throw new Failure(405, "METHOD_NOT_ALLOWED", "该接口只接受 POST");
        return body;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = in.read(chunk)) >= 0) out.write(chunk, 0, count);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- account and devices

    private synchronized Device authenticate(HttpExchange exchange) throws Failure {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String deviceId = exchange.getRequestHeaders().getFirst("X-Watch-Device");
        String secret = exchange.getRequestHeaders().getFirst("X-Watch-Secret");
        if (authorization == null || !authorization.startsWith("Bearer ") || deviceId == null) {
            throw new Failure(401, "LOGIN_REQUIRED", "请先登录");
        }
        Device device = devices.get(deviceId);
        if (device == null || device.revoked) throw new Failure(401, "DEVICE_REVOKED", "此设备已被撤销，请重新登录");
        if (accountDisabled) throw new Failure(403, "ACCOUNT_DISABLED", "账号已停用");
        if (!device.secret.equals(secret)) throw new Failure(401, "INVALID_DEVICE", "设备凭据无效");
        if (!device.accessToken.equals(authorization.substring(7)) || device.expiresAt <= System.currentTimeMillis()) {
            throw new Failure(401, "TOKEN_EXPIRED", "登录已过期");
        }
        return device;
    }

    private synchronized JSONObject login(JSONObject body) throws Failure, JSONException {
        String identifier = body.optString("identifier").trim();
        if (!(DEMO_ID.equals(identifier) || DEMO_EMAIL.equalsIgnoreCase(identifier))
                || !DEMO_PASSWORD.equals(body.optString("password"))) {
            throw new Failure(401, "INVALID_CREDENTIALS", "账号或密码错误");
        }
        if (accountDisabled) throw new Failure(403, "ACCOUNT_DISABLED", "账号已停用");
        String name = body.optString("name", "watch");
        if (mfaRequired) {
            JSONObject challenge = new JSONObject().put("mfaRequired", true).put("id", UUID.randomUUID().toString())
                    .put("claimSecret", token()).put("expiresAt", System.currentTimeMillis() + PAIR_TTL)
                    .put("name", name);
            challenges.put(challenge.getString("id"), challenge);
            return copy(challenge).put("message", "请输入验证码");
        }
        return new JSONObject().put("session", newDevice(name));
    }

    private synchronized JSONObject mfa(JSONObject body) throws Failure, JSONException {
        JSONObject challenge = challenges.get(body.optString("id"));
        if (challenge == null || !challenge.getString("claimSecret").equals(body.optString("claimSecret"))
                || challenge.getLong("expiresAt") <= System.currentTimeMillis()) {
            throw new Failure(410, "CHALLENGE_EXPIRED", "验证已过期，请重新登录");
        }
        if (!mfaCode().equals(body.optString("code").trim())) {
            throw new Failure(401, "INVALID_CODE", "验证码错误");
        }
        challenges.remove(challenge.getString("id"));
        return new JSONObject().put("session", newDevice(challenge.optString("name", "watch")));
    }

    private synchronized JSONObject refresh(JSONObject body) throws Failure, JSONException {
        Device device = devices.get(body.optString("deviceId"));
        if (device == null || device.revoked) throw new Failure(401, "DEVICE_REVOKED", "此设备已被撤销，请重新登录");
        if (accountDisabled) throw new Failure(403, "ACCOUNT_DISABLED", "账号已停用");
        if (!device.secret.equals(body.optString("deviceSecret")) || !device.refreshToken.equals(body.optString("refreshToken"))) {
            throw new Failure(401, "INVALID_REFRESH", "登录已失效，请重新登录");
        }
        issueTokens(device);
        return new JSONObject().put("session", session(device));
    }

    private JSONObject newDevice(String name) throws JSONException {
        Device device = new Device();
        device.id = "d-" + UUID.randomUUID();
        device.secret = token();
        device.name = name;
        issueTokens(device);
        devices.put(device.id, device);
        return session(device);
    }

    private void issueTokens(Device device) {
        device.accessToken = token();
        device.refreshToken = token();
        device.expiresAt = System.currentTimeMillis() + ACCESS_TTL;
    }

    private static JSONObject session(Device device) throws JSONException {
        return new JSONObject().put("deviceId", device.id).put("deviceSecret", device.secret)
                .put("accessToken", device.accessToken).put("refreshToken", device.refreshToken)
                .put("expiresAt", device.expiresAt).put("accountId", DEMO_ID).put("deviceName", device.name);
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }

    // ---------------------------------------------------------------- pairing

    private synchronized JSONObject pairCreate(JSONObject body) throws JSONException {
        String code = String.format("%08d", random.nextInt(100_000_000));
        JSONObject pairing = new JSONObject().put("id", UUID.randomUUID().toString()).put("claimSecret", token())
                .put("code", code).put("url", "https://watch.example/pair?code=" + code)
                .put("expiresAt", System.currentTimeMillis() + PAIR_TTL)
                .put("name", body.optString("name", "watch")).put("platform", body.optString("platform"))
                .put("status", "pending");
        pairings.put(pairing.getString("id"), pairing);
        JSONObject answer = copy(pairing);
        answer.remove("status");
        return answer;
    }

    private JSONObject claimed(JSONObject body) throws Failure, JSONException {
        JSONObject pairing = pairings.get(body.optString("id"));
        if (pairing == null) throw new Failure(404, "PAIR_NOT_FOUND", "二维码不存在");
        if (!pairing.getString("claimSecret").equals(body.optString("claimSecret"))) {
            throw new Failure(400, "PAIR_INVALID", "二维码凭据无效");
        }
        return pairing;
    }

    private synchronized JSONObject pairClaim(JSONObject body) throws Failure, JSONException {
        JSONObject pairing = claimed(body);
        String status = pairing.getString("status");
        if ("cancelled".equals(status) || pairing.getLong("expiresAt") <= System.currentTimeMillis()) {
            throw new Failure(410, "PAIR_EXPIRED", "二维码已过期");
        }
        if (!"approved".equals(status)) {
            return new JSONObject().put("status", status).put("expiresAt", pairing.getLong("expiresAt"));
        }
        pairings.remove(pairing.getString("id"));
        if (accountDisabled) throw new Failure(403, "ACCOUNT_DISABLED", "账号已停用");
        return new JSONObject().put("session", newDevice(pairing.optString("name", "watch")));
    }

    private synchronized JSONObject pairCancel(JSONObject body) throws Failure, JSONException {
        JSONObject pairing = claimed(body);
        pairing.put("status", "cancelled");
        return new JSONObject().put("ok", true).put("id", pairing.getString("id"));
    }

    private synchronized JSONObject pairApprove(JSONObject body) throws Failure, JSONException {
        String identifier = body.optString("identifier").trim();
        if (!(DEMO_ID.equals(identifier) || DEMO_EMAIL.equalsIgnoreCase(identifier))
                || !DEMO_PASSWORD.equals(body.optString("password"))) {
            throw new Failure(401, "INVALID_CREDENTIALS", "账号或密码错误");
        }
        if (!approvePairing(body.optString("code"))) throw new Failure(404, "PAIR_NOT_FOUND", "二维码不存在或已过期");
        return new JSONObject().put("ok", true).put("code", body.optString("code"));
    }

    // ---------------------------------------------------------------- snapshot and operations

    private JSONObject snapshotNow() throws JSONException {
        long now = System.currentTimeMillis();
        if (lessonsDay != dayStart(now)) lessons = makeLessons(now);
        JSONObject modules = new JSONObject();
        for (String module : MODULES) {
            String status = moduleStatus.get(module);
            modules.put(module, status == null ? "ready" : status);
        }
        int open = 0;
        for (int i = 0; i < tasks.length(); i++) if (!tasks.getJSONObject(i).optBoolean("completed")) open++;
        int unread = 0;
        for (int i = 0; i < notifications.length(); i++) if (!notifications.getJSONObject(i).optBoolean("read")) unread++;
        JSONObject nextLesson = null;
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject lesson = lessons.getJSONObject(i);
            if (lesson.getLong("endsAt") > now) {
                nextLesson = lesson;
                break;
            }
        }
        JSONObject cue = new JSONObject().put("title", "今日提示").put("text",
                "还有 " + open + " 项任务未完成，" + unread + " 条通知未读"
                        + (nextLesson == null ? "，今天的课已结束。" : "，接下来是" + nextLesson.getString("title") + "。"));
        JSONArray agenda = new JSONArray();
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject lesson = lessons.getJSONObject(i);
            agenda.put(new JSONObject().put("kind", "lesson").put("title", lesson.getString("title"))
                    .put("detail", lesson.getString("location") + " · " + lesson.getString("teacher"))
                    .put("startsAt", lesson.getLong("startsAt")).put("endsAt", lesson.getLong("endsAt")));
        }
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            if (task.optBoolean("completed")) continue;
            agenda.put(new JSONObject().put("kind", "task").put("id", task.getString("id"))
                    .put("title", task.getString("title")).put("detail", "截止 " + formatDate(task.getLong("dueAt")))
                    .put("startsAt", task.getLong("dueAt")));
        }
        return new JSONObject().put("apiVersion", 1).put("generatedAt", now).put("modules", modules)
                .put("account", new JSONObject().put("id", DEMO_ID).put("name", "演示同学"))
                .put("lessons", copy(lessons)).put("tasks", copy(tasks)).put("notifications", copy(notifications))
                .put("countdowns", copy(countdowns)).put("cue", cue).put("agenda", agenda)
                .put("learningRecords", copy(learningRecords)).put("plans", copy(plans)).put("activity", copy(activity));
    }

    private synchronized JSONObject operation(JSONObject op) throws Failure, JSONException {
        String operationId = op.optString("operationId");
        if (operationId.isEmpty()) throw new Failure(422, "INVALID", "操作缺少编号");
        JSONObject done = appliedOperations.get(operationId);
        if (done != null) return copy(done).put("duplicate", true);
        JSONObject details = op.optJSONObject("details");
        if (details == null) throw new Failure(422, "INVALID", "操作内容无效");
        String kind = op.optString("kind");
        JSONObject result;
        switch (kind) {
            case "task": {
                JSONObject task = target(tasks, op, "任务不存在", "任务已在别处修改");
                Object completed = details.opt("completed");
                if (!(completed instanceof Boolean)) throw new Failure(422, "INVALID", "任务状态无效");
                task.put("completed", completed).put("version", task.getInt("version") + 1)
                        .put("updatedAt", System.currentTimeMillis());
                result = new JSONObject().put("task", copy(task));
                break;
            }
            case "notification": {
                JSONObject notice = target(notifications, op, "通知不存在", "通知已在别处修改");
                notice.put("read", true).put("version", notice.getInt("version") + 1);
                result = new JSONObject().put("notification", copy(notice));
                break;
            }
            case "focus": {
                int seconds = details.optInt("durationSeconds", -1);
                long startedAt = details.optLong("startedAt");
                long completedAt = details.optLong("completedAt");
                if (seconds < 60 || startedAt <= 0 || completedAt < startedAt) {
                    throw new Failure(422, "INVALID", "专注记录无效");
                }
                JSONObject record = new JSONObject().put("name", "专注").put("seconds", seconds)
                        .put("startedAt", startedAt).put("completedAt", completedAt)
                        .put("plannedSeconds", details.optInt("plannedSeconds"));
                learningRecords.put(record);
                JSONObject total = null;
                for (int i = 0; i < activity.length(); i++) {
                    if ("专注".equals(activity.getJSONObject(i).optString("name"))) total = activity.getJSONObject(i);
                }
                if (total == null) activity.put(total = new JSONObject().put("name", "专注").put("seconds", 0));
                total.put("seconds", total.getInt("seconds") + seconds);
                result = new JSONObject().put("record", copy(record));
                break;
            }
            default:
                throw new Failure(422, "INVALID", "未知的操作类型");
        }
        result.put("ok", true).put("operationId", operationId);
        appliedOperations.put(operationId, copy(result));
        return result;
    }

    private static JSONObject target(JSONArray items, JSONObject op, String missing, String stale)
            throws Failure, JSONException {
        JSONObject item = find(items, op.optString("targetId"));
        if (item == null) throw new Failure(404, "NOT_FOUND", missing);
        if (!item.optString("version").equals(op.optString("version"))) throw new Failure(409, "CONFLICT", stale);
        return item;
    }

    // ---------------------------------------------------------------- AI

    private void answerAi(HttpExchange exchange, Device device, JSONObject body) throws IOException, Failure, JSONException {
        String prompt = body.optString("prompt").trim();
        if (prompt.isEmpty() || prompt.length() > 2000) throw new Failure(422, "INVALID", "问题长度应为 1 到 2000 字");
        String reply = aiReply(prompt, body.optString("mode", "chat"));
        if (!body.optBoolean("stream")) {
            send(exchange, 200, new JSONObject().put("text", reply));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            int step = 6;
            for (int start = 0; start < reply.length(); start += step) {
                String piece = reply.substring(start, Math.min(reply.length(), start + step));
                boolean last = start + step >= reply.length();
                JSONObject choice = new JSONObject().put("delta", new JSONObject().put("content", piece))
                        .put("finish_reason", last ? "stop" : JSONObject.NULL);
                JSONObject chunk = new JSONObject().put("id", "chat-" + device.id).put("choices", new JSONArray().put(choice));
                out.write(("data: " + chunk + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The stand-in's answer, worked out from the question and the server's data. */
    public synchronized String aiReply(String prompt, String mode) throws JSONException {
        StringBuilder out = new StringBuilder();
        if ("dictionary".equals(mode)) {
            out.append("「").append(prompt).append("」共 ").append(prompt.codePointCount(0, prompt.length())).append(" 个字：");
            prompt.codePoints().limit(40).forEach(cp -> out.append('\n').append(new String(Character.toChars(cp)))
                    .append(" U+").append(String.format("%04X", cp)));
            return out.toString();
        }
        out.append("你问：").append(prompt.length() > 60 ? prompt.substring(0, 60) + "…" : prompt).append('\n');
        boolean matched = false;
        if (prompt.contains("任务") || prompt.contains("作业")) {
            matched = true;
            out.append("未完成的任务：");
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.getJSONObject(i);
                if (!task.optBoolean("completed")) out.append("\n· ").append(task.getString("title"));
            }
        }
        if (prompt.contains("课")) {
            matched = true;
            out.append("\n今天的课：");
            for (int i = 0; i < lessons.length(); i++) {
                JSONObject lesson = lessons.getJSONObject(i);
                out.append("\n· ").append(formatTime(lesson.getLong("startsAt"))).append(' ').append(lesson.getString("title"));
            }
        }
        if (prompt.contains("书") || prompt.contains("读")) {
            matched = true;
            out.append("\n书架：");
            for (int i = 0; i < books.length(); i++) out.append("\n· ").append(books.getJSONObject(i).getString("title"));
        }
        if (!matched) {
            int digits = 0;
            long sum = 0;
            for (char c : prompt.toCharArray()) {
                if (c >= '0' && c <= '9') {
                    digits++;
                    sum += c - '0';
                }
            }
            out.append("这是本地演示服务的回答：问题共 ").append(prompt.codePointCount(0, prompt.length())).append(" 个字");
            if (digits > 0) out.append("，其中数字 ").append(digits).append(" 个，各位之和为 ").append(sum);
            out.append("。倒过来读是：").append(new StringBuilder(prompt).reverse());
        }
        return out.toString();
    }

    // ---------------------------------------------------------------- reader

    private synchronized JSONObject readerList() throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < books.length(); i++) {
            JSONObject book = books.getJSONObject(i);
            JSONArray chapters = book.getJSONArray("chapters");
            int total = 0;
            for (int c = 0; c < chapters.length(); c++) total += chapters.getJSONObject(c).getString("text").length();
            list.put(new JSONObject().put("id", book.getString("id")).put("title", book.getString("title"))
                    .put("author", book.getString("author")).put("chapters", chapters.length()).put("totalCharacters", total));
        }
        return new JSONObject().put("books", list).put("updatedAt", System.currentTimeMillis());
    }

    private JSONObject book(JSONObject body) throws Failure {
        JSONObject book = find(books, body.optString("id"));
        if (book == null) throw new Failure(404, "NOT_FOUND", "书不存在");
        return book;
    }

    private synchronized JSONObject readerChapter(JSONObject body) throws Failure, JSONException {
        JSONArray chapters = book(body).getJSONArray("chapters");
        int index = body.optInt("chapter", -1);
        if (index < 0 || index >= chapters.length()) throw new Failure(404, "OUT_OF_RANGE", "已到图书边界");
        JSONObject chapter = chapters.getJSONObject(index);
        String text = chapter.getString("text");
        int offset = body.optInt("offset", 0);
        if (offset < 0 || offset > text.length()) throw new Failure(422, "BAD_OFFSET", "位置已改变，请返回目录");
        int start = offset;
        if (start > 0 && start < text.length() && Character.isLowSurrogate(text.charAt(start))) start--;
        int end = Math.min(text.length(), start + WINDOW);
        if (end < text.length() && end > start && Character.isHighSurrogate(text.charAt(end - 1))) end--;
        return new JSONObject().put("chapter", index).put("title", chapter.getString("title"))
                .put("content", text.substring(start, end)).put("offset", start).put("totalCharacters", text.length())
                .put("nextOffset", end < text.length() ? Integer.valueOf(end) : JSONObject.NULL);
    }

    private synchronized JSONObject readerContents(JSONObject body) throws Failure, JSONException {
        JSONArray chapters = book(body).getJSONArray("chapters");
        int start = Math.max(0, body.optInt("chapter", 0));
        int page = 20;
        JSONArray list = new JSONArray();
        for (int i = start; i < Math.min(chapters.length(), start + page); i++) {
            list.put(new JSONObject().put("chapter_index", i).put("title", chapters.getJSONObject(i).getString("title")));
        }
        return new JSONObject().put("chapters", list)
                .put("nextChapter", start + page < chapters.length() ? Integer.valueOf(start + page) : JSONObject.NULL);
    }

    // ---------------------------------------------------------------- seed data helpers

    private static final String[][] SUBJECTS = {
            {"语文", "王老师", "301 教室"}, {"数学", "李老师", "302 教室"}, {"英语", "陈老师", "303 教室"},
            {"物理", "赵老师", "实验楼 2 层"}, {"化学", "孙老师", "实验楼 3 层"}, {"历史", "周老师", "305 教室"},
            {"体育", "吴老师", "操场"}};

    /** Today's lessons around the current hour: 45-minute lessons starting on the hour, two before it. */
    private JSONArray makeLessons(long now) throws JSONException {
        long day = dayStart(now);
        lessonsDay = day;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long hourStart = calendar.getTimeInMillis();
        JSONArray out = new JSONArray();
        for (int k = -2; k <= 4; k++) {
            long startsAt = hourStart + k * 3_600_000L;
            long endsAt = startsAt + 45 * 60_000L;
            if (startsAt < day || endsAt > day + 86_400_000L) continue;
            String[] subject = SUBJECTS[Math.floorMod(weekday + k, SUBJECTS.length)];
            out.put(new JSONObject().put("id", "l" + (k + 3)).put("title", subject[0]).put("teacher", subject[1])
                    .put("location", subject[2]).put("startsAt", startsAt).put("endsAt", endsAt));
        }
        return out;
    }

    private static long dayStart(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static JSONObject plan(String id, String title, String description) throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("description", description);
    }

    private static JSONObject task(String id, String title, String planId, long dueAt) throws JSONException {
        return new JSONObject().put("id", id).put("version", 1).put("title", title).put("completed", false)
                .put("planId", planId).put("dueAt", dueAt);
    }

    private static JSONObject notice(String id, String title, String text, long at) throws JSONException {
        return new JSONObject().put("id", id).put("version", 1).put("title", title).put("text", text)
                .put("read", false).put("createdAt", at);
    }

    private static final String[] SCENES = {"夜色沉下来，河面上浮着细碎的星光。", "她把灯芯挑亮，翻开那本旧书。",
            "风从山口吹来，带着松针和雨水的气味。", "远处的钟声响了三下，又归于安静。", "他沿着石阶往上走，每一步都很慢。",
            "书页边上写着几行小字，墨迹已经淡了。", "院子里的桂花开了，香气一直飘到窗前。", "他们约定，明天清晨在渡口再见。"};

    /** A book whose chapters are put together from the scenes; chapter n holds 60 + 120 (n % 7) sentences. */
    private static JSONObject book(String id, String title, String author, int count) throws JSONException {
        JSONArray chapters = new JSONArray();
        for (int n = 0; n < count; n++) {
            StringBuilder text = new StringBuilder();
            int sentences = 60 + 120 * (n % 7);
            for (int s = 0; s < sentences; s++) {
                text.append(SCENES[(s * 3 + n) % SCENES.length]);
                if (s % 4 == 3) text.append('\n');
            }
            chapters.put(new JSONObject().put("title", "第" + (n + 1) + "章").put("text", text.toString()));
        }
        return new JSONObject().put("id", id).put("title", title).put("author", author).put("chapters", chapters);
    }

    private static JSONObject find(JSONArray items, String id) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    private static JSONObject copy(JSONObject object) {
        try {
            return new JSONObject(object.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray copy(JSONArray array) {
        try {
            return new JSONArray(array.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String formatDate(long time) {
        return new SimpleDateFormat("M月d日").format(new Date(time));
    }

    private static String formatTime(long time) {
        return new SimpleDateFormat("HH:mm").format(new Date(time));
    }
}
