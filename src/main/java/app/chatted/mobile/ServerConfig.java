/*
 * Stores the server address in private SharedPreferences and canonicalizes any input through
 * normalize. A valid result is https only, has a host and a slash-terminated path, and carries no
 * query or fragment. getServerUrl normalizes again on read and falls back to the default address,
 * so callers get either a normalized stored value or the default. reset removes the key so the
 * default applies.
 */
package app.chatted.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Locale;

final class ServerConfig {
    static final String PREFS = "chatted_android_settings";
    static final String KEY_SERVER_URL = "server_url";

    private ServerConfig() {
    }

    static String getServerUrl(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = preferences.getString(KEY_SERVER_URL, "https://chat.example/chatted/");
        String normalized = normalize(saved);
        // A stored value that no longer passes normalize yields the default.
        return normalized != null ? normalized : "https://chat.example/chatted/";
    }

    static void saveServerUrl(Context context, String rawUrl) {
        String normalized = normalize(rawUrl);
        if (normalized == null) {
            // Callers that check normalize first, as SettingsActivity does, never reach this
            // throw.
            throw new IllegalArgumentException("Invalid C!HATTED! server URL.");
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        preferences.edit().putString(KEY_SERVER_URL, normalized).apply();
    }

    static void reset(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        preferences.edit().remove(KEY_SERVER_URL).apply();
    }

    static String normalize(String rawUrl) {
        if (rawUrl == null) {
            return null;
        }
        String candidate = rawUrl.trim();
        if (candidate.isEmpty()) {
            return null;
        }
        if (!candidate.contains("://")) {
            candidate = "https://" + candidate;
        }

        final Uri uri;
        try {
            uri = Uri.parse(candidate);
        } catch (RuntimeException error) {
            return null;
        }

        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || !scheme.toLowerCase(Locale.US).equals("https")) {
            return null;
        }
        if (host == null || host.trim().isEmpty()) {
            return null;
        }

        String path = uri.getEncodedPath();
        // An empty or root path becomes /chatted/. Any other path gets a trailing slash, so /app
        // becomes /app/ and /chatted/ stays as is.
        if (path == null || path.trim().isEmpty() || path.equals("/")) {
            path = "/chatted/";
        } else if (path.equals("/chatted")) {
            path = "/chatted/";
        } else if (!path.endsWith("/")) {
            path = path + "/";
        }

        // Rebuilds the URL with lowercase https and drops the query and fragment. Host, port and
        // user info are kept from the parsed URI.
        return uri.buildUpon()
            .scheme("https")
            .encodedPath(path)
            .clearQuery()
            .fragment(null)
            .build()
            .toString();
    }
}
