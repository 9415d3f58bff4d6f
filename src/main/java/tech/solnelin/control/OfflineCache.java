package tech.solnelin.control;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/** Copies of cloud replies for use without internet, each bound to the session that fetched it. */
final class OfflineCache {
    static SharedPreferences store(Context c) { return c.getSharedPreferences("offline", Context.MODE_PRIVATE); }

    /** The hex SHA-256 of the token: the page and stored peers see this, never the token. */
    static String fingerprint(String token) {
        try { return LocalAccess.hex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String current(Context c) { return fingerprint(Vault.get(c, "token")); }

    /** A copy made under another session than the current one is refused, so no account keeps another's data. */
    static void put(Context c, String path, String body, String session) throws Exception {
        synchronized (Vault.class) {
            if (!session.equals(current(c))) throw new IOException("Сеанс змінився.");
            store(c).edit().putString(path, new JSONObject().put("body", body).put("session", session).toString()).commit();
        }
    }

    /** {body, session} while the copy belongs to the current session; else JSONObject.NULL. */
    static Object get(Context c, String path) {
        try {
            JSONObject copy = new JSONObject(store(c).getString(path, ""));
            if (copy.optString("session").equals(current(c))) return copy;
        } catch (Exception ignored) {}
        return JSONObject.NULL;
    }

    static void clear(Context c) { store(c).edit().clear().commit(); }
}
