package com.telsaria.dovadobvsvdsdvhsd;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The cache entries by URL, as kept in one cache index file. The screens' sync task and the
 * index services use it from other threads, hence the concurrent map.
 */
public class AudioCacheMap {

    public interface Callback {
        void onFileDeleted(String url, String localPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Where downloaded files go; AudioCacheService sets it from its context. */
    static String directory = "";

    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    AudioCacheApi.StatusListener statusListener;
    Callback deleteCallback;

    public AudioCacheMap(Callback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem find(String url) {
        return url != null ? items.get(url) : null;
    }

    /** The entry of url, created when missing. */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public void setStatus(String url, CacheItem.Status status) {
        item(url).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(url, status);
        }
    }

    public void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public void setPath(String url, String localPath) {
        item(url).localPath = localPath;
    }

    /** The URL has an entry. */
    public boolean isAvailable(String url) {
        return find(url) != null;
    }

    /** A local file has been assigned to the URL. */
    public boolean isInCache(String url) {
        return getLocalPath(url).length() > 0;
    }

    public String getLocalPath(String url) {
        CacheItem item = find(url);
        return item != null ? item.localPath : "";
    }

    public CacheItem getItem(String url) {
        CacheItem item = find(url);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public String getDirectory() {
        return directory;
    }

    /** The file for url in the cache directory: a hash of the URL keeps apart equal file names
     * from different feeds.
     */
    public String buildPath(String url) {
        return new File(directory, Integer.toHexString(url.hashCode()) + "-" + Uri.parse(url).getLastPathSegment()).getPath();
    }

    /** Takes over other's entries, replacing those of the same URLs. */
    public void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }

    /** Adds the entries of an index file written by writeTo. */
    void readFrom(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            for (int n = in.readInt(); n > 0; n--) {
                String url = in.readUTF();
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.localPath = in.readUTF();
                item.progress = in.readInt();
                items.put(url, item);
            }
        }
        finally {
            in.close();
        }
    }

    void writeTo(File file) throws IOException {
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeUTF(item.localPath);
                out.writeInt(item.progress);
            }
        }
        finally {
            out.close();
        }
    }
}
