/*
 * A plain stand-in for the SOLNELIN cloud (the portal API that commands the stations, and the admin
 * site where a sign-in is approved), which can't be had here. It is not that service: it keeps a
 * user, tokens, pending sign-ins, stations, alerts, connections, firmware releases and one app
 * release in memory, seeded from data.json beside it, and answers the paths the app calls from that
 * state. It listens on loopback only.
 *
 * Start: java -cp target/test-classes:$(cat target/classpath.txt) cloud.CloudStandIn [port] [folder] [release file]
 * Point the app at it with -Dsolnelin.cloud=http://127.0.0.1:<port> and
 * -Dsolnelin.download=http://127.0.0.1:<port>/api/mobile/android/download
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudStandIn {
    public static final String ADMIN = "https://admin.control.example";
    static final long SIGN_IN_LIFETIME = 10 * 60 * 1000L;

    final File folder;
    public final JSONObject data;
    public final Set<String> tokens = new HashSet<>();
    final Map<String, JSONObject> signIns = new HashMap<>();
    /** The file served as the app release; its size and SHA-256 are read from it on every call. */
    public File release;
    final HttpServer server;

    public CloudStandIn(int port, File folder, File release) throws Exception {
        this.folder = folder; this.release = release;
        data = new JSONObject(new String(Files.readAllBytes(new File(folder, "data.json").toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = new CloudStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8787,
            new File(args.length > 1 ? args[1] : "stubs/cloud"), args.length > 2 ? new File(args[2]) : null);
        System.out.println("cloud stand-in at " + cloud.base());
    }

    static String random() {
        byte[] b = new byte[24]; new SecureRandom().nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x & 255));
        return s.toString();
    }

    static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Reply(int status, Object json) { this(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8)); }
    }

    void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            synchronized (this) { r = answer(x.getRequestMethod(), x.getRequestURI(), body, token); }
        } catch (Exception e) {
            r = new Reply(400, "application/json", "{\"error\":\"bad request\"}".getBytes(StandardCharsets.UTF_8));
        }
        x.getResponseHeaders().set("Content-Type", r.type);
        x.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(r.body); }
    }

    static Reply error(int status, String message) throws Exception { return new Reply(status, new JSONObject().put("error", message)); }

    JSONObject station(String uid) throws Exception {
        JSONArray all = data.getJSONArray("stations");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("uid").equals(uid)) return all.getJSONObject(i);
        return null;
    }

    Reply answer(String method, URI uri, String body, String token) throws Exception {
        String path = uri.getPath(), query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        boolean signedIn = tokens.contains(token);
        // The browser's step: the signed-in user approves a pending sign-in on the admin site.
        if (path.equals("/mobile/authorize") && query.startsWith("request=")) {
            JSONObject pending = signIns.get(query.substring(8));
            if (pending == null) return error(410, "unknown or expired");
            pending.put("approved", true);
            return new Reply(200, "text/html; charset=utf-8", "<p>Вхід підтверджено. Поверніться до застосунку.</p>".getBytes(StandardCharsets.UTF_8));
        }
        if (method.equals("POST") && path.equals("/api/mobile/auth/start")) {
            JSONObject in = new JSONObject(body);
            String challenge = in.getString("challenge");
            if (!challenge.matches("[A-Za-z0-9_-]{43}")) return error(400, "challenge");
            String request = random();
            signIns.put(request, new JSONObject().put("challenge", challenge).put("poll_secret", random())
                .put("device_name", in.optString("device_name")).put("created", System.currentTimeMillis()).put("approved", false));
            return new Reply(200, new JSONObject().put("request", request).put("poll_secret", signIns.get(request).getString("poll_secret"))
                .put("browser_url", ADMIN + "/mobile/authorize?request=" + request));
        }
        if (method.equals("POST") && path.equals("/api/mobile/auth/poll")) {
            JSONObject in = new JSONObject(body);
            JSONObject pending = signIns.get(in.optString("request"));
            if (pending == null || System.currentTimeMillis() - pending.getLong("created") > SIGN_IN_LIFETIME) return error(410, "unknown or expired");
            String proof = Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(in.optString("verifier").getBytes(StandardCharsets.US_ASCII)));
            if (!pending.getString("poll_secret").equals(in.optString("poll_secret")) || !proof.equals(pending.getString("challenge"))) return error(401, "refused");
            if (!pending.getBoolean("approved")) return new Reply(200, new JSONObject().put("status", "pending"));
            signIns.remove(in.getString("request"));
            String issued = random(); tokens.add(issued);
            return new Reply(200, new JSONObject().put("status", "approved").put("access_token", issued));
        }
        if (method.equals("POST") && path.equals("/api/mobile/logout")) {
            if (!tokens.remove(token)) return error(401, "not signed in");
            return new Reply(200, new JSONObject());
        }
        if (path.equals("/api/mobile/android/release") || path.equals("/api/mobile/android/download")) {
            if (release == null || !release.isFile()) return error(404, "no release");
            byte[] file = Files.readAllBytes(release.toPath());
            if (path.endsWith("/download")) return new Reply(200, "application/vnd.android.package-archive", file);
            return new Reply(200, new JSONObject(data.getJSONObject("release").toString()).put("size_bytes", file.length)
                .put("sha256", sha256(file)).put("download_url", "/api/mobile/android/download"));
        }
        if (!(path.startsWith("/api/my/") || path.equals("/api/me") || path.startsWith("/api/admin/") || path.equals("/api/mobile/alerts"))) return error(404, "not found");
        if (!signedIn) return error(401, "sign in");
        if (path.equals("/api/me")) return new Reply(200, data.getJSONObject("user"));
        if (path.equals("/api/mobile/alerts")) return new Reply(200, new JSONObject().put("alerts", data.getJSONArray("alerts")));
        if (path.equals("/api/my/devices")) return new Reply(200, new JSONObject().put("devices", data.getJSONArray("stations")));
        if (path.startsWith("/api/my/portal/device/")) {
            JSONObject s = station(path.substring("/api/my/portal/device/".length()));
            return s == null ? error(404, "no such station") : new Reply(200, s);
        }
        if (path.equals("/api/admin/connections")) return new Reply(200, new JSONObject().put("connections", data.getJSONArray("connections")));
        if (path.equals("/api/admin/connections-guide.pdf")) return file("guide.pdf", "application/pdf");
        if (path.matches("/api/admin/connections-media/[A-Za-z0-9_-]+")) return file(path.substring(path.lastIndexOf('/') + 1) + ".png", "image/png");
        if (path.equals("/api/admin/firmware") && method.equals("GET")) return new Reply(200, new JSONObject().put("releases", data.getJSONArray("firmware")));
        if (path.equals("/api/admin/firmware") && method.equals("POST")) {
            JSONObject in = new JSONObject(body);
            byte[] image = Base64.getDecoder().decode(in.getString("data"));
            if (image.length == 0 || in.getString("name").isEmpty()) return error(400, "empty firmware");
            JSONArray all = data.getJSONArray("firmware");
            JSONObject added = new JSONObject().put("id", all.length() + 1).put("name", in.getString("name")).put("size", image.length);
            all.put(added);
            return new Reply(200, added);
        }
        return error(404, "not found");
    }

    Reply file(String name, String type) throws Exception {
        File f = new File(folder, name);
        return f.isFile() ? new Reply(200, type, Files.readAllBytes(f.toPath())) : error(404, "no such file");
    }
}
