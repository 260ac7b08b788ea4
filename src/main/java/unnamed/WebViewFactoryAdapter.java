/*
 * One class serves several roles, depending on what delegate holds. As a WebView support-library
 * factory, it wraps created providers, the proxy controller and statics in dynamic proxies through
 * AppUtil.newProxy. As a controller holder, it caches a ProxyControllerBoundaryInterface and
 * applies proxy overrides. It also wraps a message port. As a message listener, its delegate is a
 * JsonArrayMapper holding the MainActivity, and it turns JSON requests from the app's main frame
 * into VpnCommandTask jobs on the activity's executor. Each method casts delegate, so it must be
 * called only in the matching role.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import app.elretia.MainActivity;

import java.lang.reflect.InvocationHandler;
import java.util.Collections;
import java.util.List;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.json.JSONObject;

public final class WebViewFactoryAdapter implements WebMessageListenerBoundaryInterface, WebViewProvider {
    public Object delegate;

    public WebViewFactoryAdapter(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public final String[] getFeatureNames() {
        return ((WebViewProviderFactoryBoundaryInterface)this.delegate).getSupportedFeatures();
    }

    public void applyProxyOverride(ListPair config, DirectExecutor executor, SpeedTestTask listener) {
        FeatureGate proxyOverride = WebViewFeatures.proxyOverrideFeature;
        FeatureGate proxyOverrideV2 = WebViewFeatures.proxyOverrideV2Feature;
        List rules = Collections.unmodifiableList(config.left);
        String[][] proxyRules = new String[rules.size()][2];
        for(int i = 0; i < rules.size(); ++i) {
            proxyRules[i][0] = "*";
            proxyRules[i][1] = ((TextHolder)rules.get(i)).value;
        }
        String[] bypassRules = (String[])Collections.unmodifiableList(config.right).toArray(new String[0]);
        if(proxyOverride.isAllowed()) {
            ProxyControllerBoundaryInterface controller = (ProxyControllerBoundaryInterface)this.delegate;
            // The controller is fetched once and stored in delegate, so later calls reuse it.
            if(controller == null) {
                controller = WebViewGlue.FACTORY.getProxyController();
                this.delegate = controller;
            }
            controller.setProxyOverride(proxyRules, bypassRules, listener, executor);
            return;
        }
        if(proxyOverride.isAllowed() && proxyOverrideV2.isAllowed()) {
            ProxyControllerBoundaryInterface controller = (ProxyControllerBoundaryInterface)this.delegate;
            if(controller == null) {
                controller = WebViewGlue.FACTORY.getProxyController();
                this.delegate = controller;
            }
            controller.setProxyOverride(proxyRules, bypassRules, listener, executor, false);
            return;
        }
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
    }

    @Override
    public final WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return (WebViewProviderBoundaryInterface)AppUtil.newProxy(WebViewProviderBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface)this.delegate).createWebView(webView));
    }

    @Override
    public final ProxyControllerBoundaryInterface getProxyController() {
        return (ProxyControllerBoundaryInterface)AppUtil.newProxy(ProxyControllerBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface)this.delegate).getProxyController());
    }

    @Override
    public final StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface)AppUtil.newProxy(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface)this.delegate).getStatics());
    }

    @Override
    public final String[] getSupportedFeatures() {
        // Reports a fixed feature list of web message listener and ArrayBuffer messages,
        // independent of delegate.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    @Override  // org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
    public final void onPostMessage(WebView view, InvocationHandler message, Uri sourceOrigin, boolean isMainFrame, InvocationHandler replyProxy) {
        Payload payload;
        WebMessageBoundaryInterface webMessage = (WebMessageBoundaryInterface)AppUtil.newProxy(WebMessageBoundaryInterface.class, message);
        InvocationHandler[] portHandlers = webMessage.getPorts();
        WebViewFactoryAdapter[] ports = new WebViewFactoryAdapter[portHandlers.length];
        // Each incoming port is wrapped in a new adapter whose delegate is that port's proxy.
        for(int i = 0; i < portHandlers.length; ++i) {
            InvocationHandler portHandler = portHandlers[i];
            WebViewFactoryAdapter port = new WebViewFactoryAdapter();
            port.delegate = (WebMessagePortBoundaryInterface)AppUtil.newProxy(WebMessagePortBoundaryInterface.class, portHandler);
            ports[i] = port;
        }
        // With the payload feature, type 0 is read as a string and type 1 as an array buffer, and
        // any other type drops the message. Without the feature, the message data is taken as a
        // string.
        if(WebViewFeatures.messagePayloadFeature.isAllowed()) {
            WebMessagePayloadBoundaryInterface messagePayload = (WebMessagePayloadBoundaryInterface)AppUtil.newProxy(WebMessagePayloadBoundaryInterface.class, webMessage.getMessagePayload());
            int type = messagePayload.getType();
            if(type == 0) {
                payload = new Payload(messagePayload.getAsString());
            }
            else {
                payload = type == 1 ? new Payload(messagePayload.getAsArrayBuffer()) : null;
            }
        }
        else {
            payload = new Payload(webMessage.getData());
        }
        if(payload == null) {
            return;
        }
        JsReplyProxyBoundaryInterface jsReplyProxy = (JsReplyProxyBoundaryInterface)AppUtil.newProxy(JsReplyProxyBoundaryInterface.class, replyProxy);
        // The EventSink wraps the reply proxy, which gives the poller a way to send events back to
        // this page.
        EventSink sink = (EventSink)jsReplyProxy.getOrCreatePeer(() -> new EventSink(jsReplyProxy));
        MainActivity activity = (MainActivity)((JsonArrayMapper)this.delegate).json;
        // Messages from subframes or from non-app origins are dropped before the sink is stored,
        // so only the app's own main frame receives state events.
        if(!isMainFrame || !VpnHelper.isAppUrl(sourceOrigin)) {
            return;
        }
        activity.sink = sink;
        // Only string payloads are accepted; an ArrayBuffer payload throws IllegalStateException.
        if(payload.binary) {
            throw new IllegalStateException("Wrong data accessor type detected. " + (payload.binary ? (payload.binary ? "ArrayBuffer" : "Unknown") : "String") + " expected, but got String");
        }
        String text = payload.value;
        if(text == null) {
            text = "";
        }
        JSONObject request;
        try {
            // Text that is not a JSON object is dropped silently, including a null payload, which
            // becomes "".
            request = new JSONObject(text);
        }
        catch(Throwable ignored) {
            return;
        }
        // optInt gives 0 for a missing id, and optString gives "" for a missing op. A missing or
        // non-object arg becomes "{}". For example, {"id":7,"op":"connect"} yields a task with
        // "connect", "{}" and 7.
        int id = request.optInt("id");
        String op = request.optString("op");
        JSONObject arg = request.optJSONObject("arg");
        String argJson;
        if(arg == null || (argJson = arg.toString()) == null) {
            argJson = "{}";
        }
        VpnCommandTask task = new VpnCommandTask(activity, op, argJson, id);
        activity.executor.execute(task);
    }

    /**
     * The no-argument constructor leaves delegate null; the port wrappers in onPostMessage set it
     * right after construction.
     */
    public WebViewFactoryAdapter() {
    }
}
