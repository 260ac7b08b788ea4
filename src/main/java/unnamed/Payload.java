package unnamed;

import java.util.Objects;

/**
 * binary is true only for the byte-array constructor, where value stays null.
 */
public final class Payload {
    public final boolean binary;
    public final String value;

    public Payload(byte[] bytes) {
        Objects.requireNonNull(bytes);
        this.value = null;
        this.binary = true;
    }

    public Payload(String value) {
        this.value = value;
        this.binary = false;
    }
}
