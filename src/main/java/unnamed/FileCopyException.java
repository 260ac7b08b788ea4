/*
 * A distinct subtype of FileOperationException that adds no state; source, target and message pass
 * straight to the parent.
 */
package unnamed;

import java.io.File;

public final class FileCopyException extends FileOperationException {
    
    public FileCopyException(final File source, final File target, final String message) {
        super(source, target, message);
    }
    
}
