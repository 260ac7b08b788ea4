package unnamed;

import android.view.View;
import android.webkit.WebView;

public abstract class FrameRateCompat {
    public static void resetFrameRate(View view) {
        view.setRequestedFrameRate(-4.0f);
    }

    public static void resetWebViewFrameRate(WebView webView) {
        // Uses the same requested rate as resetFrameRate uses for ordinary views.
        webView.setRequestedFrameRate(-4.0f);
    }
}
