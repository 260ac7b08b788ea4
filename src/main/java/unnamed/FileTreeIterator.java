package unnamed;

import java.io.File;

/**
 * Abstract superclass for iterators over the files and directories in a {@link File}.
 */
public abstract class FileTreeIterator extends FileNode {
    
    /**
     * Subclasses return entries one at a time from nextFile() and return null once exhausted.
     */
    public FileTreeIterator(final File file) {
        super(file);
    }
    
}
