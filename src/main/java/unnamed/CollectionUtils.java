/*
 * Small collection helpers for joining elements into a string, sorting, and converting to lists
 * and sets. Inputs of size 0 get the shared empty list or set, and size 1 gets a single-element
 * collection. Larger inputs are copied into a new ArrayList or LinkedHashSet.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class CollectionUtils extends CollectionBase {
    /**
     * Flag bits: 2 drops the "[" prefix, 4 drops the "]" postfix, and 0x20 ignores the
     * transformer. For example, elements "a", 'b' and 3 with separator "," and flags 0 give
     * "[a,b,3]".
     */
    public static String joinToString(Iterable iterable, String separator, Transformer transform, int flags) {
        String postfix;
        String prefix;
        if((flags & 2) != 0) {
            prefix = "";
        }
        else {
            prefix = "[";
        }
        if((flags & 4) != 0) {
            postfix = "";
        }
        else {
            postfix = "]";
        }
        Transformer transformer = (flags & 0x20) == 0 ? transform : null;
        StringBuilder builder = new StringBuilder();
        builder.append(prefix);
        int count = 0;
        for(Object element: iterable) {
            ++count;
            if(count > 1) {
                builder.append(separator);
            }
            if(transformer != null) {
                builder.append(((CharSequence)transformer.apply(element)));
            }
            else if(element == null || element instanceof CharSequence) {
                // A null element goes through append(CharSequence), which writes the text "null".
                builder.append(((CharSequence)element));
            }
            else {
                if(element instanceof Character) {
                    builder.append(((char)(((Character)element))));
                    continue;
                }
                builder.append(element.toString());
            }
        }
        builder.append(postfix);
        return builder.toString();
    }

    /**
     * Elements must be Comparable: toArray into a Comparable[] throws ArrayStoreException
     * otherwise, and Arrays.sort uses natural order. The result is a fixed-size list backed by the
     * sorted array. Collections of size 0 or 1 are returned through toList without sorting.
     */
    public static List sortedList(Collection collection) {
        if(collection.size() <= 1) {
            return toList(collection);
        }
        Object[] array = collection.toArray(new Comparable[0]);
        int length = array.length;
        if(length > 1) {
            Arrays.sort(array);
        }
        return Arrays.asList(array);
    }

    public static final List toList(Collection collection) {
        switch(collection.size()) {
            case 0: {
                return java.util.Collections.EMPTY_LIST;
            }
            case 1: {
                // A List gives its single element through get(0); any other collection gives it
                // through its iterator.
                return VpnHelper.singleList((collection instanceof List ? ((List)collection).get(0) : collection.iterator().next()));
            }
            default: {
                return new ArrayList(collection);
            }
        }
    }

    public static Set toSet(ArrayList list) {
        switch(list.size()) {
            case 0: {
                return java.util.Collections.EMPTY_SET;
            }
            case 1: {
                return Collections.singleton(list.get(0));
            }
            default: {
                // LinkedHashSet keeps first-occurrence order and drops duplicates, so [b, a, b]
                // becomes {b, a}.
                LinkedHashSet linkedSet = new LinkedHashSet(AppUtil.hashCapacity(list.size()));
                for(Object element: list) {
                    linkedSet.add(element);
                }
                return linkedSet;
            }
        }
    }
}
