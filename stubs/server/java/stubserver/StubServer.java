// Stand-in for the institute's server: setup lookup, log in, session/version check, api/web and Api/admin2 services, selfie uploads and photos.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The institute's server on 127.0.0.1, answering from a seed file and what the app has sent. */
public class StubServer {
    private final Seed seed;
    private final Web web;
    private final HttpServer http;
    private final Path selfieDir;
    private final Map<String, String> tokenUser = new HashMap<>();
    private final Map<String, String> userToken = new HashMap<>();
    private final Map<String, String> userDevice = new HashMap<>();
    private final Map<String, Path> selfies = new HashMap<>();

    private StubServer(int port, Seed seed) throws IOException {
        this.seed = seed;
        this.web = new Web(seed, this::url);
        this.selfieDir = Files.createTempDirectory("stub-selfies");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static StubServer start(int port, Path seed) throws IOException {
        try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            return new StubServer(port, new Gson().fromJson(r, Seed.class));
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The feedback messages the app has sent, as received. */
    public List<JsonObject> feedback() {
        return web.feedback;
    }

    /** The question answers the app has sent, as received. */
    public List<JsonObject> answers() {
        return web.answers;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json");
        System.out.println("Stub server listening at " + start(port, seed).baseUrl());
    }

    /** A seed address relative to this server ("photos/5001.jpg") made absolute. */
    private String url(String path) {
        return path == null ? null : baseUrl() + path;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String key = ex.getRequestHeaders().getFirst("API_KEY");
            if (key != null && !tokenUser.containsKey(key)) {
                send(ex, 403, Web.status(403));
                return;
            }
            if (path.startsWith("/photos/")) {
                Path file = selfies.get(path.substring(8).replace(".jpg", ""));
                byte[] bytes = file == null ? new byte[0] : Files.readAllBytes(file);
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : bytes.length);
                ex.getResponseBody().write(bytes);
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            switch (path.toLowerCase()) {
                case "/setup/lookup": send(ex, 200, setup(json(body))); break;
                case "/login/adminlogin": send(ex, 200, login(json(body))); break;
                case "/login/uabudatkn": send(ex, 200, check(json(body))); break;
                case "/api/web":
                case "/api/admin2": send(ex, 200, web.handle(json(body))); break;
                case "/userattendance/index":
                case "/userattendance/aiindex": send(ex, 200, upload(ex.getRequestHeaders().getFirst("Content-Type"), body)); break;
                default: send(ex, 404, Web.status(0));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, Web.status(0));
        } finally {
            ex.close();
        }
    }

    private JsonObject setup(JsonObject q) {
        Seed.Institute i = seed.institute;
        if (!i.code.equalsIgnoreCase(Web.str(q, "code").trim())) return Web.status(0);
        JsonObject r = Web.obj("OskRsj", i.collegeId, "sYhRts", i.instituteId, "EfvRtY", baseUrl(), "DuJniW", i.dbName,
                "AsptoMz", i.imageFlag, "Lsxsid", i.name, "MaWoSa", i.bluetooth, "MsQsMs", i.question,
                "MsPsTwS", i.password, "gHzTrZ", i.other);
        r.addProperty("KsaxZm", 1);
        return r;
    }

    /** status 1 with the user and a new token, 0 unknown user or wrong password, 2 live on another device, 3 other roles. */
    private JsonObject login(JsonObject q) {
        Seed.User u = seed.userByMobile(Web.str(q, "phone"));
        JsonObject r = new JsonObject();
        String device = Web.str(q, "mac");
        if (u == null || !u.password.equals(Web.str(q, "password"))) {
            r.addProperty("status", 0);
        } else if (!u.code.equals("3") && !u.code.equals("4")) {
            r.addProperty("status", 3);
        } else if (userToken.containsKey(u.id) && !device.equals(userDevice.get(u.id))) {
            r.addProperty("status", 2);
        } else {
            tokenUser.remove(userToken.get(u.id));
            String token = UUID.randomUUID().toString();
            tokenUser.put(token, u.id);
            userToken.put(u.id, token);
            userDevice.put(u.id, device);
            JsonArray info = new JsonArray();
            info.add(Web.obj("OdMSwX", u.id, "KsoMaW", u.name, "JsWmcI", u.mobile, "KeVbYX", u.email, "LpoExN", u.address,
                    "IsneSL", u.code, "DopmLT", u.city, "FdecKW", url(u.photo), "JkdRnC", u.pincode, "XloEAE", u.status));
            r.addProperty("status", 1);
            r.add("loginuserinformation", info);
            r.addProperty("token_id", token);
        }
        return r;
    }

    /** Whether the session key in the body is the user's live one (UaSfBuT), with the current app version. */
    private JsonObject check(JsonObject q) {
        Seed.User u = seed.userById(Web.str(q, "userId"));
        if (u == null) return Web.status(0);
        JsonObject r = Web.status(1);
        r.addProperty("UaSfBuT", Web.str(q, "sessionKey").equals(userToken.get(u.id)) ? "1" : "0");
        JsonArray version = new JsonArray();
        version.add(Web.obj("VeTaTvAd", seed.appVersion));
        r.add("DrvUAv", version);
        return r;
    }

    /** Multipart "image" (the selfie) and "anykey" (JSON naming the user in uyhsUn); the selfie is kept as the user's photo. */
    private JsonObject upload(String type, byte[] body) throws IOException {
        Map<String, byte[]> parts = multipart(type, body);
        if (!parts.containsKey("image") || !parts.containsKey("anykey")) return Web.status(0);
        String user = Web.str(json(parts.get("anykey")), "uyhsUn").replaceAll("[^A-Za-z0-9_-]", "");
        Path file = selfieDir.resolve(user + "_" + System.nanoTime() + ".jpg");
        Files.write(file, parts.get("image"));
        selfies.put(user, file);
        return Web.status(1);
    }

    /** Part name → content of a multipart/form-data body. */
    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        if (type == null || !type.contains("boundary=")) return parts;
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1);
            int name = head.indexOf("name=\"");
            if (name >= 0) {
                byte[] content = new byte[Math.max(0, next - 2 - (headEnd + 4))];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                parts.put(head.substring(name + 6, head.indexOf('"', name + 6)), content);
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] find, int from) {
        outer:
        for (int i = from; i <= data.length - find.length; i++) {
            for (int j = 0; j < find.length; j++) if (data[i + j] != find[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static JsonObject json(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
    }

    private static void send(HttpExchange ex, int code, JsonObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
