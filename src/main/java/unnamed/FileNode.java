/*
 * A walker over one file whose nextFile yields files in turn, then null.
 */
package unnamed;

import java.io.File;

public abstract class FileNode {
   public final File file;

   public FileNode(File file) {
      this.file = file;
   }

   public abstract File nextFile();
}
