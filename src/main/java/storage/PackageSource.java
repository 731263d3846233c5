package storage;

import java.io.IOException;
import java.io.InputStream;

/**
 * A tree of install package entries, addressed by relative path.
 */
public interface PackageSource {
    /** @throws java.io.FileNotFoundException if no such entry */
    InputStream open(String relativePath) throws IOException;

    /**
     * Names of the entries under the given path.
     *
     * @throws IOException if the entry cannot be listed
     */
    String[] list(String relativePath) throws IOException;
}
