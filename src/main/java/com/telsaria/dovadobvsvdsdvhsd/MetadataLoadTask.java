/*
 * Runs MediaMetadataRetriever on one URL on AsyncTask's background thread and delivers artist,
 * album and year through onPostExecute on the main thread; readTags and release are
 * package-visible static helpers.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of the audio file at a URL and passes them to its callback; null when the file
 * can't be read.
 */
public class MetadataLoadTask extends LoadTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    public MetadataLoadTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only uris[0] is read; setDataSource throws a runtime exception for an unreadable
            // source, which becomes a null result.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Released on every path, including the null result.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }

    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        // extractMetadata returns null for a missing tag, so any of these fields may be null.
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
