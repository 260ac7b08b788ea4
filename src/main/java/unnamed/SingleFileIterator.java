/*
 * The first nextFile() call returns the wrapped file, and every later call returns null, as
 * tracked by consumed.
 */
package unnamed;

import java.io.File;

/**
 * Returns a single file once.
 */
public final class SingleFileIterator extends FileTreeIterator {
    
    public boolean consumed;
    
    public SingleFileIterator(File f) {
        super(f);
    }
    
    @Override
    public final File nextFile() {
        if (consumed) {
            return null;
        }
        consumed = true;
        return file;
    }
    
}
