package com.brisalio.db;

import android.content.Context;

import java.io.File;

/**
 * Utility class for automatically deleting old files in the cache directory.
 */
public class VersionedCachePath {
    private String prefix;
    private String suffix;
    private File cacheDir;

    /**
     * @param cacheDir The cache directory
     * @param prefix The file name prefix.
     * @param suffix The file extension (with period).
     */
    public VersionedCachePath(File cacheDir, String prefix, String suffix) {
        this.cacheDir = cacheDir;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     *
     * @param context The application context.
     * @param prefix The file name prefix.
     * @param suffix The file extension (with period).
     */
    public VersionedCachePath(Context context, String prefix, String suffix) {
        // Needs external storage: getExternalCacheDir() returns null when it is unavailable, and
        // the chained call then throws NullPointerException.
        this(context.getExternalCacheDir().getAbsoluteFile(), prefix, suffix);
    }

    /**
     * Returns a cache file with the provided version.
     * @param version The file version.
     * @return A {@link File} with the specified version.
     */
    public File getFile(String version) {
        // For example, prefix "items_", version "3" and suffix ".bin" give items_3.bin inside
        // cacheDir.
        return new File(cacheDir, prefix + version + suffix);
    }

    /**
     * Returns a cache file with the provided version and deletes all other files from the cache directory that
     * have the same prefix and suffix.
     *
     * @param version The file version.
     * @return A {@link File} with the specified version.
     */
    public File deleteOldFiles(String version) {
        File currentFile = getFile(version);
        File[] files = cacheDir.listFiles();
        // listFiles() returns null when the directory does not exist
        if (files != null) {
            for (File file : files) {
                // Matching uses only prefix and suffix, so "items_" also matches
                // "items_extra_1.bin". The result of delete is ignored.
                if (!file.equals(currentFile) && file.getName().startsWith(prefix) && file.getName().endsWith(suffix)) {
                    file.delete();
                }
            }
        }
        return currentFile;
    }
}
