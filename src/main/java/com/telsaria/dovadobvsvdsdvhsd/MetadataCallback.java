package com.telsaria.dovadobvsvdsdvhsd;

/** Receives a file's tags from a MetadataLoadTask or AssetMetadataLoadTask: null when the file could not
 * be read.
 */
public interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
