/*
 * A plain stand-in for the station's controller on the home Wi-Fi, a device that can't be had here.
 * It speaks the app's local protocol for real: a challenge proved with HMAC-SHA256 keyed by the
 * controller's physical code, RPC requests checked against a challenge it issued and the exact body,
 * replies signed in X-Solnelin-Proof. Its state is a small made-up controller, not a real one.
 *
 * Start (on the project's own test host, see README): ip netns exec <ns> java -cp
 *   target/test-classes:$(cat target/classpath.txt) controller.ControllerStandIn <uid> <code> [port]
 */
package controller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class ControllerStandIn {
    final String uid, code;
    /** Issued challenges, each with the nonce it answered; an RPC uses one up. */
    final Map<String, String> challenges = new HashMap<>();
    final JSONObject state;

    ControllerStandIn(String uid, String code) throws Exception {
        this.uid = uid; this.code = code;
        state = new JSONObject()
            .put("control", new JSONObject().put("mode", "auto").put("grid_charge", false))
            .put("monitors", new JSONObject().put("battery_percent", 76).put("solar_watts", 1310).put("load_watts", 420))
            .put("cache", new JSONObject().put("samples", 288))
            .put("metadata", new JSONObject().put("uid", uid).put("firmware", "1.4.2"))
            .put("history", new JSONObject().put("days", 7));
    }

    public static void main(String[] args) throws Exception {
        ControllerStandIn controller = new ControllerStandIn(args[0], args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 2 ? Integer.parseInt(args[2]) : 80), 0);
        server.createContext("/api/local/v1/", controller::handle);
        server.start();
        System.out.println("controller stand-in " + args[0] + " listening");
    }

    String mac(String message) throws Exception {
        Mac engine = Mac.getInstance("HmacSHA256");
        engine.init(new SecretKeySpec(code.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder s = new StringBuilder();
        for (byte b : engine.doFinal(message.getBytes(StandardCharsets.UTF_8))) s.append(String.format("%02x", b & 255));
        return s.toString();
    }

    synchronized void handle(HttpExchange x) throws IOException {
        int status = 200; String reply; String proof = null;
        try {
            String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery();
            if (x.getRequestMethod().equals("GET") && path.equals("/api/local/v1/challenge") && query != null) {
                Map<String, String> q = new HashMap<>();
                for (String pair : query.split("&")) { String[] kv = pair.split("=", 2); if (kv.length == 2) q.put(kv[0], kv[1]); }
                String nonce = q.getOrDefault("nonce", "");
                if (!uid.equals(q.get("uid")) || !nonce.matches("[a-f0-9]{32}")) throw new IllegalArgumentException("unknown uid or bad nonce");
                byte[] random = new byte[16]; new SecureRandom().nextBytes(random);
                StringBuilder challenge = new StringBuilder();
                for (byte b : random) challenge.append(String.format("%02x", b & 255));
                challenges.put(challenge.toString(), nonce);
                reply = new JSONObject().put("device_uid", uid).put("challenge", challenge)
                    .put("proof", mac("SOLNELIN-LAN-CHALLENGE|" + uid + "|" + nonce + "|" + challenge)).toString();
            } else if (x.getRequestMethod().equals("POST") && path.equals("/api/local/v1/rpc")) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String nonce = x.getRequestHeaders().getFirst("X-Solnelin-Nonce"), challenge = x.getRequestHeaders().getFirst("X-Solnelin-Challenge");
                if (challenge == null || nonce == null || !nonce.equals(challenges.remove(challenge))
                    || !mac("SOLNELIN-LAN-RPC|" + uid + "|" + nonce + "|" + challenge + "|" + body).equals(x.getRequestHeaders().getFirst("X-Solnelin-Proof"))) {
                    status = 403; reply = "{\"error\":\"proof refused\"}";
                } else {
                    String action = new JSONObject(body).getString("action");
                    if (action.equals("state")) reply = state.toString();
                    else if (action.endsWith(".read") && state.has(action.substring(0, action.length() - 5))) reply = state.getJSONObject(action.substring(0, action.length() - 5)).toString();
                    else { status = 400; reply = "{\"error\":\"unknown action\"}"; }
                    proof = mac("SOLNELIN-LAN-REPLY|" + uid + "|" + nonce + "|" + challenge + "|" + reply);
                }
            } else { status = 404; reply = "{\"error\":\"not found\"}"; }
        } catch (Exception e) { status = 400; reply = "{\"error\":\"bad request\"}"; }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        if (proof != null) x.getResponseHeaders().set("X-Solnelin-Proof", proof);
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream o = x.getResponseBody()) { o.write(bytes); }
    }
}
