/*
 * Iterates one level only: the root's entries are returned as they are and are not descended into.
 * Each nextFile() call yields one File, and null marks the end.
 */
package unnamed;

import java.io.File;

/**
 * Returns the entries of a directory first, then the directory itself.
 */
public final class RecursiveFileIterator extends FileTreeIterator {
    
    public boolean listed;
    public File[] filelist;
    public int index;
    public boolean rootReturned;
    
    public RecursiveFileIterator(File f) {
        super(f);
    }
    
    @Override
    public final File nextFile() {
        // listed stops repeated listing after listFiles() returns null; in that case only the root
        // itself is returned.
        if (!listed && filelist == null)
            if ((filelist = file.listFiles()) == null) listed = true;
        if (filelist != null && index < filelist.length) {
            return filelist[index++];
        }
        if (!rootReturned) {
            rootReturned = true;
            return file;
        }
        return null;
    }
    
}
