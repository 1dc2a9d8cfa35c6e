/*
 * Fixed answers to the cache questions: whether external storage is mounted, and two constant
 * switches that keep downloaded records and never re-queue QUEUED items.
 */
package com.mivorio.dev614192.app679668;

import android.os.Environment;

/**
 * Cache settings. No settings source exists, so the choices are fixed.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    /**
     * True only for a read-write mount; a read-only mount or removed media gives false.
     */
    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded records whose file still exists are kept. */
    static boolean isCachingEnabled() {
        return true;
    }

    /** QUEUED items are not queued again. */
    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
