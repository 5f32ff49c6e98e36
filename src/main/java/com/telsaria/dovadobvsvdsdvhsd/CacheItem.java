package com.telsaria.dovadobvsvdsdvhsd;

/** The cache entry of one URL: its download and playback status, whether its file is kept
 * (pinned), where the file is, and the stored playback position.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public Status status = Status.NONE;
    public boolean pinned;
    public String localPath = "";
    public int progress;

    /** A fresh entry for a URL the cache does not know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
