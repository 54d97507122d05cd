/*
 * Runs a foreground Android service that polls a server over HTTPS for notification events and
 * turns new ones into system notifications. onStartCommand takes the activity URL and auth cookie
 * from the start intent or from saved preferences, saves them, shows the ongoing notification and
 * hands relayLoop to a single worker thread. Each loop pass checks the network and the cookie,
 * fetches events after a saved cursor through requestJson, posts alerts through notifyUser unless
 * the app is marked foreground, and stores the advanced cursor. A 401 or 403 leads to one reread
 * of the WebView cookie store; if that yields nothing new, the service disables itself and stops.
 * Notification channels are created in onCreate, before anything posts to them.
 */
package app.chatted.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundNotificationService extends Service {
    /**
     * Start and stop actions read by onStartCommand; the stop action also clears
     * PREF_BACKGROUND_ENABLED, so the saved state reads as disabled.
     */
    static final String ACTION_START = "app.chatted.mobile.START_BACKGROUND_NOTIFICATIONS";
    static final String ACTION_STOP = "app.chatted.mobile.STOP_BACKGROUND_NOTIFICATIONS";
    /**
     * Intent extras that override the saved URL and cookie; a URL extra that fails
     * isValidActivityUrl, or a blank cookie extra, falls back to the stored value.
     */
    static final String EXTRA_ACTIVITY_URL = "activity_url";
    static final String EXTRA_AUTH_COOKIE = "auth_cookie";
    /**
     * Keys in the ServerConfig.PREFS preferences file; PREF_NATIVE_CURSOR holds the highest event
     * id seen, and PREF_APP_FOREGROUND is read on every poll to hold back alerts while it is true.
     */
    static final String PREF_ACTIVITY_URL = "background_activity_url";
    static final String PREF_INITIALIZED = "background_activity_initialized";
    static final String PREF_BACKGROUND_ENABLED = "background_notifications_enabled";
    static final String PREF_LAST_UPDATE_NOTICE_DAY = "last_update_notice_day";
    static final String PREF_AUTH_COOKIE = "background_auth_cookie_v1";
    static final String PREF_NATIVE_CURSOR = "background_native_notification_cursor_v1";
    static final String PREF_APP_FOREGROUND = "chatted_app_foreground_v1";
    static final String PREF_SNAPSHOT = "background_activity_snapshot";
    static final String PREF_ALERT_IDS = "background_alert_ids";
    /**
     * Id of the ongoing connection notification, also used as the request code of its tap intent.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 21991;
    private static final String BACKGROUND_CHANNEL_ID = "chatted_background_connection_1_1_37";
    /**
     * Ids of the six alert channels picked by channelFor; support and general alerts each get a
     * quiet, a normal and a prominent channel.
     */
    static final String GENERAL_QUIET_CHANNEL_ID = "chatted_messages_quiet_1_1_37";
    static final String GENERAL_NORMAL_CHANNEL_ID = "chatted_messages_normal_1_1_37";
    static final String GENERAL_PROMINENT_CHANNEL_ID = "chatted_messages_prominent_1_1_37";
    static final String SUPPORT_QUIET_CHANNEL_ID = "chatted_support_quiet_1_1_37";
    static final String SUPPORT_NORMAL_CHANNEL_ID = "chatted_support_normal_1_1_37";
    static final String SUPPORT_PROMINENT_CHANNEL_ID = "chatted_support_prominent_1_1_37";
    /**
     * Poll pacing: 1300 ms after a pass that returned events, 2800 ms after an empty pass, and
     * 4500 ms after no network, no cookie, a failed request or any exception.
     */
    private static final long ACTIVE_POLL_DELAY_MS = 1300L;
    private static final long IDLE_POLL_DELAY_MS = 2800L;
    private static final long ERROR_RETRY_MS = 4500L;
    /**
     * Vibration patterns in Android's off/on millisecond format: {0, 180, 110, 220} starts at
     * once, vibrates 180 ms, pauses 110 ms, then vibrates 220 ms.
     */
    private static final long[] QUIET_VIBRATION = new long[] {0L, 90L};
    private static final long[] NORMAL_VIBRATION = new long[] {0L, 180L, 110L, 220L};
    private static final long[] PROMINENT_VIBRATION = new long[] {0L, 420L, 140L, 420L, 140L, 650L};
    private static final long[] SUPPORT_QUIET_VIBRATION = new long[] {0L, 70L};
    private static final long[] SUPPORT_NORMAL_VIBRATION = new long[] {0L, 120L, 90L, 140L};
    private static final long[] SUPPORT_PROMINENT_VIBRATION = new long[] {0L, 240L, 110L, 280L};

    /**
     * Written on the main thread and read by the worker, hence volatile; clearing running ends
     * relayLoop at its next loop check.
     */
    private volatile boolean running;
    private volatile String activityUrl = "";
    /**
     * Raw Cookie header value sent with each poll; empty means it must first be read from
     * CookieManager.
     */
    private volatile String authCookie = "";
    /**
     * Single-thread executor that runs relayLoop; it is replaced on each start command and shut
     * down on stop or destroy.
     */
    private ExecutorService worker;

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and later, channels must exist before startForeground and notifyUser post to
        // them.
        createChannels(this);
        worker = newWorker();
    }

    private ExecutorService newWorker() {
        // Uses a named daemon thread; with one thread per executor, the polls of a worker run one
        // after another, so the cursor is read and written in order.
        return Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "chatted-native-notification-relay");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop path: turns off the saved flag, interrupts the worker and removes the foreground
        // notification before stopping.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            preferences().edit().putBoolean(PREF_BACKGROUND_ENABLED, false).apply();
            running = false;
            if (worker != null) worker.shutdownNow();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent carries no extras, so both values then come from preferences.
        String supplied = intent == null ? null : intent.getStringExtra(EXTRA_ACTIVITY_URL);
        String suppliedCookie = intent == null ? null : intent.getStringExtra(EXTRA_AUTH_COOKIE);
        SharedPreferences prefs = preferences();
        // The supplied URL wins only if it passes isValidActivityUrl; otherwise the saved one is
        // used, which may itself be empty.
        if (supplied != null && isValidActivityUrl(supplied)) activityUrl = supplied;
        else activityUrl = prefs.getString(PREF_ACTIVITY_URL, "");
        if (suppliedCookie != null && !suppliedCookie.trim().isEmpty()) authCookie = suppliedCookie.trim();
        else authCookie = prefs.getString(PREF_AUTH_COOKIE, "");
        // Saves the resolved values so a later start without extras reuses them; a null cookie is
        // saved as empty.
        prefs.edit().putBoolean(PREF_BACKGROUND_ENABLED, true)
                .putString(PREF_ACTIVITY_URL, activityUrl)
                .putString(PREF_AUTH_COOKIE, authCookie == null ? "" : authCookie)
                .apply();

        // The enabled flag and the values are already saved at this point, so a start that stops
        // here still records them.
        if (NotificationPreferences.allOff(this) || !isValidActivityUrl(activityUrl)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // startForeground comes before the worker starts, so polling runs only once the ongoing
        // notification is shown.
        startForeground(FOREGROUND_NOTIFICATION_ID, buildConnectionNotification());

        // Interrupts any earlier worker and builds a fresh executor, so a repeated start command
        // replaces the old loop with one that reads the new URL and cookie.
        running = false;
        if (worker != null) worker.shutdownNow();
        worker = newWorker();
        running = true;
        worker.execute(this::relayLoop);
        // If the process is killed, the system restarts the service with the last intent, which
        // brings its URL and cookie extras back.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        // Clearing running before shutdownNow lets an interrupted loop exit at its next check
        // instead of starting another poll.
        running = false;
        if (worker != null) worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    private SharedPreferences preferences() {
        return getSharedPreferences(ServerConfig.PREFS, MODE_PRIVATE);
    }

    /**
     * Accepts only https URLs that have a host and whose path begins with /chatted/api/activity;
     * the check is a prefix match, so a longer path with that start also passes.
     */
    private boolean isValidActivityUrl(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && uri.getPath() != null
                && uri.getPath().startsWith("/chatted/api/activity");
    }

    /**
     * Builds the events URL from the scheme and authority of activityUrl plus a fixed path; a
     * negative cursor is sent as after=0. For cursor 0 with initialize true, the query is
     * after=0&initialize=1.
     */
    private String nativeEventsUrl(long cursor, boolean initialize) {
        Uri base = Uri.parse(activityUrl);
        Uri.Builder builder = new Uri.Builder()
                .scheme(base.getScheme())
                .encodedAuthority(base.getEncodedAuthority())
                .path("/chatted/api/android/notifications")
                .appendQueryParameter("after", String.valueOf(Math.max(0L, cursor)));
        if (initialize) builder.appendQueryParameter("initialize", "1");
        return builder.build().toString();
    }

    /**
     * One poll per pass; every pass that continues the loop ends in a sleep, so polls never follow
     * each other without a pause.
     */
    private void relayLoop() {
        while (running && !Thread.currentThread().isInterrupted()) {
            // Default pause, replaced by the active or error delay once the pass knows its
            // outcome.
            long delay = IDLE_POLL_DELAY_MS;
            try {
                // With no usable network the pass waits the error delay and goes straight to the
                // next check; continue skips the closing sleep.
                if (!hasNetwork()) {
                    sleep(ERROR_RETRY_MS);
                    continue;
                }
                String cookie = usableCookie();
                if (cookie.isEmpty()) {
                    sleep(ERROR_RETRY_MS);
                    continue;
                }

                SharedPreferences prefs = preferences();
                long cursor = prefs.getLong(PREF_NATIVE_CURSOR, 0L);
                // A cursor of zero or less adds initialize=1 to the request.
                boolean initialize = cursor <= 0L;
                JSONObject payload = requestJson(nativeEventsUrl(cursor, initialize), cookie);
                // A null result means a status outside 2xx other than 401 or 403; a missing or
                // false ok flag is handled the same way.
                if (payload == null || !payload.optBoolean("ok", false)) {
                    sleep(ERROR_RETRY_MS);
                    continue;
                }

                // The cursor only moves forward. Example: a saved 40, a payload cursor of 42 and
                // event ids 43 and 45 give 45; a payload cursor of 30 leaves 40.
                long nextCursor = Math.max(cursor, payload.optLong("cursor", cursor));
                JSONArray events = payload.optJSONArray("events");
                boolean appForeground = prefs.getBoolean(PREF_APP_FOREGROUND, false);
                if (events != null) {
                    for (int index = 0; index < events.length(); index++) {
                        JSONObject event = events.optJSONObject(index);
                        if (event == null) continue;
                        // An event without an id leaves nextCursor unchanged.
                        nextCursor = Math.max(nextCursor, event.optLong("id", nextCursor));
                        // While the app is marked foreground, events still advance the cursor but
                        // post no alert, so they are not shown later either.
                        if (appForeground) continue;
                        String kind = event.optString("kind", "message");
                        // An explicit support flag wins; without one, any kind containing support,
                        // such as support_reply, marks the event as support.
                        boolean support = event.optBoolean("support", kind.toLowerCase().contains("support"));
                        // Relative event URLs are resolved against activityUrl; the tag is native-
                        // plus the event id, or the current time when the id is missing, so each
                        // event id maps to one notification slot.
                        notifyUser(
                                absoluteUrl(event.optString("url", "/chatted/")),
                                "native-" + event.optLong("id", System.currentTimeMillis()),
                                support
                        );
                    }
                }
                // The cursor is saved after the whole batch, so an exception partway through
                // leaves it unsaved and the batch is fetched again on the next pass.
                prefs.edit().putLong(PREF_NATIVE_CURSOR, nextCursor).apply();
                // A non-empty batch shortens the next wait to 1300 ms; an empty or missing array
                // keeps 2800 ms.
                delay = events != null && events.length() > 0 ? ACTIVE_POLL_DELAY_MS : IDLE_POLL_DELAY_MS;
            } catch (UnauthorizedException unauthorized) {
                String refreshed;
                try {
                    // On 401 or 403 the cookie store is read again; only a non-blank value that
                    // differs from the current cookie counts as a refresh.
                    refreshed = readCookie(activityUrl);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (refreshed != null && !refreshed.trim().isEmpty() && !refreshed.equals(authCookie)) {
                    authCookie = refreshed.trim();
                    preferences().edit().putString(PREF_AUTH_COOKIE, authCookie).apply();
                    // Retries soon with the new cookie.
                    delay = ACTIVE_POLL_DELAY_MS;
                } else {
                    // With no fresh cookie, background alerts are switched off in preferences and
                    // the service stops itself, so a new start command is needed to resume.
                    preferences().edit().putBoolean(PREF_BACKGROUND_ENABLED, false).apply();
                    running = false;
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                    return;
                }
            } catch (InterruptedException interrupted) {
                // An interrupt while waiting for the cookie ends the loop at once.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception error) {
                // Parse errors, I/O failures and other exceptions keep the loop alive and retry
                // after 4500 ms.
                delay = ERROR_RETRY_MS;
            }
            sleep(delay);
        }
    }

    /**
     * Restores the interrupt flag instead of throwing, so the while condition sees it and the loop
     * ends.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True only if the active network reports internet capability; no network or no capabilities
     * reads as offline.
     */
    private boolean hasNetwork() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network network = manager.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Uses the held cookie first; otherwise reads the WebView cookie for activityUrl and saves a
     * non-blank result. Returns empty when none is found, which makes relayLoop wait and try
     * again.
     */
    private String usableCookie() throws InterruptedException {
        if (authCookie != null && !authCookie.trim().isEmpty()) return authCookie.trim();
        String value = readCookie(activityUrl);
        if (value != null && !value.trim().isEmpty()) {
            authCookie = value.trim();
            preferences().edit().putString(PREF_AUTH_COOKIE, authCookie).apply();
            return authCookie;
        }
        return "";
    }

    /**
     * CookieManager is queried on the main looper while this worker thread waits on the latch for
     * up to 4 seconds; on timeout the reference is still empty and null is returned.
     */
    private String readCookie(String url) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> cookie = new AtomicReference<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                cookie.set(CookieManager.getInstance().getCookie(url));
            } finally {
                latch.countDown();
            }
        });
        latch.await(4, TimeUnit.SECONDS);
        return cookie.get();
    }

    private JSONObject requestJson(String target, String cookie) throws Exception {
        PowerManager.WakeLock wakeLock = null;
        try {
            // A partial wake lock with a 15 second timeout keeps the CPU awake for the request;
            // finally releases it if it is still held.
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CHATTED:notification-relay");
            wakeLock.acquire(15_000L);
            HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(9_000);
            connection.setReadTimeout(9_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Cache-Control", "no-cache");
            // The stored cookie string is sent as the Cookie header exactly as stored.
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", "C!HATTED!-Android-Native-Relay/" + BuildConfig.VERSION_NAME);
            int status = connection.getResponseCode();
            // 401 and 403 are reported separately so that relayLoop can try a fresh cookie. Any
            // other non-2xx status returns null and leads to the error retry delay. Either way the
            // connection is closed first, so the unread error answer holds no socket.
            if (status < 200 || status >= 300) {
                connection.disconnect();
                if (status == 401 || status == 403) throw new UnauthorizedException();
                return null;
            }
            String response = readFully(connection.getInputStream());
            // Malformed JSON throws here, and relayLoop handles that as a general error.
            return new JSONObject(response);
        } finally {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        }
    }

    /**
     * Reads the whole stream as UTF-8 and joins the lines without line breaks; the reader closes
     * the stream when done.
     */
    static String readFully(InputStream stream) throws Exception {
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) out.append(line);
        }
        return out.toString();
    }

    /**
     * Absolute targets are returned unchanged. Relative ones take the scheme and authority of
     * activityUrl, and a blank target or one without a leading slash becomes /chatted/. Example:
     * /chatted/room?id=3#m keeps its path, query and fragment, while room becomes /chatted/.
     */
    private String absoluteUrl(String target) {
        Uri parsed = Uri.parse(target == null ? "" : target);
        if (parsed.isAbsolute()) return parsed.toString();
        Uri base = Uri.parse(activityUrl);
        String normalized = target == null || target.trim().isEmpty() ? "/chatted/" : target.trim();
        Uri rel = Uri.parse(normalized.startsWith("/") ? normalized : "/chatted/");
        return new Uri.Builder()
                .scheme(base.getScheme())
                .encodedAuthority(base.getEncodedAuthority())
                .encodedPath(rel.getEncodedPath())
                .encodedQuery(rel.getEncodedQuery())
                .encodedFragment(rel.getEncodedFragment())
                .build()
                .toString();
    }

    private void notifyUser(String targetUrl, String tag, boolean support) {
        // Support and chat events read separate intensity settings; OFF drops the alert before
        // anything is built.
        String intensity = support ? NotificationPreferences.support(this) : NotificationPreferences.chat(this);
        if (NotificationPreferences.OFF.equals(intensity)) return;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(MainActivity.ACTION_OPEN_NOTIFICATION);
        // SINGLE_TOP with CLEAR_TOP brings a running MainActivity to the top and hands it the
        // target URL instead of stacking a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MainActivity.EXTRA_TARGET_URL, targetUrl);
        // The request code comes from the tag's hash, so different events get separate pending
        // intents; FLAG_UPDATE_CURRENT refreshes the extra when a code repeats.
        PendingIntent pending = PendingIntent.getActivity(
                this,
                Math.abs(tag.hashCode()),
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // PROMINENT maps to max priority, NORMAL to default, and any other value, QUIET included,
        // to low; devices before API 26 use this in place of channel importance.
        int priority = NotificationPreferences.PROMINENT.equals(intensity)
                ? NotificationCompat.PRIORITY_MAX
                : NotificationPreferences.NORMAL.equals(intensity)
                ? NotificationCompat.PRIORITY_DEFAULT
                : NotificationCompat.PRIORITY_LOW;
        // The text is fixed, so no event content appears in the notification.
        String safeBody = "New C!HATTED! activity. Open the app to view it.";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelFor(intensity, support))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("C!HATTED!")
                .setContentText(safeBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
                .setPriority(priority)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setColor(0xFF00FFFF)
                .setAutoCancel(true)
                .setContentIntent(pending);
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The tag and the id together identify the notification, and the id stays between
            // 22000 and 24999. Example: a hash of -7 gives -7 % 3000 = -7, abs 7, id 22007.
            // Posting the same event tag again replaces its earlier notification.
            manager.notify(tag, 22_000 + Math.abs(tag.hashCode() % 3_000), builder.build());
        } catch (SecurityException ignored) {
            // Posting is not permitted; the alert is dropped and the relay keeps running.
        }
    }

    /**
     * QUIET and NORMAL pick their own channels; every other value, whether PROMINENT or
     * unrecognized, falls through to the prominent channel of the chosen group.
     */
    static String channelFor(String intensity, boolean support) {
        boolean quiet = NotificationPreferences.QUIET.equals(intensity);
        if (support) {
            if (quiet) return SUPPORT_QUIET_CHANNEL_ID;
            if (NotificationPreferences.NORMAL.equals(intensity)) return SUPPORT_NORMAL_CHANNEL_ID;
            return SUPPORT_PROMINENT_CHANNEL_ID;
        }
        if (quiet) return GENERAL_QUIET_CHANNEL_ID;
        if (NotificationPreferences.NORMAL.equals(intensity)) return GENERAL_NORMAL_CHANNEL_ID;
        return GENERAL_PROMINENT_CHANNEL_ID;
    }

    private Notification buildConnectionNotification() {
        // Tapping the ongoing notification opens MainActivity with no target URL.
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(
                this,
                FOREGROUND_NOTIFICATION_ID,
                open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        // Ongoing and alert-once, so the user cannot swipe the notification away and posting it
        // again makes no new sound.
        return new NotificationCompat.Builder(this, BACKGROUND_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("C!HATTED! background alerts are connected")
                .setContentText("New activity is checked continuously while the app screen is closed.")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pending)
                .build();
    }

    static void createChannels(Context context) {
        // Channels exist only from API 26; older versions rely on the priority set in the builder.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        // Low-importance, silent, badge-free channel for the ongoing connection notification.
        NotificationChannel background = new NotificationChannel(
                BACKGROUND_CHANNEL_ID,
                "C!HATTED! background connection",
                NotificationManager.IMPORTANCE_LOW
        );
        background.setDescription("Keeps the native notification relay connected while the app screen is closed.");
        background.setSound(null, null);
        background.setShowBadge(false);
        manager.createNotificationChannel(background);

        // Sounds come from raw resources in this package; the support channels use their own
        // sound.
        Uri alertSound = Uri.parse(
                "android.resource://" + context.getPackageName() + "/raw/chatted_alert"
        );
        Uri supportSound = Uri.parse(
                "android.resource://" + context.getPackageName() + "/raw/chatted_support_alert"
        );
        // Shared audio attributes, applied only to channels that have a sound.
        AudioAttributes audio = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Android keeps the sound, vibration and importance of a channel that already exists under
        // the same id, so changes to these arguments only take effect under a new channel id.
        createChannel(manager, GENERAL_QUIET_CHANNEL_ID, "C!HATTED! messages — quiet",
                "Quiet message alerts without sound.",
                NotificationManager.IMPORTANCE_LOW, null, audio, QUIET_VIBRATION);
        createChannel(manager, GENERAL_NORMAL_CHANNEL_ID, "C!HATTED! messages — normal",
                "Standard message alerts.",
                NotificationManager.IMPORTANCE_DEFAULT, alertSound, audio, NORMAL_VIBRATION);
        createChannel(manager, GENERAL_PROMINENT_CHANNEL_ID, "C!HATTED! messages — prominent",
                "Loud and strongly vibrating message alerts.",
                NotificationManager.IMPORTANCE_HIGH, alertSound, audio, PROMINENT_VIBRATION);
        createChannel(manager, SUPPORT_QUIET_CHANNEL_ID, "C!HATTED! support — quiet",
                "Low-intensity support alerts without sound.",
                NotificationManager.IMPORTANCE_LOW, null, audio, SUPPORT_QUIET_VIBRATION);
        createChannel(manager, SUPPORT_NORMAL_CHANNEL_ID, "C!HATTED! support — normal",
                "Short support alerts.",
                NotificationManager.IMPORTANCE_DEFAULT, supportSound, audio, SUPPORT_NORMAL_VIBRATION);
        createChannel(manager, SUPPORT_PROMINENT_CHANNEL_ID, "C!HATTED! support — prominent",
                "Visible support alerts.",
                NotificationManager.IMPORTANCE_HIGH, supportSound, audio, SUPPORT_PROMINENT_VIBRATION);
    }

    /**
     * Creates or updates one alert channel; a null sound also drops the audio attributes, which
     * leaves the channel silent, and vibration is enabled only for a non-empty pattern.
     */
    private static void createChannel(
            NotificationManager manager,
            String id,
            String name,
            String description,
            int importance,
            Uri sound,
            AudioAttributes audio,
            long[] vibration
    ) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setDescription(description);
        channel.setSound(sound, sound == null ? null : audio);
        channel.enableVibration(vibration != null && vibration.length > 0);
        if (vibration != null) channel.setVibrationPattern(vibration);
        // The light color matches the setColor value in notifyUser, and lock screen content stays
        // private.
        channel.enableLights(true);
        channel.setLightColor(0xFF00FFFF);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    /**
     * Thrown by requestJson on 401 or 403, so relayLoop takes the cookie refresh path instead of
     * the general error path.
     */
    private static final class UnauthorizedException extends Exception {}
}
