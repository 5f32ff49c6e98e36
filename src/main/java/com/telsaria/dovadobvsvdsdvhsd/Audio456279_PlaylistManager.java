/*
 * Handles load, expand, save and cancel requests for playlists, one at a time on the IntentService
 * worker thread, and reports each outcome as a local broadcast. Progress is a PlaylistStatus that
 * setStatus writes to a field and to shared preferences, so static helpers such as isLoading can
 * read it from any context. A successful load or expand stores its result in a static current
 * playlist. Later expand and save requests read that playlist, so an expand needs a prior load or
 * a setCurrentPlaylist call. Cancel requests are acted on in onStartCommand before queueing, where
 * they flag the running loader or expander.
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

/**
 * Loads, expands and saves playlists on the service's worker thread and reports
 * the results through local broadcasts.
 */
public class Audio456279_PlaylistManager extends IntentService {

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000). It is used only when a load intent has no
	 * max-age extra.
	 */
	protected static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Each action and broadcast name is the getActionPrefix string plus a suffix, built at class
	 * initialization. For example, LOAD_ACTION is the prefix followed by action.LOAD.
	 */
	protected static final String LOAD_ACTION = 
			getActionPrefix() + "action.LOAD";
	protected static final String EXPAND_ACTION = 
			getActionPrefix() + "action.EXPAND";
	protected static final String SAVE_ACTION = 
			getActionPrefix() + "action.SAVE";
	protected static final String CANCEL_ACTION = 
			getActionPrefix() + "action.CANCEL";
	
	protected static final String PLAYLIST_LOADED_BROADCAST =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	protected static final String PLAYLIST_NOT_LOADED_BROADCAST =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	protected static final String PLAYLIST_EXPANDED_BROADCAST =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	protected static final String PLAYLIST_SAVED_BROADCAST =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	protected static final String ERROR_BROADCAST =
			getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * Extra keys use their own fixed prefix, not getActionPrefix. Senders must use these
	 * constants.
	 */
	protected static final String FILENAME_EXTRA = 
			"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME";
	protected static final String MAX_AGE_MILLISECS_EXTRA = 
			"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String PLAYLIST_ID_EXTRA =
			"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String FILES_RES_ID_EXTRA =
			"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILES_RES_ID";
	protected static final String TITLES_RES_ID_EXTRA =
			"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String DESCRIPTIONS_RES_ID_EXTRA =
			"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String TRACK_TYPES_RES_ID_EXTRA =
			"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String SAVE_AFTER_EXPANDING_EXTRA =
			"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String STATUS_EXTRA = 
			"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.STATUS";
	
	/**
	 * Key under which setStatus stores the status name and readStatus reads it back.
	 */
	protected static final String STATUS_PREFERENCE = "STATUS";
	
	/**
	 * Static, so it outlives each service instance. Successful loads and expands set it, as does
	 * setCurrentPlaylist, and expand and save requests read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * In-memory copy of the persisted status. Broadcasts read this field, so setStatus must run
	 * before each broadcast that reports a status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel intent and never reset in this class. Once set, it makes every later
	 * load and expand handled by this instance end as cancelled.
	 */
	private volatile boolean cancelRequested;
	
	
	public Audio456279_PlaylistManager() {
		super("Audio456279_PlaylistManager");
	}
	
	/**
	 * Build intent that starts loading a playlist.
	 * @return the intent that would start the service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, 
				Audio456279_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// A max age of 0 makes loadPlaylist accept a saved playlist of any age.
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load finished without cancel or error and its age passes
	 * the check. Any other case returns null and leaves the reason in status: STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled load leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field rather than a local, so a cancel arriving on the main thread can mark
		// this loader CANCELLED while it loads.
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// The time is taken before loading, so age is measured from when the load began.
				long timeNow = System.currentTimeMillis();
				
				store.load(this, filename);
				
				if (!store.isCancelled() && !store.hasError()) {
					// Example: a timestamp 1,000 ms before timeNow gives age 1000, which a max age
					// of 86400000 accepts. A timestamp later than timeNow gives a negative age,
					// which is STALE whenever the max age is positive.
					long age = timeNow - store.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch comes first because FileNotFoundException is a subclass of
				// IOException. A missing file prints no stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status last written by setStatus, or UNKNOWN if none is stored. If the stored
	 * name is not a PlaylistStatus constant, valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
				context.getSharedPreferences("com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
			status = PlaylistStatus.valueOf(
					preferences.getString(
					STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return prefix for PlaylistManager's action names
	 */
	public static String getActionPrefix() {
		return "com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.";
	}

	/**
	 * Supplies the playlist that the next expand or save request works on.
	 */
	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

	/**
	 * On success it moves status to SAVING, then SAVED, and broadcasts PLAYLIST_SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException sets ERROR_SAVING
	 * instead and sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences =   
				getSharedPreferences("com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager",
						Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so callers set the failure status first. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context
	 * @return whether a playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 * @return whether a playlist is loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context
	 * @return whether a playlist is saving or expanding
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here as well as in isLoading.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every handler broadcasts through it, and onHandleIntent runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is running or pending is marked CANCELLED, except while status is SAVING,
		// when the loader is left alone.
		if (status != PlaylistStatus.SAVING && store != null 
				&& (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				// LOADING is set before the filename check, so isLoading is true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = 
						intent.getStringExtra(FILENAME_EXTRA);
				// Falls back to one day when the extra is absent. createLoadIntent always puts 0.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA,
						DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Checked after loading because a cancel during the load leaves playlist null with
				// no failure status. This turns that case into CANCELLED_LOADING. A cancelled
				// expander left in the field from an earlier expand on this instance also ends the
				// load this way.
				if (cancelRequested 
						|| (store != null && store.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The broadcast carries whatever status loadPlaylist left: STALE, NOT_FOUND,
				// or ERROR_LOADING.
				if (playlist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
					notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on success. A failed load keeps the
						// previous one for later expand or save requests.
						currentPlaylist = playlist;
						loadedIntent.putExtra(FILENAME_EXTRA, filename);
						loadedIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				

			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				boolean savePlaylist = false;
				
				// The expansion builds on the playlist from the last load or setCurrentPlaylist.
				// If there is none, the request ends with ERROR_EXPANDING and an error broadcast
				// that has no id.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist != null) {
					String filename;
					final String basePlaylistId = basePlaylist.id;
					// Every resource id defaults to 0 when absent. getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so the sender
					// must supply all four ids.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = 
							intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = 
							intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					filename = intent.getStringExtra(FILENAME_EXTRA);
					// The save runs only when the flag is set and the filename is not empty. A
					// null filename passes this test and then ends as ERROR_SAVING in
					// savePlaylist.
					savePlaylist = 
							!"".equals(filename) 
							&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							
							Resources resources = getResources();
							if (resources != null) {
								
								// Kept in the field so a cancel intent or onDestroy can cancel it
								// while expand runs.
								expander = 
										new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
								
								if (expander != null) {
									
									String[] files = 
											resources.getStringArray(filesResId);
									String[] titles = 
											resources.getStringArray(titlesResId);
									String[] descriptions = 
											resources.getStringArray(descriptionsResId);
									String[] trackTypes = 
											resources.getStringArray(trackTypesResId);

									// Carries the base playlist's creator, info, annotation and
									// image over to the expander before expansion.
									expander.creator = basePlaylist.creator;
									expander.info = basePlaylist.info;
									expander.annotation = basePlaylist.annotation;
									expander.image = basePlaylist.image;
											
									playlist = 
											expander.expand(
													files, titles, 
													descriptions, 
													trackTypes
													).build();
									
								}				
							}
							
						}
					}
					
					// Checked after expansion because a cancel can arrive from the main thread
					// during expand. A cancelled result is dropped even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING); 
						broadcastError(null, basePlaylistId);
						return;
					}
					
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the base playlist here, not the expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);
						
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent
							.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// A save sends its own SAVED or error broadcast after the EXPANDED one and
						// moves status on to SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else { // basePlaylist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
				
			} else if (SAVE_ACTION.equals(action)) {
				// Saves whatever playlist is current. With none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while an
		// earlier intent is still being handled on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelRequested = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The cancel intent is still passed to super.onStartCommand and queued.
				// onHandleIntent takes no action for it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
