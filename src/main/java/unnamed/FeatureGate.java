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
    public final String listedName;
    
    public FeatureGate(String name, String listedName) {
        this.name = name;
        this.listedName = listedName;
        registry.add(this);
    }
    
    public boolean isAtLeastT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
    
    public boolean isAllowed() {
        HashSet allow = AllowedHosts.allowed;
        String listed = this.listedName;
        if (allow.contains(listed)) return true;
        // On eng and userdebug builds, an entry of the listed name plus ":dev" also allows it.
        if ("eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE)) return allow.contains(listed.concat(":dev"));
        return false;
    }
    
}
