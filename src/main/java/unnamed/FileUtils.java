/*
 * Reads and writes UTF-8 text files, reads files as line lists and deletes a file tree, rethrowing
 * any I/O error unchecked. On failure each reader or writer is closed through
 * AppUtil.closeWithSuppression with the original throwable before that throwable is rethrown.
 * writeText uses writeChunked, which encodes large strings piece by piece through a reused char
 * and byte buffer pair.
 */
package unnamed;

public abstract class FileUtils extends VpnHelper {
    public static java.lang.String readText(java.io.File file) {
        try {
            java.nio.charset.Charset charset = java.nio.charset.StandardCharsets.UTF_8;
            java.io.InputStreamReader inputStreamReader = new java.io.InputStreamReader(new java.io.FileInputStream(file), charset);
            java.lang.String readText;
            try {
                // If reading fails, the stream is closed with the error passed along, and the
                // original error is rethrown.
                readText = readAll(inputStreamReader);
            } catch (java.lang.Throwable th) {
                AppUtil.closeWithSuppression(inputStreamReader, th);
                throw th;
            }
            inputStreamReader.close();
            return readText;
        } catch (java.lang.Throwable th2) {
            // Checked IOExceptions escape without a throws clause on readText.
            throw sneakyThrow(th2);
        }
    }

    public static void writeText(java.io.File file, java.lang.String str) {
        try {
            java.nio.charset.Charset charset = java.nio.charset.StandardCharsets.UTF_8;
            java.io.FileOutputStream fileOutputStream = new java.io.FileOutputStream(file);
            try {
                // Encoding and writing go through writeChunked, and the stream is closed only
                // after it returns.
                writeChunked(fileOutputStream, str, charset);
            } catch (java.lang.Throwable th) {
                AppUtil.closeWithSuppression(fileOutputStream, th);
                throw th;
            }
            fileOutputStream.close();
        } catch (java.lang.Throwable th2) {
            throw sneakyThrow(th2);
        }
    }

    // Long text is encoded in chunks so the whole byte array is never held in memory.
    public static final void writeChunked(java.io.FileOutputStream fileOutputStream, java.lang.String text, java.nio.charset.Charset charset) throws java.io.IOException {
        // Text under 16384 chars is encoded in one getBytes call and written at once.
        if (text.length() < 16384) {
            byte[] bytes = text.getBytes(charset);
            fileOutputStream.write(bytes);
            return;
        }
        java.nio.charset.CharsetEncoder encoder = charset.newEncoder();
        // With REPLACE, bad or unmappable chars become replacement bytes instead of error results.
        encoder.onMalformedInput(java.nio.charset.CodingErrorAction.REPLACE);
        encoder.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPLACE);
        java.nio.CharBuffer charBuffer = java.nio.CharBuffer.allocate(8192);
        // The byte buffer holds the worst-case encoding of a full 8192-char buffer, so a chunk
        // never overflows it.
        java.nio.ByteBuffer byteBuffer = java.nio.ByteBuffer.allocate(((int) (java.lang.Math.ceil(encoder.maxBytesPerChar()) * 8192.0f)));
        // Number of chars carried over from the previous chunk (an unfinished surrogate pair).
        int leftover = 0;
        int i = 0;
        while (i < text.length()) {
            // A carried char takes slot 0, so one less new char fits. Example with 20000 chars and
            // a carry after chunk one: chunk one copies 0..8192, chunk two copies 8191 chars into
            // slots 1..8191, and chunk three copies the last 3617.
            int length = java.lang.Math.min(8192 - leftover, text.length() - i);
            int end = i + length;
            char[] array = charBuffer.array();
            text.getChars(i, end, array, leftover);
            charBuffer.limit(length + leftover);
            // endOfInput is true only for the final chunk, so the encoder may hold back a trailing
            // high surrogate until then.
            boolean endOfInput = end == text.length();
            java.nio.charset.CoderResult encode = encoder.encode(charBuffer, byteBuffer, endOfInput);
            // Overflow cannot happen with this buffer size, so any result other than underflow
            // throws.
            if (!encode.isUnderflow()) {
                throw new java.lang.IllegalStateException("Check failed.");
            }
            fileOutputStream.write(byteBuffer.array(), 0, byteBuffer.position());
            if (charBuffer.position() != charBuffer.limit()) {
                // The one unconsumed char at the buffer position is copied to index 0 to start the
                // next chunk.
                charBuffer.put(0, charBuffer.get());
                leftover = 1;
            } else {
                leftover = 0;
            }
            // Both buffers are reset for the next chunk only after the bytes are written and the
            // carry is saved.
            charBuffer.clear();
            byteBuffer.clear();
            i = end;
        }
    }

    public static void deleteRecursively(java.io.File file) {
        SplitIterable walk = new SplitIterable(file);
        FileTreeIterator2 iterator = new FileTreeIterator2(walk);
        boolean allDeleted = true;
        while (iterator.hasNext()) {
            java.io.File element = (java.io.File) iterator.next();
            // delete() runs before the && allDeleted check, so every element gets a delete attempt
            // even after a failure. A file that no longer exists counts as deleted.
            allDeleted = (element.delete() || !element.exists()) && allDeleted;
        }
    }

    public static java.util.ArrayList readLines(java.io.File file) {
        try {
            java.nio.charset.Charset charset = java.nio.charset.StandardCharsets.UTF_8;
            java.util.ArrayList destination = new java.util.ArrayList();
            java.io.FileInputStream inputStream = new java.io.FileInputStream(file);
            java.io.BufferedReader input = new java.io.BufferedReader(new java.io.InputStreamReader(inputStream, charset));
            try {
                // Each string the iterator yields is appended in order to the returned list.
                LinesIterable lines = new LinesIterable(input, (byte) 0);
                java.util.Iterator iterator = new IteratorIterable(lines).iterator();
                while (iterator.hasNext()) {
                    java.lang.String line = (java.lang.String) iterator.next();
                    destination.add(line);
                }
            } catch (java.lang.Throwable th) {
                // The reader wraps the file stream, so closing it also closes the stream on both
                // paths.
                AppUtil.closeWithSuppression(input, th);
                throw th;
            }
            input.close();
            return destination;
        } catch (java.lang.Throwable th2) {
            throw sneakyThrow(th2);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @java.lang.SuppressWarnings("unchecked")
    private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable thrown) throws T {
        throw (T) thrown;
    }
}
