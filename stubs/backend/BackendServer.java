// Stands in for the app's HTTP backend (the real one is not available): a small JDK-only server
// answering the /api/... URLs of strings.xml from the data files in stubs/backend/data
// (items.tsv, banners.tsv, update.properties, img/, files/). Users, codes, bookings, comments and
// calls live in memory. Run: java -cp target/classes backend.BackendServer [port]  (default 18765).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;

public final class BackendServer {
    public static final int DEFAULT_PORT = 18765;
    private static final Map<Integer, BackendServer> RUNNING = new HashMap<>();

    private final Path dataDir;
    private final String base;                 // http://127.0.0.1:<port>
    private final List<Map<String, String>> items;
    private final List<Map<String, String>> banners;
    private final Properties update = new Properties();

    // In-memory state, guarded by synchronized methods on this instance.
    private final Map<String, Map<String, String>> usersByMobile = new HashMap<>();
    private final Map<String, Map<String, String>> usersById = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();          // mobile -> last code
    private final Map<String, Map<String, String>> bookings = new LinkedHashMap<>(); // u|ct|c -> booking
    private final List<Map<String, String>> comments = new ArrayList<>(); // newest first
    private final List<Map<String, String>> calls = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();                  // every request's path and query
    private HttpServer server;
    private int nextUid = 1001;
    private final Random random = new Random();

    public static void main(String[] args) {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        if (!RUNNING.containsKey(port)) {
            System.err.println("port " + port + " is already in use");
            System.exit(1);
        }
        System.out.println("backend stub listening on http://127.0.0.1:" + port);
    }

