/*
 * Keeps an ordered list of audio items with a current index, -1 for none, and moves through it
 * according to the repeat mode. PlaylistExpander collects items from resource arrays or by
 * fetching each podcast feed's RSS and listing its episodes, then build() turns them into a
 * Playlist and derives its folder from the name. PlaylistLoader saves a playlist as JSON in a
 * private file and reads it back through a PlaylistExpander, so loaded and newly built playlists
 * get the same defaults. The expander and loader keep volatile status fields so another thread can
 * watch or cancel them.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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

    /**
     * Compared by isSamePlaylist; a null id matches nothing.
     */
    public String id;
    /** The playlist's storage name, "folder/playlist_..."; its folder holds the asset tracks. */
    public String name;
    /**
     * Set only by PlaylistExpander.build, from the part of name before its first '/'.
     */
    public String folder;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by PlaylistLoader.save, so a loaded playlist starts Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Package-visible so the expander and loader in this file fill and read it directly.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track; next() also sets it there after the last track when not wrapping.
     */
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

    /**
     * No range check: an out-of-range index makes getCurrentItem return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compared with AudioItem.matches; the first hit wins.
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, and a null argument matches none.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** Same playlist: the same id, whatever its tracks' order.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are not the same.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** The same tracks in the same order.
     */
    public boolean hasSameTracks(Playlist other) {
        // Different sizes fail at once; then items are compared pairwise by matches, so a
        // reordered copy is not the same.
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
        // With three tracks: from 2 to 1; from 0 it jumps to 2 only with ALL_TRACKS, else stays at
        // 0; from -1 it goes to 2 in any mode.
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
        // With no current track ONE_TRACK does not hold it back, so play starts at index 0.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) return;
        // With three tracks at index 2: an automatic advance gives 0 with ALL_TRACKS and -1
        // otherwise, while a manual one always gives 0; from -1 either kind goes to 0.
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
        // List.indexOf finds the item by equals, not matches, and the index is only updated when
        // there was a current track.
        if (current != null) currentIndex = items.indexOf(current);
    }

    /** True when one of the tracks is a podcast feed, which must be expanded into its episodes.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only positions present in both arrays are checked; filesRes only limits the count.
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

        /**
         * Filled by readFromResources, expand or the loader; build copies it into the playlist.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The volatile flags are written by the expanding thread or by cancel() from another and
         * read by the status getters.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Written only inside expand and read by build after expand has returned.
         */
        private boolean failed;

        /**
         * The context is not used; id and name stay null, so the built playlist has no folder.
         */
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
            // files sets the count, so each other array needs at least as many entries or indexing
            // throws.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromCode(types[i])));
            }
            return this;
        }

        /** Adds the tracks, each podcast feed replaced by its episodes, which it fetches over HTTP.
         * Runs on a worker thread; a feed that cannot be read makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // A cancel is checked before each track; the tracks added so far stay and build
                // still returns a playlist.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromCode(types[i]);
                    if (type == AudioItem.TrackType.PODCAST) {
                        addEpisodes(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // Cleared on every exit, including a thrown runtime exception.
                running = false;
            }
            return this;
        }

        /** Adds an episode for each item of the RSS feed at feedUrl that has an enclosure.
         */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            // Each feed opens its own connection, disconnected when parsing ends or fails.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // getInputStream throws IOException for an HTTP error status, which expand turns
                // into a failed expansion.
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                String title = null, description = null, url = null;
                boolean inItem = false;
                // Cancel is checked before each parser event, so a long feed stops mid-way with
                // the episodes found so far.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            // Fields are reset per item, and tags outside an item, such as the
                            // channel's own title, are ignored through inItem.
                            inItem = true;
                            title = description = url = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            // Only the url attribute is used; the enclosure's other attributes are
                            // ignored.
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // An item without an enclosure url is dropped; title and description may
                        // be null.
                        if (url != null) items.add(new AudioItem(url, title, description, AudioItem.TrackType.EPISODE));
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public boolean isRunning() {
            return running;
        }

        /** Not started yet. */
        public boolean isPending() {
            return !started;
        }

        /** Stops an expansion running on another thread; the expansion then ends without its
         * remaining tracks.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public Playlist build() {
            // A failed expansion yields null, not a partial playlist.
            if (failed) return null;
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = playlistFileName;
            // E.g. "news/playlist_1" gives folder "news"; a name with no '/' or starting with '/'
            // leaves it null.
            if (playlistFileName != null && playlistFileName.indexOf('/') > 0) {
                playlist.folder = playlistFileName.substring(0, playlistFileName.indexOf('/'));
            }
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The item objects are shared, but the playlist gets its own list.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /** Reads and writes a playlist in a file of the app's private files, with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so status getters on another thread see the current state.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * Milliseconds since the epoch, set by save and restored by load.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the playlist and the time it was saved; FileNotFoundException when there is no
         * such file.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.LOADING;
            try {
                // The whole file is read into memory before parsing.
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Rebuilt through PlaylistExpander.build so folder is derived from name just as
                // for a new playlist, and currentIndex starts at -1.
                PlaylistExpander builder = new PlaylistExpander(string(json, "id"), string(json, "name"));
                builder.creator = string(json, "creator");
                builder.info = string(json, "info");
                builder.annotation = string(json, "annotation");
                builder.image = string(json, "image");
                // An unknown enum name throws IllegalArgumentException, reported below as FAILED.
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
                            AudioItem.TrackType.valueOf(o.getString("type")));
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    builder.items.add(item);
                }
                // build cannot return null here, since this builder never ran expand.
                playlist = builder.build();
                timestamp = json.getLong("timestamp");
                finish(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Null until a load succeeds unless the playlist was given to the constructor; the context
         * is unused.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the time now. */
        public void save(Context context, String fileName) throws IOException {
            // Requires the playlist from the constructor or a previous load.
            state = LoadState.SAVING;
            try {
                // The time is taken before writing, so the field keeps it even if the write fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                // Only these fields are written; currentIndex and playerState are not.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("creator", playlist.creator);
                json.put("info", playlist.info);
                json.put("annotation", playlist.annotation);
                json.put("image", playlist.image);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray items = new JSONArray();
                // artist, album and year are stored as well, so tags read earlier survive a
                // reload.
                for (AudioItem item : playlist.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("type", item.type.name());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    items.put(o);
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    // UTF-8, matching the decoding in load.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
        }

        /** A cancel from another thread stays. */
        private void finish(LoadState end) {
            if (state != LoadState.CANCELLED) state = end;
        }

        /** The string at key, or null when there is none (put(key, null) leaves the key out). */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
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
