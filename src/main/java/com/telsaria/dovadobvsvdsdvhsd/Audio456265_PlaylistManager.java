/*
 * IntentService that loads, expands and saves a playlist on its worker thread, one queued intent
 * at a time. It reports each outcome through local broadcasts whose actions share the prefix
 * returned by getActionPrefix. The loaded or expanded playlist is kept in a static field read
 * through getCurrentPlaylist. Each status change is written to private SharedPreferences, so
 * readStatus and the is-methods work without a reference to the service. LOAD fills the static
 * playlist; EXPAND builds a new one from string-array resources named in the intent and may then
 * save it; SAVE writes the static one out. CANCEL takes effect in onStartCommand, which flags the
 * running loader or expander.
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

public class Audio456265_PlaylistManager extends IntentService
{

    public Audio456265_PlaylistManager()
    {
        super("Audio456265_PlaylistManager");
        // The status starts as UNKNOWN in memory only; nothing is stored in preferences until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent for this service. The maximum age is set to 0, which turns
     * off the staleness check in loadPlaylist; an intent without this extra defaults to one day
     * (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.action.LOAD", null, context, Audio456265_PlaylistManager.class);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader error, stale data or an exception. On cancel the status is
     * left unchanged, so it stays LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus failureStatus;
        if(loader == null)
            return null;
        try
        {
            // The time is taken before loading, so the time spent loading is not counted in the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            if(loader.hasError())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() || loader.hasError())
                return null;
            // For example, a playlist saved 25 hours ago has an age of 90000000 ms, which is over
            // the 86400000 ms default and marks it STALE.
            long age = now - loader.timestamp;
            // A positive maximum age rejects playlists that are too old or dated in the future
            if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the new playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            // FileNotFoundException is caught before IOException because it is a subclass of it: a
            // missing file becomes NOT_FOUND, and any other I/O error becomes ERROR_LOADING.
            failureStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            failureStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(failureStatus);
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it and broadcasts PLAYLIST_SAVED
     * with the file name. A null playlist, a null or empty name, or an IOException ends in
     * ERROR_SAVING and an ERROR broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here lets onDestroy see the saving loader, and it does not cancel
            // it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME", fileName);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit() writes synchronously, so a later readStatus from another component sees the new
     * value. The status is stored by enum name.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        // The in-memory copy is what broadcastError and PLAYLIST_NOT_LOADED report, so it must be
        // set before those broadcasts.
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, so callers set the status first; the file name and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.STATUS", status.name());
        if(fileName != null)
            intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME", fileName);
        if(playlistId != null)
            intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets another component supply the playlist that a later EXPAND or SAVE works on; a
     * successful LOAD or EXPAND overwrites it.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status written by setStatus through any component's context, and returns UNKNOWN
     * when nothing has been stored yet. Enum valueOf throws IllegalArgumentException if the stored
     * string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * EXPANDING counts as both loading and saving, so isLoading and isSaving both return true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getActionPrefix()
    {
        return "com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.";
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a load or expand that is still running or pending when the service goes away; a save
     * in progress is left to finish.
     */
    @Override
    public void onDestroy()
    {
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread for each queued intent. CANCEL also arrives here,
     * but no work is done for it, because onStartCommand has already applied it.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME");
                // Without the extra, playlists older than one day are rejected as STALE.
                long maxAgeMillis = intent.getLongExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if(fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation takes priority over the result: if CANCEL arrived during the
                    // load, CANCELLED_LOADING is broadcast even when a playlist came back.
                    if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else
                    if(playlist != null)
                    {
                        Playlist loadedPlaylist = playlist;
                        if(loadedPlaylist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // The static playlist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new one.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else
                    {
                        // PLAYLIST_NOT_LOADED carries the status that loadPlaylist left, such as
                        // NOT_FOUND, STALE or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        notLoadedIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME", fileName);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else
            if("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static playlist, so a prior load or setCurrentPlaylist is required.
                Playlist playlist = currentPlaylist;
                if(playlist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else
                {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing; the ids name the
                    // string arrays of file names, titles, descriptions and track types read
                    // below.
                    int filesResId = intent.getIntExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    // Saving needs both the flag and a file name that is not empty. A missing file
                    // name still passes this test and reaches savePlaylist as null, which then
                    // reports ERROR_SAVING.
                    if(!"".equals(fileName) && intent.getBooleanExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    else
                        saveAfterExpanding = false;
                    Playlist expandedPlaylist;
                    // A CANCEL that arrived earlier ends the expand before any work is done, and
                    // the return skips the result handling below.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else
                    if(playlist != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if(expander != null)
                            {
                                String fileNames[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // The current playlist's descriptive fields are set on the
                                // expander, which also takes its id and name; the resource arrays
                                // supply what expand adds.
                                currentExpander.creator = playlist.creator;
                                currentExpander.info = playlist.info;
                                currentExpander.annotation = playlist.annotation;
                                currentExpander.image = playlist.image;
                                Playlist.PlaylistExpander filledExpander = currentExpander.expand(fileNames, titles, descriptions, trackTypes);
                                expandedPlaylist = filledExpander.build();
                            } else
                            {
                                expandedPlaylist = null;
                            }
                        } else
                        {
                            expandedPlaylist = null;
                        }
                    } else
                    {
                        expandedPlaylist = null;
                    }
                    // An expander cancelled from onStartCommand or onDestroy during expand
                    // overrides any playlist that was built.
                    if(expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        if(expandedPlaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else
            if("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.action.SAVE".equals(action))
            {
                // SAVE always writes the static playlist; savePlaylist sets SAVING again and
                // reports a null playlist or file name as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME"));
            } else
            if("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.action.CANCEL".equals(action));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancelling is handled here, before the queued intents are processed
        if(intent != null && "com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // The flag stays set for the life of this service instance, so a LOAD or EXPAND
            // handled afterwards by the same instance is also reported as cancelled.
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // stopSelf ends the service, and its onDestroy then cancels any loader or expander
            // that is still running.
            stopSelf();
        }
        // The CANCEL intent is still handed on to be queued like any other intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static so that it outlives the service instance, which IntentService stops once its queue is
     * empty; the static accessors share it.
     */
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written from onStartCommand and onDestroy on the main thread and
     * read by the worker thread running onHandleIntent.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
}
