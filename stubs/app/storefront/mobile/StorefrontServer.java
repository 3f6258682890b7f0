/*
 * Stand-in for the storefront server, which cannot be had here: it speaks the wire of StorefrontApi
 * (POST {home}api) for every http://localhost:PORT/ home it is given, with real sessions and enrolled
 * devices in memory, and lists every given home in its directory.
 */
package app.storefront.mobile;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StorefrontServer implements AutoCloseable {

    private final List<String> listed = new ArrayList<>();
    private final Map<Integer, HttpServer> servers = new HashMap<>();
    private final Map<Integer, Integer> statuses = new HashMap<>();
    // Each live session's id, with the devices enrolled in it.
    private final Map<String, Set<String>> sessions = new HashMap<>();

    public StorefrontServer(String... homes) throws IOException {
        for (String home : homes) {
            listed.add(home);
            URI address = URI.create(home);
            if (!"localhost".equals(address.getHost())) continue;
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", address.getPort()), 0);
            server.createContext(address.getPath() + "api", exchange -> answer(address.getPort(), exchange));
            server.start();
            servers.put(address.getPort(), server);
        }
    }

    /** Makes the home on port answer every call with code, authenticated; 200 restores it. */
    public synchronized void status(int port, int code) {
        if (code == 200) statuses.remove(port); else statuses.put(port, code);
    }

    /** Drops the home on port from the directory, so it can no longer be bootstrapped. */
    public synchronized void delist(int port) { listed.removeIf(home -> URI.create(home).getPort() == port); }

    public void stop(int port) { servers.remove(port).stop(0); }

    @Override public void close() {
        for (HttpServer server : servers.values()) server.stop(0);
        servers.clear();
    }

    private void answer(int port, HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json", body = "{}";
        synchronized (this) {
            if (statuses.containsKey(port)) {
                status = statuses.get(port);
                if (status >= 500) {
                    type = "text/html";
                    body = "<html><body><h1>The storefront had an error (" + status + ")</h1></body></html>";
                }
            } else try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject result = new JSONObject();
                String action = request.optString("action"), device = request.optString("device", null);
                String cookie = exchange.getRequestHeaders().getFirst("Cookie"), id = null;
                if (cookie != null) for (String pair : cookie.split(";\\s*")) if (pair.startsWith("session=")) id = pair.substring(8);
                Set<String> enrolled = sessions.get(id);
                if ("bootstrap".equals(action)) {
                    if (!listed.contains(request.optString("home"))) status = 410;
                    else {
                        String session = UUID.randomUUID().toString();
                        sessions.put(session, new HashSet<>());
                        exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                        result.put("action", "bootstrap");
                    }
                } else if ("directory".equals(action)) {
                    result.put("homes", new JSONArray(listed));
                } else if (!Set.of("prepareEnrollment", "ready", "renew", "logout", "push").contains(action)) {
                    status = 400;
                } else if (enrolled == null) {
                    status = 401;
                } else if ("prepareEnrollment".equals(action)) {
                    enrolled.add(device);
                    result.put("action", "enrolled").put("device", device);
                } else if ("logout".equals(action)) {
                    sessions.remove(id);
                    result.put("action", "loggedOut");
                } else if ("push".equals(action)) {
                    result.put("action", "push").put("enabled", request.getBoolean("enabled"));
                } else {
                    result.put("action", "session").put("device", enrolled.contains(device) ? device : null);
                }
                body = result.toString();
            } catch (JSONException malformed) {
                status = 400;
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Storefront-Site", "ddbd55d4-c0a6-4a80-aa95-593b723b6f84");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
