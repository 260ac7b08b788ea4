package unnamed;

public abstract class NumberParser {
    /** A decimal int with an optional sign, or null for anything else, overflow included. */
    public static Integer toIntOrNull(String s) {
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
