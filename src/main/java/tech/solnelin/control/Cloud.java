/*
 * Sends JSON requests to a configurable cloud server and refuses any path outside a fixed
 * allowlist before opening a connection. call looks up the stored token through Vault and passes
 * it to callWithToken, which checks the path and method, writes a size-capped UTF-8 body for POST
 * and DELETE, and reads a capped response into a Reply. media fetches images or PDFs from a
 * separate allowlist into a Media. object wraps call, turning non-2xx statuses into exceptions and
 * the body into a JSONObject.
 */
package tech.solnelin.control;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Cloud {
    /**
     * Server root, overridable with the solnelin.cloud system property; request paths are appended
     * directly, so they must begin with a slash.
     */
    static final String BASE = System.getProperty("solnelin.cloud", "https://admin.station-cloud.example");

    static boolean allowed(String p) {
        // Traversal, backslashes and fragments are rejected first; the query string is then cut
        // off so only the path is matched, e.g. "/api/me?x=1" is checked as "/api/me".
        if (p == null || !p.startsWith("/api/") || p.contains("..") || p.contains("\\") || p.contains("#")) return false;
        String clean = p.split("\\?", 2)[0];
        // Restricting the path to letters, digits and _ . / - keeps the prefix checks below from
        // admitting other characters after an allowed prefix.
        if (!clean.matches("/api/[A-Za-z0-9_./-]+")) {
            return false;
        }
        return clean.equals("/api/public/version")
            || clean.startsWith("/api/admin/energy/")
            || clean.matches("/api/public/connection-guide/[A-Za-z0-9_-]+")
            || clean.startsWith("/api/my/")
            || clean.equals("/api/me")
            || clean.equals("/api/inverter-profiles")
            || clean.equals("/api/inverter-models")
            || clean.equals("/api/enrollment-tickets")
            || clean.startsWith("/api/mobile/")
            || clean.startsWith("/api/admin/portal/")
            || clean.startsWith("/api/admin/production/")
            || clean.matches("/api/admin/connections(?:/[A-Za-z0-9_-]+)?")
            || clean.matches("/api/admin/firmware(?:/devices/[A-Za-z0-9_-]+)?")
            || clean.matches("/api/admin/website(?:/partners(?:/[0-9]+)?|/policies(?:/(?:privacy|terms|delivery|returns))?|/telegram)?")
            || clean.matches("/api/admin/shop/(?:products(?:/[0-9]+(?:/archive)?)?|media(?:/[a-f0-9]{32}/preview)?)")
            || clean.matches("/api/public/(?:shop(?:/[a-z0-9-]+)?|policies/(?:privacy|terms|delivery|returns))");
    }

    static Reply call(Context c, String p, String m, String b) throws Exception { return callWithToken(c, p, m, b, Vault.get(c, "token")); }

    static Reply callWithToken(Context c, String p, String m, String b, String token) throws Exception {
        // A method other than GET, POST or DELETE is refused before any connection is opened.
        if (!allowed(p) || (!m.equals("GET") && !m.equals("POST") && !m.equals("DELETE"))) throw new IOException("Запит не дозволений");
        HttpURLConnection x = (HttpURLConnection) new URL(BASE + p).openConnection();
        // Redirects are not followed, so a 3xx reply comes back as its own status and body.
        x.setConnectTimeout(10000); x.setReadTimeout(15000); x.setInstanceFollowRedirects(false);
        x.setRequestMethod(m);
        x.setRequestProperty("Accept", "application/json");
        x.setRequestProperty("Content-Type", "application/json");
        // An empty token sends the request without an Authorization header.
        if (!token.isEmpty()) x.setRequestProperty("Authorization", "Bearer " + token);
        try {
            if (m.equals("POST") || m.equals("DELETE")) {
                byte[] raw = b.getBytes(StandardCharsets.UTF_8);
                // Upload endpoints get 6 MiB and every other path 1 MiB; the check uses the full
                // path, so adding a query string drops an upload to the 1 MiB limit.
                int limit = p.equals("/api/admin/firmware") || p.equals("/api/admin/production/releases") || p.equals("/api/admin/shop/media") ? 6 * 1024 * 1024 : 1024 * 1024;
                if (raw.length > limit) throw new IOException("Запит завеликий");
                // Fixed-length streaming sends the exact byte count as Content-Length instead of
                // buffering the body inside the connection.
                x.setDoOutput(true); x.setFixedLengthStreamingMode(raw.length);
                try (OutputStream o = x.getOutputStream()) { o.write(raw); }
            }
            int s = x.getResponseCode();
            // Statuses of 400 and above read the error stream, which may be null, hence the check
            // below; either way the text is returned so callers can show the server's error.
            try (InputStream in = s < 400 ? x.getInputStream() : x.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] d = new byte[8192]; int n;
                    // Throws once the body would pass 4,000,000 bytes, e.g. 3,995,000 already
                    // buffered plus an 8192-byte chunk.
                    while ((n = in.read(d)) != -1) { if (out.size() + n > 4000000) throw new IOException("Відповідь завелика"); out.write(d, 0, n); }
                }
                return new Reply(s, out.toString("UTF-8"));
            }
        } finally { x.disconnect(); }
    }

    static boolean mediaAllowed(String p) {
        return p != null && (p.matches("/api/admin/connections-media/[A-Za-z0-9_-]+") || p.equals("/api/admin/connections-guide.pdf"));
    }

    static Media media(Context c, String p) throws Exception {
        if (!mediaAllowed(p)) throw new IOException("Недозволений файл");
        HttpURLConnection x = (HttpURLConnection) new URL(BASE + p).openConnection();
        x.setConnectTimeout(10000); x.setReadTimeout(15000); x.setInstanceFollowRedirects(false);
        x.setRequestProperty("Authorization", "Bearer " + Vault.get(c, "token"));
        try {
            // A status other than 200 yields an empty body rather than an exception, so callers
            // must check status.
            int s = x.getResponseCode(); if (s != 200) return new Media(s, new byte[0], "text/plain");
            String t = x.getContentType(); if (t == null || !(t.startsWith("image/") || t.startsWith("application/pdf"))) throw new IOException("Невідомий формат");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = x.getInputStream()) { byte[] d = new byte[8192]; int n; while ((n = in.read(d)) != -1) { if (out.size() + n > 12000000) throw new IOException("Файл завеликий"); out.write(d, 0, n); } }
            return new Media(s, out.toByteArray(), t.split(";", 2)[0]);
        } finally { x.disconnect(); }
    }

    /**
     * The body must be non-null because it is serialised with toString before the request.
     */
    static JSONObject object(Context c, String p, String m, JSONObject b) throws Exception {
        Reply r = call(c, p, m, b.toString());
        // A 401 asks for a fresh login; any other non-2xx status is reported with its code.
        if (r.status < 200 || r.status >= 300) throw new IOException(r.status == 401 ? "Потрібен повторний вхід" : "Сервер не виконав запит (" + r.status + ")");
        return new JSONObject(r.body);
    }

    static class Reply { final int status; final String body; Reply(int s, String b) { status = s; body = b; } }
    static class Media { final int status; final byte[] bytes; final String mime; Media(int s, byte[] b, String m) { status=s; bytes=b; mime=m; } }
}
