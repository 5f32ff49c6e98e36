/*
 * Tests the Audio456302 screen under Robolectric, from its start-up list through its track info
 * and its offline cache. setUp starts the screen and takes the AudioCacheService it works with, so
 * a test can act through the screen's context menu and then check the same cache's item for
 * EPISODE. The trackInfo helper opens a row's dialog, flattens the visible sections into one
 * '|'-separated string, then closes and removes the dialog so it can be called again in the same
 * test. Cache tests change a row's uri or a cache status directly, then wait on the cache's
 * status, a file or a toast rather than on fixed delays.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The screen Audio456302 from its start: its track info through its own helper files, and the
 * offline cache through its bound cache connection. Its other jobs take Audio456265's paths.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class Audio456302Test {
    /**
     * The cache is keyed by this URL, so status() and getCachedFile look the episode up by exactly
     * this string.
     */
    private static final String EPISODE = "http://localhost:" + Host.PORT + "/episode1.mp3";
    /**
     * The rows follow the order asserted in the start test: 2 is "Telsaria Live" and 3 is "Episode
     * One - The Harbour".
     */
    private static final int LIVE_ROW = 2, EPISODE_ROW = 3;
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio456302 screen;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        Host.setUp();
        screen = Host.start(Audio456302.class);
        cache = Host.service(AudioCacheService.class);
    }

    private AudioItem row(int position) {
        // The adapter's items are the objects the screen acts on, so setting uri on one changes
        // what the next menu choice uses.
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((AudioListAdapter) list.getAdapter()).getItem(position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the track info of a row and returns what its dialog shows: its title, artist, year,
     * stream status and description (a hidden one as "-"); OK closes it.
     */
    private String trackInfo(int position) {
        Host.chooseContextItem(screen, position, 6);
        Host.await(() -> screen.showingTrackInfo);
        Dialog dialog = (Dialog) ShadowDialog.getLatestDialog();
        StringBuilder shown = new StringBuilder();
        // The dialog's album section is left out, so each result has five fields, each followed by
        // '|'. For example, row 0 with Ann and 1999 gives "Podcast Theme|Ann|1999|-|The theme
        // tune.|".
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            shown.append(view.getVisibility() == View.VISIBLE ? view.getText() : "-").append('|');
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after OK lets the dismissal run before the dialog is removed.
        Host.idle();
        // Robolectric's showDialog prepares a dialog only when it creates it, a device on every show.
        screen.removeDialog(2);
        // The trailing '|' after the last field is part of every expected string.
        return shown.toString();
    }

    private CacheItem.Status status() {
        // The status is read again on each call, so lambdas passed to Host.await see it change as
        // the download moves on.
        return cache.getCacheItem(EPISODE).status;
    }

    @Test
    public void startShowsTheTitleTheTracksAndNoTrack() {
        assertEquals("Podcasts", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // getChildCount counts only attached rows, so five titles appear only because the
        // configured tall portrait size lays them all out.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        // The assets, the live stream and the feed's two episodes.
        assertEquals("[Podcast Theme, Podcast Outro, Telsaria Live, Episode One - The Harbour, Episode Two - The Hills]",
                rows.toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheAssetTags() throws Exception {
        String live = trackInfo(LIVE_ROW);
        // Listener and peak counts are matched as any digits, since other runs may be listening to
        // the same live URL; the max listeners and the bitrate are fixed.
        assertTrue(live, live.matches("Telsaria Live\n\nlive\\|-\\|-\\|Stream is online\nListeners: \\d+ \\(\\d+ unique\\)\n"
                + "Peak listeners: \\d+\nMax listeners: 32\nBitrate: 32 kbps\\|The live stream.\\|"));

        AssetFileDescriptor f = app.getAssets().openFd("Audio456302/theme.mp3");
        // The metadata is registered for this asset's descriptor region, which is what the screen
        // opens for row 0.
        DataSource asset = DataSource.toDataSource(f.getFileDescriptor(), f.getStartOffset(), f.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
        // Album is not among the sections trackInfo reads, so only artist and year show the
        // registered tags.
        assertEquals("Podcast Theme|Ann|1999|-|The theme tune.|", trackInfo(0));
    }

    @Test
    public void trackInfoThatCannotBeReadShowsTheItemAloneOrSaysSo() throws Exception {
        // A status page that is not Shoutcast's: title and description only, the page kept.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String page = "<html><body>Not a stream</body></html>";
        // The context "/" matches every path, so whichever status page path the screen asks for
        // gets this HTML.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, page.length());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page.getBytes());
            }
        });
        server.start();
        AudioItem live = row(LIVE_ROW);
        live.uri = "http://localhost:" + server.getAddress().getPort() + "/live";
        // Artist, year and stream status are hidden because the page could not be parsed as a
        // status.
        assertEquals("Telsaria Live|-|-|-|The live stream.|", trackInfo(LIVE_ROW));
        server.stop(0);
        // lastBadHtml still holds the page after the server is gone, since the fetch already
        // happened.
        assertEquals(page, screen.lastBadHtml);

        // No server: the toast.
        Host.chooseContextItem(screen, LIVE_ROW, 6);
        // With the server stopped, the same row gives the toast rather than a dialog, so the wait
        // is on the toast's text.
        Host.await(() -> "Unable to get the track info.".equals(ShadowToast.getTextOfLatestToast()));

        // An asset whose file is missing: title and description only.
        row(1).uri = "missing.mp3";
        // "missing.mp3" leaves no tags to read, so only the title and description are shown.
        assertEquals("Podcast Outro|-|-|-|The closing tune.|", trackInfo(1));
    }

    @Test
    public void downloadFetchesTheEpisodeIntoTheCacheAndDeleteRemovesIt() {
        // Context item 12 is the one this test expects to download, as its name and the awaited
        // DOWNLOADED status show.
        Host.chooseContextItem(screen, EPISODE_ROW, 12);
        Host.await(() -> status() == CacheItem.Status.DOWNLOADED);
        // In the cache the screens select, which the player and the ringtone service read.
        File file = new File(AudioCacheService.getCachedFile(EPISODE));
        // The size must equal that of stubs/server/www/episode1.mp3, so the whole file was
        // written, not a part.
        assertEquals(new File("stubs/server/www/episode1.mp3").length(), file.length());

        Host.chooseContextItem(screen, EPISODE_ROW, 19);
        // Context item 19 deletes; the wait is on the file itself, because it has to be gone
        // before the status is checked.
        Host.await(() -> !file.exists());
        // Deleting leaves the episode's cache item in place, with status READY rather than
        // removed.
        assertEquals(CacheItem.Status.READY, status());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFileWhenDone() {
        List<DataSource> played = new ArrayList<>();
        // Every DataSource the player opens is recorded; each gets TRACK_MILLIS of length and
        // PREPARE_MILLIS of preparation.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, Host.PREPARE_MILLIS);
        });
        Host.chooseContextItem(screen, EPISODE_ROW, 11);
        Host.await(() -> !played.isEmpty());
        assertEquals(CacheItem.Status.DOWNLOADED, status());
        // The first source played is the cached local path, not the remote URL, so playback starts
        // only once the download is done.
        assertEquals(DataSource.toDataSource(cache.getCacheItem(EPISODE).localPath), played.get(0));
        // Passing the preparation time is what moves the player from preparing to playing.
        Host.pass(Host.PREPARE_MILLIS);
        assertTrue(Host.service(AudioService.class).isPlaying());
        assertEquals("Episode One - The Harbour", text(R.id.track_title));
    }

    @Test
    public void cancelStopsARunningDownload() {
        AudioItem episode = row(EPISODE_ROW);
        // Pointing the row at /live makes a download that never completes, which leaves time to
        // cancel it.
        episode.uri = "http://localhost:" + Host.PORT + "/live"; // a file that never ends
        Host.chooseContextItem(screen, EPISODE_ROW, 12);
        // The cache item is keyed by the new uri, so EPISODE's status() cannot be used here.
        Host.await(() -> cache.getCacheItem(episode.uri).status == CacheItem.Status.DOWNLOADING);
        Host.chooseContextItem(screen, EPISODE_ROW, 13);
        Host.await(() -> cache.getCacheItem(episode.uri).status == CacheItem.Status.CANCELLED);
        // A cancelled download leaves no partial file at its local path.
        assertFalse(new File(cache.getCacheItem(episode.uri).localPath).exists());
    }

    @Test
    public void cacheSyncWithThePlaylistDownloadsAnEpisodeLeftQueued() {
        // The QUEUED status is set straight in the cache; refreshing the playlist is then enough
        // to start the download.
        cache.setStatus(EPISODE, CacheItem.Status.QUEUED);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Host.await(() -> status() == CacheItem.Status.DOWNLOADED);
    }

    @Test
    public void aPlaylistLoadedInAnotherOrderKeepsThePlayingTrackCurrent() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Clicking row 1 plays "Podcast Outro".
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Host.pass(Host.PREPARE_MILLIS);
        AudioService service = Host.service(AudioService.class);
        Playlist shown = service.getPlaylist();
        // The copy keeps the id and name of the shown playlist, so it counts as the same playlist,
        // in reverse order.
        Playlist reversed = new Playlist.PlaylistExpander(shown.id, shown.name).build();
        for (int i = shown.size() - 1; i >= 0; i--) {
            reversed.items.add(shown.getItem(i));
        }
        Audio456302_PlaylistManager.setCurrentPlaylist(reversed);
        // The PLAYLIST_LOADED action is built from the manager's action prefix and sent locally,
        // the way a load reports back.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(Audio456302_PlaylistManager.getActionPrefix()
                + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        Host.idle();
        // Of five rows, "Podcast Outro" moves from index 1 to index 3, so the check shows that the
        // current track follows the item rather than its old index.
        assertEquals("Podcast Outro", service.getPlaylist().getCurrentItem().title);
    }
}
