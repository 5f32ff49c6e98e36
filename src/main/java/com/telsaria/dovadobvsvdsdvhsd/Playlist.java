package com.telsaria.dovadobvsvdsdvhsd;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The tracks a screen shows and plays, with the current track and the play modes.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves to another track: the user asked, or a track ended.
     */
    public enum Advance { MANUAL, AUTOMATIC }

    /** How a playlist's feeds are expanded into their episodes.
     */
    public enum ExpansionMode { AUTOMATIC }

    public String id;
    /** The playlist's storage name, "folder/playlist_..."; its folder holds the asset tracks. */
    public String name;
    public String folder;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    public static void beginCompare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** Same playlist: the same id, whatever its tracks' order.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** The same tracks in the same order.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /** Moves to the previous track; from the first, to the last when repeating all tracks.
     */
    public void previous() {
        if (items.isEmpty()) return;
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || currentIndex < 0) {
            currentIndex = items.size() - 1;
        }
    }

    /** Moves to the next track. A track that ends by itself is repeated with ONE_TRACK; after the
     * last track the playlist wraps with ALL_TRACKS or a manual move, and otherwise has no current
     * track.
     */
    public void next(Advance advance) {
        if (items.isEmpty()) return;
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) return;
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (advance == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            currentIndex = -1;
        }
    }

    /** Puts the tracks in a random order; the current track stays current.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) currentIndex = items.indexOf(current);
    }

    /** True when one of the tracks is a podcast feed, which must be expanded into its episodes.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.PODCAST) return true;
        }
        return false;
    }

    /** Builds a playlist: from a screen's track arrays, or by expanding them into the episodes of
     * their podcast feeds.
     */
    public static class PlaylistExpander {
        public String playlistFileName;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String creator;
        public String info;
        public String annotation;
        public String image;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.playlistFileName = name;
        }

        /** Adds the tracks of the four arrays as they are.
         */
        public PlaylistExpander readFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromCode(types[i])));
            }
            return this;
        }

        /** Adds the tracks, each podcast feed replaced by its episodes.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // TODO(model): fetch each podcast feed over HTTP and add its episodes.
            throw new UnsupportedOperationException();
        }

        public boolean isRunning() {
            return false;
        }

        public boolean isPending() {
            return false;
        }

        public void cancel() {
        }

        public boolean isCancelled() {
            return false;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = playlistFileName;
            if (playlistFileName != null && playlistFileName.indexOf('/') > 0) {
                playlist.folder = playlistFileName.substring(0, playlistFileName.indexOf('/'));
            }
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /** Reads and writes a playlist in a file of the app's private files, with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        public long timestamp;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
        }

        public void load(Context context, String fileName) throws IOException {
            // TODO(model)
            throw new UnsupportedOperationException();
        }

        public Playlist getPlaylist(Context context) {
            // TODO(model)
            throw new UnsupportedOperationException();
        }

        public void save(Context context, String fileName) throws IOException {
            // TODO(model)
            throw new UnsupportedOperationException();
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        public boolean isPending() {
            return state == LoadState.IDLE;
        }
    }
}
