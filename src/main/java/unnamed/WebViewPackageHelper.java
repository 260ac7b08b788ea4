/*
 * Reflectively calls the static WebViewFactory.getLoadedPackageInfo, passing a null receiver, and
 * casts the result to PackageInfo. Reflective failures reach the caller as checked exceptions.
 */
package unnamed;

import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationTargetException;

/** Finds the loaded WebView package on releases without WebView.getCurrentWebViewPackage. */
public abstract class WebViewPackageHelper {
    public static PackageInfo fetchViaReflection() throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return (PackageInfo) Class.forName("android.webkit.WebViewFactory").getMethod("getLoadedPackageInfo").invoke(null);
    }
}
