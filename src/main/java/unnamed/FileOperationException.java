package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * {@link IOException} whose message names a file, an optional second file and a reason.
 */
public class FileOperationException extends IOException {
    
    public FileOperationException(final File source, final File target, final String message) {
        super(describe(source, target, message));
    }
    
    /**
     * Produces, for example, "/a -> /b: denied", or "/a: denied" when target is null. Neither
     * source nor message may be null, since toString and concat are called on them.
     */
    private static String describe(final File source, final File target, final String message) {
        final StringBuilder builder = new StringBuilder(source.toString());
        if (target != null) { builder.append(" -> " + target); }
        builder.append(": ".concat(message));
        return builder.toString();
    }
}
