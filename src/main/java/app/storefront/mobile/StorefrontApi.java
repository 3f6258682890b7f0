package app.storefront.mobile;

import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** The storefront's wire: one JSON call to {home}api, sharing the WebView's cookies. */
final class StorefrontApi {

    static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /** The origin as WebView reports it for a frame: scheme, host and any explicit port. */
    static String origin(URI address) {
        return address.getScheme() + "://" + address.getHost() + (address.getPort() == -1 ? "" : ":" + address.getPort());
    }

    /** Whether url lies under the home: the same origin, and a path below the home's path. */
    static boolean permits(URI home, String url) {
        if (url == null) return false;
        try {
            URI address = new URI(url);
            return address.getHost() != null && origin(home).equals(origin(address))
                    && address.getRawPath() != null && address.getRawPath().startsWith(home.getRawPath());
        } catch (URISyntaxException malformed) { return false; }
    }

    static JSONObject bootstrap(URI home) throws JSONException {
        return new JSONObject().put("action", "bootstrap").put("home", home.toString());
    }

    /** Sends one request. Only a 200 that carries the storefront's site header is an answer. */
    static JSONObject open(URI home, JSONObject request) throws IOException, JSONException, Failure {
        HttpURLConnection connection = (HttpURLConnection) home.resolve("api").toURL().openConnection();
        CookieManager cookies = CookieManager.getInstance();
        String cookie = cookies.getCookie(home.toString());
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Header 0 is the status line, whose key is null.
        for (int i = 1; connection.getHeaderFieldKey(i) != null; i++) {
            if ("Set-Cookie".equalsIgnoreCase(connection.getHeaderFieldKey(i))) cookies.setCookie(home.toString(), connection.getHeaderField(i));
        }
        boolean authenticated = "ddbd55d4-c0a6-4a80-aa95-593b723b6f84".equals(connection.getHeaderField("Storefront-Site"));
        byte[] body;
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            body = in == null ? new byte[0] : in.readAllBytes();
        }
        if (status != 200 || !authenticated) throw new Failure(status, authenticated, connection.getContentType(), body);
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    static final class Failure extends Exception {
        final int status;
        final boolean authenticated;
        final byte[] document;
        final StorefrontRecovery recovery;

        private Failure(int status, boolean authenticated, String contentType, byte[] body) {
            super("HTTP " + status);
            this.status = status;
            this.authenticated = authenticated;
            recovery = StorefrontRecovery.response(status, authenticated, contentType);
            // Only a server document is ever shown, so only its body is kept.
            document = recovery == StorefrontRecovery.SERVER_DOCUMENT ? body : null;
        }
    }
}
