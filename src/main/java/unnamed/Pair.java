package unnamed;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair otherPair = (Pair) other;
        // Both parts are compared with safeEquals. Parts of any type are accepted.
        if (!VpnHelper.safeEquals(this.first, otherPair.first)) {
            return false;
        }
        if (!VpnHelper.safeEquals(this.second, otherPair.second)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = 0;
        int firstHash;
        if (this.first == null) {
            firstHash = 0;
        } else {
            firstHash = this.first.hashCode();
        }
        // The hash is 31 times the first hash plus the second hash, with null counting as 0. For
        // example, hashes 2 and 5 give 67.
        firstHash *= 31;
        if (this.second != null) {
            result = this.second.hashCode();
        }
        return firstHash + result;
    }

    @Override
    public final String toString() {
        // Formats as "(first, second)", for example "(1, a)".
        return "(" + this.first + ", " + this.second + ')';
    }
}
