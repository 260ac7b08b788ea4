/* Stand-in for the WebView support-library boundary interface (Chromium's, not served by any registry): only the members that this app calls. */
package org.chromium.support_lib_boundary;

public interface StaticsBoundaryInterface {
}
