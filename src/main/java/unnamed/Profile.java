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
    public Profile(String name, String host, Set tags, DomainPattern policy) {
        this.name = name;
        this.host = host;
        this.tags = tags;
        this.policy = policy;
    }
}
