/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. onHandleIntent dispatches on the intent action, and results go out as local broadcasts.
 * The loaded or expanded playlist is kept in a process-wide static field. Each status change is
 * written to SharedPreferences under "STATUS", so the static helpers can report progress without
 * binding to the service. CANCEL is acted on in onStartCommand, which runs on the main thread, by
 * setting volatile flags that the worker checks between steps.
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

public class Audio456302_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance in the process; it is replaced by a successful load or expansion
	 * and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the main thread (onStartCommand, onDestroy) cancels these while the worker
	 * thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio456302_PlaylistManager() {
		super("Audio456302_PlaylistManager");
	}

	/**
	 * Extra keys use a shorter prefix without the "Audio456302." segment, so they cannot be built
	 * from this value.
	 */
	public static String getActionPrefix() {
		return ("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.");
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so a playlist loaded this
	 * way is never rejected as STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.action.LOAD",
				null, context,
				Audio456302_PlaylistManager.class);

		intent.putExtra(
				"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return (intent);
	}

	/**
	 * These checks read the persisted status rather than the instance field, so they work from any
	 * component holding a ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);

		return (playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expansion may be followed by a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);

		return (playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; otherwise it maps the stored enum name
	 * back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context
				.getSharedPreferences(
						"com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager",
						MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return (status);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, playlistLoader holds the save in progress and is left
		// untouched; otherwise a running or pending load is marked CANCELLED. A running or pending
		// expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null
					&& (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistExpander != null
				&& (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME");
				// The one-day default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always sends 0.
				final long maxAgeMilliSecs = intent
						.getLongExtra(
								"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 3600 * 1000); // 1 day
				Playlist playlist = null;

				// A null or empty filename skips loading and reports ERROR_LOADING, with the
				// filename in the error broadcast.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// && binds tighter than ||, so each object is tested for cancellation only
					// when it is non-null; the service-wide flag is tested by itself.
					if (cancelled
							|| playlistLoader != null
							&& playlistLoader.isCancelled()
							|| (playlistExpander != null && playlistExpander
							.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null)
							onPlaylistLoaded(playlist, filename);
						else {
							// A null playlist without cancellation reaches here; the STATUS extra
							// (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent
									.putExtra(
											"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.STATUS",
											status.name());
							broadcastIntent
									.putExtra(
											"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME",
											filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					// The id is captured before expanding, so error broadcasts name the original
					// playlist.
					final String playlistId = playlist.id;
					final int filesResId = intent
							.getIntExtra(
									"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResId = intent
							.getIntExtra(
									"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a filename other than ""; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent
							.getBooleanExtra(
									"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					Resources resources = null;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;
					Playlist expandedPlaylist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null
							&& ((resources = getResources()) != null)) {
						playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);

						if (playlistExpander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionsResId);
							trackTypes = resources
									.getStringArray(trackTypesResId);
							// Metadata is copied onto the expander before expand(), so it is
							// carried into the playlist that build() produces.
							playlistExpander.creator = playlist.creator;
							playlistExpander.info = playlist.info;
							playlistExpander.annotation = playlist.annotation;
							playlistExpander.image = playlist.image;
							expandedPlaylist = playlistExpander.expand(files,
									titles, descriptions, trackTypes)
									.build();
						}
					}

					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null)
						onExpandingError(playlistId);
					else {
						onPlaylistExpanded(playlist, expandedPlaylist,
								playlistId, saveAfterExpanding, filename);
					}
				} else
					onExpandingError();
			} else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME");

				// Saves whatever currentPlaylist holds at the moment this request reaches the
				// worker.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// CANCEL has to act here because onHandleIntent queues requests behind the running
			// job; the volatile fields let the busy worker see the cancellation.
			if ("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.action.CANCEL"
					.equals(action)) {
				cancelled = true;

				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if (playlistExpander != null)
					playlistExpander.cancel();

				// The intent is still passed to super below, so it is queued as well and reaches
				// onHandleIntent, where CANCEL does nothing.
				stopSelf();
			}
		}

		return (super.onStartCommand(intent, flags, startId));
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before load(), so the time spent reading the file is not
				// counted in the age.
				long now = System.currentTimeMillis();

				playlistLoader.load(this,
						filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					long ageMilliSecs = now - playlistLoader.timestamp;

					// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms old, the
					// age is over the limit, so the result is STALE and null. A future timestamp
					// (negative age) is also treated as stale.
					if (maxAgeMilliSecs > 0
							&& (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh playlist is passed to AudioService; a cancelled load
						// returns null with the status left at LOADING.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistLoader.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a missing filename and an IOException all end at ERROR_SAVING below;
		// only a successful save returns early.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			boolean saveFailed = false;

			// Replacing playlistLoader means the CANCEL and onDestroy paths now act on this save.
			playlistLoader = new Playlist.PlaylistLoader(
					playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent
							.putExtra(
									"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME",
									filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					saveFailed = true;
					e.printStackTrace();
				}
			}

			if (!saveFailed)
				return;
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads status.name(), so callers must call
		// setStatus before broadcastError.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(
				"com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager",
				MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra(
						"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.STATUS",
						status.name());

		// Filename and playlist id are each added only when non-null; load and save errors pass a
		// filename, expansion errors pass an id.
		if (filename != null)
			broadcastIntent
					.putExtra(
							"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME",
							filename);

		if (playlistId != null)
			broadcastIntent
					.putExtra(
							"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void onPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before the broadcast, so receivers calling getCurrentPlaylist
			// get the new playlist.
			currentPlaylist = playlist;
			broadcastIntent
					.putExtra(
							"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME",
							filename);
			broadcastIntent
					.putExtra(
							"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void onPlaylistExpanded(Playlist origPlaylist,
			Playlist expandedPlaylist, String playlistId,
			boolean saveAfterExpanding, String filename) {
		setStatus(PlaylistStatus.EXPANDED);
		// AudioService receives the playlist as it was before expansion, while currentPlaylist
		// becomes the expanded one.
		AudioService.onPlaylistExpanded(origPlaylist);

		if (expandedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			broadcastIntent
					.putExtra(
							"com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}

		// The save that follows changes the status to SAVING, then to SAVED or ERROR_SAVING,
		// replacing EXPANDED.
		if (saveAfterExpanding)
			savePlaylist(expandedPlaylist, filename);
	}

	private void onExpandingError(String playlistId) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, playlistId);
	}

	/**
	 * Used when there was no current playlist, so the error broadcast carries neither a filename
	 * nor an id.
	 */
	private void onExpandingError() {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, null);
	}
}
