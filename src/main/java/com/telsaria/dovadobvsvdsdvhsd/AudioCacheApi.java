package com.telsaria.dovadobvsvdsdvhsd;

/** What AudioCacheService offers through its binder; clients cast the bound service to
 * AudioCacheService and call its methods.
 */
public interface AudioCacheApi {

    interface StatusListener {
        /** key is the entry's URL. */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
