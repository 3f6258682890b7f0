package app.storefront.mobile;

import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.SSLException;

/** Why the page was replaced, each reason with the message the recovery screen shows. */
enum StorefrontRecovery {
    DNS(R.string.recovery_dns),
    CONNECTION(R.string.recovery_connection),
    SECURE_CONNECTION(R.string.recovery_secure_connection),
    SERVICE(R.string.recovery_service),
    SHOP(R.string.recovery_shop),
    RESTRICTED(R.string.recovery_restricted),
    // Shown as the server's own document; its text is only needed when there is none.
    SERVER_DOCUMENT(R.string.recovery_service);

    final int message;

    StorefrontRecovery(int message) { this.message = message; }

    static StorefrontRecovery response(int status, boolean authenticated, String contentType) {
        // An answer without the site header may come from anyone, so its status means nothing.
        if (!authenticated) return SERVICE;
        if (status == HttpURLConnection.HTTP_FORBIDDEN) return RESTRICTED;
        if (status == HttpURLConnection.HTTP_NOT_FOUND) return SHOP;
        if (contentType != null && contentType.split(";")[0].trim().equalsIgnoreCase("text/html")) return SERVER_DOCUMENT;
        return SERVICE;
    }

    static StorefrontRecovery nativeFailure(Exception e) {
        if (e instanceof StorefrontApi.Failure) return ((StorefrontApi.Failure) e).recovery;
        if (e instanceof UnknownHostException) return DNS;
        if (e instanceof SSLException) return SECURE_CONNECTION;
        if (e instanceof IOException) return CONNECTION;
        return SERVICE;
    }

    static StorefrontRecovery pageError(int code) {
        switch (code) {
            case WebViewClient.ERROR_HOST_LOOKUP: return DNS;
            case WebViewClient.ERROR_CONNECT: case WebViewClient.ERROR_TIMEOUT: return CONNECTION;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE: return SECURE_CONNECTION;
            default: return SERVICE;
        }
    }

    /** The reason an HTTP error in the page replaces it, or null when the page stays. */
    static StorefrontRecovery pageResponse(URI address, boolean mainFrame, String url, int status,
            Map<String, String> headers) {
        String site = null, contentType = null;
        if (headers != null) for (Map.Entry<String, String> header : headers.entrySet()) {
            if ("Storefront-Site".equalsIgnoreCase(header.getKey())) site = header.getValue();
            if ("Content-Type".equalsIgnoreCase(header.getKey())) contentType = header.getValue();
        }
        StorefrontRecovery reason = response(status, StorefrontApi.permits(address, url)
                && "ddbd55d4-c0a6-4a80-aa95-593b723b6f84".equals(site), contentType);
        // The storefront's own HTML error page stays on screen; subresource errors are ignored.
        if (reason == SHOP || reason == RESTRICTED || reason == SERVICE && mainFrame) return reason;
        return null;
    }
}
