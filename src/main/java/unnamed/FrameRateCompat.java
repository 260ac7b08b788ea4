package unnamed;

import android.view.View;
import android.webkit.WebView;

public abstract class FrameRateCompat {
    public static void requestHighFrameRate(View view) {
        view.setRequestedFrameRate(View.REQUESTED_FRAME_RATE_CATEGORY_HIGH);
    }

    public static void requestHighWebViewFrameRate(WebView webView) {
        // Uses the same requested rate as requestHighFrameRate uses for ordinary views.
        webView.setRequestedFrameRate(View.REQUESTED_FRAME_RATE_CATEGORY_HIGH);
    }
}
