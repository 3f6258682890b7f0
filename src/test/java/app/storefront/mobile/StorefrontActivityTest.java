/*
 * Runs StorefrontActivity under Robolectric against a local StorefrontServer, and also calls the
 * static helpers of the storefront classes directly. Each activity test starts through start() and
 * calls StorefrontLaunch.settle() after each action, so that the screen, replies and stored
 * preferences are read once work has settled. screen() gives the view as text, to compare with
 * showing() or recovery(). Tests force failures by changing a server port's status, stopping it or
 * delisting it before or during a run. stopServer closes any server after each test.
 */
package app.storefront.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

/** StorefrontActivity's jobs against the server stand-in, whose seed is the setting's http://localhost:8080/. */
@RunWith(RobolectricTestRunner.class)
public class StorefrontActivityTest {

    /**
     * The four homes differ only in port, 8080 to 8083; the server methods take the port, so 8081
     * means OTHER.
     */
    private static final String HOME = "http://localhost:8080/", OTHER = "http://localhost:8081/";
    private static final String THIRD = "http://localhost:8082/", FOURTH = "http://localhost:8083/";
    /**
     * A home with a path, so permits and pageResponse must also check the path and not only the
     * origin.
     */
    private static final URI SHOP = URI.create("http://localhost:8080/shop/");
    /**
     * The header key is lowercase on purpose: pageResponse matches "Storefront-Site" without
     * regard to case.
     */
    private static final Map<String, String> SIGNED = Map.of("storefront-site", "ddbd55d4-c0a6-4a80-aa95-593b723b6f84");
    private StorefrontServer server;
    private ActivityController<StorefrontActivity> controller;
    private StorefrontActivity activity;

    @After public void stopServer() throws Exception {
        if (server != null) server.close();
        StorefrontLaunch.settle();
    }

    private StorefrontActivity start() throws Exception {
        // A test that set up its own server with failures before starting keeps it; otherwise the
        // server lists HOME then OTHER.
        if (server == null) server = new StorefrontServer(HOME, OTHER);
        controller = Robolectric.buildActivity(StorefrontActivity.class).setup();
        StorefrontLaunch.settle();
        return activity = controller.get();
    }

    private WebView page() { return StorefrontLaunch.page(activity); }

    /**
     * The client is taken from the shadow, so tests can call its callbacks as if the WebView had
     * raised them.
     */
    private WebViewClient client() { return shadowOf(page()).getWebViewClient(); }

    private String screen() { return StorefrontLaunch.screen(activity); }

    private static String showing(String home) { return "screen: [page " + home + "]"; }

    /**
     * A recovery screen reads as its message followed by the Retry button.
     */
    private String recovery(int message) { return "screen: " + activity.getString(message) + " [Retry]"; }

    /** Taps the recovery screen's button, which is its last view. */
    private void retry() throws Exception {
        ViewGroup content = StorefrontLaunch.content(activity);
        content.getChildAt(content.getChildCount() - 1).performClick();
        StorefrontLaunch.settle();
    }

    /**
     * Builds a bridge message with a request id, the site value and an action. Tests change it
     * with replace to add fields or to spoil the site value.
     */
    private static String message(String id, String action) {
        return "{\"requestId\":\"" + id + "\",\"site\":\"ddbd55d4-c0a6-4a80-aa95-593b723b6f84\",\"storefront\":\"auo\",\"action\":\"" + action + "\"}";
    }

    /** Posts as the page's main frame, and returns the replies once the work has settled. */
    private List<String> post(String message) throws Exception {
        List<String> replies = StorefrontLaunch.post(page(), StorefrontApi.origin(URI.create(page().getUrl())), true, message);
        StorefrontLaunch.settle();
        return replies;
    }

    /**
     * A plain GET with no headers; only the address and the frame vary between tests.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static List<URI> drain(StorefrontHomes homes) {
        List<URI> order = new ArrayList<>();
        while (homes.hasNext()) order.add(homes.next());
        return order;
    }

    /**
     * The install id kept by StorefrontSession; null until a request has gone through handle.
     */
    private String device() { return activity.getSharedPreferences("session", 0).getString("device", null); }

    private JSONObject answer(String id, String action) throws Exception {
        List<String> replies = post(message(id, action));
        // An answer must be exactly one reply that echoes the request id.
        assertEquals(1, replies.size());
        JSONObject reply = new JSONObject(replies.get(0));
        assertEquals(id, reply.getString("requestId"));
        return reply;
    }

