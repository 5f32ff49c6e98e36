package com.telsaria.dovadobvsvdsdvhsd;

/** A live stream's status as its server's Shoutcast-style status page (/7.html) reports it.
 */
public class TrackInfo {
    /** No status: compared by identity. */
    private static final TrackInfo EMPTY = new TrackInfo();

    /** Nonzero while the server's source is on the air. */
    public int online;
    public int currentListeners;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
