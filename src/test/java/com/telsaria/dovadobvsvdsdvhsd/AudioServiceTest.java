/*
 * Tests AudioService under Robolectric by sending it the same intents a screen sends and listening
 * to its local broadcasts. setUp builds the Audio456265 playlist from resources: bells.mp3,
 * birds.mp3, the live stream and the feed episode. It also records each STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR broadcast as "action:extra", in order. send() starts the
 * service with one intent and runs it, and play() also sets the playlist and advances the clock
 * past preparation. Each assertion is therefore made after simulated time, passed through Host,
 * has moved the shadow player forward.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The prefix shared by the service's actions, extras and broadcasts.
     */
    private static final String X = "com.telsaria.dovadobvsvdsdvhsd.";

    private Application app;
    private AudioService service;
    private Playlist playlist;
    /** "action" or "action:extra" of each broadcast the service sent, as a screen's receiver gets it. */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        service = Host.service(AudioService.class);
        // As the screen builds it: bells.mp3, birds.mp3 (assets), the live stream, the podcast feed.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // The file and id of the Audio456265 playlist, as its screen sets them.
        builder.playlistFileName = "Audio456265/playlist_883315_686881_456265";
        builder.playlistId = "Audio456265";
        playlist = builder.readFromResources(app, R.array.Audio456265_track_files, R.array.Audio456265_track_titles,
                R.array.Audio456265_track_descriptions, R.array.Audio456265_track_types).build();
        IntentFilter filter = new IntentFilter(X + "broadcast.STATE_CHANGED");
        filter.addAction(X + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(X + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring((X + "broadcast.").length());
                // Only one extra is used per broadcast: STATE if present, else ERROR_MESSAGE, else
                // NOW_PLAYING_TEXT, giving entries like "STATE_CHANGED:Playing".
                String extra = intent.hasExtra(X + "extra.STATE") ? intent.getStringExtra(X + "extra.STATE")
                        : intent.hasExtra(X + "extra.ERROR_MESSAGE") ? intent.getStringExtra(X + "extra.ERROR_MESSAGE")
                        : intent.getStringExtra(X + "extra.NOW_PLAYING_TEXT");
                received.add(action + ":" + extra);
            }
        }, filter);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        // -2 sends no TRACK_INDEX extra, so the service acts on its current track; any other
        // value, -1 included, is sent.
        if (index != -2) intent.putExtra(X + "extra.TRACK_INDEX", index);
        app.startService(intent);
        Host.runServices();
    }

    /** Plays track index of the playlist as a screen does, until it has played for a moment. */
    private void play(int index) {
        service.setPlaylist(playlist);
        service.setAutoStart(false);
        send(service.getPlayAction(), index);
        // PREPARE_MILLIS + 500 leaves the track prepared and 500 ms into playing.
        Host.pass(Host.PREPARE_MILLIS + 500);
    }

    @Test
    public void playsTheTrackAtTheIndexAndTellsTheScreen() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // Right after PLAY the track is still preparing, and its duration reads -1 until it is
        // prepared.
        assertEquals(AudioService.State.Preparing, service.getState());
        assertEquals(-1, service.getDuration());
        Host.pass(Host.PREPARE_MILLIS);
        // The now-playing text is sent before the state changes, and Preparing comes before
        // Playing.
        assertEquals("[NOW_PLAYING_TEXT_CHANGED:Morning Birds, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]",
                received.toString());
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals("Morning Birds", service.getNowPlayingText());
        assertEquals(Host.TRACK_MILLIS, service.getDuration());
        assertEquals("birds.mp3", service.getCurrentItem().uri);
    }

    @Test
    public void pauseAndPlayResumeTheTrack() {
        play(0);
        send(service.getPauseAction(), -2);
        assertTrue(service.isPaused());
        int position = service.getCurrentPosition();
        Host.pass(1000);
        // The position stays put while paused; after resuming, 500 ms of play adds exactly 500 to
        // it.
        assertEquals(position, service.getCurrentPosition());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        Host.pass(500);
        assertEquals(position + 500, service.getCurrentPosition());
        // Paused while preparing, the track doesn't start; PLAY (here without an index) starts it.
        send(service.getNextAction(), -2);
        send(service.getPauseAction(), -2);
        Host.pass(Host.PREPARE_MILLIS);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -2);
        assertTrue(service.isPlaying());
        // PLAY without an index starts the current track, birds.mp3 at index 1.
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void nextPreviousAndStop() {
        play(1);
        send(service.getNextAction(), -2);
        Host.pass(Host.PREPARE_MILLIS);
        // NEXT from index 1 reaches the live stream at index 2, which counts as streaming.
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("http://localhost:8765/live", service.getCurrentItem().uri);
        send(service.getPreviousAction(), -2);
        Host.pass(Host.PREPARE_MILLIS);
        assertEquals("birds.mp3", service.getCurrentItem().uri);
        send(service.getStopAction(), -2);
        assertTrue(service.isStopped());
        // STOP resets the position to -1 and the current item to null.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(null, service.getCurrentItem());
        assertEquals("STATE_CHANGED:Stopped", received.get(received.size() - 1));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatModeAndTheShuffledOrder() {
        play(0);
        // Starting at index 0, one TRACK_MILLIS is enough to reach the end of the track, so with
        // repeat OFF it moves to index 1.
        Host.pass(Host.TRACK_MILLIS);
        assertEquals("OFF moves on", 1, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        Host.pass(Host.TRACK_MILLIS);
        assertEquals("ONE_TRACK replays", "birds.mp3", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the track at index 3, the last of four, wraps round to bells.mp3 at
        // index 0.
        play(3);
        Host.pass(Host.TRACK_MILLIS);
        assertEquals("ALL_TRACKS wraps", "bells.mp3", service.getCurrentItem().uri);
        playlist.shuffle();
        // After shuffle, the expected next track is the one after the current one in the shuffled
        // order, wrapping by size.
        AudioItem following = playlist.getItem((playlist.getCurrentIndex() + 1) % playlist.size());
        Host.pass(Host.TRACK_MILLIS);
        assertEquals("the shuffled order", following, service.getCurrentItem());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(3);
        Host.pass(Host.TRACK_MILLIS);
        assertTrue("OFF stops after the last", service.isStopped());
        // With OFF after the last track the service stops and the playlist index becomes -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFileInTheCache() {
        String episode = "http://localhost:" + Host.PORT + "/episode1.mp3";
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        cache.downloadSimple(episode);
        Host.await(() -> cache.getCacheItem(episode).status == CacheItem.Status.DOWNLOADED);
        List<DataSource> sources = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, Host.PREPARE_MILLIS);
        });
        // The episode is added as index 4, after the four tracks built from resources.
        playlist.items.add(new AudioItem(episode, "Episode One", "", AudioItem.TrackType.EPISODE));
        play(4);
        // The first source opened is the cached local path, not the remote URL.
        assertEquals(DataSource.toDataSource(cache.getCacheItem(episode).localPath), sources.get(0));
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsSendsAnError() {
        // With the folder set to "missing" the asset cannot be opened, so playback stops at once
        // and reports an ERROR.
        playlist.folder = "missing";
        play(0);
        assertTrue(service.isStopped());
        assertEquals("[STATE_CHANGED:Stopped, ERROR:Unable to play Morning Bells.]", received.toString());
        // A player error is retried before it is reported.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, Host.PREPARE_MILLIS);
            // Each attempt fails 200 ms after it starts, so one attempt lasts PREPARE_MILLIS +
            // 200.
            info.scheduleErrorAtOffset(200, 1, 0);
            return info;
        });
        received.clear();
        // retryCount is set to 0 so the count starts from this track.
        service.retryCount = 0;
        send(service.getPlayAction(), 2);
        Host.pass(Host.PREPARE_MILLIS + 200);
        assertEquals(AudioService.State.Preparing, service.getState());
        assertEquals(1, service.retryCount);
        // Three more attempt lengths take the count to 3, after which the service stops and
        // reports the error.
        Host.pass(3 * (Host.PREPARE_MILLIS + 200));
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());
        assertEquals("ERROR:Unable to play Telsaria Live.", received.get(received.size() - 1));
    }

    @Test
    public void startedWithoutAScreenItPlaysOnceTheManagerLoadedThePlaylist() {
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(X + "extra.TRACK_INDEX", 1);
        // With a PLAYLIST_ID and a load intent, the service asks the manager to load the playlist
        // before it plays.
        play.putExtra(X + "extra.PLAYLIST_ID", "Audio456265");
        play.putExtra(X + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent(X + "Audio456265.PlaylistManager.action.LOAD"), 0));
        app.startService(play);
        Host.runServices();
        assertEquals(X + "Audio456265.PlaylistManager.action.LOAD",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        Playlist other = new Playlist();
        other.id = "Audio456279";
        // A playlist with a different id, Audio456279, is ignored.
        AudioService.onPlaylistLoaded(other);
        Host.runServices();
        assertFalse(service.getPlaylist() == other);
        AudioService.onPlaylistLoaded(playlist);
        Host.pass(Host.PREPARE_MILLIS);
        // The matching playlist is used, and track index 1, birds.mp3, plays once it is prepared.
        assertTrue(service.getPlaylist() == playlist && service.isPlaying());
        assertEquals("birds.mp3", service.getCurrentItem().uri);
    }
}
