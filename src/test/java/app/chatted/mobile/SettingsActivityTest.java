/*
 * Drives the settings screen through Robolectric: it loads the stored server URL into the input,
 * saves only a normalized URL, and marks a rejected one inline. Reset clears the stored key. Each
 * test reads the same preferences file that ServerConfig uses to check what was written.
 */
package app.chatted.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets this handle from that
     * test's application.
     */
    private final SharedPreferences preferences =
        RuntimeEnvironment.getApplication().getSharedPreferences(ServerConfig.PREFS, Context.MODE_PRIVATE);

    @Test
    public void showsTheStoredUrlAndSavesANormalizedOne() {
        // The value is stored before the activity is built, so its creation reads it into the
        // field.
        preferences.edit().putString(ServerConfig.KEY_SERVER_URL, "https://old.test/chatted/").commit();
        // setup() runs the activity through create, start and resume, so its views exist and are
        // filled.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.server_url_input);
        assertEquals("https://old.test/chatted/", input.getText().toString());

        input.setText("chat.test.local/team");
        activity.findViewById(R.id.save_button).performClick();

        assertEquals("https://chat.test.local/team/", preferences.getString(ServerConfig.KEY_SERVER_URL, null));
        // On success the screen reports RESULT_OK to its caller and closes.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusesABadUrlInlineAndResetRestoresTheDefault() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.server_url_input);
        // With nothing stored, the field shows the default scope URL.
        assertEquals("https://chat.example/chatted/", input.getText().toString());

        // A plain http address and an input of only spaces must both be refused.
        for (String bad : new String[] {"http://chat.test.local", "  "}) {
            // The error is cleared first, so the check below proves that this pass set it again.
            input.setError(null);
            input.setText(bad);
            activity.findViewById(R.id.save_button).performClick();
            assertEquals(activity.getString(R.string.invalid_server_url), String.valueOf(input.getError()));
            // A refused save writes nothing, and the screen stays open.
            assertNull(preferences.getString(ServerConfig.KEY_SERVER_URL, null));
            assertFalse(activity.isFinishing());
        }

        // A value is stored behind the open screen so the reset has something to remove.
        preferences.edit().putString(ServerConfig.KEY_SERVER_URL, "https://old.test/chatted/").commit();
        activity.findViewById(R.id.reset_button).performClick();
        assertEquals("https://chat.example/chatted/", input.getText().toString());
        // Reset removes the key rather than writing the default into it.
        assertFalse(preferences.contains(ServerConfig.KEY_SERVER_URL));
    }
}
