/*
 * WebView client for the main activity. It fades the view in once content is visible and clears
 * the activity's sentState after each load, so the next poller tick resends state to the new page.
 * HTTP auth from the local proxy is answered with stored credentials. App URLs are served through
 * the activity's resolveRequest, and https, tg and mailto links are handed to external apps.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.elretia.MainActivity;


public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override  // android.webkit.WebViewClient
    public final void onPageCommitVisible(WebView view, String url) {
        this.activity.pageLoaded = true;
        // The fade starts only while the view is not fully opaque; onPageFinished repeats the same
        // check.
        if(view.getAlpha() < 1.0f) {
            view.animate().alpha(1.0f).setDuration(180L).start();
        }
    }

    @Override  // android.webkit.WebViewClient
    public final void onPageFinished(WebView view, String url) {
        // With sentState empty, the next VpnStatePoller tick sees a changed state and sends a
        // fresh state event to the newly loaded page.
        this.activity.sentState = "";
        this.activity.applyInsets();
        if(view.getAlpha() < 1.0f) {
            view.animate().alpha(1.0f).setDuration(180L).start();
        }
    }

    @Override  // android.webkit.WebViewClient
    public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        int colon = host.indexOf(':', 0);
        // Only the local proxy gets the stored credentials
        if((colon == -1 ? host : host.substring(0, colon)).equals("127.0.0.1")) {
            // The user name is "vff", and the password is the second value of the pair from
            // VffSettings.
            handler.proceed("vff", ((String)VffSettings.getProxyCredentials(this.activity).second));
            return;
        }
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override  // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response;
        Uri url = request.getUrl();
        // Only app URLs are intercepted; returning null lets WebView load the request itself.
        // Paths under /api/ and /speed/ also pass through. Paths starting with /my are resolved
        // with true, and all others with false. A missing path counts as "/".
        if(VpnHelper.isAppUrl(url)) {
            String path = url.getPath();
            if(path == null) {
                path = "/";
            }
            if(!path.startsWith("/api/") && !path.startsWith("/speed/")) {
                if(path.startsWith("/my")) {
                    return this.activity.resolveRequest(path, true);
                }
                response = this.activity.resolveRequest(path, false);
            }
            else {
                return null;
            }
        }
        else {
            response = null;
        }
        return response;
    }

    @Override  // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // App URLs return false, so WebView loads them. Every other URL is kept out of the
        // WebView. For https, tg and mailto, the URL is opened by an external activity in a new
        // task, and a failure to start one is ignored.
        Uri url = request.getUrl();
        if(VpnHelper.isAppUrl(url)) {
            return false;
        }
        if(VpnHelper.safeEquals(url.getScheme(), "https") || VpnHelper.safeEquals(url.getScheme(), "tg") || VpnHelper.safeEquals(url.getScheme(), "mailto")) {
            try {
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            catch(Throwable ignored) {
            }
        }
        return true;
    }
}