    /** Starts the stub on 127.0.0.1:port unless it already runs there (or the port is taken). Returns the port. */
    public static synchronized int start(int port) {
        if (RUNNING.containsKey(port)) return port;
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            int actual = s.getAddress().getPort();
            BackendServer b = new BackendServer(actual);
            b.server = s;
            s.createContext("/", b::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; }));
            s.start();
            RUNNING.put(actual, b);
            return actual;
        } catch (BindException e) {
            return port; // someone (another copy) already serves this port: treat as running
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The calls recorded by the stub running on port in this JVM (API_Call has no reply to read them by). */
    public static synchronized List<Map<String, String>> calls(int port) {
        BackendServer b = RUNNING.get(port);
        synchronized (b) {
            return new ArrayList<>(b.calls);
        }
    }

    /** The path and query of every request the stub running on port in this JVM has had. */
    public static synchronized List<String> urls(int port) {
        BackendServer b = RUNNING.get(port);
        synchronized (b) {
            return new ArrayList<>(b.urls);
        }
    }

    /** Stops the stub running on port in this JVM, so that requests to it fail until it starts again. */
    public static synchronized void stop(int port) {
        RUNNING.remove(port).server.stop(0);
    }

    private BackendServer(int port) throws IOException {
        dataDir = Paths.get(System.getProperty("backend.data", "stubs/backend/data"));
        base = "http://127.0.0.1:" + port;
        items = readTsv(dataDir.resolve("items.tsv"));
        banners = readTsv(dataDir.resolve("banners.tsv"));
        try (Reader r = Files.newBufferedReader(dataDir.resolve("update.properties"), StandardCharsets.UTF_8)) {
            update.load(r);
        }
    }

    /** Tab-separated rows keyed by the header line; lines starting with # are comments. */
    private static List<Map<String, String>> readTsv(Path file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (header == null) { header = f; continue; }
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < header.length; i++) row.put(header[i], i < f.length ? f[i].trim() : "");
            rows.add(row);
        }
        return rows;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                urls.add(ex.getRequestURI().toString());
            }
            Map<String, String> p = params(ex);
            if (path.startsWith("/img/") || path.startsWith("/files/")) { serveFile(ex, path); return; }
            Object reply;
            switch (path) {
                case "/api/banner": reply = banner(p); break;
                case "/api/list": reply = list(p); break;
                case "/api/onecontent": {
                    Map<String, String> it = item(p.get("ct"), p.get("c"));
                    reply = it == null ? err("err", "内容不存在") : itemJson(it);
                    break;
                }
                case "/api/detail": detail(ex, p); return;
                case "/api/register": reply = register(p); break;
                case "/api/login": reply = login(p); break;
                case "/api/snslogin": reply = snsLogin(p); break;
                case "/api/forgetpassword": reply = forgetPassword(p); break;
                case "/api/valicode": reply = valiCode(p); break;
                case "/api/validatebespeak": reply = validateBespeak(p); break;
                case "/api/submitinfo": reply = submitInfo(p); break;
                case "/api/commentlist": reply = commentList(p); break;
                case "/api/submitcomment": reply = submitComment(p); break;
                case "/api/call": reply = call(p); break;
                case "/api/update": reply = obj("version", Integer.parseInt(update.getProperty("version", "1").trim()),
                        "apk_path", base + "/files/" + update.getProperty("file", "update.apk").trim()); break;
                default: send(ex, 404, "application/json; charset=utf-8", json(err("err", "not found: " + path))); return;
            }
            send(ex, 200, "application/json; charset=utf-8", json(reply));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=utf-8", json(err("err", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    /** Query string plus an application/x-www-form-urlencoded body (body wins). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            try (InputStream in = ex.getRequestBody()) {
                parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
            }
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8).trim());
        }
    }

    // ---------------------------------------------------------------- content

    private List<Object> banner(Map<String, String> p) {
        String bt = p.getOrDefault("bt", "1");
        List<Object> out = new ArrayList<>();
        for (Map<String, String> b : banners) {
            if (!b.get("bt").equals(bt)) continue;
            String url = b.get("url");
            String memo = b.get("memo");
            if (bt.equals("2")) memo = String.valueOf(System.currentTimeMillis() / 1000 + Long.parseLong(memo));
            out.add(obj("img", (bt.equals("3") || bt.equals("4") ? "" : base) + b.get("img"),
                    "desc", b.get("desc"),
                    "url", url.isEmpty() || url.equals("-") ? null : url.startsWith("/") ? base + url : url,
                    "ct_id", Integer.parseInt(b.get("ct_id")), "c_id", Integer.parseInt(b.get("c_id")), "memo", memo));
        }
        return out;
    }

    private Map<String, Object> list(Map<String, String> p) {
        String ct = p.getOrDefault("ct", "");
        int row = Math.max(1, num(p.get("row"), 10)), page = Math.max(1, num(p.get("page"), 1));
        List<Object> rows = new ArrayList<>();
        int seen = 0;
        for (Map<String, String> it : items) {
            if (!it.get("ct_id").equals(ct)) continue;
            if (seen >= (page - 1) * row && seen < page * row) rows.add(itemJson(it));
            seen++;
        }
        return obj("rows", rows);
    }

    private Map<String, String> item(String ct, String c) {
        for (Map<String, String> it : items)
            if (it.get("ct_id").equals(ct) && it.get("c_id").equals(c)) return it;
        return null;
    }

    private synchronized Map<String, Object> itemJson(Map<String, String> it) {
        Map<String, Object> o = new LinkedHashMap<>(it);
        String img = base + "/img/house.png";
        o.put("smallimg", img);
        o.put("tag_img", img);
        int booked = 0;
        for (Map<String, String> b : bookings.values())
            if (b.get("ct").equals(it.get("ct_id")) && b.get("c").equals(it.get("c_id"))) booked++;
        o.put("bespeak_total", String.valueOf(num(it.get("bespeak_total"), 0) + booked));
        return o;
    }

    private void detail(HttpExchange ex, Map<String, String> p) throws IOException {
        Map<String, String> it = item(p.get("ct"), p.get("c"));
        String html = it == null
                ? "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>404</title></head><body><p>内容不存在</p></body></html>"
                : "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + html(it.get("title")) + "</title></head><body><h1>" + html(it.get("title")) + "</h1>"
                + "<img src=\"" + base + "/img/house.png\" alt=\"\"><p>" + html(it.get("desc")) + "</p><p>"
                + html(it.get("into")) + "</p></body></html>";
        send(ex, it == null ? 404 : 200, "text/html; charset=utf-8", html);
    }

    // ---------------------------------------------------------------- users and actions

    private synchronized Map<String, Object> register(Map<String, String> p) {
        String m = p.getOrDefault("m", ""), pw = p.getOrDefault("p", ""), n = p.getOrDefault("n", "");
        if (m.isEmpty() || pw.isEmpty()) return obj("status", "0", "err", "请填写手机号和密码");
        if (usersByMobile.containsKey(m)) return obj("status", "0", "err", "该手机号已注册");
        Map<String, String> u = newUser(n.isEmpty() ? "用户" + m.substring(Math.max(0, m.length() - 4)) : n, m);
        u.put("password", pw);
        usersByMobile.put(m, u);
        return obj("status", "1", "name", u.get("name"), "mobile", m, "u_id", u.get("u_id"));
    }

    private Map<String, String> newUser(String name, String mobile) {
        Map<String, String> u = new HashMap<>();
        u.put("u_id", String.valueOf(nextUid++));
        u.put("name", name);
        u.put("mobile", mobile);
        u.put("identity_card", "");
        usersById.put(u.get("u_id"), u);
        return u;
    }

    private synchronized Map<String, Object> login(Map<String, String> p) {
        Map<String, String> u = usersByMobile.get(p.getOrDefault("m", ""));
        if (u == null) return obj("status", "0", "err", "用户不存在");
        if (!u.get("password").equals(p.getOrDefault("p", ""))) return obj("status", "0", "err", "密码错误");
        return obj("status", "1", "name", u.get("name"), "mobile", u.get("mobile"), "u_id", u.get("u_id"),
                "identity_card", u.get("identity_card"));
    }

    private synchronized Map<String, Object> snsLogin(Map<String, String> p) {
        String sns = p.getOrDefault("sns", ""), type = p.getOrDefault("snst", "");
        if (sns.isEmpty()) return obj("status", "0", "err", "缺少第三方账号");
        Map<String, String> u = null;
        for (Map<String, String> x : usersById.values())
            if (sns.equals(x.get("sns")) && type.equals(x.get("snst"))) u = x;
        if (u == null) {
            u = newUser("用户" + nextUid, "");
            u.put("sns", sns);
            u.put("snst", type);
        }
        return obj("status", "1", "u_id", u.get("u_id"), "name", u.get("name"));
    }

    private synchronized Map<String, Object> forgetPassword(Map<String, String> p) {
        return usersByMobile.containsKey(p.getOrDefault("m", "")) ? obj("status", "1") : err("err", "该手机号未注册");
    }

    private synchronized Map<String, Object> valiCode(Map<String, String> p) {
        String m = p.getOrDefault("m", "");
        if (m.isEmpty()) return err("err", "请填写手机号");
        if ("1".equals(p.get("t")) && usersByMobile.containsKey(m)) return err("err", "该手机号已注册");
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(m, code);
        return obj("code", code);
    }

    private synchronized Map<String, Object> validateBespeak(Map<String, String> p) {
        String key = p.getOrDefault("u", "") + "|" + p.getOrDefault("ct", "") + "|" + p.getOrDefault("c", "");
        return obj("status", bookings.containsKey(key) ? 0 : 1);
    }

    private synchronized Map<String, Object> submitInfo(Map<String, String> p) {
        for (String k : new String[] {"m", "n", "id", "ct", "c", "u"})
            if (p.getOrDefault(k, "").isEmpty()) return err("error", "缺少参数: " + k);
        if (item(p.get("ct"), p.get("c")) == null) return err("error", "内容不存在");
        String key = p.get("u") + "|" + p.get("ct") + "|" + p.get("c");
        if (bookings.containsKey(key)) return err("error", "您已经提交过了，请勿重复提交！");
        Map<String, String> b = new HashMap<>();
        for (String k : new String[] {"m", "n", "id", "ct", "c", "u"}) b.put(k, p.get(k));
        b.put("time", now());
        bookings.put(key, b);
        Map<String, String> u = usersById.get(p.get("u"));
        if (u != null) u.put("identity_card", p.get("id"));
        return obj("status", "1");
    }

    private synchronized Map<String, Object> commentList(Map<String, String> p) {
        int row = Math.max(1, num(p.get("row"), 10)), page = Math.max(1, num(p.get("page"), 1));
        List<Object> rows = new ArrayList<>();
        int total = 0;
        for (Map<String, String> c : comments) {
            if (!c.get("ct").equals(p.getOrDefault("ct", "")) || !c.get("c").equals(p.getOrDefault("c", ""))) continue;
            if (total >= (page - 1) * row && total < page * row)
                rows.add(obj("name", c.get("name"), "createdateline", c.get("createdateline"), "comment", c.get("comment")));
            total++;
        }
        return obj("rows", rows, "total", total);
    }

    private synchronized Map<String, Object> submitComment(Map<String, String> p) {
        String cm = p.getOrDefault("cm", ""), ct = p.getOrDefault("ct", ""), c = p.getOrDefault("c", "");
        if (cm.isEmpty()) return obj("status", "0", "err", "评论内容不能为空");
        if (item(ct, c) == null) return obj("status", "0", "err", "内容不存在");
        Map<String, String> u = usersById.get(p.getOrDefault("u", ""));
        Map<String, String> row = new HashMap<>();
        row.put("ct", ct);
        row.put("c", c);
        row.put("u", p.getOrDefault("u", ""));
        row.put("name", u == null ? "匿名用户" : u.get("name"));
        row.put("comment", cm);
        row.put("createdateline", now());
        comments.add(0, row);
        return obj("status", "1");
    }

    private synchronized Map<String, Object> call(Map<String, String> p) {
        if (item(p.get("ct"), p.get("c")) == null) return obj("status", "0", "err", "内容不存在");
        Map<String, String> row = new HashMap<>();
        row.put("u", p.getOrDefault("u", ""));
        row.put("ct", p.get("ct"));
        row.put("c", p.get("c"));
        row.put("time", now());
        calls.add(row);
        return obj("status", "1");
    }

    // ---------------------------------------------------------------- helpers

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String dir = path.startsWith("/img/") ? "img" : "files", name = path.substring(path.indexOf('/', 1) + 1);
        Path f = dataDir.resolve(dir).resolve(name);
        if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".") || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain; charset=utf-8", "not found");
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        byte[] body = Files.readAllBytes(f);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> err(String key, String msg) { return obj(key, msg); }

    private static int num(String s, int dflt) {
        try { return Integer.parseInt(s.trim()); } catch (RuntimeException e) { return dflt; }
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Tiny JSON writer for maps, lists, strings, numbers, booleans and null. */
    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) sb.append("null");
        else if (v instanceof Number || v instanceof Boolean) sb.append(v);
        else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List<?>) v) { sb.append(sep); write(sb, o); sep = ","; }
            sb.append(']');
        } else {
            sb.append('"');
            for (char ch : v.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        }
    }
}
