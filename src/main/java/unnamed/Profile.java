package unnamed;

import java.util.Set;

public final class Profile {
    public final String host;
    public final String name;
    public final Set tags;
    public final DomainPattern policy;

    /**
     * The first argument becomes name and the second becomes host.
     */
    public Profile(String str, String str2, Set set, DomainPattern domainPattern) {
        this.name = str;
        this.host = str2;
        this.tags = set;
        this.policy = domainPattern;
    }
}
