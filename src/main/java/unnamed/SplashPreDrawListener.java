/*
 * Holds back drawing of the splash view tree until the activity's page has loaded or 1.5 seconds
 * of uptime have passed since the start time.
 */
package unnamed;

import android.os.SystemClock;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import app.elretia.MainActivity;

public final class SplashPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final MainActivity activity;
    public final long startTime;
    public final FrameLayout splash;

    public SplashPreDrawListener(MainActivity mainActivity, long uptimeMillis, FrameLayout splash) {
        this.activity = mainActivity;
        this.startTime = uptimeMillis;
        this.splash = splash;
    }

    @Override
    public final boolean onPreDraw() {
        if (!activity.pageLoaded && SystemClock.uptimeMillis() - startTime <= 1_500L) return false;
        // Removing itself before allowing the draw means later frames skip this check.
        splash.getViewTreeObserver().removeOnPreDrawListener(this);
        return true;
    }
}
