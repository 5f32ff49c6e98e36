/*
 * Presents an audio playlist as a scrolling list with player controls, and drives playback by
 * sending intents to AudioService while reading its live state through a bound reference. The
 * playlist is built straight from resource arrays or, when those arrays need expanding, obtained
 * from Audio456298_PlaylistManager, which answers LOAD, EXPAND and SAVE requests with local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService
 * and registers three local receivers, and onStop undoes that, so the service references and
 * receivers are checked before use. The playlist, audioService and audioCacheService fields tie
 * the paths together: refreshList redraws rows and starts CacheSyncTask to reconcile cache flags,
 * while the context menu leads to track info dialogs, sharing, downloads and a two-stage
 * permission flow for setting ringtones.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces so one object receives button clicks, row clicks and
 * per-row context menu creation; refreshList passes this activity three times to the
 * AudioListAdapter constructor for exactly these roles.
 */
public class Audio456298 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean logEnabled = true;
    /**
     * Reported as the activity type for analytics and, lowercased with a suffix, as the event name
     * built by getEventName.
     */
    private static final String EVENT_CATEGORY_BASE = "Audio";

    /**
     * Keys in the shared preference file returned by getPrefs; each stores an enum constant name,
     * and PLAYLIST_MODE_PREF holds the ShuffleMode name. getRepeatMode and getShuffleMode read
     * them back with valueOf.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the track info dialog
     * contents, its scroll offset, the refresh spinner state and the title text survive a
     * configuration change.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Keys in the activity's private preferences (getPreferences), written by savePlaylistState;
     * LIST_POSITION is read back in refreshList to scroll the list to where the user left it.
     */
    private static final String TRACK_INDEX = "currentTrack";
    private static final String LIST_POSITION = "listIndex";
    private static final String PLAYER_STATE = "playerState";

    /**
     * Carries the playlist index in every play intent sent to AudioService, both direct and
     * wrapped in a PendingIntent for cache-and-play.
     */
    private static final String EXTRA_TRACK_INDEX = "com.telsaria.dovadobvsvdsdvhsd.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE";
    /**
     * Sent with every LOAD, EXPAND and SAVE request so the playlist manager works on the file
     * named by PLAYLIST_FILENAME.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_FILENAME = "Audio456298_playlist.json";
    /**
     * Assigned to PlaylistExpander.playlistFileName both when expanding through the manager and
     * when building from resources.
     */
    private static final String PLAYLIST_NAME = "Audio456298/playlist_883315_686881_456298";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to continue the ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Holds the pending request across the permission round trips so onActivityResult and
     * onRequestPermissionsResult know what to set; every finishing path puts it back to -1.
     */
    private int permissionRequestType = -1;   // 1 = ring, 2 = notification, 3 = alarm
    private int permissionTrack = -1;   // track index

    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog and onPrepareDialog; the
     * progress dialog starts the metadata load, the other shows its result.
     */
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    static final int TRACK_INFO_DIALOG_ID = 2;

    // context menu groups
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Each group id below is matched in onContextItemSelected, where the menu item's id is read
     * back as the row position it was added with.
     */
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_STREAM = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_REWIND = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Both colors are recomputed by applyToolbarColors; accentColor tints the transport buttons
     * and time labels and marks active shuffle or repeat, while iconColor tints those two
     * indicators when inactive.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Resolved once in onCreate through AppName.getResourceId and used for the fallback share text
     * when no track title can be built.
     */
    int appLabelId = -1;

    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStart checks both so it never issues a second bind while the
     * first is still connecting, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * Each refreshList starts a new task and stores it here; onStop cancels it so no redraw
     * arrives after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    /**
     * Cleared in onStop and looked up again by bindSeekBar, which reads it from the layout on
     * every call.
     */
    private SeekBar seekBar;   // the seek bar
    /**
     * Only one of the two is visible at a time; updatePlayPauseButtons toggles them and looks them
     * up lazily if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * One Toast is reused so rapid shuffle or repeat toggles replace the visible text instead of
     * queueing a toast per tap.
     */
    private Toast toast = null;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Feature switches: they decide which entries onCreateContextMenu adds, whether the share
     * action stays in the options menu, and they are checked again when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped by the blinker on each tick, so the current-time label alternates between visible
     * and invisible while playback is paused.
     */
    private boolean timeVisible = false;

    /**
     * Dialog contents filled by setTrackInfo, rendered by updateTrackInfoViews and carried through
     * the saved-state Bundle; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated when onCreateDialog builds the info dialog, then reused for updating its texts and
     * reading its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog's ScrollView; reset to 0 for each newly shown track and
     * reapplied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog is dismissed with OK or cancelled;
     * updateTrackInfoViews does nothing while it is false, and a restored true value makes
     * onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched: set by the track info context entry, consumed by
     * onPrepareDialog, saved as a Parcelable, and cleared once the result is shown or the load is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running metadata or Shoutcast loader, kept so cancelling the progress dialog or
     * destroying the activity can stop it.
     */
    LoadTask currentTask;
    /**
     * Compared against a track uri by hasNewHtml to skip a repeated Shoutcast fetch and saved
     * across configuration changes; declared volatile, so a write from one thread is visible to
     * the others.
     */
    volatile String lastBadHtml;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Filled in the ServiceConnection callbacks from ServiceBinder.serviceReference; audioService
     * is set to null again in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * When true and no explicit track was requested, refreshList and onServiceConnected start
     * track 0; onCreate sets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Created with the activity on the main thread, so Runnables posted to it run on the UI thread
     * even when the poster is a loader callback.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track resource arrays need expanding; it selects loadPlaylist over building
     * from resources in onCreate, and makes onRestart reload and onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Mirrors the last text given to setTrackTitle, even when the view is missing; several paths
     * compare it with the no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu kept the refresh entry; needRefresh
     * decides whether it is kept, and refreshInProgress records a spinner request made before the
     * menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean needRefresh;
    private boolean refreshInProgress;
    private LocalBroadcastManager broadcastManager;

    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set when the activity hands over a retained instance during a configuration change and
     * cleared again in onPause.
     */
    private boolean resumedFromRetain;
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means no request, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheApi cacheBinding;

    /**
     * Returns "audio_event": EVENT_CATEGORY_BASE "Audio" lowercased to "audio" plus the "_event"
     * suffix.
     */
    private static String getEventName() {
        return EVENT_CATEGORY_BASE.toLowerCase() + "_event";
    }

    /**
     * Synchronizes the cache states of the playlist's tracks.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as refreshList does; doInBackground reads the playlist and
         * both services through it.
         */
        Audio456298 activity;

        /**
         * Left empty; after cancel AsyncTask calls this instead of onPostExecute, so a cancelled
         * run never redraws the list.
         */
        @Override
        protected final void onCancelled() {

        }

        /**
         * Runs off the UI thread and walks the playlist once, bringing each cached entry's pin and
         * status flags in line with the files on disk, the auto-download setting and, when
         * AudioService is bound, its real playback state. The Boolean result tells onPostExecute
         * whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Accumulates over all items, so one changed entry is enough to trigger a full list
            // redraw and an untouched cache causes none.
            boolean changed = false;
            boolean keepCached;
            boolean resumeDownloads;
            String track;
            boolean currentTrack;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned, so the list is left as it is.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Read once per run so every item in this pass sees the same settings.
                keepCached = CacheSettings.keepCachedTracks();
                resumeDownloads = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, play-state flags are reconciled too; the branch
                // below, used without the service, handles pin and download flags only.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() rather than with an item from a different list.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int numItems = activity.playlist.size();
                    AudioItem item;

                    // isCancelled is checked on every iteration, so a cancel from onStop ends a
                    // long list early.
                    for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            track = item.uri;
                            currentTrack = item.matches(currentItem);

                            // Entries the cache does not know about skip the pin and status checks
                            // but still reach the play-state update below.
                            if (activity.audioCacheService.isAvailable(track)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(track);

                                // A pinned entry stays pinned only while keepCachedTracks is on
                                // and its local file exists; for example, with the setting off
                                // fileExists stays false and the entry is unpinned.
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;

                                    if (keepCached && (activity.audioCacheService != null)
                                            && (cacheItem.localPath != null)
                                            && (cacheItem.localPath.length() > 0)) {
                                        File file = new File(cacheItem.localPath);

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(track, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = false;

                                    if (keepCached && (activity.audioCacheService != null)
                                            && (cacheItem.localPath != null)
                                            && (cacheItem.localPath.length() > 0)) {
                                        File file = new File(cacheItem.localPath);

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(track, true);
                                    } else {
                                        activity.audioCacheService.setStatus(track, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Queued downloads are restarted only with auto-download on and
                                // only for cacheable items that are not live streams.
                                if (resumeDownloads && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadSimple(item.uri);
                                        }
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) ||
                                        (status == CacheItem.Status.STREAMING)) {

                                    if (!samePlaylist || !currentTrack) {
                                        activity.audioCacheService.setStatus(track, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track takes its flag from the service: STREAMING when
                            // streaming, PLAYING when playing locally, PAUSED when paused; when
                            // stopped the flag is left alone.
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(track, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(track, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(track, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service
                    int numItems = activity.playlist.size();
                    AudioItem item;

                    // Same pin and download reconciliation as above, without play-state changes
                    // since there is no service to consult.
                    for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            track = item.uri;

                            if (activity.audioCacheService.isAvailable(track)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(track);
                                boolean fileExists;

                                if (cacheItem.pinned) {
                                    fileExists = false;

                                    if (keepCached && (activity.audioCacheService != null)
                                            && (cacheItem.localPath != null)
                                            && (cacheItem.localPath.length() > 0)) {
                                        File file = new File(cacheItem.localPath);

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setPinned(track, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    fileExists = false;

                                    if (keepCached && (activity.audioCacheService != null)
                                            && (cacheItem.localPath != null)
                                            && (cacheItem.localPath.length() > 0)) {
                                        File file = new File(cacheItem.localPath);

                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setPinned(track, true);
                                    } else {
                                        activity.audioCacheService.setStatus(track, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the UI thread with the Boolean from doInBackground and redraws every row only
         * when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Reacts to AudioService's local broadcasts by updating the seek bar, time labels, title and
     * play/pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about a different playlist are ignored, so playback started elsewhere
            // does not drive this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // Stopped resets the bar and clock, shows play and clears a real title; Preparing
            // shows the new title with pause; Paused shows play and blinks the clock; Playing
            // rebinds the seek bar.
            if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.STATE");

                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // Enum.valueOf throws when the STATE extra is missing or is not a State constant
                // name.
                switch (AudioService.State.valueOf(stateStr)) {
                    case Stopped:
                        // The cached reference is null after onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Only a real track title is cleared; the no_track text stays on screen.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Blinking the clock marks the paused state; stopTimeBlink in the other
                        // states restores the label.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // bindSeekBar reads the new duration and position and schedules the
                        // once-per-second progress updates.
                        bindSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    default:
                        break;
                }
                // Redraws every row so per-track state indicators follow the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    position = intent.getIntExtra("com.telsaria.dovadobvsvdsdvhsd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            } else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into activity state: a loaded or expanded playlist
     * replaces the current one, a missing file triggers an expansion, and expansion errors clear
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist; it is also true when the service holds no playlist yet.
                boolean playingCurrentPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist currentPlaylist;

                // Modes are taken from preferences and written onto the new playlist, so the
                // user's saved choice wins over what the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                currentPlaylist = Audio456298_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList, so the service's current position is already copied
                    // into the new playlist when the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hands the adjusted playlist back to the manager for saving, which stores the
                    // applied modes.
                    savePlaylist();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    bindSeekBar();
                    // Resumes the clock blink when the service was already paused on this
                    // playlist.
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be used, so it is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist))));
                Playlist currentPlaylist;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                currentPlaylist = Audio456298_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when the manager has no current playlist, so the spinner never stays
                // on after an expansion finishes.
                hideRefreshAction();
            } else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service onto a freshly loaded playlist without losing its place. If the service
     * has no playlist the new one is simply handed over; if it plays a different playlist the
     * method returns and the service is left alone; otherwise its current index and player state
     * are copied into newPlaylist first.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.beginCompare();
                // When the service still holds the activity's own playlist object the index search
                // is skipped and only the player state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentPosition = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if it points at the item the service is
                    // actually playing, and that item is found in newPlaylist. Otherwise the
                    // position is looked up in newPlaylist, first by item and then by uri.
                    if ((currentPosition == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(currentPosition), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentPosition = newPlaylist.indexOf(item);
                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    } else {
                        // The service's index is trusted and translated by item: for example index
                        // 3 pointing at item X, and X at position 5 in newPlaylist, gives 5.
                        currentPosition = newPlaylist.indexOf(servicePlaylist.getItem(currentPosition));
                    }
                    // A failed lookup gives -1, which fails this check and leaves newPlaylist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // Copied so savePlaylistState later records the service's real state with the
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity-private
     * file that getPreferences returns for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.telsaria.dovadobvsvdsdvhsd.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the saved repeat mode, defaulting to OFF when nothing is stored. Enum.valueOf either
     * returns a constant or throws, so the fallbacks to the playlist, the service and finally OFF
     * are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeStr = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String modeStr = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(modeStr);
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so true is returned;
     * from API 23 on, Settings.System.canWrite reports whether the user has allowed it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the service is bound and its playlist is the same as the one shown here; this
     * decides whether transport controls and service broadcasts act on this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Applies the mode to both the activity playlist and the service's copy, updates the
     * indicator, persists the choice and shows the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // commit writes synchronously, so the next getShuffleMode call already returns the
                // new mode.
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, so only the indicator button produces a toast.
        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    /**
     * Pushes the repeat mode to the service and the playlist, updates the indicator, persists the
     * choice and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }
        if ((toastString != null) && (toastString.length() > 0)) {
            showToast(toastString);
        }
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony radio and returns false, which hides the
     * ringtone entry and blocks the ringtone type in setRingtone; a missing TelephonyManager
     * counts as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Swaps the refresh item for the progress layout. Before the options menu exists the item is
     * null and refreshInProgress stays true, so onCreateOptionsMenu calls this again once the item
     * is found, which then clears the flag.
     */
    private void showRefreshAction() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
    }

    /**
     * Restores the normal refresh icon and drops any pending spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshInProgress = false;
    }

    /**
     * The pause button is shown only when the service is playing this screen's playlist; in any
     * other case play is shown, even if another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-reads the seek bar and, when the service plays this playlist, enables it, sets its
     * maximum to the track duration, fills the clocks and title, schedules progress updates while
     * playing and attaches the drag listener. Otherwise every control is reset to the idle
     * no_track state.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown yet, so a title
                    // set by a broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String timeStr;

                    // A position or duration of -1 from the service means unknown and is shown as
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setTimeCurrent(timeStr);
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        timeStr = TimeFormat.format(duration);
                    } else {
                        timeStr = "0:00";
                    }
                    setTimeTotal(timeStr);

                    // Starts the chain of one-second updates; progressUpdater reposts itself as
                    // long as playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        String timeStr;

                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            timeStr = TimeFormat.format(progress);
                            setTimeCurrent(timeStr);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is known non-null here because this branch required it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTimeCurrent(String timeStr) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeStr);
        }
    }

    private void setTimeTotal(String timeStr) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeStr);
        }
    }

    /**
     * statusText is updated even when the view is missing, since other methods use it to decide
     * whether the title may be cleared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts playback of row which: it moves the playlist cursor, hands the playlist to the
     * service, sends the play action with the index and binds to the service if needed. It returns
     * without playing when the adapter has no item at that row or the service is not bound, after
     * the cursor has already moved.
     */
    private void playTrack(int which) {
        if (playlist != null) {
            playlist.setCurrentIndex(which);    // set the current track
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(which) : null;

        if ((item == null) || (audioService == null)) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false);
        // Start playback service
        Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio456298.this, audioService.getClass());

        startIntent.putExtra(EXTRA_TRACK_INDEX, which);
        startService(startIntent);

        // Force updating title
        trackTitleView = null;

        // Bind to service
        if (!serviceBound) {
            // Marks the bind as requested so onStart does not bind again and onStop unbinds even
            // if the connection has not arrived; when it arrives, onServiceConnected rebinds the
            // seek bar.
            bindRequested = true;
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindSeekBar();
        }
    }

    /**
     * Registers this activity as click listener on the transport and indicator buttons that exist
     * in the inflated controls layout; onClick tells them apart by view id.
     */
    private void bindControls() {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    /**
     * Puts the current playlist into the list, creating the adapter with this activity's row
     * layout on first use, starts a cache sync, restores the saved scroll position and handles any
     * pending auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        int currentPosition;
        SharedPreferences prefs;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio456298));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio456298.this;
        cacheSyncTask.execute();

        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            currentPosition = prefs.getInt(LIST_POSITION, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentPosition);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            // An explicit track from the launching intent has priority over the pending request
            // for track 0.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

                // Playback starts only if the service is idle or paused on another playlist; for
                // example, a service paused on this same playlist is not restarted.
                if (audioService.isStopped() || ((audioService.isPaused() && !samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed even when nothing was started, so a later refresh does
                // not replay it.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

                if (audioService.isStopped() || ((audioService.isPaused() && !samePlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stops the blinker and forces the clock back to visible, since a blink tick may have left it
     * invisible.
     */
    void stopTimeBlink() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True for any non-null text that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri passes.
     */
    private boolean hasNewHtml(String newHtml) {
        return (newHtml != null) && !newHtml.equals(lastBadHtml);
    }

    /**
     * Fills the dialog fields for item. With real info the title gets the current song after a
     * blank line, for example "Radio X" and "Tune" give "Radio X", two separators, "Tune", and a
     * five-line Shoutcast block lists status, listeners, peak, maximum and bitrate. Artist, album
     * and year are emptied so their sections are hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;

        // Compared by reference with TrackInfo.empty(), which is treated the same as having no
        // info.
        if ((info != null) && (info != TrackInfo.empty())) {
            String separator = System.getProperty("line.separator");

            trackInfoTitle = (info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle()
                    : item.title);
            // Online status comes from info.online being non-zero, followed by the listener counts
            // and bitrate, each on its own line.
            shoutcast = getString(info.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from loader callbacks; the dialog work is posted to the main-thread handler.
     * The task and pending item are cleared first so a later cancel of the progress dialog does
     * nothing.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio456298.this.removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    setTrackInfo(item, info);
                    // A new track's info always starts scrolled to the top.
                    Audio456298.this.trackInfoScrollY = 0;
                    Audio456298.this.showingTrackInfo = true;
                    Audio456298.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Audio456298.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the pending fetch state and resets the scroll offset.
     */
    void prepareTrackInfoDialog() {
        currentTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A placeholder
     * playlist carrying the current modes and this class's name as id is published first; the
     * manager is told to save after expanding, the spinner is shown, and the result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio456298_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.playlistFileName = PLAYLIST_NAME;
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio456298_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456298_track_files);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456298_track_titles);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456298_track_descriptions);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456298_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file, passing how old in milliseconds the saved
     * copy may be; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.action.LOAD",
                null,
                this,
                Audio456298_PlaylistManager.class);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.action.SAVE",
                null,
                this,
                Audio456298_PlaylistManager.class);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

        // The playlist is published before the service starts, so the SAVE request finds it as the
        // manager's current playlist.
        Audio456298_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * SHUFFLE tints the icon with the accent color; SEQUENTIAL restores the plain icon in
     * iconColor; any other mode gets the plain look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain icon in iconColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon, both in the accent color; other modes get the plain look and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView) findViewById(R.id.indicator_repeat);

        if (btn != null) {
            int color;

            switch (mode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the track at index which to SetRingtoneService as the ringtone, notification or alarm
     * sound. Each missing precondition ends with a long toast: external storage not mounted, no
     * playlist, invalid index, a live stream, or the ringtone type on a device without telephony.
     */
    private void setRingtone(int which, int type) {
        String currentState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(currentState)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(which) ? playlist.getItem(which) : null);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean isCellular = isCellularPhone();

                    // For example, a device without a phone radio may still set a notification or
                    // alarm sound, but the ringtone type gets the Wi-Fi toast.
                    if (isCellular || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Audio456298.this.startService(new Intent(
                                Audio456298.this,
                                SetRingtoneService.class)
                                .putExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.AUDIO_ITEM",
                                        item)
                                .putExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder)
                                .putExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_TYPE",
                                        type));
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Converts a RingtoneManager type into its display name for toasts; setRingtone receives only
     * the three handled constants from its callers here.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds the share text for item. For title "Song", album "A" and year "1999" the text is
     * "Song (A, 1999)"; a remote item appends a space and its uri; without a title the uri alone
     * is used; the result is then wrapped in the listening_to format.
     */
    private String buildTitle(AudioItem item) {
        String result = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    result = title + " (";
                    if (haveAlbum) {
                        result += album;
                        if (haveArtist) {
                            result += ", " + artist;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveArtist) {
                        result += artist;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }
                    result += (")");
                } else {
                    result = title;
                }
                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by its which argument;
     * cancelListener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * First stage of the ringtone flow when system settings may not be written: the pending
     * request is stored and, if the user agrees, the system write-settings screen for this package
     * opens. onActivityResult continues with checkPermissionAndSet; declining or cancelling resets
     * the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int which) {
        permissionRequestType = type;
        permissionTrack = which;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);

                                intent.setData(Uri.parse("package:com.telsaria.dovadobvsvdsdvhsd"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestType = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Second stage of the ringtone flow: it needs external storage write permission. When missing,
     * it shows a rationale dialog or asks directly, using type 1, 2 or 3 as the request code that
     * onRequestPermissionsResult maps back. When already granted it sets the sound at once and
     * resets the pending request.
     */
    private void checkPermissionAndSet(int type, int which) {
        permissionRequestType = type;
        permissionTrack = which;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio456298.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    default:
                                        permissionRequestType = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrack = -1;
                            }
                        });
            } else {
                // No explanation is necessary, so ask for permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps the menu's numbering to RingtoneManager types: 1 ringtone, 2 notification, 3
            // alarm; any other value sets nothing.
            switch (type) {
                case 1:
                    setRingtone(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(which, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Performs toolbar coloring.
     *
     * @param color The color to use, or -1 to use default.
     */
    private void applyToolbarColors(int color) {
        // With -1 the accent becomes the primary color of the toolbar theme; when no toolbar theme
        // attribute resolves, accentColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttributeId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // Set icon color
        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveAttributeId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected uses to find the
     * track. The ringtone entry needs a telephony device as well as its feature switch.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456298_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY_BASE;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the system write-settings screen, the pending ringtone request continues only when the
     * permission is now granted and a request is still pending; otherwise it is dropped. The
     * result is passed to super in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((permissionRequestType != -1) && (permissionTrack != -1)) {
                        checkPermissionAndSet(permissionRequestType, permissionTrack);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons: play sends the play action for the playlist's current index,
     * pause sends the pause action, prev and next go to the service when it plays this playlist,
     * shuffle toggles and repeat cycles through its modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int vId = v.getId();

        if (vId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio456298.this, audioService.getClass());

                // Without a playlist the play request falls back to index 0.
                startIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vId == R.id.pause) {
            // This is really play OR pause
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(pauseIntent);
            }
        } else if (vId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                startService(stopIntent);
            }
        } else if (vId == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.Advance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (vId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentMode = getShuffleMode();
            String toastString;

            // Any mode other than SEQUENTIAL counts as on, so the toggle always returns to
            // SEQUENTIAL from it.
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                toastString = getString(R.string.audio_shuffle_is_on);
                currentMode = Playlist.ShuffleMode.SHUFFLE;
            } else {
                toastString = getString(R.string.audio_shuffle_is_off);
                currentMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
            setShuffleMode(currentMode, toastString);
        } else if (vId == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            String toastString;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode; an unknown mode changes nothing.
            switch (currentMode) {
                case OFF:
                    toastString = getString(R.string.repeating_current_song);
                    currentMode = Playlist.RepeatMode.ONE_TRACK;
                    break;
                case ONE_TRACK:
                    toastString = getString(R.string.repeating_all_songs);
                    currentMode = Playlist.RepeatMode.ALL_TRACKS;
                    break;
                case ALL_TRACKS:
                    toastString = getString(R.string.repeat_is_off);
                    currentMode = Playlist.RepeatMode.OFF;
                    break;
                default:
                    return;
            }
            setRepeatMode(currentMode, toastString);
        }
    }

    /**
     * Dispatches context menu choices by group, with the item id giving the row position; items
     * without an id and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        int itemId = item.getItemId();

        if (itemId != -1) {
            groupId = item.getGroupId();
            switch (groupId) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the right loader.
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // Ringtone-type requests check the write-settings permission first and
                            // storage permission second.
                            checkPermissionAndSet(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                // Shares a text built from the track's title, album, artist, year and remote uri,
                // with the app label as fallback.
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String title = buildTitle(audioItem);

                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppName.getLabel(this, appLabelId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Downloads the track and starts playback when the download completes. A
                // PendingIntent targets AudioService's play action with the row index, playlist
                // id, manager prefix, title and a nested PendingIntent that reloads the playlist
                // file; it goes to the bound cache service, or to a started cache service with
                // autoplay extras.
                case GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Fresh request codes keep the PendingIntents from being matched to
                            // and reused for earlier ones with equal intents.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = Audio456298.this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent(
                                    "com.telsaria.dovadobvsvdsdvhsd.audio.action.PLAY",
                                    null,
                                    Audio456298.this,
                                    AudioService.class);

                            intent.putExtra(EXTRA_TRACK_INDEX, itemId);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                intent.putExtra(
                                        "com.telsaria.dovadobvsvdsdvhsd.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra(
                                    "com.telsaria.dovadobvsvdsdvhsd.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio456298_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audio456298_PlaylistManager.createLoadIntent(
                                    Audio456298.this, PLAYLIST_FILENAME);

                            intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Audio456298.this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent action = PendingIntent.getService(
                                    Audio456298.this,
                                    requestCode,
                                    intent,
                                    0);

                            if (action != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, action);
                                } else {
                                    Intent downloadIntent = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                                    downloadIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY_INTENT", action);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio456298.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Queues a plain download through the bound cache service or, when it is not
                // bound, a started one with autoplay off; live streams and non-cacheable items are
                // skipped.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadSimple(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                // Both entries start the track at that row through playTrack.
                case GROUP_PLAY:
                case GROUP_STREAM:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE:
                    // Pause and stop act only on the row that is the current track of the playlist
                    // the service is playing; otherwise they fall through to return true without
                    // effect.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case GROUP_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(stopIntent);
                        return true;
                    }
                    break;
                // On the playing row the service seeks to 0 and the cached progress resets; on
                // other rows only the cached progress is reset, which needs the bound cache
                // service.
                case GROUP_REWIND:
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteEntry(audioItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports the event as consumed, including cases where nothing
            // could be done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen: inflates the controls, sets up the list, restores saved state, reads the
     * auto-play request, then either builds the playlist from resources or starts loading it
     * through the manager, and finally loads the content ad and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio456298_activity_title);

        // inflate the layout for player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // NO_ID keeps the inflated layout's own root id; if inflation yields nothing the stub is
        // hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Called after inflation so the control buttons exist to receive listeners.
        bindControls();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppName.getResourceId(this);
        }

        boolean needNewPlaylist = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A restored pending item means a track info fetch was interrupted, so the playlist is
            // reloaded without accepting any cached age.
            if (pendingItem != null) {
                needNewPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(STATE_REFRESH_IN_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        // Read only on a fresh start, so a rotation does not replay the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading, this instance waits for its broadcast instead of
        // sending a second request.
        if (!Audio456298_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    Audio456298.this,
                    R.array.Audio456298_track_types,
                    R.array.Audio456298_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // 3600 × 24 × 1000 = 86,400,000 milliseconds, well within int range.
                long maxAge = (3600 * 24 * 1000);   // expire in 24 hours

                if (showingTrackInfo || needNewPlaylist) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // Build from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.playlistFileName = PLAYLIST_NAME;
                expander = expander.readFromResources(this,
                        R.array.Audio456298_track_files,
                        R.array.Audio456298_track_titles,
                        R.array.Audio456298_track_descriptions,
                        R.array.Audio456298_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is still unset, so it is computed here for the
            // refresh menu entry.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        Audio456298.this,
                        R.array.Audio456298_track_types,
                        R.array.Audio456298_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner immediately when an expansion started earlier is still running.
            if (Audio456298_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make sure our volume control affects the stream we play
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, mainLayout);

        // getDefaultDisplay() is read once for the current rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two track info dialogs: a cancellable indeterminate progress dialog shown while
     * loading, and an alert holding the inflated info view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a loader runs stops it and drops the dialog so it is
                        // rebuilt fresh next time.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissal by OK or by cancelling clears the flag, so
                                // updateTrackInfoViews stops touching the view and it is not
                                // restored after rotation.
                                Audio456298.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio456298.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu: share becomes an always-visible action or is removed by its
     * switch, and refresh is kept only when the playlist can be refreshed; a spinner requested
     * before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the main layout after the delayed ad load in the superclass.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, mainLayout);
    }

    /**
     * Stops any running metadata load and drops the service reference before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu: share, shuffle and repeat choices, stop, current track, and
     * refresh; anything not marked handled is passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.share:
                String title = "";

                // With a prepared service the share text uses the now-playing text plus the uri of
                // a remote item; otherwise the title is built from the playlist's current item.
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isRemote())) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    title = buildTitle(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppName.getLabel(this, appLabelId));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(sendIntent);
                result = true;
                break;
            // The shuffle entries leave result false, so after changing the mode the event is
            // still passed to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat entries require a loaded playlist; without one they fall through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Saves the scroll state before rebuilding the playlist through the manager.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the list position and playlist state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        resumedFromRetain = false;
    }

    /**
     * Refreshes the info dialog's views, or starts the loader for pendingItem when the progress
     * dialog appears: Shoutcast data for live streams, asset or file metadata for other tracks.
     * With nothing pending the progress dialog is removed through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                updateTrackInfoViews();
            }
            break;
            case TRACK_INFO_PROGRESS_DIALOG:
                final AudioItem pendingItem = this.pendingItem;

                if (pendingItem != null) {
                    // Live streams go to ShoutcastLoadTask with their uri; everything else is split
                    // into assets and other files below.
                    boolean liveStream = pendingItem.type.isLiveStream();

                    if (liveStream) {
                        // A live stream whose uri equals lastBadHtml skips the fetch and shows
                        // only the item's own details.
                        if (hasNewHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            ShoutcastLoadTask task = new ShoutcastLoadTask(new Audio456298$TrackInfoLoadListener(this, pendingItem),
                                    new Audio456298$ShowTrackInfoError(this));

                            currentTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, TrackInfo.empty());
                        }
                    } else {
                        this.pendingItem = pendingItem;
                        MetadataCallback callback = new Audio456298$MetadataListener(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetMetadataLoadTask task = new AssetMetadataLoadTask(callback);

                            currentTask = task;
                            try {
                                AssetFileDescriptor afd;
                                String assetPath = pendingItem.uri;

                                // Asset paths are relative to the playlist folder, for example
                                // folder "music" and uri "a.mp3" give "music/a.mp3".
                                if (playlist.folder != null && !"".equals(playlist.folder)) {
                                    assetPath = playlist.folder + "/" + assetPath;
                                }
                                afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio456298$ShowBlankTrackInfo(this, pendingItem));
                                }
                            }
                        } else {
                            MetadataLoadTask task = new MetadataLoadTask(callback);

                            currentTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Writes the stored track info into the dialog; each of artist, album, year, Shoutcast and
     * description shows its heading, divider and text when non-empty and hides all three
     * otherwise. An empty title falls back to the track_has_no_title text.
     */
    void updateTrackInfoViews() {
        if (!showingTrackInfo) {
            return;
        }
        if (trackInfoView == null) {
            return;
        }
        TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (view != null) {
            String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                    trackInfoTitle :
                    getString(R.string.track_has_no_title);

            view.setText(title);
        }
        View heading;
        View line;
        boolean showArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;

        heading = trackInfoView.findViewById(R.id.artist_heading);
        line = trackInfoView.findViewById(R.id.artist_line);
        view = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (showArtist) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoArtist);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        boolean showAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        view = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (showAlbum) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoAlbum);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        boolean showYear = trackInfoYear != null && trackInfoYear.length() > 0;

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        view = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (showYear) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoYear);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        boolean showShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (showShoutcast) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoShoutcast);
                view.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        boolean showDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        view = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (showDescription) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (view != null) {
                view.setText(trackInfoDescription);
                view.setVisibility(View.VISIBLE);

                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    // Posted so the saved offset is applied after the description has been laid
                    // out.
                    scrollView.post(new Runnable() {

                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem sub = menu.findItem(R.id.shuffle_mode);

        if (sub != null) {
            SubMenu subMenu = sub.getSubMenu();

            if (subMenu != null) {
                MenuItem item = subMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on));

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        sub = menu.findItem(R.id.repeat_mode);
        if (sub != null) {
            SubMenu subMenu = sub.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 were chosen by checkPermissionAndSet to stand for ringtone,
     * notification and alarm; on a grant the stored track is set. The pending request is reset
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        int type;

        switch (requestCode) {
            case 1:
                // Allow or deny
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(permissionTrack, type);
                }
                break;
            case 2:
                // Allow or deny
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(permissionTrack, type);
                }
                break;
            case 3:
                // Allow or deny
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(permissionTrack, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionTrack = -1;
    }

    /**
     * For expandable playlists, picks up the manager's last status on return: an expanded playlist
     * is expanded again, a saved one reloaded if at most 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio456298_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = (3600 * 24 * 1000);   // expire in 24 hours

                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        resumedFromRetain = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info dialog state, title text and refresh flags; the scroll offset is taken
     * from the live view and written only while the dialog is showing, so otherwise the restored
     * offset defaults to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_REFRESH_IN_PROGRESS, refreshInProgress);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services once per start, registers the three local receivers if absent and
     * rebinds the seek bar; the registrations and binds are undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);
        // Both binds sit under one guard, so the cache service is bound together with the audio
        // service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.telsaria.dovadobvsvdsdvhsd.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.broadcast.STATE_CHANGED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.broadcast.POSITION_CHANGED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.broadcast.TRACK_CHANGED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456298.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        bindSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the services, unregisters the receivers, forgets cached views and removes the
     * spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio456298_PlaylistManager.isSaving(this))) {
            // Save playlist
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the connection has not yet arrived, since bindService already
        // registered serviceConnection.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch color other than -1 becomes the music controls' background; applyToolbarColors then
     * receives the supplied icon color as the new accent.
     */
    @Override
    protected void onToolbarSwatchReady(int usedColor, int iconColor) {
        if (usedColor != -1) {
            toolbarColor = usedColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Records the first fully visible row, using 0 when none is, plus the player state name and
     * current index when a playlist exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentPosition == -1) {
                currentPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;

            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION, currentPosition);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        currentPosition = playlist.getCurrentIndex();
                        editor.putInt(TRACK_INDEX, currentPosition);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * On connection, takes the service reference, refreshes controls and reconciles playlists: a
     * non-empty service playlist that matches this one replaces the activity's copy, a missing or
     * empty one receives this playlist, and a different one is left alone. Pending auto-play then
     * starts and the indicators are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service reference
            ServiceBinder binder = (ServiceBinder) service;

            // The reference may yield null; each later step checks audioService before using it.
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            bindSeekBar();

            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here both sides share one Playlist object, so index changes made by
                        // the service show up in the list.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, stores the cache service, selects "audio_cache.dat" and then preloads this
     * activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the service reference
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceReference.get();

            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Audio456298_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick toggles the clock label's visibility; it is started when playback pauses and
     * stopped by stopTimeBlink.
     */
    private BlinkTimer blinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            });

    /**
     * Updates the bar and clock from the service's position and reposts itself every second while
     * the service plays; it stops once playback ends, the service reference is gone or the seek
     * bar was cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition;
                    String currentPositionStr;

                    currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentPositionStr = TimeFormat.format(currentPosition);
                        setTimeCurrent(currentPositionStr);
                    } else {
                        // A -1 position is passed to the bar, which clamps it to its minimum, and
                        // the clock shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
