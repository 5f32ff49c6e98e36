package com.telsaria.dovadobvsvdsdvhsd;

/** The cache's switches. */
public class CacheSettings {

    /** Episodes can be downloaded to and deleted from the cache. */
    public static boolean isEnabled() {
        return true;
    }

    /** Downloaded episodes stay pinned while their files are on disk. */
    public static boolean keepCachedTracks() {
        return true;
    }

    /** Entries left QUEUED are downloaded when a screen syncs its playlist with the cache. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
