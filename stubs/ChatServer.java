/*
 * Stand-in for the chat server, which can't be had here. It serves over HTTPS on this machine the
 * endpoints that the app's native code calls, and nothing of the web app:
 *   GET  /chatted/api/android/notifications?after=N[&initialize=1]  the relay's poll; 401 without
 *        the session cookie, else {"ok":true,"cursor":C,"events":[...]} (with initialize: no events)
 *   POST /chatted/api/android/notifications  kind=...&url=...  new chat activity, as the server
 *        would record it; the answer gives the new event's id
 *   POST /chatted/api/app-pin/verify  user_id=...&pin=...  {"ok":true} for the PIN and user id the
 *        stand-in was started with, else {"ok":false}
 * Run: java stubs/ChatServer.java <port, 0 for any> <keystore.p12> <password> <session cookie,
 * name=value> <user id> <pin>. It prints the port it listens on.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ChatServer {
    /** Each event as JSON; an event's id is its place in the list, counted from 1. */
    private static final List<String> EVENTS = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        String session = args[3];
        String userId = args[4];
        String pin = args[5];
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/chatted/api/android/notifications", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String kind = form.getOrDefault("kind", "message");
                synchronized (EVENTS) {
                    EVENTS.add("{\"id\":" + (EVENTS.size() + 1) + ",\"kind\":" + quote(kind)
                        + ",\"support\":" + kind.contains("support")
                        + ",\"url\":" + quote(form.getOrDefault("url", "/chatted/")) + "}");
                    answer(exchange, 200, "{\"ok\":true,\"id\":" + EVENTS.size() + "}");
                }
                return;
            }
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies == null || !Arrays.asList(cookies.split(";\\s*")).contains(session)) {
                answer(exchange, 401, "{\"ok\":false}");
                return;
            }
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            long after = Long.parseLong(query.getOrDefault("after", "0"));
            synchronized (EVENTS) {
                List<String> newer = query.containsKey("initialize")
                    ? List.of()
                    : EVENTS.subList((int) Math.min(Math.max(after, 0), EVENTS.size()), EVENTS.size());
                answer(exchange, 200, "{\"ok\":true,\"cursor\":" + EVENTS.size()
                    + ",\"events\":[" + String.join(",", newer) + "]}");
            }
        });
        server.createContext("/chatted/api/app-pin/verify", exchange -> {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            boolean ok = "POST".equals(exchange.getRequestMethod())
                && userId.equals(form.get("user_id")) && pin.equals(form.get("pin"));
            answer(exchange, 200, "{\"ok\":" + ok + "}");
        });
        server.start();
        System.out.println("Listening on https://localhost:" + server.getAddress().getPort() + "/chatted/");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
