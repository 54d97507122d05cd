package app.chatted.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, not a test: saves the server URL given as -Dserver.url, as the settings
 * screen would, launches the app as Android does and prints the URL its WebView loaded.
 * mvn -B test -Dtest=LaunchExample -Dserver.url=chat.test.local/team
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {

    @Test
    public void launch() {
        ServerConfig.saveServerUrl(RuntimeEnvironment.getApplication(), System.getProperty("server.url"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Loaded " + shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
