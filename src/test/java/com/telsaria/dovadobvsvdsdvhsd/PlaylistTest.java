/*
 * Tests the playlist manager services and the Playlist model under Robolectric. Each manager test
 * starts a service with an action intent and lets Host deliver it. It then reads back the local
 * broadcasts the service sent, in order and in a short form, together with the state the manager
 * keeps in static getters and readStatus. setUp resets Host before it registers the receiver, then
 * clears the current playlist, so no test sees another's broadcasts or playlist.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Actions are built as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." +
     * name.
     */
    private static final String PREFIX = Audio456298_PlaylistManager.getActionPrefix();
    /**
     * The same key prefix serves both managers: run reads the STATUS of the Audio456302 manager's
     * ERROR broadcast with it too.
     */
    private static final String EXTRA = "com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.";
    /**
     * The playlist is saved to and loaded from this file in the app's files directory, as
     * loadReportsAStaleOrMissingFile reads it.
     */
    private static final String FILE = "Audio456298_playlist.json";

    private Application app;
    /**
     * The receiver fills this list; run empties it first, so it holds only one run's broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Host.setUp drops LocalBroadcastManager's single instance, so the receiver must be
        // registered after it, on the new instance, or it would never be called.
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + broadcast);
        }
        // Of the second manager only its ERROR broadcast is heard, which is all the cancel test
        // checks.
        filter.addAction(Audio456302_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        // An intent's categories must all appear in the filter, so broadcasts carrying the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The current playlist is static and outlives a test, so each test starts with none.
        Audio456298_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs the manager on the intent; returns the broadcasts it sent, as "NAME" or "NAME STATUS". */
    private List<String> run(Intent intent) {
        received.clear();
        // startService only records the intent; runServices then delivers it and runs the main
        // looper, so every broadcast is in by the time the list is read.
        app.startService(intent);
        Host.runServices();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : received) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // For example PREFIX + "broadcast.PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" becomes
            // "PLAYLIST_NOT_LOADED NOT_FOUND"; without a STATUS only the name is kept.
            names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private Intent intent(String action) {
        // The explicit class sets the component, from which Host finds the service to deliver to.
        return new Intent(PREFIX + "action." + action, null, app, Audio456298_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Playlist placeholder() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // The placeholder has only a file name and an id and no tracks; expanding fills in the
        // tracks from the resource arrays.
        builder.playlistFileName = "Audio456298/playlist_883315_686881_456298";
        builder.playlistId = "com.telsaria.dovadobvsvdsdvhsd.Audio456298";
        return builder.build();
    }

    private List<String> expand() {
        // EXPAND works on the current playlist, so one is set first;
        // expandWithoutAPlaylistIsAnError shows what happens without it.
        Audio456298_PlaylistManager.setCurrentPlaylist(placeholder());
        return run(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio456298_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio456298_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio456298_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio456298_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandTurnsTheFeedIntoItsEpisodesAndSaves() {
        // SAVE_AFTER_EXPANDING adds the save, and it comes after the expand.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expand());
        Playlist playlist = Audio456298_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.telsaria.dovadobvsvdsdvhsd.Audio456298", playlist.id);
        assertEquals("Audio456298", playlist.folder);
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            tracks.add(item.type + " " + item.uri + " " + item.title + " / " + item.description);
        }
        assertEquals(List.of(
                "ASSET intro.mp3 Talk Radio Intro / The show opens.",
                "ASSET news.mp3 News Jingle / Before the news.",
                "LIVE_STREAM http://localhost:8765/live Telsaria Live / The live stream.",
                "EPISODE http://localhost:8765/episode1.mp3 Episode One - The Harbour / Boats come in at dawn.",
                "EPISODE http://localhost:8765/episode2.mp3 Episode Two - The Hills / A walk above the town."), tracks);
        assertEquals(PlaylistStatus.SAVED, Audio456298_PlaylistManager.readStatus(app));
    }

    private Playlist fromResources() {
        return new Playlist.PlaylistExpander(app).readFromResources(app, R.array.Audio456265_track_files,
                R.array.Audio456265_track_titles, R.array.Audio456265_track_descriptions, R.array.Audio456265_track_types).build();
    }

    @Test
    public void savedPlaylistLoadsBackEqual() {
        Playlist saved = fromResources();
        // These fields do not come from the resources; they are set so the test can check that
        // they survive the save and load.
        saved.id = "id";
        saved.name = "Audio456298/playlist";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.getItem(1).artist = "artist";
        Audio456298_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(List.of("PLAYLIST_SAVED"), run(intent("SAVE")));

        // With the playlist cleared, the one checked below can only come from the file.
        Audio456298_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(List.of("PLAYLIST_LOADED"), run(Audio456298_PlaylistManager.createLoadIntent(app, FILE)));
        Playlist loaded = Audio456298_PlaylistManager.getCurrentPlaylist();
        // A playlist saved as SAVED reads back as FRESH once it is loaded.
        assertEquals(PlaylistStatus.FRESH, Audio456298_PlaylistManager.readStatus(app));
        assertEquals("id", loaded.id);
        assertEquals("Audio456298", loaded.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.hasSameTracks(saved));
        assertEquals("The podcast feed: its episodes.", loaded.getItem(3).description);
        assertEquals("artist", loaded.getItem(1).artist);
        // Only item 1 was given an artist; the others load back with null.
        assertNull(loaded.getItem(0).artist);
    }

    @Test
    public void loadReportsAStaleOrMissingFile() throws Exception {
        // No file has been saved yet in this test.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent("LOAD")));

        expand();
        assertEquals(List.of("PLAYLIST_LOADED"), run(intent("LOAD")));
        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 86400000 ms is one day, so the timestamp is set two days back.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        // Without the MAX_AGE extra a playlist may be up to one day old.
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), run(intent("LOAD")));
        // createLoadIntent's max age 0 takes it however old.
        assertEquals(List.of("PLAYLIST_LOADED"), run(Audio456298_PlaylistManager.createLoadIntent(app, FILE)));
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        // setUp left no current playlist, so the expand fails with ERROR_EXPANDING.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(intent("EXPAND")));
    }

    @Test
    public void aCancelBeforeTheExpanderIsMadeEndsTheExpandCancelledWithOneError() {
        String prefix = Audio456302_PlaylistManager.getActionPrefix();
        Audio456302_PlaylistManager.setCurrentPlaylist(placeholder());
        // A cancel reaches the running service at once, before the expand that it handles next.
        Host.service(Audio456302_PlaylistManager.class).onStartCommand(
                new Intent(prefix + "action.CANCEL", null, app, Audio456302_PlaylistManager.class), 0, 1);
        // Exactly one ERROR is expected, and the status stays recorded as CANCELLED_EXPANDING.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"),
                run(new Intent(prefix + "action.EXPAND", null, app, Audio456302_PlaylistManager.class)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio456302_PlaylistManager.readStatus(app));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndShuffleKeepsTheCurrentTrack() {
        // The Audio456265 arrays give four tracks, indices 0 to 3. In the default repeat mode an
        // automatic next past the last track ends at -1, a manual next wraps to 0, and previous at
        // 0 stays at 0.
        Playlist playlist = fromResources();
        playlist.setCurrentIndex(3);
        playlist.next(Playlist.Advance.AUTOMATIC);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(3);
        playlist.next(Playlist.Advance.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // With ALL_TRACKS, previous from 0 wraps to 3 and an automatic next from 3 wraps back to
        // 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        playlist.next(Playlist.Advance.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        // With ONE_TRACK an automatic next stays on the same track, while a manual next still
        // moves on, here from 0 to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.Advance.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.Advance.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());

        AudioItem current = playlist.getCurrentItem();
        // Ten shuffles make it unlikely that a lucky order keeps the current track by chance.
        for (int i = 0; i < 10; i++) {
            playlist.shuffle();
            assertSame(current, playlist.getCurrentItem());
        }
    }
}
