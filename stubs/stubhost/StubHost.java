// Stand-in for the computer-side host that the pet app pairs with: it serves the HTTP contract of
// shared/host-api.md from memory and a data folder. No agent, no model and no speech engine run
// here; every answer is computed from what the host was sent and what it holds.
package stubhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubHost {
    private static final String MOUNT = "/pet-voice/";
    private static final String PLUGIN_VERSION = "1.0.0";
    static final List<String> PRESETS = List.of("whale", "genki", "gentle", "cool");
    private static final List<String> FEATURES = List.of("interact", "voice", "wake", "continuous", "link", "bubble");
    private static final String[][] COMMANDS = {
        {"/help", "列出命令"}, {"/status", "工作区、会话与回合的状态"}, {"/sessions", "列出当前工作区的会话"},
    };
    private static final long HEARTBEAT_MS = 2000;
    private static final Parser MD = Parser.builder().build();
    private static final HtmlRenderer HTML = HtmlRenderer.builder().escapeHtml(true).sanitizeUrls(true).build();

    record Project(String id, String title) {}
    record Workspace(String id, String title, List<Project> projects) {}
    record Frame(String sessionId, String event, JSONObject data) {}

    static final class Session {
        final String id, projectId;
        String title = "";
        long updatedAt;
        int turns;
        Turn running;
        final Deque<Turn> queue = new ArrayDeque<>();
        final List<JSONObject> messages = new ArrayList<>(), goals = new ArrayList<>(), asks = new ArrayList<>();
        Session(String id, String projectId) { this.id = id; this.projectId = projectId; }
    }

    static final class Turn {
        final Session session;
        final int number;
        final String text;
        final List<String> attachments;
        final StringBuilder sofar = new StringBuilder();
        JSONObject answer;
        boolean over;
        Turn(Session session, int number, String text, List<String> attachments) {
            this.session = session; this.number = number; this.text = text; this.attachments = attachments;
        }
    }

    /** An answer other than 200: its code and the text of {"error":…}. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final String token;
    private final File dataDir;
    private volatile boolean pollOnly, stopped;
    private volatile long pieceMs = 60;
    private final List<String> ttsAsked = new java.util.concurrent.CopyOnWriteArrayList<>();

    // Everything below is guarded by this object's monitor.
    private final List<Workspace> workspaces = new ArrayList<>();
    private Workspace workspace;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, String> bound = new HashMap<>();     // device id -> its current session
    private String lastBound = "";
    private final List<Frame> frames = new ArrayList<>();           // frame n (cursor, seq) is at index n - 1
    private final Map<String, JSONObject> answers = new HashMap<>();   // dispatch requestId -> its answer
    private final List<JSONObject> says = new ArrayList<>();
    private JSONObject update;
    private final Map<String, Boolean> featureSwitch = new HashMap<>();   // features the computer turned off or on
    private long lastTick, messageSeq;
    private int counter;

    private StubHost(int port, String token, File dataDir) throws IOException {
        this.token = token == null || token.isBlank() ? randomToken() : token.trim();
        if (!this.token.matches("[A-Za-z0-9._~+\\-=]+")) throw new IllegalArgumentException("token: letters, digits and ._~+-= only");
        dataDir.mkdirs();
        this.dataDir = dataDir.getCanonicalFile();
        workspace = new Workspace("w1", "workspace", List.of(new Project("p1", this.dataDir.getName())));
        workspaces.add(workspace);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubhost-http"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StubHost start(int port, String token, File dataDir) {
        try {
            return new StubHost(port, token, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port() + MOUNT; }
    public String token() { return token; }
    public String pairLink() { return baseUrl() + "?k=" + token; }
    public void setPollOnly(boolean on) { pollOnly = on; }
    /** What GET tts was asked to speak, in order; a stream's text begins with STREAM. */
    public List<String> ttsAsked() { return List.copyOf(ttsAsked); }
    public static final String STREAM = "stream:";
    /** How long each piece of a reply takes (a slower computer). */
    public void setPieceMs(long ms) { pieceMs = ms; }
    /** The computer's part: turns one of state's features off or on. */
    public synchronized void setFeature(String name, boolean on) { featureSwitch.put(name, on); }
    public File dataDir() { return dataDir; }

    public void stop() {
        stopped = true;
        synchronized (this) { notifyAll(); }
        server.stop(0);
        pool.shutdownNow();
    }

    /** Copies apk into the data folder; GET update then offers it and download/<file> serves it. */
    public void publishUpdate(File apk, int versionCode, String versionName, String notes) {
        try {
            String file = "pet-" + versionCode + ".apk";
            File dest = new File(dataDir, "download/" + file);
            dest.getParentFile().mkdirs();
            Files.copy(apk.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(dest.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            JSONObject info = ok("versionCode", versionCode, "versionName", versionName, "file", file,
                "sha256", hex.toString(), "size", dest.length(), "notes", notes == null ? "" : notes);
            synchronized (this) { update = info; }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Points GET update's url at [url], an absolute link, with [fallbackUrl] beside it. */
    public synchronized void moveUpdate(String url, String fallbackUrl) { set(set(update, "url", url), "fallbackUrl", fallbackUrl); }

    // ==== HTTP ====

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(MOUNT)) throw new Fail(404, "not found: " + path);
            if (!authorized(ex)) throw new Fail(401, "token mismatch");
            String rest = path.substring(MOUNT.length());
            if (rest.startsWith("download/")) {
                sendFile(ex, inside(new File(dataDir, "download"), rest.substring(9)), "application/vnd.android.package-archive");
                return;
            }
            if (!rest.startsWith("api/")) throw new Fail(404, "not found: " + path);
            String name = rest.substring(4);
            Req q = new Req(ex, !name.equals("upload"));
            switch (q.method + " " + name) {
                case "GET stream" -> stream(ex, q);
                case "GET tts" -> {
                    String text = required(q.arg("text"), "text");
                    ttsAsked.add(("1".equals(q.arg("stream")) ? STREAM : "") + text);
                    sendBytes(ex, "audio/wav", Wav.speak(text, q.arg("preset")));
                }
                case "GET file" -> sendFile(ex, inside(dataDir, q.arg("path")), null);
                case "POST upload" -> sendJson(ex, 200, upload(ex, q).toString());
                case "POST asr" -> sendJson(ex, 200, obj("text", Wav.describe(q.body)).toString());
                default -> {
                    String out;
                    synchronized (this) { out = api(q.method + " " + name, q).toString(); }
                    sendJson(ex, 200, out);
                }
            }
        } catch (Fail f) {
            failed(ex, f.code, f.getMessage());
        } catch (Exception e) {
            failed(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private JSONObject api(String call, Req q) throws InterruptedException {
        JSONObject b = q.json();
        return switch (call) {
            case "GET state" -> state(q);
            case "GET workspaces" -> obj("workspaces", list(workspaces, w -> pair(w.id(), w.title())),
                "pinned", pair(workspace.id(), workspace.title()));
            case "POST switch" -> {
                workspace = workspaces.stream().filter(w -> w.id().equals(b.optString("workspaceId"))).findFirst()
                    .orElseThrow(() -> new Fail(404, "unknown workspace " + b.optString("workspaceId")));
                yield ok();
            }
            case "GET projects" -> obj("projects", list(workspace.projects(), p -> pair(p.id(), p.title())));
            case "GET sessions" -> sessions(q);
            case "GET session" -> session(q);
            case "POST new" -> newSession(q, b.optBoolean("fresh"));
            case "POST bind" -> { bind(q.device, need(b.optString("sessionId"), q).id); yield ok(); }
            case "POST dispatch" -> dispatch(q, b);
            case "GET poll" -> poll(q);
            case "POST cancel" -> {
                Session s = need(b.optString("sessionId"), q);
                boolean had = s.running != null;
                if (had) finish(s.running);
                yield ok("cancelled", had);
            }
            case "GET say" -> {
                long since = q.num("since", -1);
                yield obj("items", list(says.stream().filter(o -> o.optLong("seq") > since).toList(), o -> o));
            }
            case "POST host/say" -> {
                long seq = tick();
                says.add(obj("seq", seq, "text", required(b.optString("text"), "text")));
                yield ok("seq", seq);
            }
            case "GET goals" -> obj("goals", list(need(q.arg("sessionId"), q).goals, o -> o));
            case "POST goal" -> goal(q, b);
            case "POST host/goal" -> {
                JSONObject g = obj("id", "g" + (++counter), "objective", required(b.optString("objective"), "objective"),
                    "state", "active", "revision", 1);
                need(b.optString("sessionId"), q).goals.add(g);
                yield ok("goal", g);
            }
            case "GET inbox" -> obj("items", list(need(q.arg("sessionId"), q).asks, o -> o));
            case "POST inbox" -> answer(q, b);
            case "POST host/ask" -> {
                JSONArray actions = b.optJSONArray("actions");
                if (actions == null || actions.length() == 0) throw new Fail(400, "actions: a non-empty array");
                String id = "a" + (++counter);
                need(b.optString("sessionId"), q).asks.add(obj("id", id, "text", required(b.optString("text"), "text"), "actions", actions));
                yield ok("id", id);
            }
            case "POST command" -> ok("text", command(q, b.optString("text").trim()));
            case "POST render" -> obj("html", HTML.render(MD.parse(b.optString("text"))));
            case "GET update" -> update == null ? ok() : update;
            case "POST log" -> {
                System.out.println("log " + b.optString("tag") + ": " + b.optString("msg") + " (version " + b.optString("version")
                    + ", code " + b.optInt("code") + ", sdk " + b.optInt("sdk") + ", " + b.optString("model") + ", ready " + b.optBoolean("ready") + ")");
                yield ok();
            }
            case "POST unbind" -> {
                String device = b.optString("deviceId", q.device);
                String had = bound.remove(device);
                if (had != null && had.equals(lastBound)) lastBound = "";
                System.out.println("unbind " + device);
                yield ok();
            }
            default -> throw new Fail(404, "no endpoint " + call);
        };
    }

    // ==== state, sessions ====

    private JSONObject state(Req q) {
        if ("1".equals(q.header("X-Pet-Repair"))) System.out.println("pair " + q.header("X-Pet-Device") + " (" + q.device + ")");
        JSONObject features = new JSONObject(), turns = new JSONObject();
        for (String f : FEATURES) set(features, f, featureSwitch.getOrDefault(f, true));
        for (Session s : sessions.values()) set(turns, s.id, obj("running", s.running != null, "queued", s.queue.size()));
        return ok("pluginVersion", PLUGIN_VERSION, "presets", new JSONArray(PRESETS),
            "projects", list(workspace.projects(), p -> pair(p.id(), p.title())),
            "dispatchTarget", currentId(q.device), "features", features, "turns", turns);
    }

    private JSONObject sessions(Req q) {
        String pid = q.arg("projectId");
        if (!pid.isEmpty() && workspace.projects().stream().noneMatch(p -> p.id().equals(pid))) throw new Fail(404, "unknown project " + pid);
        long before = q.num("before", 0);
        List<Session> out = sessions.values().stream()
            .filter(s -> pid.isEmpty() ? workspace.projects().stream().anyMatch(p -> p.id().equals(s.projectId)) : s.projectId.equals(pid))
            .filter(s -> before <= 0 || s.updatedAt < before)
            .sorted(Comparator.comparingLong((Session s) -> s.updatedAt).reversed())
            .limit(Math.max(1, q.num("limit", 50))).toList();
        return obj("sessions", list(out, s -> obj("id", s.id, "title", s.title, "projectId", s.projectId,
            "updatedAt", s.updatedAt, "running", s.running != null)));
    }

    private JSONObject session(Req q) {
        Session s = need(q.arg("sessionId"), q);
        long before = q.num("before", 0);
        String only = q.arg("only");
        List<JSONObject> picked = s.messages.stream().filter(m -> before <= 0 || m.optLong("seq") < before)
            .filter(m -> only.isEmpty() || only.equals(m.optString("role"))).toList();
        int limit = (int) Math.max(1, q.num("limit", 20));
        picked = picked.subList(Math.max(0, picked.size() - limit), picked.size());
        return obj("session", obj("id", s.id, "projectId", s.projectId, "title", s.title), "messages", list(picked, m -> m));
    }

    private JSONObject newSession(Req q, boolean fresh) {
        Session cur = sessions.get(currentId(q.device));
        Session s = !fresh && cur != null && cur.messages.isEmpty() && cur.running == null ? cur : create();
        bind(q.device, s.id);
        return ok("sessionId", s.id);
    }

    private Session create() {
        Session s = new Session("session-" + randomHex(4), workspace.projects().get(0).id());
        s.updatedAt = tick();
        sessions.put(s.id, s);
        return s;
    }

    private void bind(String device, String sessionId) {
        bound.put(device, sessionId);
        lastBound = sessionId;
    }

    /** The device's current session, else the one bound last (a caller such as curl has no device id). */
    private String currentId(String device) {
        String id = bound.get(device);
        return id != null && sessions.containsKey(id) ? id : sessions.containsKey(lastBound) ? lastBound : "";
    }

    /** The named session (404 if unknown), or the current one when the name is blank; null if there is none. */
    private Session find(String id, Req q) {
        if (id == null || id.isBlank()) return sessions.get(currentId(q.device));
        Session s = sessions.get(id.trim());
        if (s == null) throw new Fail(404, "unknown session " + id);
        return s;
    }

    private Session need(String id, Req q) {
        Session s = find(id, q);
        if (s == null) throw new Fail(404, "no current session");
        return s;
    }

    // ==== turns and frames ====

    private JSONObject dispatch(Req q, JSONObject b) {
        String rid = b.optString("requestId").trim();
        if (!rid.isEmpty() && answers.containsKey(rid)) return answers.get(rid);
        String text = b.optString("text");
        List<String> attachments = new ArrayList<>();
        JSONArray a = b.optJSONArray("attachments");
        for (int i = 0; a != null && i < a.length(); i++) if (!a.optString(i).isBlank()) attachments.add(a.optString(i));
        if (text.isBlank() && attachments.isEmpty()) throw new Fail(400, "text is empty");
        Session s = find(b.optString("sessionId"), q);
        if (s == null) bind(q.device, (s = create()).id);
        Turn t = new Turn(s, ++s.turns, text, attachments);
        boolean queued = s.running != null;
        if (queued) s.queue.add(t); else begin(t);
        JSONObject answer = ok("sessionId", s.id, "usedSessionId", s.id, "queued", queued);
        if (!rid.isEmpty()) answers.put(rid, answer);
        return answer;
    }

    private void begin(Turn t) {
        Session s = t.session;
        s.running = t;
        JSONArray att = new JSONArray(t.attachments);
        s.messages.add(set(message("user", t.text), "attachments", att));
        if (s.title.isEmpty()) s.title = t.text.isBlank() ? "附件 " + t.attachments.size() + " 个" : clip(t.text.strip(), 30);
        s.updatedAt = tick();
        emit(t, "start", new JSONObject());
        Thread runner = new Thread(() -> run(t), "stubhost-turn");
        runner.setDaemon(true);
        runner.start();
    }

    /** Emits the reply in pieces over a few hundred ms, then final and end (unless cancel came first). */
    private void run(Turn t) {
        String reply = reply(t);
        int size = Math.max(4, (reply.length() + 7) / 8);
        for (int i = 0; i < reply.length(); ) {
            int end = Math.min(reply.length(), i + size);
            if (end < reply.length() && Character.isHighSurrogate(reply.charAt(end - 1))) end++;
            String piece = reply.substring(i, end);
            i = end;
            if (!pause(pieceMs)) return;
            synchronized (this) {
                if (t.over || stopped) return;
                t.sofar.append(piece);
                if (t.answer == null) t.session.messages.add(t.answer = message("assistant", ""));
                set(t.answer, "text", t.sofar.toString());
                emit(t, "delta", obj("text", piece));
            }
        }
        if (!pause(pieceMs)) return;
        synchronized (this) { if (!t.over && !stopped) finish(t); }
    }

    /** final with the text so far, end, then the next queued turn of the session. */
    private void finish(Turn t) {
        t.over = true;
        emit(t, "final", obj("text", t.sofar.toString()));
        emit(t, "end", new JSONObject());
        Session s = t.session;
        s.running = null;
        s.updatedAt = tick();
        Turn next = s.queue.poll();
        if (next != null) begin(next);
    }

    private String reply(Turn t) {
        StringBuilder r = new StringBuilder("收到第 " + t.number + " 轮");
        if (t.text.isBlank()) r.append("，没有文字。");
        else r.append("：「").append(t.text.strip()).append("」，共 ").append(t.text.strip().codePointCount(0, t.text.strip().length())).append(" 个字。");
        if (!t.attachments.isEmpty()) {
            List<String> names = t.attachments.stream().map(p -> new File(p).getName()).toList();
            r.append("附件 ").append(names.size()).append(" 个：").append(String.join("、", names)).append("。");
        }
        return r.toString();
    }

    private void emit(Turn t, String event, JSONObject data) {
        set(set(set(data, "sessionId", t.session.id), "seq", frames.size() + 1), "turn", t.number);
        frames.add(new Frame(t.session.id, event, data));
        notifyAll();
    }

    private JSONObject poll(Req q) throws InterruptedException {
        Session s = find(q.arg("sessionId"), q);
        long cursor = q.num("cursor", -1);
        long deadline = System.currentTimeMillis() + Math.min(Math.max(0, q.num("wait", 0)), 60_000);
        JSONArray out = new JSONArray();
        while (cursor >= 0 && s != null) {
            for (int i = (int) Math.min(cursor, frames.size()); i < frames.size(); i++) {
                Frame f = frames.get(i);
                if (f.sessionId().equals(s.id)) out.put(obj("event", f.event(), "data", f.data()));
            }
            long left = deadline - System.currentTimeMillis();
            if (out.length() > 0 || left <= 0 || stopped) break;
            wait(left);
        }
        JSONObject answer = obj("cursor", frames.size(), "sessionId", s == null ? "" : s.id, "frames", out, "done", s == null || !busy(s));
        return pollOnly ? set(answer, "transport", "poll") : answer;
    }

    private static boolean busy(Session s) { return s.running != null || !s.queue.isEmpty(); }

    private void stream(HttpExchange ex, Req q) throws IOException, InterruptedException {
        if (pollOnly) throw new Fail(503, "stream is off (poll only)");
        String sid;
        int cursor;
        synchronized (this) {
            Session s = find(q.arg("sessionId"), q);
            sid = s == null ? "" : s.id;
            cursor = frames.size();
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        String chunk = "event: hello\ndata: " + obj("sessionId", sid) + "\n\n";
        while (!stopped) {
            os.write(chunk.getBytes(StandardCharsets.UTF_8));
            os.flush();
            StringBuilder sb = new StringBuilder();
            synchronized (this) {
                if (frames.size() <= cursor && !stopped) wait(HEARTBEAT_MS);
                for (; cursor < frames.size(); cursor++) {
                    Frame f = frames.get(cursor);
                    // Before any session exists a stream follows every session.
                    if (sid.isEmpty() || f.sessionId().equals(sid)) sb.append("event: ").append(f.event()).append("\ndata: ").append(f.data()).append("\n\n");
                }
            }
            chunk = sb.length() > 0 ? sb.toString() : ": heartbeat\n\n";
        }
    }

    // ==== goals, asks, commands ====

    private JSONObject goal(Req q, JSONObject b) {
        Session s = need(b.optString("sessionId"), q);
        JSONObject g = s.goals.stream().filter(o -> o.optString("id").equals(b.optString("id"))).findFirst()
            .orElseThrow(() -> new Fail(404, "unknown goal " + b.optString("id")));
        int revision = g.optInt("revision");
        if (b.optInt("revision", -1) != revision) throw new Fail(409, "stale revision " + b.optInt("revision", -1) + ", goal is at " + revision);
        switch (b.optString("action")) {
            case "edit" -> set(g, "objective", required(b.optString("objective"), "objective"));
            case "pause" -> set(g, "state", "paused");
            case "resume" -> set(g, "state", "active");
            case "complete" -> set(g, "state", "complete");
            case "clear" -> { set(g, "state", "cleared"); s.goals.remove(g); }
            default -> throw new Fail(400, "unknown action " + b.optString("action") + " (edit, pause, resume, complete, clear)");
        }
        return ok("goal", set(g, "revision", revision + 1));
    }

    private JSONObject answer(Req q, JSONObject b) {
        Session s = need(b.optString("sessionId"), q);
        JSONObject a = s.asks.stream().filter(o -> o.optString("id").equals(b.optString("id"))).findFirst()
            .orElseThrow(() -> new Fail(404, "unknown item " + b.optString("id")));
        String action = b.optString("action");
        JSONArray actions = a.optJSONArray("actions");
        boolean known = false;
        for (int i = 0; actions != null && i < actions.length(); i++) known |= action.equals(actions.optString(i));
        if (!known) throw new Fail(400, "action " + action + " is not one of " + actions);
        s.asks.remove(a);
        System.out.println("answered " + a.optString("id") + " (" + a.optString("text") + "): " + action);
        return ok();
    }

    private String command(Req q, String text) {
        if (!text.startsWith("/")) throw new Fail(400, "not a command: " + text);
        String name = text.split("\\s+", 2)[0];
        Session cur = sessions.get(currentId(q.device));
        switch (name) {
            case "/help" -> {
                StringBuilder sb = new StringBuilder("可用命令：");
                for (String[] c : COMMANDS) sb.append('\n').append(c[0]).append(" — ").append(c[1]);
                return sb.toString();
            }
            case "/status" -> {
                long running = sessions.values().stream().filter(s -> s.running != null).count();
                int queued = sessions.values().stream().mapToInt(s -> s.queue.size()).sum();
                return "工作区 " + workspace.title() + "，会话 " + sessions.size() + " 个，在跑 " + running + " 轮，排队 " + queued + " 句；当前会话 "
                    + (cur == null ? "无" : cur.id + "（" + cur.messages.size() + " 条消息）") + (pollOnly ? "；只用轮询" : "");
            }
            case "/sessions" -> {
                if (sessions.isEmpty()) return "还没有会话";
                StringBuilder sb = new StringBuilder("会话 " + sessions.size() + " 个：");
                sessions.values().stream().sorted(Comparator.comparingLong((Session s) -> s.updatedAt).reversed())
                    .forEach(s -> sb.append('\n').append(s.id).append(s == cur ? " *" : "").append(" ").append(s.title.isEmpty() ? "（空）" : s.title));
                return sb.toString();
            }
            default -> throw new Fail(400, "unknown command " + name + " (see /help)");
        }
    }

    // ==== files ====

    private JSONObject upload(HttpExchange ex, Req q) throws IOException {
        String name = q.arg("name").replaceAll("[^\\p{L}\\p{N}._-]", "_").replaceAll("^[._]+", "");
        File dest = new File(dataDir, "uploads/" + tick() + "/" + (name.isEmpty() ? "upload" : name));
        dest.getParentFile().mkdirs();
        long size = Files.copy(ex.getRequestBody(), dest.toPath());
        if (size == 0) {
            dest.delete();
            throw new Fail(400, "empty upload");
        }
        return ok("path", dest.getPath(), "size", size);
    }

    /** A file under dir (path relative to it or absolute inside it); 404 for anything else. */
    private static File inside(File dir, String path) throws IOException {
        File f = (path.startsWith("/") ? new File(path) : new File(dir, path)).getCanonicalFile();
        if (path.isEmpty() || !f.getPath().startsWith(dir.getCanonicalPath() + File.separator) || !f.isFile()) throw new Fail(404, "no such file: " + path);
        return f;
    }

    private static void sendFile(HttpExchange ex, File f, String type) throws IOException {
        String n = f.getName().toLowerCase();
        String ext = n.substring(n.lastIndexOf('.') + 1);
        if (type == null) type = switch (ext) {
            case "jpg", "jpeg" -> "image/jpeg";
            case "png", "gif", "webp" -> "image/" + ext;
            case "mp4", "webm" -> "video/" + ext;
            case "wav" -> "audio/wav";
            case "txt", "md", "log" -> "text/plain; charset=utf-8";
            case "json" -> "application/json";
            case "apk" -> "application/vnd.android.package-archive";
            default -> "application/octet-stream";
        };
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        if (f.length() > 0) try (OutputStream os = ex.getResponseBody()) { Files.copy(f.toPath(), os); }
    }

    // ==== helpers ====

    private boolean authorized(HttpExchange ex) {
        String name = "pkv_" + token.substring(0, Math.min(8, token.length()));
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name) && MessageDigest.isEqual(
                    part.substring(eq + 1).trim().getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8))) return true;
            }
        }
        return false;
    }

    private static void failed(HttpExchange ex, int code, String message) {
        if (ex.getResponseCode() != -1) return;   // headers already sent (a stream)
        try {
            sendJson(ex, code, obj("error", message == null ? "error" : message).toString());
        } catch (IOException ignored) {
        }
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }

    private static void sendBytes(HttpExchange ex, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }

    private JSONObject message(String role, String text) {
        return obj("seq", ++messageSeq, "role", role, "text", text, "ts", System.currentTimeMillis(), "attachments", new JSONArray());
    }

    /** A millisecond time that never repeats or goes back (say seqs, updatedAt, upload folders). */
    private synchronized long tick() {
        return lastTick = Math.max(System.currentTimeMillis(), lastTick + 1);
    }

    private boolean pause(long ms) {
        try {
            Thread.sleep(ms);
            return !stopped;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private static <T> JSONArray list(List<T> items, java.util.function.Function<T, JSONObject> f) {
        JSONArray a = new JSONArray();
        for (T t : items) a.put(f.apply(t));
        return a;
    }

    private static JSONObject pair(String id, String title) { return obj("id", id, "title", title); }

    /** {"ok":true} and the given key/value pairs. */
    private static JSONObject ok(Object... kv) {
        JSONObject o = obj("ok", true);
        for (int i = 0; i < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    /** A JSON object of key/value pairs. */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    /** org.json's put, whose checked exception (a null key or a NaN) cannot happen here. */
    private static JSONObject set(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String required(String value, String name) {
        if (value == null || value.isBlank()) throw new Fail(400, name + " is required");
        return value;
    }

    private static String clip(String s, int n) {
        return s.codePointCount(0, s.length()) <= n ? s : s.substring(0, s.offsetByCodePoints(0, n)) + "…";
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String randomToken() { return randomHex(16); }

    /** One request: method, query, device id and (except for uploads) the whole body. */
    static final class Req {
        final String method, device;
        final byte[] body;
        private final HttpExchange ex;
        private final Map<String, String> query = new HashMap<>();
        private JSONObject json;

        Req(HttpExchange ex, boolean readBody) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            device = header("X-Pet-Device-Id");
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
                query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            body = readBody ? ex.getRequestBody().readAllBytes() : new byte[0];
        }

        String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v.trim();
        }

        String arg(String name) { return query.getOrDefault(name, "").trim(); }

        long num(String name, long fallback) {
            try {
                return Long.parseLong(arg(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        JSONObject json() {
            if (json == null) {
                try {
                    json = body.length == 0 || !method.equals("POST") ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    throw new Fail(400, "body is not a JSON object");
                }
            }
            return json;
        }
    }

    // ==== command line ====

    public static void main(String[] args) throws Exception {
        int port = 0;
        String token = null;
        File data = null;
        boolean pollOnly = false;
        List<String> publish = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String next = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--port" -> { port = Integer.parseInt(next); i++; }
                case "--token" -> { token = next; i++; }
                case "--data" -> { data = new File(next); i++; }
                case "--poll-only" -> pollOnly = true;
                case "--publish" -> { publish.add(next); i++; }
                default -> {
                    System.err.println("usage: StubHost [--port N] [--token T] [--data DIR] [--poll-only] [--publish FILE:VERSIONCODE:VERSIONNAME]");
                    System.exit(2);
                }
            }
        }
        if (data == null) data = Files.createTempDirectory("stubhost").toFile();
        StubHost host = start(port, token, data);
        host.setPollOnly(pollOnly);
        for (String p : publish) {
            int b = p.lastIndexOf(':'), a = p.lastIndexOf(':', b - 1);
            if (a <= 0) throw new IllegalArgumentException("--publish FILE:VERSIONCODE:VERSIONNAME, got " + p);
            host.publishUpdate(new File(p.substring(0, a)), Integer.parseInt(p.substring(a + 1, b)), p.substring(b + 1), "");
        }
        System.out.println("base  " + host.baseUrl());
        System.out.println("token " + host.token());
        System.out.println("pair  " + host.pairLink());
        System.out.println("data  " + host.dataDir + (pollOnly ? " (poll only)" : ""));
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        Thread.currentThread().join();
    }
}
