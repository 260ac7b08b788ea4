/*
 * Walks a file tree lazily and depth-first, keeping a stack of FileNode walkers in pending. The
 * root is source.source: a directory gets a walker chosen by source.mode, a regular file gets a
 * SingleFileIterator, and anything else gives an empty iteration. advance asks the top walker for
 * its next file, pops exhausted walkers and pushes a new walker for each subdirectory it meets.
 * hasNext and next share its result through currentFile and state.
 */
package unnamed;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FileTreeIterator2 implements Iterator {
   public File currentFile;
   public final SplitIterable source;
   public final ArrayDeque pending;
   /**
    * 0 means no file computed yet, 1 a file ready in currentFile, 2 finished, and 3 an advance in
    * progress or one that threw.
    */
   public byte state;

   public FileTreeIterator2(SplitIterable source) {
      this.source = source;
      this.pending = new ArrayDeque();
      File root = (File)source.source;
      if (root.isDirectory()) {
         this.pending.push(this.createWalker(root));
      } else {
         if (!root.isFile()) {
            // A path that is neither a directory nor a regular file, such as one that does not
            // exist, starts in the finished state.
            this.state = 2;
            return;
         }

         this.pending.push(new SingleFileIterator(root));
      }

   }

   public final FileTreeIterator createWalker(File directory) {
      // Mode ordinal 0 gives a DirectoryFileIterator and 1 a RecursiveFileIterator; any other mode
      // throws AppException.
      int order = ((TreeOrder)this.source.mode).ordinal();
      if (order != 0) {
         if (order != 1) {
            throw new AppException();
         } else {
            return new RecursiveFileIterator(directory);
         }
      } else {
         return new DirectoryFileIterator(directory);
      }
   }

   public final boolean advance() {
      this.state = 3;

      File file;
      while(true) {
         FileNode node = (FileNode)this.pending.peek();
         if (node == null) {
            file = null;
            break;
         }

         file = node.nextFile();
         if (file == null) {
            this.pending.pop();
         } else {
            // A walker that returns its own directory has that directory emitted rather than
            // descended into again, which stops endless pushing. Any other directory gets a new
            // walker instead of being returned here.
            if (file.equals(node.file) || !file.isDirectory() || this.pending.size() >= Integer.MAX_VALUE) {
               break;
            }

            this.pending.push(this.createWalker(file));
         }
      }

      if (file != null) {
         this.currentFile = file;
         this.state = 1;
         return true;
      } else {
         this.state = 2;
         return false;
      }
   }

   @Override
   public final boolean hasNext() {
      byte current = this.state;
      if (current != 0) {
         if (current == 1) {
            return true;
         } else if (current == 2) {
            return false;
         } else {
            // State 3 is left behind when advance threw, so the iterator refuses further use.
            throw new IllegalArgumentException("hasNext called when the iterator is in the FAILED state.");
         }
      } else {
         return this.advance();
      }
   }

   @Override
   public final Object next() {
      if (this.state == 1) {
         // Resetting to 0 makes the next hasNext compute the following file.
         this.state = 0;
         return this.currentFile;
      } else if (this.state != 2 && this.advance()) {
         this.state = 0;
         return this.currentFile;
      } else {
         throw new NoSuchElementException();
      }
   }

   @Override
   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
}
