/*
 * Wraps varargs in an array-backed fixed-size list, or returns the shared empty list when there
 * are no items.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public abstract class ListUtils extends VpnHelper {
    public static List listOf(Object... items) {
        return items.length > 0 ? Arrays.asList(items) : java.util.Collections.EMPTY_LIST;
    }
}
