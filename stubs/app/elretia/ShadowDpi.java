/*
 * Stand-in for the byedpi library behind Dpi (System.loadLibrary("byedpi"), native start), which
 * can't be had here. Robolectric makes loadLibrary a no-op; this shadow's start reports the proxy
 * as started, so Dpi starts and stops as it would on a device. No proxy is run.
 */
package app.elretia;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Dpi.class)
public class ShadowDpi {
    @Implementation
    protected static int start(String[] args) {
        return 0;
    }
}
