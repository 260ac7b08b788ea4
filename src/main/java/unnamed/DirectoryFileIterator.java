/*
 * Iterates one level only: entries are returned as they are and are not descended into. Each
 * nextFile() call yields one File, and null marks the end.
 */
package unnamed;

import java.io.File;

/**
 * Returns a directory itself first, then its entries.
 */
public final class DirectoryFileIterator extends FileTreeIterator {
    
    public File[] filelist;
    public int index = 0;
    public boolean rootReturned;
    
    public DirectoryFileIterator(File f) {
        super(f);
    }
    
    @Override
    public final File nextFile() {
        if (!rootReturned) {
            rootReturned = true;
            return file;
        } else {
            // Once every listed entry has been returned, each later call returns null.
            if (filelist != null && index >= filelist.length) return null;
            if (filelist == null) {
                // Listing happens lazily on the second call. listFiles() returns null for a
                // non-directory or an I/O error, and that ends the iteration right after the root.
                filelist = file.listFiles();
                if (filelist == null || filelist.length == 0) return null;
            }
            return filelist[index++];
        }
    }
    
}
