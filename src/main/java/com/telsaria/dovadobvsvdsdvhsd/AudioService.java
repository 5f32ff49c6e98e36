package com.telsaria.dovadobvsvdsdvhsd;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Plays the tracks of a playlist with the device's media player. The screens bind to it, send it
 * the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions, and follow its local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String ACTION = "com.telsaria.dovadobvsvdsdvhsd.audio.action.";
    private static final String BROADCAST = "com.telsaria.dovadobvsvdsdvhsd.broadcast.";
    private static final String EXTRA = "com.telsaria.dovadobvsvdsdvhsd.extra.";
    /** How often a track the player fails on is tried again before ERROR is sent. */
    private static final int MAX_RETRIES = 3;

    /** The running service, which the playlist managers' static calls reach. */
    private static volatile AudioService instance;

    /** Tries of the current track after the player failed on it; the screens reset it. */
    public int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean prepared;
    private State state = State.Stopped;
    /** Play the track of the awaited playlist once its manager has loaded it. */
    private boolean autoStart;
    private String awaitedPlaylistId;
    private int awaitedIndex;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /** A playlist manager loaded a playlist (on its worker thread): the service plays it if it
     * was waiting for it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.playlistLoaded(playlist);
            }
        });
    }

    /** A playlist manager expanded a playlist. It hands over the playlist it expanded from; the
     * screen gives the service the expanded one with setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText(currentItem);
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (!prepared) return;
        player.seekTo(millis);
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", millis);
        send(intent);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** PLAY: resumes the paused track, or plays the track at TRACK_INDEX (else the playlist's
     * current one). Started without a screen for a playlist the service doesn't hold, it has the
     * playlist loaded through PLAYLIST_LOAD_INTENT and plays the track once it arrives.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            autoStart = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
            }
            return;
        }
        if (playlist == null) return;
        if (index < 0) index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);
        if (state == State.Paused && item != null && item.matches(currentItem)) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playlistLoaded(Playlist loaded) {
        if (!autoStart || loaded.id == null || !loaded.id.equals(awaitedPlaylistId)) return;
        autoStart = false;
        playlist = loaded;
        playlist.setCurrentIndex(awaitedIndex);
        playCurrent();
    }

    /** Prepares the playlist's current track; it starts playing when prepared. */
    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stop();
            return;
        }
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        prepared = false;
        currentItem = item;
        try {
            setDataSource(player, item);
        } catch (IOException e) {
            fail(item);
            return;
        }
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText(item));
        send(text);
        setState(State.Preparing);
        player.prepareAsync();
    }

    /** Where the player reads a track: an asset from the playlist's folder, a downloaded episode
     * from its file in the cache, anything else from its URL.
     */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        if (item.isAsset()) {
            AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        } else {
            String cached = AudioCacheService.getCachedFile(item.uri);
            player.setDataSource(cached != null ? cached : item.uri);
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            setState(State.Preparing);
        }
    }

    /** Pausing while the track is being prepared keeps it from starting. */
    private void pause() {
        if (state == State.Playing) player.pause();
        if (state == State.Playing || state == State.Preparing) setState(State.Paused);
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    /** Stops and tells the screens that the track could not be played. */
    private void fail(AudioItem item) {
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText(item)));
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == State.Preparing) resume();
    }

    /** At the end of a track the playlist moves on as its repeat mode says. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) playlist.next(Playlist.Advance.AUTOMATIC);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            playCurrent();
        } else {
            fail(currentItem);
        }
        return true;
    }

    private void setState(State state) {
        this.state = state;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal());
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private static String nowPlayingText(AudioItem item) {
        if (item == null) return "";
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }
}
