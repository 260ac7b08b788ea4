package unnamed;

import android.os.Build;

import java.util.HashSet;

/**
 * A named feature; every instance is added to {@link #registry} when created.
 */
public abstract class FeatureGate {
    
    /**
     * Holds every instance ever created, so instances stay reachable for the life of the class.
     */
    public static final HashSet registry = new HashSet();
    public final String name;
    public final String packageName;
    
    public FeatureGate(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
        registry.add(this);
    }
    
    public boolean isAtLeastT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
    
    public boolean isAllowed() {
        HashSet allow = AllowedHosts.allowed;
        String pkg = this.packageName;
        if (allow.contains(pkg)) return true;
        // On eng and userdebug builds, an entry of the package name plus ":dev" also allows it.
        if ("eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE)) return allow.contains(pkg.concat(":dev"));
        return false;
    }
    
}
