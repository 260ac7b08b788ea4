/* Stand-in for the WebView support-library boundary interface (Chromium's, not served by any registry): only the members that this app calls. */
package org.chromium.support_lib_boundary;

import java.util.concurrent.Executor;

public interface ProxyControllerBoundaryInterface {
    void setProxyOverride(String[][] proxyRules, String[] bypassRules, Runnable listener, Executor executor);

    void setProxyOverride(String[][] proxyRules, String[] bypassRules, Runnable listener, Executor executor, boolean reverseBypass);

    void clearProxyOverride(Runnable listener, Executor executor);
}