    private void allowNotifications() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Grants the permission and then reports the result to the activity, as the system would
        // after the dialog.
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.POST_NOTIFICATIONS },
                new int[] { PackageManager.PERMISSION_GRANTED });
        StorefrontLaunch.settle();
    }

    // StorefrontApi and StorefrontRecovery

    @Test public void startVerifiesTheHomeAndOpensItsPage() throws Exception {
        start();
        assertEquals(showing(HOME), screen());
        // The start's verification stored the server's session cookie for the home.
        assertTrue(CookieManager.getInstance().getCookie(HOME).startsWith("session="));
    }

    @Test public void failuresShowTheirRecoveryScreen() throws Exception {
        server = new StorefrontServer(HOME, OTHER);
        server.status(8080, 403);
        start();
        assertEquals(recovery(R.string.recovery_restricted), screen());

        // Stored with commit before the retry, so that the following assertion shows a 404 removed
        // the list.
        activity.getSharedPreferences("directory", 0).edit().putString("homes", HOME).commit();
        server.status(8080, 404);
        retry();
        assertEquals(recovery(R.string.recovery_shop), screen());
        assertFalse(activity.getSharedPreferences("directory", 0).contains("homes"));

        server.status(8080, 502);
        retry();
        // With an HTML body from the storefront, a 502 shows that body and not a recovery message.
        assertEquals("screen: [server document]", screen());
    }

    @Test public void pagePolicyReplacesPagesThatLeaveTheStorefront() throws Exception {
        start();
        client().onReceivedHttpError(page(), request(HOME + "frame", false),
                new WebResourceResponse("text/html", null, 403, "Forbidden", SIGNED, null));
        assertEquals(recovery(R.string.recovery_restricted), screen());

        retry();
        client().onReceivedSslError(page(), new SslErrorHandler(), new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, HOME + "#top"));
        assertEquals(recovery(R.string.recovery_secure_connection), screen());

        retry();
        // Starting a page on another origin leaves the storefront and gets the service screen.
        client().onPageStarted(page(), OTHER, null);
        assertEquals(recovery(R.string.recovery_service), screen());
    }

    @Test public void bridgeFailuresMoveOnReplaceThePageOrAnswerUnavailable() throws Exception {
        server = new StorefrontServer(HOME, OTHER, THIRD);
        start();
        // An action the storefront does not know is answered "unavailable" rather than ignored.
        assertEquals("unavailable", new JSONObject(post(message("1", "coupon")).get(0)).getString("action"));
        // After a ready exchange the directory list is stored, as
        // homeNoLongerListedReconnectsWithoutAReply checks, so the failures below have homes to
        // move to.
        post(message("2", "ready"));
        server.stop(8080);
        assertEquals(List.of(), post(message("3", "ready")));
        // The failed call gets no reply; the activity reconnects to the next home instead.
        assertEquals(showing(OTHER), screen());
        server.delist(8081);
        assertEquals(List.of(), post(message("4", "logout")));
        assertEquals(showing(THIRD), screen());
        server.status(8082, 403);
        assertEquals(List.of(), post(message("5", "logout")));
        assertEquals(recovery(R.string.recovery_restricted), screen());
    }

    @Test public void permitsOnlyTheHomesOriginAndPath() {
        assertTrue(StorefrontApi.permits(SHOP, "http://localhost:8080/shop/cart?item=1"));
        // The second address does not parse, the third differs in port, and the fourth's path
        // "/admin/" does not start with "/shop/".
        for (String url : new String[] { null, "http://local host/", "http://localhost:8081/shop/", "http://localhost:8080/admin/" }) {
            assertFalse(url, StorefrontApi.permits(SHOP, url));
        }
    }

    @Test public void responsesAndFailuresMapToTheirRecovery() {
        assertEquals(StorefrontRecovery.SERVICE, StorefrontRecovery.response(404, false, "text/html"));
        // The content type is cut at ";" and compared ignoring case, so "Text/HTML; charset=utf-8"
        // counts as HTML.
        assertEquals(StorefrontRecovery.SERVER_DOCUMENT, StorefrontRecovery.response(500, true, "Text/HTML; charset=utf-8"));
        assertEquals(StorefrontRecovery.DNS, StorefrontRecovery.nativeFailure(new UnknownHostException()));
        assertEquals(StorefrontRecovery.SECURE_CONNECTION, StorefrontRecovery.nativeFailure(new SSLException("")));
        // Not an IOException, so it falls through to SERVICE.
        assertEquals(StorefrontRecovery.SERVICE, StorefrontRecovery.nativeFailure(new IllegalStateException()));
    }

    @Test public void pageResponseKeepsTheStorefrontsOwnErrorPages() {
        // A signed HTML 500 maps to SERVER_DOCUMENT, which pageResponse never returns, so the
        // storefront's own error page stays.
        assertNull(StorefrontRecovery.pageResponse(SHOP, true, HOME + "shop/", 500, Map.of("Storefront-Site",
                "ddbd55d4-c0a6-4a80-aa95-593b723b6f84", "content-type", "text/html")));
        assertEquals(StorefrontRecovery.SERVICE, StorefrontRecovery.pageResponse(SHOP, true, HOME + "shop/", 500, Map.of()));
        // Unsigned, this 500 maps to SERVICE, but SERVICE replaces only a main frame.
        assertNull(StorefrontRecovery.pageResponse(SHOP, false, HOME + "shop/", 500, Map.of()));
        // The site header counts only from a permitted address.
        assertNull(StorefrontRecovery.pageResponse(SHOP, false, "http://localhost:8080/admin/", 404, SIGNED));
    }

    // StorefrontHomes, StorefrontDirectory and StorefrontGateway

    @Test public void discoveredHomeIsRememberedOnceItsPageShows() throws Exception {
        server = new StorefrontServer(OTHER, HOME);
        // The server lists OTHER first but OTHER is down, so the start moves on to HOME.
        server.stop(8081);
        start();
        assertEquals(showing(HOME), screen());
        // The page finishing its load is what makes HOME the remembered home.
        StorefrontLaunch.load(page());
        server.close();

        // The seed lists the other home first, but the remembered one is tried first.
        server = new StorefrontServer(OTHER, HOME);
        start();
        assertEquals(showing(HOME), screen());
    }

    @Test public void failoverAdvancesOnceThenRetryResumesTheUntriedHomes() throws Exception {
        server = new StorefrontServer(HOME, OTHER, THIRD, FOURTH);
        // HOME is passed over with this attempt's one automatic advance. OTHER then fails to
        // connect, and with no advance left, the connection screen shows.
        server.delist(8080);
        server.stop(8081);
        server.stop(8082);
        start();
        assertEquals(recovery(R.string.recovery_connection), screen());
        // Retry is a new attempt that resumes the untried THIRD and FOURTH. THIRD is down, so the
        // fresh advance reaches FOURTH.
        retry();
        assertEquals(showing(FOURTH), screen());
    }

    @Test public void failedInitialPageMovesToTheNextHome() throws Exception {
        start();
        // A host lookup failure for the first main-frame GET is one canRetryInitialPage allows, so
        // the next home is tried.
        client().onReceivedError(page(), request(HOME, true), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "unknown host"; }
        });
        StorefrontLaunch.settle();
        assertEquals(showing(OTHER), screen());
    }

    @Test public void homeNoLongerListedReconnectsWithoutAReply() throws Exception {
        start();
        post(message("1", "ready"));
        // The stored list is the homes joined by newlines, in the server's order.
        assertEquals(HOME + "\n" + OTHER, activity.getSharedPreferences("directory", 0).getString("homes", null));
        server.delist(8080);
        assertEquals(List.of(), post(message("2", "renew")));
        assertEquals(showing(OTHER), screen());
    }

    @Test public void resumeAfterFiveMinutesRechecksTheSamePage() throws Exception {
        start();
        WebView shown = page();
        String cookie = CookieManager.getInstance().getCookie(HOME);
        // Four minutes is within the limit, so the resume leaves the page showing.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        controller.pause().resume();
        assertEquals(View.VISIBLE, shown.getVisibility());

        // This resume is six minutes after start but only two after the previous resume, so the
        // time counts from before the previous resume.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        controller.pause().resume();
        assertEquals(View.INVISIBLE, shown.getVisibility());
        StorefrontLaunch.settle();
        // The recheck hides and reuses the same WebView rather than making a new one, and renews
        // the cookie.
        assertSame(shown, page());
        assertEquals(showing(HOME), screen());
        assertNotEquals(cookie, CookieManager.getInstance().getCookie(HOME));
    }

    @Test public void homesComePreferredFirstAndResumeUntriedFirst() {
        URI a = URI.create(HOME), b = URI.create(OTHER), c = URI.create(THIRD);
        // Preferred OTHER is added first; the repeated b and the later b are dropped by the set,
        // giving b, a, c.
        assertEquals(List.of(b, a, c), drain(new StorefrontHomes(List.of(a, b, c, b), OTHER)));
        StorefrontHomes homes = new StorefrontHomes(List.of(a, b, c), null);
        homes.next();
        homes.next();
        // After a and b are taken, c is untried and goes first. The rediscovered homes follow with
        // preferred b ahead, giving c, b, a.
        assertEquals(List.of(c, b, a), drain(homes.resume(List.of(a, b), OTHER)));
    }

    @Test public void onlyAnUnreachableInitialGetIsRetried() {
        // The three refusals: not the initial page, not a GET, and a failure that is not DNS or
        // connection.
        assertFalse(StorefrontHomes.canRetryInitialPage(false, "GET", WebViewClient.ERROR_CONNECT));
        assertFalse(StorefrontHomes.canRetryInitialPage(true, "POST", WebViewClient.ERROR_CONNECT));
        assertFalse(StorefrontHomes.canRetryInitialPage(true, "GET", WebViewClient.ERROR_FAILED_SSL_HANDSHAKE));
    }

    // StorefrontSession and StorefrontNotifications

    @Test public void bridgeAnswersThePageThroughTheStorefront() throws Exception {
        start();
        assertEquals("session", answer("1", "ready").getString("action"));
        JSONObject enrolled = answer("2", "prepareEnrollment");
        assertEquals("enrolled", enrolled.getString("action"));
        assertEquals(device(), enrolled.getString("device"));
        String cookie = CookieManager.getInstance().getCookie(HOME);
        assertEquals("session", answer("3", "renew").getString("action"));
        // The old cookie is read before the assignment, so this compares old with new and keeps
        // the new one for the logout check.
        assertNotEquals(cookie, cookie = CookieManager.getInstance().getCookie(HOME));
        assertEquals("loggedOut", answer("4", "logout").getString("action"));
        assertNotEquals(cookie, CookieManager.getInstance().getCookie(HOME));

        // No reply is given for an empty request id, a wrong site value, or a post that is not
        // from the main frame.
        assertEquals(List.of(), post(message("", "ready")));
        assertEquals(List.of(), post(message("6", "ready").replace("ddbd55d4", "eebd55d4")));
        assertEquals(List.of(), StorefrontLaunch.post(page(), "http://localhost:8080", false, message("7", "ready")));
    }

    @Test public void pushOnAsksForThePermissionFirst() throws Exception {
        start();
        List<String> replies = post(message("1", "push").replace("}", ",\"enabled\":true}"));
        // The list stays empty until the permission is answered; the later reply is added to this
        // same list.
        assertEquals(List.of(), replies);
        assertArrayEquals(new String[] { Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        allowNotifications();
        assertEquals(true, new JSONObject(replies.get(0)).getBoolean("enabled"));
        assertEquals(false, new JSONObject(post(message("2", "push").replace("}", ",\"enabled\":false}")).get(0)).getBoolean("enabled"));
    }

    @Test public void enrolledDeviceIsOfferedNotificationsOnce() throws Exception {
        start();
        answer("1", "prepareEnrollment");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(asked);
        allowNotifications();
        assertEquals(true, activity.getSharedPreferences("session", 0).getBoolean("notifications", false));
        // Denying afterwards would prompt a new request if another offer were made; the same last
        // request shows none was.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        answer("2", "ready");
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test public void channelExistsOnceStarted() throws Exception {
        start();
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("storefront"));
    }

    @Test public void fileChooserHandsOnlyContentBackAndBackGoesBack() throws Exception {
        start();
        List<Uri[]> chosen = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        for (String picked : new String[] { "content://documents/1", "file:///sdcard/1" }) {
            // The first pick is a content address and is handed back; the second is a file address
            // and is answered with null.
            shadowOf(page()).getWebChromeClient().onShowFileChooser(page(), chosen::add, params);
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
        }
        assertArrayEquals(new Uri[] { Uri.parse("content://documents/1") }, chosen.get(0));
        assertNull(chosen.get(1));

        shadowOf(page()).pushEntryToHistory(HOME);
        shadowOf(page()).pushEntryToHistory(HOME + "cart");
        // Back walks the page's history, from the cart back to HOME.
        activity.onBackPressed();
        assertEquals(HOME, page().getUrl());
    }

    @Test public void handleStoresTheVerifiedDeviceAndTheNotificationChoice() throws Exception {
        start();
        StorefrontSession session = new StorefrontSession(activity);
        URI home = URI.create(HOME);
        session.handle(home, new JSONObject().put("action", "ready"));
        // A ready answer names no enrolled device, so there is nothing to offer.
        assertNull(session.defaultNotificationDevice());
        session.handle(home, new JSONObject().put("action", "prepareEnrollment"));
        server.stop(8081);
        // OTHER is down, so enabling fails and the choice stays unset; the enrolled device is
        // still offered.
        session.enableDefaultNotifications(URI.create(OTHER), device());
        assertEquals(device(), session.defaultNotificationDevice());
        // A push answer records a choice, even one that turns notifications off, so no device is
        // offered after it.
        session.handle(home, new JSONObject().put("action", "push").put("enabled", false));
        assertNull(session.defaultNotificationDevice());
    }
}
