/*
 * Hosts a storefront website in a WebView once a reachable home address has been verified in the
 * background, and swaps in a native recovery screen when connecting or loading fails. connect runs
 * discovery and verification on StorefrontApi.IO, then returns to the UI thread to call display or
 * recovery. The fetching flag keeps those runs from overlapping and also mutes the page bridge
 * while one is running. display registers a StorefrontAndroid message listener; its string
 * messages flow through receive and execute, which call the session off the UI thread and post a
 * JSON reply. Shared fields (home, page, retryHomes, documentResult, permissionResult) link the
 * callbacks, and each UI-thread continuation first checks that the page and home it captured are
 * still current.
 */
package app.storefront.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class StorefrontActivity extends Activity {

    /**
     * Request codes that onRequestPermissionsResult and onActivityResult match against.
     */
    private static final int NOTIFICATIONS = 1;
    private static final int DOCUMENT = 2;
    /**
     * 5 × 60 × 1,000 = 300,000 ms; onResume re-verifies the home only when the last successful
     * check is older than this.
     */
    private static final long RECHECK_MS = 5L * 60L * 1_000L;
    private LinearLayout content;
    private StorefrontDirectory directory;
    private StorefrontSession session;
    /**
     * Leftover candidate list from a DNS, connection or authenticated 410 failure. The next
     * connect without a supplied list resumes it instead of starting over.
     */
    private StorefrontHomes retryHomes;
    private URI home;
    private WebView page;
    /**
     * Pending file chooser callback, at most one at a time. It must be completed (with null if
     * nothing was chosen) or the page keeps waiting.
     */
    private ValueCallback<Uri[]> documentResult;
    /**
     * True from the start of connect until its UI-thread continuation runs. While set, further
     * connects, bridge messages and file choosers are ignored.
     */
    private boolean fetching;
    /**
     * Single action waiting on the notification permission dialog; requests arriving while it is
     * set are dropped.
     */
    private Runnable permissionResult;
    /**
     * Device for which default notifications were already offered, so the offer is made once per
     * device.
     */
    private String defaultNotificationAttempt;
    /**
     * Elapsed-realtime time of the last successful verification; it stays 0 until the first one.
     */
    private long lastCheck;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        directory = new StorefrontDirectory(this);
        session = new StorefrontSession(this);
        StorefrontNotifications.channel(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(android.view.Gravity.CENTER);
        // Pads the content by the system window insets so views are not drawn under the system
        // bars.
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(content);
        // home is still null here, so connect shows a spinner and starts from
        // directory.preferred().
        connect();
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs only after a page has been shown. For example, returning after six minutes triggers
        // a hidden re-verification.
        if (home != null && SystemClock.elapsedRealtime() - lastCheck > RECHECK_MS) connect();
    }

    private void connect() {
        connect(null);
    }

    /**
     * supplied is a list of homes chosen by the caller; null means rediscover candidates through
     * the directory.
     */
    private void connect(StorefrontHomes supplied) {
        if (fetching) return;
        fetching = true;
        // The leftovers are taken and cleared at once, so each saved list is resumed at most once.
        StorefrontHomes remaining = retryHomes;
        retryHomes = null;
        String preferred = home == null ? directory.preferred() : home.toString();
        // A routine recheck keeps the current WebView, only hiding it. A first connect or a switch
        // to supplied homes tears the page down and shows a spinner.
        if (home != null && supplied == null) page.setVisibility(View.INVISIBLE); else {
            closePage(); content.removeAllViews(); content.addView(new ProgressBar(this));
        }
        StorefrontApi.IO.execute(() -> {
            StorefrontHomes attempt = supplied;
            try {
                // With no supplied list, a fresh list is built from the candidates and preferred
                // address, or the previous leftovers are resumed with them.
                if (attempt == null) {
                    List<URI> discovered = directory.candidates();
                    attempt = remaining == null ? new StorefrontHomes(discovered, preferred)
                            : remaining.resume(discovered, preferred);
                }
                // The probe opens each candidate's bootstrap address; a verified URI comes back,
                // otherwise an exception reaches the catch below.
                URI verified = directory.useVerifiedHome(attempt,
                        candidate -> StorefrontApi.open(candidate, StorefrontApi.bootstrap(candidate)));
                StorefrontHomes display = attempt;
                runOnUiThread(() -> {
                    // The activity may have gone while the background work ran.
                    if (isDestroyed() || isFinishing()) return;
                    fetching = false;
                    lastCheck = SystemClock.elapsedRealtime();
                    // A changed home (or no page) gets a full display; the same home just unhides
                    // the existing page and keeps its state.
                    if (!verified.equals(home) || page == null) display(verified, display);
                    else page.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                // attempt is still null if candidates() or building the list threw.
                StorefrontHomes failed = attempt;
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing()) return;
                    fetching = false;
                    // An authenticated 404 from the server makes the directory clear.
                    if (e instanceof StorefrontApi.Failure && ((StorefrontApi.Failure) e).authenticated
                            && ((StorefrontApi.Failure) e).status == HttpURLConnection.HTTP_NOT_FOUND) directory.clear();
                    StorefrontRecovery recovery = StorefrontRecovery.nativeFailure(e);
                    // Only DNS, connection or authenticated 410 failures keep a retry list.
                    // Without a built attempt, the earlier leftovers are restored; otherwise the
                    // attempt is kept only if it has more candidates.
                    if (recovery == StorefrontRecovery.DNS || recovery == StorefrontRecovery.CONNECTION
                            || (e instanceof StorefrontApi.Failure && ((StorefrontApi.Failure) e).authenticated
                            && ((StorefrontApi.Failure) e).status == HttpURLConnection.HTTP_GONE)) {
                        if (failed == null) retryHomes = remaining; else if (failed.hasNext()) retryHomes = failed;
                    }
                    // Only StorefrontApi.Failure carries a server document.
                    recovery(recovery, e instanceof StorefrontApi.Failure ? ((StorefrontApi.Failure) e).document : null);
                });
            }
        });
    }

    /**
     * Cancels any pending file chooser with null before destroying the view, then clears home and
     * page.
     */
    private void closePage() {
        home = null;
        if (documentResult != null) { documentResult.onReceiveValue(null); documentResult = null; }
        if (page == null) return;
        WebView old = page;
        // Clearing page first makes callbacks still arriving from the old view fail their view ==
        // page checks.
        page = null;
        content.removeView(old);
        old.stopLoading();
        old.destroy();
    }

    private void recovery(StorefrontRecovery reason) { recovery(reason, null); }

    /**
     * With a server document, that document is shown and the method returns without a retry
     * button. SERVER_DOCUMENT without a document falls through to a bare retry button. Every other
     * reason shows its message above the button.
     */
    private void recovery(StorefrontRecovery reason, byte[] document) {
        if (isDestroyed() || isFinishing()) return;
        closePage();
        content.removeAllViews();
        if (reason == StorefrontRecovery.SERVER_DOCUMENT) {
            if (document != null) {
                // The server's own error document is shown offline and without scripts.
                page = new WebView(this);
                WebSettings settings = page.getSettings();
                settings.setJavaScriptEnabled(false);
                settings.setBlockNetworkLoads(true);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                // Downloads started from the error document are ignored.
                page.setDownloadListener((url, user, disposition, mime, length) -> { });
                page.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        // Returning true suppresses every navigation away from the error document.
                        return true;
                    }
                });
                content.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                // Base64 encoding passes the raw bytes through unchanged instead of treating them
                // as URL-encoded text.
                page.loadData(android.util.Base64.encodeToString(document, android.util.Base64.NO_WRAP), "text/html",
                        "base64");
                return;
            }
        } else {
            TextView text = new TextView(this);
            text.setText(reason.message);
            text.setGravity(android.view.Gravity.CENTER);
            // Converts 20 dp to pixels; at density 2.0 that is 40 px of side padding and 20 px at
            // the bottom.
            int pad = Math.round(20 * getResources().getDisplayMetrics().density);
            text.setPadding(pad, 0, pad, pad / 2);
            content.addView(text);
        }
        Button button = new Button(this);
        button.setText(R.string.retry);
        // Calls connect with no supplied list, so any saved retryHomes are resumed.
        button.setOnClickListener(view -> connect());
        content.addView(button);
    }

    /**
     * homes is the list the address was verified from; the client below uses it to fall back when
     * the first load fails.
     */
    private void display(URI address, StorefrontHomes homes) {
        closePage();
        content.removeAllViews();
        home = address;
        page = new WebView(this);
        // Without message listener support the bridge cannot work. recovery's closePage destroys
        // the view just created and clears home again.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            recovery(StorefrontRecovery.SERVICE);
            return;
        }
        WebSettings settings = page.getSettings();
        // Appends an app token to the stock user agent.
        settings.setUserAgentString(settings.getUserAgentString() + " StorefrontAndroid/1 (android_auo)");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(page, false);
        String origin = StorefrontApi.origin(address);
        // The listener is injected only for the home's origin.
        WebViewCompat.addWebMessageListener(page, "StorefrontAndroid", Collections.singleton(origin),
                (view, message, source, main, reply) -> {
                    // A message must also come from the main frame of the current page, while no
                    // fetch is running, from the exact origin, on a permitted URL, and as a
                    // string.
                    if (main && !fetching && view == page && origin.equals(source.toString())
                            && StorefrontApi.permits(address, view.getUrl())
                            && message.getType() == WebMessageCompat.TYPE_STRING) {
                        receive(view, message.getData(), reply);
                    }
                });
        page.setWebViewClient(new WebViewClient() {
            // mainDocument tracks the current main-frame URL for SSL matching. initialPage stays
            // true until navigation moves on. httpFailure marks a main-frame HTTP error so that
            // page is not remembered.
            private String mainDocument = address.toString();
            private boolean initialPage = true;
            private boolean httpFailure;

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A redirect or user gesture means the first page is no longer the one loading.
                if (request.isForMainFrame() && (request.isRedirect() || request.hasGesture())) initialPage = false;
                // Subframes and permitted main-frame URLs load inside the WebView.
                if (!request.isForMainFrame() || StorefrontApi.permits(address, request.getUrl().toString()))
                    return false;
                // Foreign links the user tapped open in the browser; everything else is blocked.
                if (request.hasGesture() && !request.isRedirect() && "https".equals(request.getUrl().getScheme())
                        && request.getUrl().getHost() != null && request.getUrl().getUserInfo() == null
                        && !address.getHost().equalsIgnoreCase(request.getUrl().getHost())) {
                    // If no browser can handle the link, nothing happens.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl())
                                .addCategory(Intent.CATEGORY_BROWSABLE));
                    } catch (ActivityNotFoundException ignored) { }
                }
                // Every main-frame URL that is not permitted is cancelled in the WebView, whether
                // or not it was handed to a browser.
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (view != page) return;
                // A main-frame load that started on a URL which is not permitted replaces the page
                // with the SERVICE recovery.
                if (!StorefrontApi.permits(address, url)) {
                    recovery(StorefrontRecovery.SERVICE);
                    return;
                }
                mainDocument = url;
                httpFailure = false;
                // Loading any URL other than the exact home address ends the initial-page state.
                if (!address.toString().equals(url)) initialPage = false;
            }

            @Override public void onPageCommitVisible(WebView view, String url) {
                // Any commit ends the initial state, but only a successful, permitted page is
                // remembered.
                initialPage = false;
                if (view == page && !httpFailure && StorefrontApi.permits(address, url)) {
                    directory.remember(address);
                }
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (view != page || !request.isForMainFrame()) return;
                // Falls back to the next home only if more remain, the failing URL is exactly the
                // home, and canRetryInitialPage accepts this state, method and error code.
                if (homes.hasNext() && address.toString().equals(request.getUrl().toString())
                        && StorefrontHomes.canRetryInitialPage(initialPage, request.getMethod(),
                        error.getErrorCode())) {
                    // Either reconnects at once with the same list or saves it so the retry button
                    // resumes it.
                    if (homes.canAdvanceAutomatically()) {
                        connect(homes);
                        return;
                    }
                    retryHomes = homes;
                }
                recovery(StorefrontRecovery.pageError(error.getErrorCode()));
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                if (view != page) return;
                // Subresource errors still go to pageResponse, which may return null to leave the
                // page alone.
                if (request.isForMainFrame()) { initialPage = false; httpFailure = true; }
                StorefrontRecovery reason = StorefrontRecovery.pageResponse(address, request.isForMainFrame(),
                        request.getUrl().toString(), response.getStatusCode(), response.getResponseHeaders());
                if (reason != null) recovery(reason);
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelled unconditionally, so no certificate error is ever accepted.
                handler.cancel();
                if (view != page || error.getUrl() == null) return;
                // Only a failure of the main document replaces the page.
                Uri failing = Uri.parse(error.getUrl()).buildUpon().fragment(null).build();
                Uri currentDocument = Uri.parse(mainDocument).buildUpon().fragment(null).build();
                if (currentDocument.equals(failing)) recovery(StorefrontRecovery.SECURE_CONNECTION);
            }
        });
        page.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) {
                // Returning false here leaves the WebView to its default handling; only one
                // chooser may be pending.
                if (view != page || fetching || !StorefrontApi.permits(address, view.getUrl())
                        || documentResult != null) return false;
                documentResult = callback;
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                if (params.getAcceptTypes().length > 0 && !params.getAcceptTypes()[0].isEmpty()) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, params.getAcceptTypes());
                }
                try { startActivityForResult(intent, DOCUMENT); }
                catch (ActivityNotFoundException error) {
                    // Cleared before completing so a later chooser can open.
                    documentResult = null;
                    callback.onReceiveValue(null);
                }
                // True promises the WebView that the callback will be completed, here or in
                // onActivityResult.
                return true;
            }
        });
        content.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        page.loadUrl(address.toString());
    }

    /**
     * Accepts at most 1,024 characters of JSON. Messages with a missing key, bad JSON, an empty or
     * over-128-character id, or a non-matching site or storefront value are dropped without a
     * reply.
     */
    private void receive(WebView view, String data, JavaScriptReplyProxy reply) {
        if (data == null || data.length() > 1_024) return;
        try {
            JSONObject request = new JSONObject(data);
            String id = request.getString("requestId");
            if (id.isEmpty() || id.length() > 128
                    || !"ddbd55d4-c0a6-4a80-aa95-593b723b6f84".equals(request.getString("site"))
                    || !"auo".equals(request.getString("storefront"))) {
                return;
            }
            String action = request.getString("action");
            Runnable bridge = () -> execute(view, request, id, reply);
            // Enabling push first goes through the permission request. The action runs once the
            // dialog returns, whatever the answer, and is dropped if another request is already
            // pending.
            if ("push".equals(action) && request.getBoolean("enabled")) {
                withNotificationPermission(bridge);
            } else {
                bridge.run();
            }
        } catch (JSONException ignored) { }
    }

    private void withNotificationPermission(Runnable granted) {
        // Before Android 13 there is no runtime notification permission, so the action runs at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            granted.run();
        } else if (permissionResult == null) {
            permissionResult = granted;
            requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATIONS);
        }
    }

    private void offerDefaultNotifications(WebView view, URI current, String verifiedDevice) {
        // Skipped when no device is known, when this device was already offered, or while another
        // permission request is pending.
        if (verifiedDevice == null || verifiedDevice.equals(defaultNotificationAttempt)
                || permissionResult != null) return;
        defaultNotificationAttempt = verifiedDevice;
        withNotificationPermission(() -> {
            // The dialog may take any time, so the page, fetch state, home and URL are checked
            // again.
            if (view == page && !fetching && current.equals(home)
                    && StorefrontApi.permits(current, view.getUrl())) {
                StorefrontApi.IO.execute(() -> session.enableDefaultNotifications(current, verifiedDevice));
            } else {
                // Reset so a later reply for the same device can try again.
                defaultNotificationAttempt = null;
            }
        });
    }

    private void execute(WebView view, JSONObject request, String id, JavaScriptReplyProxy reply) {
        // Runs only for the current, permitted page with no fetch in progress.
        if (view != page || fetching || home == null || !StorefrontApi.permits(home, view.getUrl())) return;
        // Captured so the background result stays tied to the home as it was at call time.
        URI current = home;
        StorefrontApi.IO.execute(() -> {
            JSONObject result = new JSONObject();
            String action = request.optString("action");
            try {
                boolean enrollment = "prepareEnrollment".equals(action);
                // prepareEnrollment is handled before the refresh; the other actions are handled
                // after it.
                if (enrollment) result = session.handle(current, request);
                if ("ready".equals(action) || "renew".equals(action) || enrollment) {
                    // If the refreshed alternates no longer include the current home, the app
                    // switches to them and sends the page no reply.
                    List<URI> alternates = directory.refresh(current, new StorefrontGateway());
                    if (!alternates.contains(current)) {
                        runOnUiThread(() -> {
                            if (view == page && current.equals(home)) connect(new StorefrontHomes(alternates, null));
                        });
                        return;
                    }
                }
                if (!enrollment) {
                    // renew reopens the bootstrap before handling the request; logout reopens it
                    // afterwards.
                    if ("renew".equals(action)) StorefrontApi.open(current, StorefrontApi.bootstrap(current));
                    result = session.handle(current, request);
                    if ("logout".equals(action)) StorefrontApi.open(current, StorefrontApi.bootstrap(current));
                }
            } catch (Exception e) {
                StorefrontRecovery recovery = StorefrontRecovery.nativeFailure(e);
                // Because && binds tighter than ||, an authenticated 410 qualifies for any action,
                // while DNS or connection failures qualify only for ready and renew.
                if (e instanceof StorefrontApi.Failure && ((StorefrontApi.Failure) e).authenticated
                        && ((StorefrontApi.Failure) e).status == HttpURLConnection.HTTP_GONE
                        || (recovery == StorefrontRecovery.DNS || recovery == StorefrontRecovery.CONNECTION)
                        && ("ready".equals(action) || "renew".equals(action))) {
                    try {
                        // The other candidates are tried; if none remain, the recovery for this
                        // failure is shown.
                        List<URI> alternates = directory.candidates();
                        alternates.remove(current);
                        runOnUiThread(() -> {
                            if (view != page || fetching || !current.equals(home)) return;
                            if (alternates.isEmpty()) recovery(recovery);
                            else connect(new StorefrontHomes(alternates, null));
                        });
                        return;
                    } catch (Exception alternateFailure) {
                        runOnUiThread(() -> {
                            if (view == page && current.equals(home)) recovery(StorefrontRecovery.SERVICE);
                        });
                        return;
                    }
                }
                // SHOP and RESTRICTED failures replace the page; any other failure is answered
                // with action "unavailable".
                if (e instanceof StorefrontApi.Failure && (((StorefrontApi.Failure) e).recovery
                        == StorefrontRecovery.SHOP || ((StorefrontApi.Failure) e).recovery
                        == StorefrontRecovery.RESTRICTED)) {
                    StorefrontApi.Failure failure = (StorefrontApi.Failure) e;
                    runOnUiThread(() -> {
                        if (view == page && !fetching && current.equals(home)) {
                            if (failure.authenticated && failure.status == HttpURLConnection.HTTP_NOT_FOUND) directory.clear();
                            recovery(failure.recovery);
                        }
                    });
                    return;
                }
                try {
                    result = new JSONObject().put("action", "unavailable");
                } catch (JSONException ignored) { return; }
            }
            // Only "enrolled" or "session" results look up a device for the default notification
            // offer.
            String defaultNotificationDevice = "enrolled".equals(result.optString("action"))
                    || "session".equals(result.optString("action"))
                    ? session.defaultNotificationDevice() : null;
            String response;
            try {
                // Echoes the id, site and storefront so the page can match the reply to its
                // request.
                response = result.put("requestId", id).put("site", "ddbd55d4-c0a6-4a80-aa95-593b723b6f84")
                        .put("storefront", "auo").toString();
            } catch (JSONException ignored) { return; }
            runOnUiThread(() -> {
                // The reply is dropped if the page changed, a fetch started or the page navigated
                // to a URL that is not permitted.
                if (view != page || fetching || !StorefrontApi.permits(current, view.getUrl())) return;
                reply.postMessage(response);
                offerDefaultNotifications(view, current, defaultNotificationDevice);
            });
        });
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        // The stored action runs whatever the grant result; the actions recheck the page state
        // themselves.
        if (requestCode == NOTIFICATIONS && permissionResult != null) {
            Runnable granted = permissionResult;
            permissionResult = null;
            granted.run();
        }
    }

    @Override protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        if (requestCode != DOCUMENT || documentResult == null) return;
        // Only a content-scheme URI is passed on; a cancel or any other scheme completes the
        // chooser with null.
        Uri selected = result == RESULT_OK && data != null ? data.getData() : null;
        documentResult.onReceiveValue(selected != null && "content".equals(selected.getScheme())
                ? new Uri[]{selected} : null);
        documentResult = null;
    }

    /**
     * Back walks the WebView history before leaving the activity.
     */
    @Override public void onBackPressed() { if (page != null && page.canGoBack()) page.goBack(); else super.onBackPressed(); }

    @Override protected void onDestroy() {
        // The pending permission action is dropped first, so a late result cannot run it against a
        // destroyed page.
        permissionResult = null;
        closePage();
        super.onDestroy();
    }
}
