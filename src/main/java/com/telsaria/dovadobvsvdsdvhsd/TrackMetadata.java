package com.telsaria.dovadobvsvdsdvhsd;

/** The tags of an audio file; a tag the file lacks is null.
 */
public class TrackMetadata {
    public String artist;
    public String album;
    public String year;
}
