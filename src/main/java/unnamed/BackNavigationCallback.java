/*
 * Handles the page's reply to a back-navigation query. Unless the reply equals "1", it goes back
 * in the WebView history. At the root page, or when there is no history, it moves the task to the
 * background instead.
 */
package unnamed;

import android.net.Uri;
import android.webkit.ValueCallback;

import app.elretia.MainActivity;

public final class BackNavigationCallback implements ValueCallback {
    
    public final MainActivity activity;
    
    public BackNavigationCallback(MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onReceiveValue(Object obj) {
        String value = (String) obj;
        if (VpnHelper.safeEquals(value, "1")) return;
        String url = activity.web.getUrl();
        // A null URL parses as an empty string, and a null path falls back to "/", so both cases
        // count as the root page.
        String path = Uri.parse(url != null ? url : "").getPath(); if (path == null) path = "/";
        if (path.equals("/") || path.equals("/index.html")) { activity.moveTaskToBack(true);
        } else if (activity.web.canGoBack()) activity.web.goBack(); else activity.moveTaskToBack(true);
    }
}
