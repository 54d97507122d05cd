package app.chatted.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences(ServerConfig.PREFS, Context.MODE_PRIVATE);
    private final NotificationManager notifications =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ChatServerProcess server;
    private ServiceController<BackgroundNotificationService> relay;

    @Before
    public void startServer() throws Exception {
        server = new ChatServerProcess();
        ServerConfig.saveServerUrl(app, server.origin + "/chatted/");
        CookieManager.getInstance().setCookie(server.origin + "/chatted/", ChatServerProcess.SESSION);
        // The host's network reaches the internet.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Activity from before the app connects, which the relay's first poll skips.
        server.post("message", "/chatted/room/0");
    }

    @After
    public void stop() {
        if (relay != null) {
            relay.destroy();
        }
        server.close();
    }

    /** The page starts the relay; Android starts the service with the intent the app sent. */
    private void startRelay(MainActivity activity) throws Exception {
        new NativeBridge(activity).startBackgroundNotifications(server.origin + "/chatted/api/activity");
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedService();
        relay = Robolectric.buildService(BackgroundNotificationService.class, start).create().startCommand(0, 1);
    }

    private void awaitCursor(long cursor) throws InterruptedException {
        ChatServerProcess.await(() -> preferences.getLong(BackgroundNotificationService.PREF_NATIVE_CURSOR, 0) == cursor);
    }

    /** Posted alerts by the URL they open, the relay's own connection notice left out. */
    private Map<String, Notification> alerts() {
        Map<String, Notification> byTarget = new HashMap<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            if (notification.contentIntent != null && !notification.getChannelId().contains("background")) {
                byTarget.put(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("target_url"), notification);
            }
        }
        return byTarget;
    }

    @Test
    public void theRelayAlertsEachNewEventOnItsChannelAndStopsWhenAllIsOff() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        startRelay(main.get());
        awaitCursor(1);
        main.pause().stop();

        server.post("message", "/chatted/room/1");
        server.post("support_reply", "/chatted/room/2");
        ChatServerProcess.await(() -> alerts().size() == 2);
        Map<String, Notification> alerts = alerts();
        assertEquals(BackgroundNotificationService.GENERAL_PROMINENT_CHANNEL_ID,
            alerts.get(server.origin + "/chatted/room/1").getChannelId());
        assertEquals(BackgroundNotificationService.SUPPORT_QUIET_CHANNEL_ID,
            alerts.get(server.origin + "/chatted/room/2").getChannelId());
        Intent open = shadowOf(alerts.get(server.origin + "/chatted/room/1").contentIntent).getSavedIntent();
        assertEquals(MainActivity.ACTION_OPEN_NOTIFICATION, open.getAction());

        new NativeBridge(main.get()).saveNotificationPreferences("off", "off");
        assertEquals(BackgroundNotificationService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void inFrontTheCursorMovesWithoutAlerts() throws Exception {
        startRelay(Robolectric.buildActivity(MainActivity.class).setup().get());
        awaitCursor(1);

        server.post("message", "/chatted/room/1");
        awaitCursor(2);
        assertTrue(alerts().isEmpty());
    }

    @Test
    public void aRejectedCookieStopsTheRelay() throws Exception {
        CookieManager.getInstance().setCookie(server.origin + "/chatted/", "session=expired");
        startRelay(Robolectric.buildActivity(MainActivity.class).setup().get());

        ChatServerProcess.await(() -> shadowOf(relay.get()).isStoppedBySelf());
        assertFalse(preferences.getBoolean(BackgroundNotificationService.PREF_BACKGROUND_ENABLED, true));
    }

    @Test
    public void theDialogSavesTheChatChoiceAndOffersSupportOnlyToAVerifiedAdmin() {
        NativeBridge bridge = new NativeBridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        bridge.openSettings();
        ShadowLooper.idleMainLooper();
        assertEquals(1, spinners(ShadowDialog.getLatestDialog().getWindow().getDecorView()).size());

        bridge.setGodAdmin(true);
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<Spinner> choices = spinners(dialog.getWindow().getDecorView());
        assertEquals(2, choices.size());
        choices.get(0).setSelection(2);
        choices.get(1).setSelection(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(NotificationPreferences.NORMAL, bridge.getChatNotificationIntensity());
        assertEquals(NotificationPreferences.OFF, bridge.getSupportNotificationIntensity());
    }

    private static List<Spinner> spinners(View view) {
        List<Spinner> found = new ArrayList<>();
        if (view instanceof Spinner) {
            found.add((Spinner) view);
        } else if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                found.addAll(spinners(((ViewGroup) view).getChildAt(index)));
            }
        }
        return found;
    }

    @Test
    public void aPageNotificationTakesTheChannelOfItsKindAndNoneWhenOff() {
        NativeBridge bridge = new NativeBridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        bridge.notifyWithKind("t", "m", "/chatted/x", "support");
        Notification posted = alerts().get(server.origin + "/chatted/x");
        assertEquals(BackgroundNotificationService.SUPPORT_QUIET_CHANNEL_ID, posted.getChannelId());

        bridge.saveNotificationPreferences(NotificationPreferences.PROMINENT, NotificationPreferences.OFF);
        bridge.notifyWithKind("t", "m", "/chatted/y", "support");
        assertEquals(1, alerts().size());
    }
}
