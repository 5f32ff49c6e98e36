package com.telsaria.dovadobvsvdsdvhsd;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset file, which it closes, and passes them to its callback; null when the
 * file can't be read.
 */
public class AssetMetadataLoadTask extends LoadTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    public AssetMetadataLoadTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return MetadataLoadTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            MetadataLoadTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                // Closed already.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
