package unnamed;

import android.view.View;
import android.webkit.WebView;

/**
 * Returning true stops the WebView's default long-press handling, such as text selection.
 */
public final class WebLongClickListener implements View.OnLongClickListener {
    
    // Consumes long presses everywhere except on editable text.
    @Override
    public final boolean onLongClick(View v) { return ((WebView) v).getHitTestResult().getType() != WebView.HitTestResult.EDIT_TEXT_TYPE; }
}
