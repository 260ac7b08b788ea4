/*
 * Stand-in for the support-library glue of the installed WebView, which is a renderer and not
 * rebuilt here. WebViewGlue finds it as it would find the real one: by name, in the class loader
 * that WebView.getWebViewClassLoader gives (see ShadowInstalledWebView). Its provider keeps the
 * message listeners that the app adds, and postMessage hands them a message as the page would.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
    static final Map<WebView, Map<String, InvocationHandler>> listeners = new WeakHashMap<>();
    static final Map<Consumer<String>, InvocationHandler> replyProxies = new WeakHashMap<>();

    public static InvocationHandler createWebViewProviderFactory() {
        return handler((name, args) -> {
            switch (name) {
                case "getSupportedFeatures":
                    return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER", "PROXY_OVERRIDE:3"};
                case "createWebView":
                    return provider((WebView) args[0]);
                case "getProxyController":
                    // There is no network stack to reroute: setting or clearing the override only
                    // runs the listener on its executor, as the real controller does when done.
                    return handler((n, a) -> {
                        int listener = n.equals("setProxyOverride") ? 2 : 0;
                        ((Executor) a[listener + 1]).execute((Runnable) a[listener]);
                        return null;
                    });
                default:
                    return handler((n, a) -> null);
            }
        });
    }

    static InvocationHandler provider(WebView view) {
        return handler((name, args) -> {
            if (name.equals("addWebMessageListener")) {
                synchronized (listeners) {
                    listeners.computeIfAbsent(view, v -> new java.util.HashMap<>()).put((String) args[0], (InvocationHandler) args[2]);
                }
            }
            return null;
        });
    }

    /**
     * Delivers text to the listener named name on view, as a message posted from a page at origin.
     * What the app sends back through the reply proxy goes to replies; the same replies consumer
     * keeps the same reply proxy, as one page does.
     */
    public static boolean postMessage(WebView view, String name, String text, String origin, boolean mainFrame, Consumer<String> replies) {
        InvocationHandler listener;
        synchronized (listeners) {
            Map<String, InvocationHandler> byName = listeners.get(view);
            listener = byName == null ? null : byName.get(name);
        }
        if (listener == null) return false;
        InvocationHandler payload = handler((n, a) -> n.equals("getType") ? (Object) 0 : text);
        InvocationHandler message = handler((n, a) -> {
            switch (n) {
                case "getPorts": return new InvocationHandler[0];
                case "getMessagePayload": return payload;
                default: return text;
            }
        });
        InvocationHandler reply;
        synchronized (replyProxies) {
            reply = replyProxies.computeIfAbsent(replies, r -> {
                Object[] peer = new Object[1];
                return handler((n, a) -> {
                    if (n.equals("postMessage")) { r.accept((String) a[0]); return null; }
                    synchronized (peer) {
                        if (peer[0] == null) peer[0] = ((Callable<Object>) a[0]).call();
                        return peer[0];
                    }
                });
            });
        }
        WebMessageListenerBoundaryInterface l = (WebMessageListenerBoundaryInterface) Proxy.newProxyInstance(
                SupportLibReflectionUtil.class.getClassLoader(), new Class[]{WebMessageListenerBoundaryInterface.class}, listener);
        l.onPostMessage(view, message, Uri.parse(origin), mainFrame, reply);
        return true;
    }

    interface Call {
        Object call(String name, Object[] args) throws Exception;
    }

    static InvocationHandler handler(Call call) {
        return new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                return call.call(method.getName(), args == null ? new Object[0] : args);
            }
        };
    }
}
