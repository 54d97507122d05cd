/*
 * Reads and writes chat and support notification levels as strings in the same private
 * SharedPreferences file that ServerConfig uses. Only four levels are accepted. Both reads and
 * writes pass through normalize, so anything else, including null or a stale stored value, becomes
 * the default: prominent for chat, quiet for support.
 */
package app.chatted.mobile;

import android.content.Context;
import android.content.SharedPreferences;

/** Shared local notification-intensity preferences for the native Android shell. */
public final class NotificationPreferences {
    public static final String OFF = "off";
    public static final String QUIET = "quiet";
    public static final String NORMAL = "normal";
    public static final String PROMINENT = "prominent";

    public static final String PREF_CHAT_INTENSITY = "native_chat_notification_intensity_v1";
    public static final String PREF_SUPPORT_INTENSITY = "native_support_notification_intensity_v1";
    public static final String PREF_SUPPORT_CONTROL_VISIBLE =
        "native_support_notification_control_visible_v1";

    private NotificationPreferences() {
    }

    /**
     * The match is exact and case-sensitive. Because equals is called on the constants, null is
     * handled: normalize(null, QUIET) and normalize("Quiet", QUIET) both return quiet.
     */
    public static String normalize(String value, String fallback) {
        if (OFF.equals(value) || QUIET.equals(value) || NORMAL.equals(value)
            || PROMINENT.equals(value)) {
            return value;
        }
        return fallback;
    }

    public static String chat(Context context) {
        return normalize(preferences(context).getString(PREF_CHAT_INTENSITY, PROMINENT), PROMINENT);
    }

    public static String support(Context context) {
        return normalize(preferences(context).getString(PREF_SUPPORT_INTENSITY, QUIET), QUIET);
    }

    public static void save(Context context, String chat, String support) {
        preferences(context).edit()
            .putString(PREF_CHAT_INTENSITY, normalize(chat, PROMINENT))
            .putString(PREF_SUPPORT_INTENSITY, normalize(support, QUIET))
            .apply();
    }

    /**
     * True only when both levels are off; a single quiet channel makes it false.
     */
    public static boolean allOff(Context context) {
        return OFF.equals(chat(context)) && OFF.equals(support(context));
    }

    public static void setSupportControlVisible(Context context, boolean visible) {
        // apply writes to disk asynchronously, but readers see the new value in memory at once.
        preferences(context).edit().putBoolean(PREF_SUPPORT_CONTROL_VISIBLE, visible).apply();
    }

    public static boolean supportControlVisible(Context context) {
        // Hidden by default until setSupportControlVisible stores true.
        return preferences(context).getBoolean(PREF_SUPPORT_CONTROL_VISIBLE, false);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(ServerConfig.PREFS, Context.MODE_PRIVATE);
    }
}
