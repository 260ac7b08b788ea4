/*
 * Holds a set of the names returned by WebViewGlue.FACTORY.getFeatureNames(), built once when the
 * class initializes.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public abstract class AllowedHosts {
    
    public static final HashSet allowed = new HashSet(Arrays.asList(WebViewGlue.FACTORY.getFeatureNames()));
    
}
