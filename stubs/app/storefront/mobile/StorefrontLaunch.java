/*
 * The start, standing in for the device: runs StorefrontActivity under Robolectric against StorefrontServer,
 * reports the page load as the WebView would, prints the screen, then posts each message as the page would.
 */
package app.storefront.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.net.URI;
import java.util.List;

import org.chromium.support_lib_glue.WebViewProviderShadow;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public final class StorefrontLaunch {

    public static void main(String[] messages) {
        System.setProperty("storefront.messages", String.join("\n", messages));
        Result result = JUnitCore.runClasses(StorefrontLaunch.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void launch() throws Exception {
        try (StorefrontServer server = new StorefrontServer("http://localhost:8080/", "http://localhost:8081/")) {
            Activity activity = Robolectric.buildActivity(StorefrontActivity.class).setup().get();
            settle();
            if (page(activity) != null) load(page(activity));
            System.out.println(screen(activity));
            for (String message : System.getProperty("storefront.messages").split("\n")) {
                if (message.isEmpty() || page(activity) == null) continue;
                System.out.println("page posts: " + message);
                List<String> replies = post(page(activity), StorefrontApi.origin(URI.create(page(activity).getUrl())), true, message);
                settle();
                replies.forEach(reply -> System.out.println("reply: " + reply));
                int shown = replies.size();
                // The user allows what the app asks for, as the system's dialog would report it.
                ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
                if (asked != null && activity.checkSelfPermission(asked.requestedPermissions[0]) != PackageManager.PERMISSION_GRANTED) {
                    System.out.println("user allows " + String.join(", ", asked.requestedPermissions));
                    shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
                    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                            new int[] { PackageManager.PERMISSION_GRANTED });
                    settle();
                    replies.subList(shown, replies.size()).forEach(reply -> System.out.println("reply: " + reply));
                }
                if (replies.isEmpty()) System.out.println("no reply");
                System.out.println(screen(activity));
            }
        }
    }

    /** Lets the background calls and the work they post to the main thread run to their end. */
    static void settle() throws Exception {
        for (int round = 0; round < 6; round++) {
            StorefrontApi.IO.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The activity's own layout, which holds the page or the recovery screen. */
    static ViewGroup content(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static WebView page(Activity activity) {
        for (int i = 0; i < content(activity).getChildCount(); i++) {
            if (content(activity).getChildAt(i) instanceof WebView) return (WebView) content(activity).getChildAt(i);
        }
        return null;
    }

    /** Reports the page's load of its URL as the WebView would. */
    static void load(WebView page) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, page.getUrl(), null);
        client.onPageCommitVisible(page, page.getUrl());
    }

    static List<String> post(WebView page, String origin, boolean mainFrame, String message) {
        return ((WebViewProviderShadow) Shadow.extract(page)).post(origin, mainFrame, message);
    }

    /** What the screen shows: the page, the server's document (loaded as data, without a URL), or the recovery. */
    static String screen(Activity activity) {
        StringBuilder screen = new StringBuilder("screen:");
        for (int i = 0; i < content(activity).getChildCount(); i++) {
            View view = content(activity).getChildAt(i);
            if (view instanceof WebView) screen.append(((WebView) view).getUrl() == null ? " [server document]" : " [page " + ((WebView) view).getUrl() + "]");
            else if (view instanceof Button) screen.append(" [").append(((Button) view).getText()).append("]");
            else if (view instanceof TextView) screen.append(" ").append(((TextView) view).getText());
        }
        return screen.toString();
    }
}
