/*
 * Stand-in for the WebView provider (with SupportLibReflectionUtil): a Robolectric shadow of WebView
 * that gives androidx.webkit the provider's class loader, and lets a caller post a message as a frame
 * of the page would and read the replies.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebViewProviderShadow extends ShadowWebView {

    // Each listener with the origins it was added for.
    final Map<InvocationHandler, List<String>> listeners = new LinkedHashMap<>();
    @RealObject private WebView view;

    @Implementation protected static ClassLoader getWebViewClassLoader() {
        return WebViewProviderShadow.class.getClassLoader();
    }

    /** Posts data as a frame of origin would; the returned list gathers the replies as they come. */
    public List<String> post(String origin, boolean mainFrame, String data) {
        List<String> replies = new ArrayList<>();
        InvocationHandler message = (proxy, method, args) ->
                "getPorts".equals(method.getName()) ? new InvocationHandler[0] : data;
        InvocationHandler reply = (proxy, method, args) -> {
            if ("getOrCreatePeer".equals(method.getName())) return ((Callable<?>) args[0]).call();
            replies.add((String) args[0]);
            return null;
        };
        listeners.forEach((listener, origins) -> {
            if (!origins.contains(origin) && !origins.contains("*")) return;
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener)
                    .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply);
        });
        return replies;
    }
}
