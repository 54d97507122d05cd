package app.chatted.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SERVER = "https://localhost:8443/chatted/";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void saveServer() {
        ServerConfig.saveServerUrl(context, SERVER);
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void launchLoadsTheDefaultServerWithTheBridge() {
        ServerConfig.reset(context);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);

        assertEquals("https://chat.example/chatted/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("NativeBridge") instanceof NativeBridge);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void linksStayInsideTheScopeOrLeaveForAnotherApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertEquals(SERVER, loadedUrl(activity));

        assertFalse(client.shouldOverrideUrlLoading(webView, SERVER + "room/1"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://other.test/x"));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://other.test/x", external.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "javascript:alert(1)"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://localhost:9443/chatted/"));
        assertEquals("https://localhost:9443/chatted/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theOfflinePanelLeadsToSettingsWhoseSaveReloadsTheNewServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        shadowOf(webView).getWebViewClient()
            .onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", SERVER);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offline_panel).getVisibility());

        activity.findViewById(R.id.change_server_button).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());

        ServerConfig.saveServerUrl(context, "https://chat.test.local/team/");
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals("https://chat.test.local/team/", loadedUrl(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.offline_panel).getVisibility());
    }

    @Test
    public void aNotificationOpensItsUrlOnlyInsideTheScope() {
        Intent inside = new Intent(context, MainActivity.class)
            .setAction(MainActivity.ACTION_OPEN_NOTIFICATION)
            .putExtra(MainActivity.EXTRA_TARGET_URL, SERVER + "room/4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, inside).setup().get();
        assertEquals(SERVER + "room/4", loadedUrl(activity));

        Intent outside = new Intent(inside).putExtra(MainActivity.EXTRA_TARGET_URL, "https://other.test/room/4");
        MainActivity again = Robolectric.buildActivity(MainActivity.class, inside).setup().newIntent(outside).get();
        assertEquals(SERVER, loadedUrl(again));
    }

    @Test
    public void bridgeCopiesSharesAndIgnoresANullLink() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeBridge bridge = new NativeBridge(activity);

        bridge.copy("hello");
        ShadowLooper.idleMainLooper();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        bridge.share("Room", "Look", "https://localhost:8443/chatted/room/1");
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Look https://localhost:8443/chatted/room/1", send.getStringExtra(Intent.EXTRA_TEXT));

        bridge.openExternal(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
