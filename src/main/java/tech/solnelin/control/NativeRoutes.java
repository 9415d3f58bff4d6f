package tech.solnelin.control;

import android.net.Uri;

/** In-app addresses that have a page of their own in the app's assets. */
final class NativeRoutes {
    /** The asset page to load instead of url, with its query kept; null when there is none. */
    static String assetFor(String url) {
        Uri u = Uri.parse(url);
        if (!"https".equals(u.getScheme()) || !"appassets.androidplatform.net".equals(u.getHost()) || !"/firmware".equals(u.getPath())) return null;
        return "https://appassets.androidplatform.net/assets/firmware.html" + (u.getEncodedQuery() == null ? "" : "?" + u.getEncodedQuery());
    }
}
