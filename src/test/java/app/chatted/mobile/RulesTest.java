/*
 * Checks how a typed server address is turned into a stored HTTPS scope URL, and how a scope URL
 * decides which links stay inside the app. The scope comparison is by scheme, host and port, then
 * by whole path segments.
 */
package app.chatted.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the settings screen and the link routing rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void serverUrlsBecomeHttpsWithAScopePath() {
        // The query and fragment are dropped, and a trailing slash is added so the path ends as a
        // scope.
        assertEquals("https://chat.test/chatted/", ServerConfig.normalize("https://chat.test/chatted?x=1#top"));
        // An address with no scheme gets https.
        assertEquals("https://chat.test/chatted/", ServerConfig.normalize("chat.test/"));
        // Surrounding spaces are trimmed, while an explicit port and a nested path are kept.
        assertEquals("https://chat.test:8443/a/b/", ServerConfig.normalize(" https://chat.test:8443/a/b "));
        // Any scheme other than http or https is refused with null.
        assertNull(ServerConfig.normalize("ftp://chat.test/"));

        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the read below sees the value.
        context.getSharedPreferences(ServerConfig.PREFS, Context.MODE_PRIVATE).edit()
            .putString(ServerConfig.KEY_SERVER_URL, "http://chat.test/").commit();
        // A stored http address is not used; the default comes back instead.
        assertEquals("https://chat.example/chatted/", ServerConfig.getServerUrl(context));
    }

    @Test
    public void theScopeMatchesWholePathSegmentsOnTheSameOrigin() {
        UrlPolicy policy = new UrlPolicy("https://chat.test/chatted/");
        // The scope path without its trailing slash still counts as inside.
        assertTrue(policy.isInternal(Uri.parse("https://chat.test/chatted")));
        // The host is compared without case, and the default port 443 written out matches the
        // implied one.
        assertTrue(policy.isInternal(Uri.parse("https://CHAT.test:443/chatted/room")));
        // Only whole segments match, so a longer name that shares the prefix is outside.
        assertFalse(policy.isInternal(Uri.parse("https://chat.test/chattedx")));
        // The same origin outside the scope path is sent to another app.
        assertTrue(policy.shouldOpenExternally(Uri.parse("https://chat.test/other/")));
        // Pseudo-URLs such as about and data are never handed out, even though they are not
        // internal.
        assertFalse(policy.shouldOpenExternally(Uri.parse("about:blank")));
        assertFalse(policy.shouldOpenExternally(Uri.parse("data:text/plain,x")));
    }
}
