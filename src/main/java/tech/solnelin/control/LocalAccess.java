/*
 * Pairs the app with controllers on the local Wi-Fi and sends them signed JSON commands over plain
 * HTTP on port 80. configure checks its input, takes the host either from the caller or from
 * DNS-SD discovery bound to the Wi-Fi network, proves the code works with a "state" exchange, and
 * then saves the peer. rpc looks up a saved peer, runs one exchange, and retries read-only actions
 * once at a newly discovered address. Saved peers live in the "local-access" vault entry, tagged
 * with a fingerprint of the current token, so they disappear once the token changes; each
 * read-modify-write of that entry holds the Vault class lock. exchange runs a challenge-response
 * in which both sides sign with an HMAC keyed by the physical code, and request writes and parses
 * a minimal HTTP/1.1 exchange with hard size limits.
 */
package tech.solnelin.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class LocalAccess {
    /**
     * store checks this cap after dropping any entry with the same uid, so at eight peers an
     * existing uid can be replaced but a ninth uid is refused.
     */
    private static final int MAX_PEERS = 8;
    private static final String SERVICE = "_solnelin._tcp.";

    static boolean privateHost(String value) {
        if (value == null || !value.matches("(?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3}")) return false;
        String[] parts = value.split("\\.");
        int[] octet = new int[4]; for (int i = 0; i < 4; i++) { octet[i] = Integer.parseInt(parts[i]); if (octet[i] > 255) return false; }
        return octet[0] == 10 || octet[0] == 192 && octet[1] == 168 || octet[0] == 172 && octet[1] >= 16 && octet[1] <= 31;
    }

    /**
     * The list is returned only when the stored session matches the current token's fingerprint.
     * Any exception while reading or parsing, or a mismatch, yields an empty array, so peers saved
     * under an older token are ignored.
     */
    static JSONArray peers(Context context) {
        try {
            JSONObject state = new JSONObject(Vault.get(context, "local-access"));
            if (state.optString("session").equals(OfflineCache.fingerprint(Vault.get(context, "token")))) return state.getJSONArray("peers");
        } catch (Exception ignored) {}
        return new JSONArray();
    }

    /**
     * Copies only uid and host for each peer so the physical code never reaches the caller;
     * enabled is true when at least one peer is saved.
     */
    static JSONObject info(Context context) throws Exception {
        synchronized (Vault.class) {
            JSONArray source = peers(context), visible = new JSONArray();
            for (int i = 0; i < source.length(); i++) { JSONObject peer = source.getJSONObject(i); visible.put(new JSONObject().put("uid", peer.getString("uid")).put("host", peer.getString("host"))); }
            return new JSONObject().put("enabled", visible.length() > 0).put("peers", visible);
        }
    }

    static void clear(Context context) {
        // commit writes synchronously, and the Vault lock keeps this removal from interleaving
        // with a store.
        synchronized (Vault.class) { context.getSharedPreferences("secure", Context.MODE_PRIVATE).edit().remove("local-access").commit(); }
    }

    /**
     * Rebuilds the whole entry: the old copy of the same uid is removed, the new peer is appended
     * at the end, and the entry is stamped with the current token's fingerprint.
     */
    static void store(Context context, String uid, String host, String code) throws Exception {
        synchronized (Vault.class) {
            JSONArray old = peers(context), updated = new JSONArray();
            for (int i = 0; i < old.length(); i++) if (!uid.equals(old.getJSONObject(i).optString("uid"))) updated.put(old.getJSONObject(i));
            if (updated.length() >= MAX_PEERS) throw new IOException("Збережено вже " + MAX_PEERS + " локальних контролерів.");
            updated.put(new JSONObject().put("uid", uid).put("host", host).put("code", code));
            Vault.put(context, "local-access", new JSONObject().put("session", OfflineCache.fingerprint(Vault.get(context, "token"))).put("peers", updated).toString());
        }
    }

    /**
     * Returns the first Wi-Fi network in getAllNetworks order that is not also a VPN, and throws
     * when there is none.
     */
    static Network wifi(Context context) throws IOException {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return network;
        }
        throw new IOException("Підключіть телефон до домашньої Wi-Fi мережі контролера.");
    }

    /**
     * Returns the address of the first resolved service that passes every check, or null if
     * nothing matches within about three seconds. Callers then treat null as not found through
     * privateHost.
     */
    static String discover(Context context, Network wifi, String expectedUid) throws Exception {
        NsdManager nsd = context.getSystemService(NsdManager.class);
        CountDownLatch finished = new CountDownLatch(1); AtomicReference<String> found = new AtomicReference<>(); AtomicBoolean resolving = new AtomicBoolean(false);
        NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
            public void onServiceFound(NsdServiceInfo service) {
                // Resolve only one matching service at a time
                if (!service.getServiceName().toUpperCase(Locale.ROOT).startsWith(expectedUid) || resolving.getAndSet(true)) return;
                // The name prefix is only a hint, and resolving lets only one resolution run at a
                // time. The resolved record must also carry a uid TXT attribute equal to
                // expectedUid, port 80 and a private IPv4 address.
                nsd.resolveService(service, new NsdManager.ResolveListener() {
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int error) { resolving.set(false); }
                    public void onServiceResolved(NsdServiceInfo resolved) {
                        Map<String, byte[]> attributes = resolved.getAttributes(); byte[] uidValue = attributes.get("uid");
                        String candidate = resolved.getHost() == null ? "" : resolved.getHost().getHostAddress();
                        // countDown ends the wait in discover early as soon as a match is stored.
                        if (resolved.getPort() == 80 && uidValue != null && expectedUid.equals(new String(uidValue, StandardCharsets.UTF_8)) && privateHost(candidate)) { found.set(candidate); finished.countDown(); }
                        // Clearing the flag after a mismatch lets the next found service be
                        // resolved.
                        resolving.set(false);
                    }
                });
            }
            // A start failure releases the wait at once, so discover returns null.
            public void onStartDiscoveryFailed(String type, int error) { finished.countDown(); }
            public void onStopDiscoveryFailed(String type, int error) {}
            public void onServiceLost(NsdServiceInfo service) {}
            public void onDiscoveryStarted(String type) {}
            public void onDiscoveryStopped(String type) {}
        };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, wifi, Runnable::run, discoveryListener);
            else nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
            // The await result is ignored; on timeout whatever found holds, possibly null, is
            // returned.
            finished.await(3, TimeUnit.SECONDS);
        } finally { try { nsd.stopServiceDiscovery(discoveryListener); } catch (Exception ignored) {} }
        return found.get();
    }

    /**
     * The uid must look like "VORNI-" plus 6 to 58 characters, the code must be 24 lowercase hex
     * digits, and a manual host must be empty or a private IPv4 address.
     */
    static JSONObject configure(Context context, String uid, String manualHost, String code) throws Exception {
        if (!uid.matches("VORNI-[A-Z0-9_-]{6,58}") || !code.matches("[a-f0-9]{24}") || !(manualHost.isEmpty() || privateHost(manualHost))) throw new IOException("Перевірте UID, фізичний код і локальну IPv4-адресу.");
        // The session is captured before any slow network work so that a token change during
        // discovery or the exchange can be detected later.
        String session = OfflineCache.fingerprint(Vault.get(context, "token")); Network wifi = wifi(context); String host = manualHost.isEmpty() ? discover(context, wifi, uid) : manualHost;
        if (!privateHost(host)) throw new IOException("Контролер не знайдено. Вкажіть його локальну IP-адресу.");
        // A full signed "state" exchange proves both the host and the code before anything is
        // saved.
        exchange(context, wifi, uid, host, code, "state", new JSONObject());
        // If the token changed meanwhile, nothing is stored for the new session.
        if (!session.equals(OfflineCache.fingerprint(Vault.get(context, "token")))) throw new IOException("Сеанс змінився.");
        store(context, uid, host, code); return info(context);
    }

    static JSONObject rpc(Context context, String uid, String action, JSONObject params) throws Exception {
        JSONObject peer = null;
        // If the uid somehow appeared twice, the last match would win; store keeps uids unique.
        synchronized (Vault.class) { JSONArray peers = peers(context); for (int i = 0; i < peers.length(); i++) if (uid.equals(peers.getJSONObject(i).optString("uid"))) peer = peers.getJSONObject(i); }
        if (peer == null) throw new IOException("Увімкніть локальний доступ до контролера.");
        Network wifi = wifi(context); String session = OfflineCache.fingerprint(Vault.get(context, "token")), host = peer.getString("host"), code = peer.getString("code"); JSONObject result;
        try { result = exchange(context, wifi, uid, host, code, action, params); }
        catch (Exception first) {
            // Only read-only actions are retried after rediscovering the controller
            if (!Arrays.asList("state", "control.read", "monitors.read", "cache.read", "metadata.read", "history.read").contains(action)) throw first;
            // The retry happens only when rediscovery finds a different private address; otherwise
            // the original failure is rethrown.
            String rediscovered = discover(context, wifi, uid); if (!privateHost(rediscovered) || rediscovered.equals(host)) throw first; host = rediscovered; result = exchange(context, wifi, uid, host, code, action, params);
        }
        if (!session.equals(OfflineCache.fingerprint(Vault.get(context, "token")))) throw new IOException("Сеанс змінився.");
        // Saving again records a host that rediscovery may have changed.
        store(context, uid, host, code); return result;
    }

    static String hex(byte[] value) {
        // Masking with 0xff keeps negative bytes to two lowercase digits: byte -1 becomes "ff",
        // and 16 bytes become 32 characters.
        StringBuilder result = new StringBuilder(); for (byte item : value) result.append(String.format(Locale.ROOT, "%02x", item & 0xff)); return result.toString();
    }

    static String mac(String code, String message) throws Exception {
        // The HMAC-SHA256 key is the UTF-8 bytes of the code, and the result is always 64 hex
        // characters.
        Mac engine = Mac.getInstance("HmacSHA256"); engine.init(new SecretKeySpec(code.getBytes(StandardCharsets.UTF_8), "HmacSHA256")); return hex(engine.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A null or malformed proof fails at once. MessageDigest.isEqual compares without stopping at
     * the first differing byte.
     */
    static boolean equal(String left, String right) { return left != null && left.matches("[a-f0-9]{64}") && MessageDigest.isEqual(left.getBytes(StandardCharsets.US_ASCII), right.getBytes(StandardCharsets.US_ASCII)); }
    /**
     * proof holds the X-Solnelin-Proof header value, or null when the reply had none.
     */
    static final class Reply { String body; String proof; Reply(String body, String proof) { this.body = body; this.proof = proof; } }

    static String line(InputStream input) throws Exception {
        // Reads one byte at a time, so no bytes past the line are consumed; carriage returns are
        // dropped, and lines over 4096 bytes are rejected.
        ByteArrayOutputStream output = new ByteArrayOutputStream(); int value; while ((value = input.read()) != -1) { if (value == '\n') break; if (output.size() >= 4096) throw new IOException("Некоректний HTTP-заголовок."); if (value != '\r') output.write(value); }
        // A bare newline returns "", which marks the end of the headers, while end of stream with
        // nothing read throws.
        if (output.size() == 0 && value == -1) throw new EOFException();
        return output.toString("US-ASCII");
    }

    static Reply request(Network wifi, String host, String path, String method, String body, Map<String, String> headers) throws Exception {
        // These guards repeat the host check and limit requests to the local API paths and to GET
        // or POST.
        if (!privateHost(host) || !path.startsWith("/api/local/v1/") || path.contains("\r") || path.contains("\n") || !Arrays.asList("GET", "POST").contains(method)) throw new IOException("Локальна адреса не дозволена.");
        byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8); if (payload.length > 16384) throw new IOException("Локальний запит завеликий.");
        // Sockets from the Wi-Fi network's factory send traffic over that network even when
        // another network is the default.
        try (Socket socket = wifi.getSocketFactory().createSocket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), 80), 2000); socket.setSoTimeout(8000);
            StringBuilder request = new StringBuilder().append(method).append(" ").append(path).append(" HTTP/1.1\r\nHost: ").append(host).append("\r\nConnection: close\r\nContent-Type: application/json\r\nContent-Length: ").append(payload.length).append("\r\n");
            for (Map.Entry<String, String> field : headers.entrySet()) request.append(field.getKey()).append(": ").append(field.getValue()).append("\r\n");
            request.append("\r\n"); OutputStream output = socket.getOutputStream(); output.write(request.toString().getBytes(StandardCharsets.US_ASCII)); output.write(payload); output.flush();
            // For "HTTP/1.1 200 OK", substring(9, 12) yields "200".
            InputStream input = new BufferedInputStream(socket.getInputStream()); String status = line(input); if (!status.matches("HTTP/1[.][01] [0-9]{3}.*")) throw new IOException("Некоректна HTTP-відповідь."); int code = Integer.parseInt(status.substring(9, 12)); int length = -1, headerBytes = 0; String proof = null;
            // Header bytes are counted without line endings and capped at 8192. A later duplicate
            // header overwrites an earlier one, and any transfer-encoding other than identity is
            // refused because chunked bodies are not decoded.
            while (true) { String header = line(input); headerBytes += header.length(); if (headerBytes > 8192) throw new IOException("Заголовок завеликий."); if (header.isEmpty()) break; int split = header.indexOf(':'); if (split < 1) throw new IOException("Некоректний заголовок."); String key = header.substring(0, split).trim().toLowerCase(Locale.ROOT), value = header.substring(split + 1).trim(); if (key.equals("content-length")) length = Integer.parseInt(value); if (key.equals("x-solnelin-proof")) proof = value; if (key.equals("transfer-encoding") && !value.equalsIgnoreCase("identity")) throw new IOException("Непідтримуваний формат локальної відповіді."); }
            // A length of -1 means reading until the socket closes. With Content-Length 5000, the
            // first read asks for 4096 bytes and the next for 904; a body that ends early fails
            // the final size check.
            if (code != 200) throw new IOException(code == 404 ? "Оновіть прошивку контролера для локального режиму." : "Контролер відхилив локальний доступ."); if (length > 131072 || length < -1) throw new IOException("Відповідь завелика."); ByteArrayOutputStream content = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; while (length < 0 || content.size() < length) { int read = input.read(buffer, 0, length < 0 ? buffer.length : Math.min(buffer.length, length - content.size())); if (read < 0) break; if (content.size() + read > 131072) throw new IOException("Відповідь завелика."); content.write(buffer, 0, read); } if (length >= 0 && content.size() != length) throw new IOException("Відповідь обірвалась."); return new Reply(content.toString("UTF-8"), proof);
        }
    }

    // Challenge-response with the controller: both sides prove knowledge of the physical code via HMAC
    static JSONObject exchange(Context context, Network wifi, String uid, String host, String code, String action, JSONObject params) throws Exception {
        // The fresh nonce, 16 random bytes as 32 hex characters, ties both proofs to this one
        // call.
        String session = OfflineCache.fingerprint(Vault.get(context, "token")); byte[] random = new byte[16]; new SecureRandom().nextBytes(random); String nonce = hex(random);
        Reply challengeReply = request(wifi, host, "/api/local/v1/challenge?uid=" + uid + "&nonce=" + nonce, "GET", null, Collections.emptyMap()); JSONObject challenge = new JSONObject(challengeReply.body); String challenge32 = challenge.optString("challenge");
        // The controller must echo the uid and sign our nonce together with its challenge, which
        // shows it holds the same code before any command is sent.
        if (!uid.equals(challenge.optString("device_uid")) || !challenge32.matches("[a-f0-9]{32}") || !equal(challenge.optString("proof"), mac(code, "SOLNELIN-LAN-CHALLENGE|" + uid + "|" + nonce + "|" + challenge32))) throw new IOException("Справжність контролера не підтверджено. Перевірте код.");
        // The body string is serialized once and used both for the MAC and as the payload, so the
        // bytes the controller verifies match the bytes it receives.
        String body = new JSONObject().put("action", action).put("params", params).toString(); Map<String, String> headers = new HashMap<>(); headers.put("X-Solnelin-Nonce", nonce); headers.put("X-Solnelin-Challenge", challenge32); headers.put("X-Solnelin-Proof", mac(code, "SOLNELIN-LAN-RPC|" + uid + "|" + nonce + "|" + challenge32 + "|" + body));
        // This last session check comes before the command itself is sent.
        if (!session.equals(OfflineCache.fingerprint(Vault.get(context, "token")))) throw new IOException("Сеанс змінився.");
        // The reply MAC covers the nonce, the challenge and the exact body, so a reply to any
        // other request fails verification.
        Reply reply = request(wifi, host, "/api/local/v1/rpc", "POST", body, headers); if (!equal(reply.proof, mac(code, "SOLNELIN-LAN-REPLY|" + uid + "|" + nonce + "|" + challenge32 + "|" + reply.body))) throw new IOException("Підпис локальної відповіді не збігається."); return new JSONObject(reply.body);
    }
}
