package app.chatted.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppPinTest {

    private static boolean running(DecoyExperienceView backdrop) throws Exception {
        Field running = DecoyExperienceView.class.getDeclaredField("running");
        running.setAccessible(true);
        return running.getBoolean(backdrop);
    }

    @Test
    public void theLockShowsOnReturnAndOpensOnlyForTheRightPin() throws Exception {
        try (ChatServerProcess server = new ChatServerProcess()) {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = main.get();
            NativeBridge bridge = new NativeBridge(activity);
            View overlay = activity.findViewById(R.id.app_pin_overlay);
            DecoyExperienceView backdrop = activity.findViewById(R.id.app_pin_decoy_visual);
            EditText input = activity.findViewById(R.id.app_pin_input);
            TextView status = activity.findViewById(R.id.app_pin_status);
            View unlock = activity.findViewById(R.id.app_pin_unlock_button);

            bridge.setAppPinState(true, ChatServerProcess.USER_ID, server.origin + "/chatted/api/app-pin/verify");
            assertEquals(View.GONE, overlay.getVisibility());
            main.pause().stop().restart().resume();
            assertEquals(View.VISIBLE, overlay.getVisibility());
            assertTrue(running(backdrop));

            unlock.performClick();
            assertEquals("Enter your PIN.", status.getText().toString());

            input.setText("1111");
            unlock.performClick();
            ChatServerProcess.await(() -> status.getText().toString().equals("That PIN is not right."));
            assertEquals("", input.getText().toString());
            assertEquals(View.VISIBLE, overlay.getVisibility());

            input.setText(ChatServerProcess.PIN);
            unlock.performClick();
            ChatServerProcess.await(() -> overlay.getVisibility() == View.GONE);
            assertFalse(running(backdrop));

            main.pause().stop().restart().resume();
            assertEquals(View.VISIBLE, overlay.getVisibility());
            bridge.setAppPinState(false, 0, null);
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, overlay.getVisibility());
        }
    }
}
