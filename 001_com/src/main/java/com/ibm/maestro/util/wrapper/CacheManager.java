/*
 * Keeps a file cache in a maestro_cache location inside the JVM temp directory, mapping each
 * caller path to a file by plain string concatenation onto that root. Callers write, read, test
 * and delete entries using the same path string. getETag builds a version tag from the file's size
 * and modification time. When the class loads, it passes the cache root itself to cleanCache.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.util.FileUtil;
import com.ibm.maestro.util.MessageFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheManager {
    private static final String CLASS_NAME = CacheManager.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
            "com.ibm.maestro.util.i18n.messages.appmessages");
    private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.appmessages");

    private static String OS_TEMP = System.getProperty("java.io.tmpdir");
    /**
     * A separator is added only when tmpdir lacks one, so the root never has a doubled separator.
     */
    public static final String MAESTRO_TEMP = OS_TEMP.endsWith(File.separator) ? (OS_TEMP + "maestro_cache")
            : (OS_TEMP + File.separator + "maestro_cache");

    public static boolean writeCache(InputStream is, String path) {
        return FileUtil.createFileFromStream(getCachedFile(path), is);
    }

    public static InputStream readCache(String path) throws FileNotFoundException {
        return new FileInputStream(getCachedFile(path));
    }

    public static boolean isExists(String path) {
        File temp = getCachedFile(path);
        return temp.exists();
    }

    public static void cleanCache(String path) {
        try {
            FileUtil.deleteFile(getCachedFile(path));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to clean the cache file: " + path, e);
        }
    }

    private static String getAbsPath(String path) {
        // No separator is inserted, so callers pass paths that start with one. "/a/b" maps to
        // <tmp>/maestro_cache/a/b, while "a" maps to <tmp>/maestro_cachea.
        return MAESTRO_TEMP + path;
    }

    public static File getCachedFile(String path) {
        return new File(getAbsPath(path));
    }

    public static String getETag(String path) {
        File cachedFile = getCachedFile(path);
        // For example, a 120-byte file last modified at millisecond 5000 gives "120-5000". A
        // missing file gives "0-0" because File reports zero for both values.
        String eTag = cachedFile.length() + "-" + cachedFile.lastModified();
        return eTag;
    }

    static {
        // Runs once at class initialisation. The empty path resolves to the cache root, and any
        // failure is only logged.
        cleanCache("");
    }
}
