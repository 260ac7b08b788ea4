/*
 * An immutable wrapper around one String, set once in the constructor.
 */
package unnamed;

public final class TextHolder {
    
    public final String value;
    
    public TextHolder(String value) { this.value = value; }
}
