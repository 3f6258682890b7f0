/*
 * Stand-in for the WebView provider's side of androidx.webkit, which Robolectric lacks: the class
 * androidx.webkit loads from WebView's class loader. It reports WEB_MESSAGE_LISTENER and keeps each
 * WebView's message listeners in its WebViewProviderShadow.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.Arrays;

import org.robolectric.shadow.api.Shadow;

public final class SupportLibReflectionUtil {

    public static InvocationHandler createWebViewProviderFactory() {
        return (factory, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[] { "WEB_MESSAGE_LISTENER" };
                case "createWebView":
                    WebViewProviderShadow view = Shadow.extract((WebView) args[0]);
                    return (InvocationHandler) (provider, call, values) -> {
                        if (!"addWebMessageListener".equals(call.getName())) throw new UnsupportedOperationException(call.getName());
                        view.listeners.put((InvocationHandler) values[2], Arrays.asList((String[]) values[1]));
                        return null;
                    };
                default: throw new UnsupportedOperationException(method.getName());
            }
        };
    }
}
