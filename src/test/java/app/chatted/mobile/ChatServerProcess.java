package app.chatted.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** The server stand-in, stubs/ChatServer.java, run in its own JVM for one test. */
final class ChatServerProcess implements AutoCloseable {
    static final String SESSION = "session=test-session";
    static final long USER_ID = 7;
    static final String PIN = "2468";

    /** https://localhost:port */
    final String origin;
    private final Process process;

    ChatServerProcess() throws IOException {
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java", "0",
            "target/stub-keystore.p12", "changeit", SESSION, String.valueOf(USER_ID), PIN)
            .redirectErrorStream(true)
            .start();
        String started = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        origin = started.substring(started.indexOf("https://"), started.indexOf("/chatted/"));
    }

    /** New chat activity, as the server records it. */
    void post(String kind, String url) throws IOException {
        HttpURLConnection connection =
            (HttpURLConnection) new URL(origin + "/chatted/api/android/notifications").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("kind=" + kind + "&url=" + url).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }

    /** Runs the main looper, as Android would, until the condition holds or 20 s have passed. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 400 && !condition.getAsBoolean(); tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Override
    public void close() {
        process.destroy();
    }
}
