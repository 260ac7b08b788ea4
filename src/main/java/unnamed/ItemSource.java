/*
 * An interface with a single method that returns a raw Iterator over the implementer's items.
 */
package unnamed;

import java.util.Iterator;

public interface ItemSource {
    
    Iterator iterator();
    
}
