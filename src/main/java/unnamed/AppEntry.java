package unnamed;

/** One launcher app in the per-app routing list; enabled means it bypasses the VPN. */
public final class AppEntry {
    public final String packageName;
    public final String label;
    public final Boolean enabled;

    public AppEntry(String packageName, String label, Boolean enabled) {
        this.packageName = packageName;
        this.label = label;
        this.enabled = enabled;
    }
}
