/*
 * Decides whether algorithmic darkening may be used by adding a platform and WebView version check
 * on top of the inherited gate. From SDK 29 onward the inherited answer stands. Below that, the
 * current WebView package is looked up: from SDK 26 through the platform API, and earlier through
 * a reflective helper. Its version name must then begin with a major number of at least 105.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlgorithmicDarkeningFeature extends FeatureGate {
    public final Pattern versionPattern;

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
        // The pattern is anchored at the start of the input, so only leading digits count: for
        // "104.0.5112.97" the match is "104".
        this.versionPattern = Pattern.compile("\\A\\d+");
    }

    @Override  // unnamed.FeatureGate
    public final boolean isAllowed() {
        PackageInfo webViewPackage;
        if(super.isAllowed()) {
            int sdk = Build.VERSION.SDK_INT;
            if(sdk < 29) {
                if(sdk >= 26) {
                    webViewPackage = WebView.getCurrentWebViewPackage();
                }
                else {
                    try {
                        // Any reflection failure is treated as having no package, so the check
                        // returns false.
                        webViewPackage = WebViewPackageHelper.fetchViaReflection();
                    }
                    catch(ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
                        webViewPackage = null;
                    }
                }
                if(webViewPackage == null) {
                    return false;
                }
                // Older platforms need a WebView whose major version is at least 105
                Matcher matcher = this.versionPattern.matcher(webViewPackage.versionName);
                // "105.0.1" yields 105 and passes. A version name with no leading digits fails
                // find() and returns false.
                return matcher.find() && Integer.parseInt(webViewPackage.versionName.substring(matcher.start(), matcher.end())) >= 105;
            }
            return true;
        }
        return false;
    }
}
