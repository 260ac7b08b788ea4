package unnamed;

/**
 * The WebView features this app asks for. The first name is the one callers ask by, the second the
 * one the installed WebView lists.
 */
public abstract class WebViewFeatures {
    public static final FeatureGate WEB_MESSAGE_LISTENER = new FeatureGate("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER") {};
    public static final FeatureGate proxyOverrideFeature = new FeatureGate("PROXY_OVERRIDE", "PROXY_OVERRIDE:3") {};
    public static final FeatureGate proxyOverrideV2Feature = new FeatureGate("PROXY_OVERRIDE_REVERSE_BYPASS", "PROXY_OVERRIDE_REVERSE_BYPASS") {};
    public static final FeatureGate messagePayloadFeature = new FeatureGate("WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER") {};

    /** True when any feature registered under this name is allowed; an unknown name throws. */
    public static boolean isSupported(String name) {
        boolean known = false;
        for (Object o : FeatureGate.registry) {
            FeatureGate feature = (FeatureGate) o;
            if (!feature.name.equals(name)) continue;
            known = true;
            if (feature.isAllowed()) return true;
        }
        if (!known) throw new RuntimeException("Unknown feature " + name);
        return false;
    }
}
