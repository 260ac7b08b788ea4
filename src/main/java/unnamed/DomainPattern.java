/*
 * Wraps a compiled regex. The no-argument form uses a fixed dotted-name pattern. The other form
 * compiles the given regex case-insensitively, with Unicode case folding.
 */
package unnamed;

import java.io.Serializable;
import java.util.regex.Pattern;

public final class DomainPattern implements Serializable {
    
    public final Pattern pattern;
    
    /** Matches dotted identifiers such as package names. */
    public DomainPattern() {
        // At least one dot is required: "a.b" matches, while "ab" and "1a.b" do not.
        this.pattern = Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+$");
    }
    
    public DomainPattern(String regex) {
        this.pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
    
    @Override
    public String toString() {
        return pattern.toString();
    }
}
