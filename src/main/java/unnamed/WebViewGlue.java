package unnamed;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

/**
 * Holds the factory found in the installed WebView. A WebView without the support-library glue
 * class gets a VpnController, whose feature list is empty.
 */
public abstract class WebViewGlue {
    public static final WebViewProvider FACTORY = find();

    public static WebViewProvider find() {
        try {
            return new WebViewFactoryAdapter(AppUtil.newProxy(WebViewProviderFactoryBoundaryInterface.class,
                    AppUtil.getWebViewProviderFactory()));
        } catch (ClassNotFoundException e) {
            return new VpnController((byte) 0);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
