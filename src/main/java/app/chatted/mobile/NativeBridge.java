/*
 * Exposes methods to page JavaScript through WebView's JavascriptInterface and forwards each call
 * to MainActivity or NotificationPreferences. Every method first resolves the activity from a weak
 * reference; once the activity is gone, the method does nothing or returns a fallback. Null text
 * arguments are swapped for defaults before forwarding. The URL and color arguments of the
 * background, theme, external-link and PIN calls pass through as received. Calls arrive on the
 * WebView's bridge thread, so the two methods that open screens hop to the UI thread first.
 */
package app.chatted.mobile;

import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

/** Native capabilities exposed to the web app's JavaScript. */
public final class NativeBridge {

    /**
     * Held weakly so that holding the bridge never keeps the activity reachable.
     */
    private final WeakReference<MainActivity> activityReference;

    NativeBridge(MainActivity activity) {
        this.activityReference = new WeakReference<>(activity);
    }

    @JavascriptInterface
    public void haptic(String kind) {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            // A null kind becomes tap.
            activity.nativeHaptic(kind == null ? "tap" : kind);
        }
    }

    @JavascriptInterface
    public void copy(String text) {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            activity.nativeCopy(text == null ? "" : text);
        }
    }

    @JavascriptInterface
    public void share(String title, String text, String url) {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            // A null title falls back to the fixed default title, and null text or url become
            // empty strings.
            activity.nativeShare(
                title == null ? "C!HATTED!" : title,
                text == null ? "" : text,
                url == null ? "" : url
            );
        }
    }

    @JavascriptInterface
    public void notify(String title, String message, String url) {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            activity.nativeNotify(
                title == null ? "C!HATTED!" : title,
                message == null ? "" : message,
                url == null ? "" : url
            );
        }
    }

    @JavascriptInterface
    public void notifyWithKind(String title, String message, String url, String kind) {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            // Uses the same defaults as notify, with the kind defaulting to message.
            activity.nativeNotify(
                title == null ? "C!HATTED!" : title,
                message == null ? "" : message,
                url == null ? "" : url,
                kind == null ? "message" : kind
            );
        }
    }

    @JavascriptInterface
    public void startBackgroundNotifications(String url) {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            // url is forwarded unchanged, null included.
            activity.startBackgroundNotifications(url);
        }
    }

    @JavascriptInterface
    public void stopBackgroundNotifications() {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            activity.stopBackgroundNotifications();
        }
    }

    @JavascriptInterface
    public void setThemeColor(String hex) {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            activity.setSystemThemeColor(hex);
        }
    }

    @JavascriptInterface
    public void openExternal(String url) {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            activity.openExternalUrl(url);
        }
    }

    @JavascriptInterface
    public String getChatNotificationIntensity() {
        MainActivity activity = activityReference.get();
        // These fallbacks match the NotificationPreferences defaults, so a missing activity
        // reports prominent for chat and quiet for support.
        return activity == null ? NotificationPreferences.PROMINENT : NotificationPreferences.chat(activity);
    }

    @JavascriptInterface
    public String getSupportNotificationIntensity() {
        MainActivity activity = activityReference.get();
        return activity == null ? NotificationPreferences.QUIET : NotificationPreferences.support(activity);
    }

    @JavascriptInterface
    public void saveNotificationPreferences(String chat, String support) {
        MainActivity activity = activityReference.get();
        if (activity == null) {
            return;
        }
        // save normalizes both values, so an unknown level such as loud is stored as the default.
        // The activity is then asked to refresh its background notification state.
        NotificationPreferences.save(activity, chat, support);
        activity.refreshBackgroundNotificationPreferenceState();
    }

    @JavascriptInterface
    public void setAppPinState(boolean enabled, long userId, String verifyUrl) {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            activity.setAppPinState(enabled, userId, verifyUrl);
        }
    }

    @JavascriptInterface
    public void setGodAdmin(boolean verified) {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            // The verified flag is written as the support-control visibility preference and then
            // handed to the activity.
            NotificationPreferences.setSupportControlVisible(activity, verified);
            activity.setVerifiedGodAdmin(verified);
        }
    }

    @JavascriptInterface
    public void openSettings() {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            // Screen changes must run on the main thread, which JavascriptInterface calls are not
            // on.
            activity.runOnUiThread(activity::openAccountControls);
        }
    }

    @JavascriptInterface
    public void openConnectionSettings() {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            activity.runOnUiThread(activity::openServerSettings);
        }
    }

    @JavascriptInterface
    public void toast(String message) {
        MainActivity activity = activityReference.get();
        if (activity != null) {
            activity.nativeToast(message == null ? "" : message);
        }
    }

    @JavascriptInterface
    public int getStatusBarInsetPx() {
        MainActivity activity = activityReference.get();
        // Returns 0 once the activity is gone.
        return activity == null ? 0 : activity.nativeStatusBarInsetPx();
    }

    @JavascriptInterface
    public String getAppVersion() {
        // Read from a build constant, so no activity is needed.
        return BuildConfig.VERSION_NAME;
    }
}
