/*
 * Serves package entries from a directory on the file system, resolving each relative path against
 * the root with java.io.File and reading or listing it directly.
 */
package storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** A directory on the real file system. */
public final class FileSource implements PackageSource {
    public final File root;

    public FileSource(File root) {
        this.root = root;
    }

    @Override
    public InputStream open(String relativePath) throws FileNotFoundException {
        return new FileInputStream(new File(root, relativePath));
    }

    @Override
    public String[] list(String relativePath) throws IOException {
        File dir = new File(root, relativePath);
        String[] names = dir.list();
        // File.list returns null when the path is not a readable directory, so that case becomes
        // the IOException the interface promises.
        if (names == null) {
            throw new IOException("cannot list " + dir.getAbsolutePath());
        }
        return names;
    }

    @Override
    public String toString() {
        return root.getAbsolutePath();
    }
}
