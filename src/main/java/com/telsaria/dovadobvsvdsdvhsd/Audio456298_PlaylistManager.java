/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, one
 * intent at a time, and reports each outcome by local broadcast. LOAD and EXPAND replace the
 * static currentPlaylist, and SAVE writes it out, so EXPAND needs a playlist put there first by
 * LOAD or setCurrentPlaylist. Every step writes its PlaylistStatus both to a volatile field and to
 * shared preferences, so other components can poll progress through readStatus and the is* helpers
 * without binding to the service. CANCEL is handled on the main thread in onStartCommand by
 * flagging the live loader and expander, which the worker checks after each long step.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio456298_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.telsaria.dovadobvsvdsdvhsd.Audio456298.";
    /**
     * Extras use this shorter prefix, while actions, broadcasts and the preferences file use
     * PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.telsaria.dovadobvsvdsdvhsd.";

    // Actions:
    private static final String ACTION_LOAD = PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "PlaylistManager.action.EXPAND";

    // Extras:
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Largest accepted age of the stored playlist file. When the extra is absent, LOAD uses one
     * day; zero or a negative value turns the check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preferences file holding the last status as an enum name under the key STATUS, so the value
     * outlives this service instance.
     */
    private static final String PLAYLIST_MANAGER_PREFS = PREFIX + "PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

    // Broadcast Actions:
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = PREFIX + "PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only on the main thread by a CANCEL intent and never cleared in this class, so it stays
     * true for the rest of this service instance.
     */
    volatile private boolean cancelled;
    /**
     * Static so it outlives service instances and can be shared through getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both are kept in fields only so the main thread can cancel the operation that is running on
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Returns the prefix that every action and broadcast name of this class starts with, so a
     * receiver can match them all.
     */
    static public String getActionPrefix() {
        return PREFIX + "PlaylistManager.";
    }

    public Audio456298_PlaylistManager() {
        super("Audio456298_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intercept and handle the ACTION_CANCEL here, to terminate even a long-running operation:
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 is 86,400,000 ms. createLoadIntent always
                // passes 0, which accepts a file of any age.
                final long cacheTimeoutMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24 /* 1 day */);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {

                    Playlist newPlaylist = loadPlaylist(filename, cacheTimeoutMillis);

                    // If the user cancelled while this operation was in progress (while we were still in this method), then don't broadcast
                    // what we loaded, instead broadcast a cancellation:
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // loadPlaylist has already set FRESH. currentPlaylist is replaced before the
                    // broadcast, so a receiver that calls getCurrentPlaylist sees the new
                    // playlist.
                    if (newPlaylist != null) {

                        if (newPlaylist != null) {
                            final Intent completionIntent = new Intent();
                            completionIntent.setAction(ACTION_PLAYLIST_LOADED);
                            completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            completionIntent.putExtra(EXTRA_FILENAME, filename);
                            completionIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(completionIntent);
                        }
                        return;
                    }

                    // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // or ERROR_LOADING.
                    final Intent completionIntent = new Intent();
                    completionIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    completionIntent.putExtra(EXTRA_STATUS, status.name());
                    completionIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(completionIntent);

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Pre-validation:
                String playlistId = null;
                // Expansion works on whatever playlist the last LOAD, EXPAND or setCurrentPlaylist
                // left. If there is none, ERROR_EXPANDING is broadcast with neither a filename nor
                // an id.
                Playlist sourcePlaylist = Audio456298_PlaylistManager.currentPlaylist;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;

                    // The four array resources are read as parallel lists and handed to the
                    // expander together; 0 is used when an extra is missing.
                    final int srcFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int srcTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int srcDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int srcTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save only happens when the flag is set and the filename is not empty. A
                    // null filename passes this test, but savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion began is reported as
                    // CANCELLED_EXPANDING together with the source playlist id.
                    if (!cancelled) {
                        newPlaylist = null;
                        if (sourcePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before the long expand call,
                                // so onStartCommand can cancel it. It copies creator, info,
                                // annotation and image from the source playlist, expands the four
                                // arrays, then builds the new playlist.
                                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(srcFilesResId);
                                    final String[] titles = resources.getStringArray(srcTitlesResId);
                                    final String[] descriptions = resources.getStringArray(srcDescsResId);
                                    final String[] trackTypes = resources.getStringArray(srcTrackTypesResId);
                                    expander.creator = sourcePlaylist.creator;
                                    expander.info = sourcePlaylist.info;
                                    expander.annotation = sourcePlaylist.annotation;
                                    expander.image = sourcePlaylist.image;
                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }

                        } // else: currentPlaylist==null
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }

                    // If the user cancelled while this operation was in progress (while we were still in this method), then don't broadcast
                    // what we loaded, instead broadcast a cancellation:
                    if (((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Order of steps: status becomes EXPANDED, AudioService is told about the
                    // source playlist (not the new one), currentPlaylist is replaced, the
                    // broadcast is sent, then the optional save runs. The save moves the status on
                    // to SAVED or ERROR_SAVING.
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (sourcePlaylist != null) {
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                        }

                        if (newPlaylist != null) {
                            final Intent completionIntent = new Intent();
                            completionIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            completionIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(completionIntent);
                        }

                        if (autoSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist. If there is no playlist or no filename, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * The playlist is wrapped in a loader that does the writing; the loader is kept in the field
     * that onDestroy checks. Success sets SAVED and sends PLAYLIST_SAVED. An IOException or
     * invalid input falls through to ERROR_SAVING and an error broadcast that carries the
     * filename.
     */
    private void savePlaylist(final Playlist pl, final String filename) {
        if ((pl != null) && (filename != null) && !"".equals(filename)) {
            // SAVING is set before the loader is created, so onDestroy never sees this loader
            // while the status allows cancelling it.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent completionIntent = new Intent();
                completionIntent.setAction(ACTION_PLAYLIST_SAVED);
                completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                completionIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(completionIntent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onDestroy() {
        // Stop an unfinished load or expansion, but never interrupt a save:
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns a playlist only when the status ends as FRESH. Otherwise it returns null and leaves
     * STALE, NOT_FOUND or ERROR_LOADING. If the loader was cancelled without an error, LOADING
     * stays and the caller's cancel check handles it.
     */
    private Playlist loadPlaylist(String filename, long cacheTimeoutMillis) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        try {
            // The age is measured from when the load began, not from when it finished.
            final long startTime = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.hasError()) {
                final long fileAgeMillis = (startTime - loader.timestamp);

                // Example: with a timeout of 86,400,000 and a file timestamp 90,000,000 ms before
                // startTime, the age is greater than the timeout, so the file is STALE. A
                // timestamp later than startTime gives a negative age and is also STALE. A timeout
                // of 0 skips the check.
                if ((cacheTimeoutMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > cacheTimeoutMillis))) {
                    // Timeout - this is not an error.
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                newPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified here, before onHandleIntent puts the playlist into
                // currentPlaylist.
                AudioService.onPlaylistLoaded(newPlaylist);
            } else if (loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    /**
     * Reads the stored status, so it works from any context even when the service is not running.
     * It returns UNKNOWN if no status was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences playlistManagerPrefs =
                ctx.getSharedPreferences(Audio456298_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if ((playlistManagerPrefs != null) && playlistManagerPrefs.contains(PLAYLIST_MANAGER_STATUS)) {
            result = PlaylistStatus
                    .valueOf(playlistManagerPrefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * commit() writes synchronously, so the stored status is already updated when a later
     * broadcast reaches its receivers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        final SharedPreferences playlistManagerPrefs = getSharedPreferences(Audio456298_PlaylistManager.PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (playlistManagerPrefs != null) {
            final SharedPreferences.Editor playlistManagerPrefsEditor = playlistManagerPrefs.edit();
            if (playlistManagerPrefsEditor != null) {
                playlistManagerPrefsEditor.putString(PLAYLIST_MANAGER_STATUS, newStatus.name());
                playlistManagerPrefsEditor.commit();
            }
        }
    }

    /**
     * The current status is added as an extra so receivers can tell a cancellation from a failure.
     * The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String currentPlaylistId) {
        final Intent completionIntent = new Intent();
        completionIntent.setAction(ACTION_ERROR);
        completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completionIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            completionIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            completionIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }
        broadcastManager.sendBroadcast(completionIntent);
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading here, and as saving in isSaving.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        final Intent loadIntent = new Intent(Audio456298_PlaylistManager.ACTION_LOAD, null, ctx, Audio456298_PlaylistManager.class);

        loadIntent.putExtra(Audio456298_PlaylistManager.EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist, so a stored file of any age is
        // accepted.
        loadIntent.putExtra(Audio456298_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l); // Zero disables the timeout.
        return loadIntent;
    }
}
