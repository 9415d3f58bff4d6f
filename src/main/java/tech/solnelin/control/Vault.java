package tech.solnelin.control;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's store of secrets in the SharedPreferences "secure". Every method holds the Vault.class
 * lock that callers also take around several steps, and writes with commit().
 */
final class Vault {
    static SharedPreferences store(Context c) { return c.getSharedPreferences("secure", Context.MODE_PRIVATE); }

    /** An unset key reads as "". */
    static String get(Context c, String key) { synchronized (Vault.class) { return store(c).getString(key, ""); } }

    static void put(Context c, String key, String value) { synchronized (Vault.class) { store(c).edit().putString(key, value).commit(); } }

    /** Sign-out: the token, a pending sign-in and local access all go. */
    static void clear(Context c) { synchronized (Vault.class) { store(c).edit().clear().commit(); } }

    /** The cloud ended the session: only the token goes. */
    static void clearSession(Context c) { synchronized (Vault.class) { store(c).edit().remove("token").commit(); } }
}
