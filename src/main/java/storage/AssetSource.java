/*
 * Serves package entries from the app's bundled assets under a fixed root. The root and each
 * requested path pass through normalizePath and are joined with one slash, so an empty request
 * addresses the root itself.
 */
package storage;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@code assets/} under a fixed root. Paths are relative to that root.
 */
public final class AssetSource implements PackageSource {
    public final AssetManager assets;
    /** No slashes on either end; empty means the assets root itself. */
    public final String root;

    public AssetSource(Context context, String root) {
        assets = context.getApplicationContext().getAssets();
        this.root = normalizePath(root);
    }

    /**
     * Null yields empty; otherwise whitespace is trimmed and every leading and trailing slash
     * removed, inner slashes kept, so " /a/b// " becomes "a/b".
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }

        String p = path.trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }

        return p;
    }

    @Override
    public InputStream open(String relativePath) throws IOException {
        String path = normalizePath(relativePath);

        // With root "pkg", an empty path opens "pkg" and "x/y" opens "pkg/x/y"; an empty root
        // leaves the path unchanged.
        if (!root.isEmpty()) {
            path = path.isEmpty() ? root : root + "/" + path;
        }

        return assets.open(path);
    }

    @Override
    public String[] list(String relativePath) throws IOException {
        String path = normalizePath(relativePath);

        if (!root.isEmpty()) {
            path = path.isEmpty() ? root : root + "/" + path;
        }

        return assets.list(path);
    }

    @Override
    public String toString() {
        return "assets/" + root;
    }
}
