/*
 * Stand-in for the byedpi library behind Dpi (System.loadLibrary("byedpi"), native start), which
 * can't be had here. Robolectric makes loadLibrary a no-op; this shadow takes start's arguments and
 * reports it as started, so Dpi starts and stops as it would on a device. No proxy is run.
 */
package app.elretia;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Dpi.class)
public class ShadowDpi {
    /** The arguments of the last start, or null before any. */
    public static volatile String[] lastArgs;

    @Resetter
    public static void reset() {
        lastArgs = null;
    }

    @Implementation
    protected static int start(String[] args) {
        lastArgs = args.clone();
        return 0;
    }
}
