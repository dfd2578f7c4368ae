package com.valvivo.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend: the gateway behind AppConfig.MAIN_GATEWAY and the file host behind
 * AppConfig.FILE_HOST, as one small HTTP server on 127.0.0.1.
 * <p>
 * It keeps the app's data in memory, seeded from one file (stubs/server/seed.json, or the path in the
 * system property "stubserver.seed"); the module classes (MainApi, RewardApi, ShowApi, CourseApi, ClassApi,
 * FileHost) register their endpoints with {@link #on} and read and change that data, so a write shows up in
 * later reads.
 * <p>
 * Every call "module/action" takes GET query or POST form params and answers HTTP 200 with
 * {"code":0,"info":"ok","result":...} (plus "nextid" for paged calls, 0 = no more); errors have a positive
 * code and a Chinese info.
 */
public class StubServer {

    /** System property that points at another seed file */
    public static final String SEED_PROPERTY = "stubserver.seed";
    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    public static final int DEFAULT_PORT = 8480;

    /** One endpoint: returns the result (any object Gson can write), a {@link Reply} or a {@link Raw} */
    public interface Handler {
        Object handle(Request req) throws ApiError;
    }

    private static final Pattern TOKEN = Pattern.compile("\\{(base|today|monday|month|now)([+-]\\d+)?\\}");

    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, Handler> handlers = new LinkedHashMap<String, Handler>();
    private final Map<String, Handler> prefixHandlers = new LinkedHashMap<String, Handler>();
    private final List<Runnable> stopActions = new ArrayList<Runnable>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private ExecutorService executor;
    private int lastId = 100000;
    private boolean verbose;

    /**
     * @param port 0 = a free port
     */
    public StubServer(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            data = loadSeed(System.getProperty(SEED_PROPERTY, DEFAULT_SEED));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        http.createContext("/", this::serve);
        MainApi.register(this);
        RewardApi.register(this);
        ShowApi.register(this);
        CourseApi.register(this);
        ClassApi.register(this);
        FileHost.register(this);
    }

    public void start() {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    public void stop() {
        http.stop(0);
        if (executor != null) {
            executor.shutdownNow();
        }
        for (Runnable action : stopActions) {
            action.run();
        }
    }

    /** "http://127.0.0.1:PORT/" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Starts the stand-in on 8480 (or the port given) and logs every call. */
    public static void main(String[] args) {
        StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.verbose = true;
        server.start();
        System.out.println("stand-in backend on " + server.getBaseUrl());
    }

    // ---------------------------------------------------------------- registering

    /** Registers an endpoint by its path, e.g. "main/loginV2". */
    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** Registers a handler for every path that starts with prefix, e.g. "files/". */
    public void onPrefix(String prefix, Handler handler) {
        prefixHandlers.put(prefix, handler);
    }

    /** Runs action when the server stops (e.g. to close a socket a module opened). */
    public void onStop(Runnable action) {
        stopActions.add(action);
    }

    // ---------------------------------------------------------------- data

    /** The whole in-memory data, one section per module as in seed.json. Lock it when used off a handler. */
    public JsonObject data() {
        return data;
    }

    public JsonObject section(String name) {
        return data.getAsJsonObject(name);
    }

    /** A list of a section, e.g. list("main", "users") */
    public JsonArray list(String section, String name) {
        return section(section).getAsJsonArray(name);
    }

    /** The user record (main.users) with that uid, or null */
    public JsonObject user(String uid) {
        return find(list("main", "users"), "uid", uid);
    }

    /** A new numeric id, unique in this server */
    public synchronized String newId() {
        return String.valueOf(++lastId);
    }

    /** The first object of arr whose field equals value, or null */
    public static JsonObject find(JsonArray arr, String field, String value) {
        for (JsonElement e : arr) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) {
                return o;
            }
        }
        return null;
    }

    /** The first object of arr whose field equals value; when there is none, the client is told missing */
    public static JsonObject found(JsonArray arr, String field, String value, String missing) throws ApiError {
        JsonObject o = find(arr, field, value);
        if (o == null) {
            throw new ApiError(ApiError.NOT_FOUND, missing);
        }
        return o;
    }

    /** All objects of arr whose field equals value */
    public static JsonArray filter(JsonArray arr, String field, String value) {
        JsonArray out = new JsonArray();
        for (JsonElement e : arr) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(value)) {
                out.add(o);
            }
        }
        return out;
    }

    /** The string value of a field, "" when missing */
    public static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    /** "yyyy-MM-dd HH:mm:ss" of now */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** "yyyy-MM-dd" of today */
    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public Gson gson() {
        return gson;
    }

    // ---------------------------------------------------------------- answers

    /** A result with its own info text (shown by the screens that toast the message) */
    public static Reply reply(Object result, String info) {
        return new Reply(result, info, null);
    }

    /**
     * One page of list: the first page is asked with nextid -1 (or none), the answer's nextid is the
     * position of the next item, 0 when there is no more.
     */
    public static Reply page(Request req, JsonArray list) {
        int start = Math.max(req.nextId(), 0);
        int end = Math.min(start + req.pageSize(), list.size());
        JsonArray items = new JsonArray();
        for (int i = start; i < end; i++) {
            items.add(list.get(i));
        }
        return new Reply(items, "ok", end < list.size() ? end : 0);
    }

    /** An answer of a paged or custom-message call */
    public static class Reply {
        final Object result;
        final String info;
        final Integer nextid;

        Reply(Object result, String info, Integer nextid) {
            this.result = result;
            this.info = info;
            this.nextid = nextid;
        }
    }

    /** An answer sent as it is, without the envelope (files, the upload answer, web pages) */
    public static class Raw {
        final int status;
        final String type;
        final byte[] body;

        public Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    // ---------------------------------------------------------------- requests

    /** One call: its path, params (query and form, or multipart fields) and uploaded files */
    public static class Request {
        private final StubServer server;
        private final HttpExchange exchange;
        private final String path;
        private final Map<String, String> params = new LinkedHashMap<String, String>();
        private final Map<String, Part> files = new LinkedHashMap<String, Part>();

        Request(StubServer server, HttpExchange exchange, String path) throws IOException {
            this.server = server;
            this.exchange = exchange;
            this.path = path;
            parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (body.length > 0) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            }
        }

        /** e.g. "main/loginV2" */
        public String path() {
            return path;
        }

        /** The raw query text, or null */
        public String query() {
            return exchange.getRequestURI().getRawQuery();
        }

        public String method() {
            return exchange.getRequestMethod();
        }

        public Map<String, String> params() {
            return params;
        }

        public String get(String name) {
            return params.get(name);
        }

        public String get(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        /** A param that the call must have */
        public String need(String name) throws ApiError {
            String v = params.get(name);
            if (v == null) {
                throw new ApiError(ApiError.BAD_PARAM, "缺少参数" + name);
            }
            return v;
        }

        /** The uid param (every call through the app's ViewModel has it) */
        public String uid() {
            return get("uid", get("userid", ""));
        }

        /** The record of the calling user */
        public JsonObject user() throws ApiError {
            JsonObject u = server.user(uid());
            if (u == null) {
                throw new ApiError(ApiError.NO_USER, "用户不存在，请重新登录");
            }
            return u;
        }

        /** Page cursor: nextid (or next_id); -1 = first page */
        public int nextId() {
            return Integer.parseInt(get("nextid", get("next_id", "-1")).trim());
        }

        /** Page size: pagesize (or size), 10 when missing */
        public int pageSize() {
            return Integer.parseInt(get("pagesize", get("size", "10")).trim());
        }

        /** An uploaded file of a multipart form, or null */
        public Part file(String name) {
            return files.get(name);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        private void parseForm(String text) {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int headStart = pos + delimiter.length + 2;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
                int next = indexOf(body, delimiter, headStart);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = headerValue(head, "name");
                String filename = headerValue(head, "filename");
                if (filename != null) {
                    Matcher m = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(head);
                    files.put(name, new Part(filename, m.find() ? m.group(1) : null, content));
                } else if (name != null) {
                    params.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static String headerValue(String head, String key) {
            Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    /** A file of a multipart form */
    public static class Part {
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        Part(String filename, String contentType, byte[] bytes) {
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    // ---------------------------------------------------------------- serving

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "");
            Handler handler = handlers.get(path);
            if (handler == null) {
                for (Map.Entry<String, Handler> e : prefixHandlers.entrySet()) {
                    if (path.startsWith(e.getKey())) {
                        handler = e.getValue();
                    }
                }
            }
            int status = 200;
            JsonObject envelope = new JsonObject();
            Object out;
            Request req = null;
            try {
                req = new Request(this, exchange, path);
                if (handler == null) {
                    status = 404;
                    throw new ApiError(404, "接口不存在：" + path);
                }
                synchronized (data) {
                    out = handler.handle(req);
                }
                if (out instanceof Raw) {
                    Raw raw = (Raw) out;
                    log(exchange, path, req, "HTTP " + raw.status);
                    send(exchange, raw.status, raw.type, raw.body);
                    return;
                }
                Reply reply = out instanceof Reply ? (Reply) out : new Reply(out, "ok", null);
                envelope.addProperty("code", 0);
                envelope.addProperty("info", reply.info);
                envelope.add("result", gson.toJsonTree(reply.result));
                if (reply.nextid != null) {
                    envelope.addProperty("nextid", reply.nextid);
                }
            } catch (ApiError e) {
                envelope.addProperty("code", e.getCode());
                envelope.addProperty("info", e.getMessage());
                envelope.add("result", null);
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                envelope.addProperty("code", 500);
                envelope.addProperty("info", "服务器内部错误");
                envelope.add("result", null);
            }
            log(exchange, path, req, envelope.get("code") + " " + envelope.get("info").getAsString());
            send(exchange, status, "application/json; charset=utf-8",
                    gson.toJson(envelope).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void log(HttpExchange exchange, String path, Request req, String answer) {
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + path + " "
                    + (req == null ? "" : req.params()) + " -> " + answer);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- seed

    /**
     * Reads the seed; in its strings {base} becomes this server's base URL, {today±N} a date N days off
     * (yyyy-MM-dd), {monday±N} a date N days off this week's Monday, {month±N} a month (yyyy-MM) and
     * {now±N} a time N minutes off now (yyyy-MM-dd HH:mm:ss). Other {names} (e.g. {uid} of page URLs) stay.
     */
    private JsonObject loadSeed(String file) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
        Matcher m = TOKEN.matcher(text);
        StringBuffer sb = new StringBuffer();
        LocalDateTime now = LocalDateTime.now();
        while (m.find()) {
            int n = m.group(2) == null ? 0 : Integer.parseInt(m.group(2).replace("+", ""));
            String value;
            switch (m.group(1)) {
                case "base":
                    value = getBaseUrl();
                    break;
                case "today":
                    value = now.toLocalDate().plusDays(n).toString();
                    break;
                case "monday":
                    value = now.toLocalDate().with(DayOfWeek.MONDAY).plusDays(n).toString();
                    break;
                case "month":
                    value = now.toLocalDate().plusMonths(n).toString().substring(0, 7);
                    break;
                default:
                    value = now.plusMinutes(n).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                    break;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
        return JsonParser.parseString(sb.toString()).getAsJsonObject();
    }
}
