package unnamed;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/** The page's end of one reply proxy: each string sent goes back to the page that posted. */
public final class EventSink {
    public final JsReplyProxyBoundaryInterface proxy;

    public EventSink(JsReplyProxyBoundaryInterface proxy) {
        this.proxy = proxy;
    }

    public final void send(String message) {
        proxy.postMessage(message);
    }
}
