/* Stand-in for the WebView support-library boundary interface (Chromium's, not served by any registry): only the members that this app calls. */
package org.chromium.support_lib_boundary;

import java.util.concurrent.Callable;

public interface JsReplyProxyBoundaryInterface {
    Object getOrCreatePeer(Callable<Object> creationFunction);

    void postMessage(String message);
}
