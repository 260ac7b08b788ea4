/*
 * Stand-in for Android's own text form of a prefix: Android writes an IPv6 address compressed, as
 * in "::/0", where the JVM's InetAddress writes every group, "0:0:0:0:0:0:0:0/0". The longest run of
 * two or more zero groups, the first of equal runs, becomes "::".
 */
package android.net;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(IpPrefix.class)
public class ShadowIpPrefix {
    @RealObject IpPrefix real;

    @Implementation
    @Override
    public String toString() {
        String address = real.getAddress().getHostAddress();
        String[] groups = address.split(":");
        int runStart = 0, runLength = 1;
        for (int i = 0, j; i < groups.length; i = Math.max(j, i + 1)) {
            for (j = i; j < groups.length && groups[j].equals("0"); ) j++;
            if (j - i > runLength) { runStart = i; runLength = j - i; }
        }
        if (runLength > 1) {
            address = String.join(":", Arrays.copyOfRange(groups, 0, runStart)) + "::"
                    + String.join(":", Arrays.copyOfRange(groups, runStart + runLength, groups.length));
        }
        return address + "/" + real.getPrefixLength();
    }
}
