/*
 * Stand-in for the installed WebView's class loader: Robolectric's WebView has no WebView APK, so
 * this shadow points WebView.getWebViewClassLoader at the loader that holds the glue stand-in,
 * SupportLibReflectionUtil. Everything else stays Robolectric's ShadowWebView.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowInstalledWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
