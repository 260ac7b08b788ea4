/*
 * The two list references are final and cannot be swapped, but the lists themselves stay mutable.
 */
package unnamed;

import java.util.ArrayList;

/** Holds two lists. */
public final class ListPair {
    
    public final ArrayList left;
    public final ArrayList right;
    
    public ListPair(ArrayList left, ArrayList right) { this.left = left; this.right = right; }
    
}
