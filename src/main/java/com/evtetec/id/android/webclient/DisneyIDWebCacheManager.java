package com.evtetec.id.android.webclient;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.util.Date;

final class DisneyIDWebCacheManager {
    /**
     * Starts with a slash because it is appended directly to an absolute path.
     */
    private static final String DID_CACHE_DIR = "/DisneyID";

    /**
     * 60,000 ms is 60 s; a file last modified 90 s ago is deleted.
     */
    private static final long CACHE_TTL = 60000;

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    static final long CACHE_MAX_SIZE = 5 * 1024 * 1024;
    
    /**
     * <p>Recursively deletes files and folders below the given directory that were last modified longer ago than the given age.
     *
     * @param diretory is {@link File}
     * @param maxAgeInMilliseconds is {@link long}
     * @return the number of deleted files and folders
     */
    static int clearCacheFolder(final File diretory, final long maxAgeInMilliseconds) {
        int deletedCount = 0;

        if((diretory != null) && diretory.isDirectory()) {
            try {
                final long purgeTime = (new Date()).getTime() - maxAgeInMilliseconds;

                // listFiles can return null on an I/O error; the resulting exception is caught
                // below and the count so far is returned.
                for(final File file : diretory.listFiles()) {
                    if(file.isDirectory()) {
                        // Subfolders are emptied first, because File.delete fails on a non-empty
                        // directory, so a folder is counted only once it is both old and empty.
                        deletedCount += clearCacheFolder(file, maxAgeInMilliseconds);
                    }

                    if((file.lastModified() < purgeTime) && file.delete()) {
                        deletedCount++;
                    }
                }
            } catch(final Exception e) {
            }
        }

        return deletedCount;
    }

    /**
     * <p>Checks to make sure a cache directory exists or tries to create it, otherwise.
     *
     * @param file is {@link File}
     * @return {@link boolean}
     */
    static boolean createCacheDirectory(final File file) {
        // True when the directory already exists or could be created; false leaves the cache
        // untouched.
        return (file.exists() || file.mkdirs());
    }

    /**
     * <p>Returns the path of the cache directory inside the application's cache folder.
     *
     * @return {@link String}
     */
    static String getCacheBaseDir(final Context context) {
        return (context.getApplicationContext().getCacheDir().getAbsolutePath() + DID_CACHE_DIR);
    }

    /**
     * <p>
     * Makes sure the cache directory exists, removes outdated files from it and, if any were removed, clears the {@link WebView} cache.
     * 
     * @param context is {@link Context}
     */
    static void setCache(final Context context) {
        final File file = new File(getCacheBaseDir(context));
        final boolean cacheLoaded = DisneyIDWebCacheManager.createCacheDirectory(file);

        if(cacheLoaded) {
            final int deletedFilesCount = DisneyIDWebCacheManager.clearCacheFolder(file, CACHE_TTL);

            // A WebView is created only when something was deleted, to clear its cache, and is
            // destroyed straight away.
            if(deletedFilesCount > 0) {
                final WebView webview = new WebView(context);
                final WebSettings settings = webview.getSettings();
                settings.setAppCacheEnabled(true);
                settings.setAppCachePath(getCacheBaseDir(context));
                webview.clearCache(true);
                webview.destroy();
            }
        }
    }
}
