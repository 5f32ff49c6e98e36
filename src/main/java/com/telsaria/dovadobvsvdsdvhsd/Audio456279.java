/*
 * Runs one audio playlist screen: it builds or loads the playlist, lists it in a RecyclerView, and
 * passes play, pause, seek, shuffle and repeat requests to a bound AudioService while a control
 * bar mirrors that service's state. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers; onStop saves the playlist, cancels the cache sync task, unbinds
 * and unregisters, so service calls first check audioService or cacheService for null. Expandable
 * playlists are loaded or expanded by Audio456279_PlaylistManager through intents, and its
 * broadcasts swap the result in, sync it with the service and rebuild the adapter. Context menu
 * commands set ringtone-type sounds after a permission chain, share text, manage cached downloads
 * or open a Track Info dialog whose metadata loads asynchronously.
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
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the control-bar buttons and as AudioListAdapter's item-click
 * and context-menu listener, so row taps and long presses from the adapter come back into this
 * activity.
 */
public class Audio456279 extends AndromoActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	private static boolean enabledFlag = true;

	// Set false to disable setting tracks as the device's ringtone.
	private boolean ringtoneEnabled = true;

	// Set to false to disable setting tracks as the device's notification
	// sound.
	private boolean notificationEnabled = true;

	// Set to false to disable setting tracks as the device's alarm sound.
	private boolean alarmEnabled = true;

	// Set to false to disable "share" context menu command.
	private boolean shareEnabled = true;

	// Set false to disable share item on the menu.
	private boolean shareMenuEnabled = true;

	/**
	 * True when the resource arrays describe a playlist that needs expansion; the playlist then
	 * arrives by PlaylistManager broadcast instead of being built in onCreate, and onStop and
	 * onRestart only talk to the manager when this is set.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no autoPlayTrack is pending, the first track is played once both the playlist
	 * and the service are available; onCreate clears it.
	 */
	private boolean needsRefresh;
	/**
	 * Keeps the refresh menu item in the options menu; onCreateOptionsMenu removes the item when
	 * this is false. Saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a spinner request made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set when the activity is retained for a configuration change and cleared again in onPause.
	 */
	private boolean retained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The playlist shown in the list; it can be replaced by the service's copy on connection or by
	 * the PlaylistManager's result, and stays null until one of those or onCreate supplies it.
	 */
	private Playlist playlist;
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
			new AndromoActivity.ParentChecker();
	/**
	 * Created once by showToast and reused, so a new mode message replaces the one on screen
	 * instead of queueing another toast.
	 */
	private Toast toast = null;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppName and it supplies the app label for
	 * the fallback share text.
	 */
	int appLabelId = -1;
	private int toolbarColor;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a
	 * permission answer; both are -1 when nothing is pending, and they carry the request across
	 * the settings screen and the permission dialog.
	 */
	private int permissionRequestType = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// AudioService binder
	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBindRequested marks a bindService call
	 * already made, which stops onStart from binding twice and lets onStop unbind before the
	 * connection completes.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	// Broadcast event receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver reference is non-null only while registered; onStop unregisters and nulls them
	 * so the next onStart registers fresh ones.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	// AudioCacheService binder
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The most recent CacheSyncTask started by updateAdapter; onStop cancels it.
	 */
	private Audio456279.CacheSyncTask cacheTask;
	private AudioCacheApi cacheBinding;

	// Players and time indicator
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Toggled by the blink runnable so the elapsed time alternates between visible and invisible
	 * while paused.
	 */
	private boolean blinkVisible = false;

	// Used for track info dialog box
	private View trackInfoView;

	// Scroll position in the Track Info dialog box.
	int trackInfoScrollY;

	// Strings to be displayed in the Track Info dialog
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Non-null while loading metadata for the Track Info dialog.
	AudioItem pendingItem;

	// Non-null while a metadata load is in progress.
	LoadTask pendingTask;

	/**
	 * A live stream whose uri equals this value skips the Shoutcast query and shows empty
	 * metadata; saved and restored with the instance state. Declared volatile so a write from any
	 * thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Starting tint until applyThemeColors sets it from the toolbar theme or the swatch colour.
	 */
	private int activeColor = 0xDFFFFFFF;

	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * Refresh menu item while the options menu contains it; null before the menu is created or
	 * when the action was removed.
	 */
	private MenuItem refreshItem;

	// Status message displayed in the music control bar
	private String statusText;

	// Causes playlist to start playing after binding to the service
	private int autoPlayTrack = -1;

	/**
	 * Screen rotation read in onCreate, or -1 when no display was returned.
	 */
	private int displayRotation = -1;


	@Override
	public String[] getParentClassNamesArray() {
		// The class names come from a string-array resource rather than code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected boolean isToolbarEnabled() {

		// Show Toolbar
		return true;
	}


	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}


	@Override
	protected boolean isDetailActivity() {

		return false;
	}


	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass calls setContentView(), so the views looked up below exist after this
		// call.
		super.onCreate(savedInstanceState);

		// The same manager instance registers the receivers in onStart and unregisters them in
		// onStop; local broadcasts stay inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio456279_activity_title);

		boolean restorePlaylist = false;


		// Second toolbar containing the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			// The stub is filled with the control-bar layout at runtime.
			stub.setLayoutResource(R.layout.music_controls);

			// NO_ID leaves the inflated root with whatever id its own layout declares instead of
			// overriding it.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				// Hide the control bar if it couldn't be inflated.
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons already found are kept; a button missing from the layout is skipped instead of
		// failing.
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

		// recyclerView is used without null checks here and throughout the class, so the layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Tells RecyclerView that adapter changes don't alter its own size, so it can skip
		// relayout of itself when rows change.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppName.getResourceId(this);
		}

		// On recreation restorePlaylist becomes true if the Track Info dialog was showing or a
		// metadata load was pending; the playlist load below then uses a zero age limit instead of
		// a day.
		if (savedInstanceState != null) {
			// Restart Track Info dialog if it was active.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restorePlaylist = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// AudioItem that was being queried for its metadata, if any.
			pendingItem = savedInstanceState.
					getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				restorePlaylist = true;
			}

			// Restore Track Info dialog state.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.
					getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.
					getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.
					getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");

			// Puts the saved status text back into the title before the service connects, so the
			// bar isn't blank in between.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.
					getBoolean("StartProgressWhenActionReady");


			needRefreshAction = savedInstanceState.
					getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.
					getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// Only a fresh launch reads AutoPlayTrack, so a recreated activity doesn't start the track
		// again; -1 means no auto play.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;

		// When the PlaylistManager is idle the need for expansion is decided now; when it's busy
		// its pending broadcast will deliver the playlist, so only flags and the spinner are set.
		if (!Audio456279_PlaylistManager.isLoading(this)) {

			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.
									Audio456279_track_types,
							R.array.
									Audio456279_track_files);

			if (playlistExpandable) {
				// The load age limit is 86400000 ms, that is 24 × 60 × 60 × 1000, one day;
				// restoring the Track Info dialog or a pending metadata load passes 0 instead.
				needRefreshAction = true;

				// Only use a cached playlist up to a day old unless the
				// Track Info dialog state is being restored.
				refreshPlaylist(!showingTrackInfo && !restorePlaylist ?
						86400000L : 0L);
			} else {

				// Build the playlist directly from the resource arrays.
				Playlist.PlaylistExpander builder =
						new Playlist.PlaylistExpander(this);

				// Same playlist file name as refreshPlaylistFromManager uses for its builder.
				builder.playlistFileName =
						"Audio456279/playlist_883315_686881_456279";

				Playlist.PlaylistExpander expander = builder
						.readFromResources(this, R.array.Audio456279_track_files,
								R.array.
										Audio456279_track_titles,
								R.array.
										Audio456279_track_descriptions,
								R.array.
										Audio456279_track_types);

				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The playlist id is the activity's class name, the same id
				// refreshPlaylistFromManager assigns.
				expander.playlistId = this.getClass().getName();

				playlist = expander.build();

				// Besides attaching the list, updateAdapter starts a cache sync and scrolls to the
				// remembered row.
				updateAdapter();
			}
		} else {
			// Only on a fresh start; after recreation these flags came from the saved bundle.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.
										Audio456279_track_types,
								R.array.
										Audio456279_track_files);

				needRefreshAction = playlistExpandable;
			}

			// PlaylistManager is busy, so update in sync with it.
			if (Audio456279_PlaylistManager.isExpanding(this)) {
				// Shows the spinner now, or remembers to show it when the menu is built.
				updateRefreshProgress();
			}
		}

		// NOTE: This sets the behavior of the volume control keys in
		// general while this activity is running, not just if a track
		// was playing!
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The content ad goes into R.id.contentAdLayout; onDelayedAdLoad repeats this call.
		AdHelper.loadContentAd(this,
				(LinearLayout)
						findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).
				getDefaultDisplay();

		if (display != null) {
			// Stays -1 when no default display was returned.
			displayRotation = display.getRotation();
		}

		// Update theme colors, using the toolbar theme colors as a default
		applyThemeColors(-1);
	}


	// Method called from onPause() when the activity is about to pause.
	private void savePlaylistState() {
		// Stores the first fully visible row, or 0 when none is fully visible, in this activity's
		// own preferences; updateAdapter reads listIndex back to restore scrolling. The player
		// state name and current index are stored only when a playlist exists.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					
					if (playlist != null) {
						editor.putString("playerState",
										 playlist.playerState.name());
						
						editor.putInt("currentTrack",
										playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the values are on disk before the activity
					// can be stopped.
					editor.commit();
				}
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();

		// Called here and before a manual refresh, so the scroll position is kept across both.
		savePlaylistState();

		// A pause after retention starts clears the flag again.
		retained = false;
	}


	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saved so onCreate can mark the playlist for a zero-age reload and reopen the metadata
		// dialog.
		if (pendingItem != null) {
			// Save the AudioItem whose metadata is being loaded.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.
					findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Save Track Info dialog state.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);

		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept for a configuration change; onPause clears it.
		retained = true;

		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	protected void onStart() {

		super.onStart();

		// The player type is read on every start so a preference change takes effect on return to
		// the screen.
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the AudioService
		if (!serviceBound && !serviceBindRequested) {
			// The audio intent uses the START action and player type 0; the cache service is bound
			// under the same guard, so both are bound once per start.
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.telsaria.dovadobvsvdsdvhsd.audio.action.START", null,
					this, AudioService.class);

			serviceIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			// cacheBound turns true only in onServiceConnected, which is what onStop checks before
			// unbinding.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, so a start
		// registers it once and the matching stop removes it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refresh the player buttons and track title.
		updatePlayerUi();
	}


	@Override
	protected void onToolbarSwatchReady(int swatchColor, int activeColor) {

		// -1 means no swatch colour: the control bar background is left as is, but the active
		// colour is still applied below.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;

			LinearLayout layout= (LinearLayout) findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}


		applyThemeColors(activeColor);
	}


	@Override
	protected void onStop() {
		super.onStop();

		// Save any changes to the playlist if the PlaylistManager service
		// isn't busy saving it.
		if (playlistExpandable && !Audio456279_PlaylistManager.isSaving(this)) {
			// Runs only for expandable playlists and only when the manager isn't already saving,
			// so two saves of the same file don't overlap.
			savePlaylist();
		}

		// Cancels the background cache sync, which reads this activity's fields, before the
		// services it uses are unbound.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only the request was made, because bindService registered the
		// connection either way.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);

			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these views makes the next lookup re-find them; updatePlayerUi re-finds seekBar
		// on every call, and progressUpdater stops rescheduling while seekBar is null.
		titleView = null;
		seekBar = null;

		// Removes the refresh spinner and clears any pending spinner request.
		stopRefreshProgress();
	}


	@Override
	protected boolean isParentReachable() {

		return parentChecker.isReachable(this, "material");
	}


	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.
						string.Audio456279_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}


	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}


	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateContextMenu puts the track position into the item id and the command into the
		// group id; groups 11 to 19 use the same position encoding for download, cache and
		// transport commands.
		int position = item.getItemId();

		// An item id of -1 carries no track position, so the superclass handles it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// Ringtone: when the app may already change system settings the storage step runs
				// at once, else the write-settings screen is offered first; both record the type
				// and position for the later callbacks. Groups 2 and 3 follow the same path.
				if (!ringtoneEnabled) {
					return true;
				}

				if (canWriteSettings()) {
					requestStoragePermissionAndSet(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}

				return true;

			case 2:
				if (!notificationEnabled) {
					return true;
				}

				if (canWriteSettings()) {
					requestStoragePermissionAndSet(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}

				return true;

			case 3:
				if (!alarmEnabled) {
					return true;
				}

				if (canWriteSettings()) {
					requestStoragePermissionAndSet(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}

				return true;

			case 4:
				if (!shareEnabled) {
					return true;
				}

				Intent sendIntent = null;
				// Stays the "couldn't get item" message unless there is no playlist at all.
				int errorId = R.string.error_could_not_get_selected_item;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						// buildNowPlayingText wraps its text in the listening_to string, so the
						// app-label fallback covers a formatted result of zero length.
						String text = buildNowPlayingText(audioItem);

						if (text.length() == 0) {
							text = getString(R.
											string.listening_to,
									AppName.getLabel(this,
											appLabelId));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
					}
				} else {
					errorId = R.string.error_no_playlist;

					Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
				}

				// Transfer control to an app that can receive shared text
				if (sendIntent != null) {
					startActivity(sendIntent);
				}

				return true;

			case 6:
				// The command returns true even when there is no playlist or item, so nothing else
				// handles it.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);

					if (audioItem != null) {
						audioItem.type.isLiveStream();

						// The metadata load is started by onPrepareDialog().
						pendingItem = audioItem;
						showDialog(3);
					}
				}

				return true;

			default:
				break;
		}

		// Track index of track to play or download
		int trackIndex = position;

		// Second switch for commands not handled above; cases that break fall through to the final
		// return true.
		switch (item.getGroupId()) {
			// Download then play: a PLAY intent for AudioService is wrapped in a PendingIntent and
			// handed to the cache service, to be fired when the download finishes. Live streams
			// and items that aren't cacheable break out with no action.
			case 11:

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.type.isLiveStream()) {
						// Download the track and start playing it when the
						// download is finished.
						int id = IdGenerator.next();
						// A local copy of the field, used only to read the playlist id.
						Playlist playlist =
								this.playlist;

						String title = audioItem.title;
						Intent intent =
								new Intent("com.telsaria.dovadobvsvdsdvhsd.audio.action.PLAY", null, this,
										AudioService.class);

						intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TRACK_INDEX",
								trackIndex);

						intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE",
								0);

						if (playlist != null) {
							intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYLIST_ID",
									playlist.id);
						}

						intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYLIST_MANAGER_PREFIX",
								Audio456279_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TITLE", title);
						}

						// Lets the AudioService reload the playlist from the
						// PlaylistManager.
						Intent managerIntent = Audio456279_PlaylistManager.
								createLoadIntent(this,
										"Audio456279_playlist.json");

						// Each PendingIntent gets a fresh IdGenerator request code; with flags 0
						// an earlier PendingIntent with the same request code and an equal intent
						// would be returned unchanged, old extras included.
						intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										IdGenerator.next(), managerIntent, 0));

						// Starts the AudioService after the download is done.
						PendingIntent pendingIntent =
								PendingIntent.getService(this, id, intent, 0);

						// When the cache service is bound it is called directly; otherwise it is
						// started with a DOWNLOAD intent carrying the same URI, autoplay flag and
						// PendingIntent.
						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri,
										false, true, pendingIntent);
							} else {
								Intent cacheIntent =
										new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(),
												AudioCacheService.class);

								cacheIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", audioItem.uri);

								cacheIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY", true);

								cacheIntent.putExtra(
										"com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY_INTENT",
										pendingIntent);

								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.
											string.
											error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}

						return true;
					}
				}

				break;

			// Download only: same guards as the download-and-play case, without the playback
			// intent.
			case 12:

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null && audioItem.isCacheable() &&
							!audioItem.type.isLiveStream()) {
						// Download the track without playing it.
						if (cacheService != null) {
							cacheService.downloadSimple(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							cacheIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						
						return true;
					}
				}

				break;

			case 13:
				// Cancelling a download needs the bound cache service; without it the command
				// breaks with no action.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}

				break;

			// Both play commands start the chosen track through playTrackAt.
			case 14:
			case 15:
				playTrackAt(trackIndex);

				getEventName();
				getActivityTitleForAnalytics();

				return true;

            // Pause acts only when the service holds this playlist and the chosen row is its
            // current track; any other row breaks with no action.
            case 16:

                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.
                            isSamePlaylist(audioService.getPlaylist());

                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());

                        startService(serviceIntent);
                        return true;
                    }
                }

            	break;

			// Stop uses the same guard as pause: this playlist, current track.
			case 17:

				if (audioService != null &&
						playlist != null) {
					boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						Intent serviceIntent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());

						startService(serviceIntent);
						return true;
					}
				}

				break;


            // For the current track the service seeks to 0 and the stored progress is zeroed; for
            // another track only the cache service's stored progress is zeroed. The list is
            // redrawn to show the reset.
            case 18:
                // Restart the track from its beginning.
                if (audioService != null &&
                        playlist != null) {
                    boolean reset = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }

                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }

                    if (reset) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            // Deletes the cached file directly when bound, else through a DELETE intent to the
            // cache service.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                      // Delete the cached file.
                      if (cacheService != null) {
                          cacheService.deleteEntry(audioItem.uri);
                          return true;
                      }

                      Intent cacheIntent = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DELETE", null,
                              getApplicationContext(), AudioCacheService.class);

                      cacheIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", audioItem.uri);
                      startService(cacheIntent);
                      return true;
                    }
                }

                break;

			// Group ids unknown to both switches go to the superclass.
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}


	// Called by the adapter to populate a track's context menu.
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {

		// Invalid positions get no menu items; valid rows get group 6 (track info) when the item
		// exists, then groups 1 to 4 as enabled, with the position as item id.
		if (playlist != null &&
				playlist.isValidIndex(position)) {

			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);

				// Add context menu command to view metadata for this track.
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.
						string.audio_context_menu_title);
			}

			// The ringtone item is offered only where hasTelephony reports a phone radio, or no
			// telephony service was returned.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share action is forced onto the toolbar with its icon;
		// otherwise the item is removed.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.
					id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.
							drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.
					id.share);
		}

		// Keeps a reference to the refresh item so updateRefreshProgress can swap in a spinner,
		// and applies a spinner request made before the menu existed.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				updateRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens, so the checked shuffle and repeat entries match the
		// stored modes; any shuffle mode but SEQUENTIAL checks "on".
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				// OFF and any other mode leave repeat_mode_off checked.
				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// When result stays false the superclass is also offered the item, as for both shuffle
		// entries and unknown ids.
		boolean result = false;

		// Handle item selection
		switch (item.getItemId()) {

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}

				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}

				break;

			// Share text priority: the service's now-playing text (unless it is the no_track
			// placeholder) followed by the stream URI for remote items; else the selected track's
			// text; else the app-label message.
			case R.id.share:

				String text = "";

				if (audioService != null &&
						audioService.isPrepared()) {

					String trackTitle = audioService.getNowPlayingText();

					// For example, a prepared service playing a remote item titled "Song A" gives
					// the listening_to text for "Song A", a space, then the item's uri.
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {

						text = getString(R.string.listening_to, trackTitle);
					}


					AudioItem streamItem = audioService.getCurrentItem();

					// Append stream URL if stream
					if (streamItem != null && streamItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}

						text += streamItem.uri;
					}
				// If the player isn't running yet but a track is selected,
				// get the text for that track.
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppName.getLabel(this, appLabelId));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				result = true;
				break;

			// Shows the no_current_track toast and nothing else.
			case R.id.goto_current_track:
				result = true;
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// Saves the scroll row before expansion replaces the playlist and updateAdapter
				// scrolls back to it.
				savePlaylistState();
				refreshPlaylistFromManager();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;

			// Sends the stop action only when the service is connected, but the item counts as
			// handled either way.
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				}

				result = true;
				break;

			default:
				break;
		}

		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		}

		return result;
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this,
				(LinearLayout)
						findViewById(R.id.contentAdLayout));
	}


	@Override
	protected void onDestroy() {
		// Cancels a running metadata load so its callback doesn't reach a destroyed activity's
		// dialogs.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	// A music control button was clicked.
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			Intent serviceIntent = null;

			if (id == R.id.play) {
				// The service is given this playlist first so TRACK_INDEX refers to it; with no
				// playlist index 0 is sent. Nothing happens while the service isn't connected.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					serviceIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					serviceIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));

					serviceIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE",
							0);

					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					serviceIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist it moves between tracks; otherwise only the
				// local selection moves and the list redraws.
				if (isPlayingThisPlaylist()) {
					serviceIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());

					startService(serviceIntent);
				} else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.
                            getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					serviceIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());

					startService(serviceIntent);
				} else {
                    if (playlist != null) {
                        playlist.next(Playlist.
                            Advance.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.
                            getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.
                                string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
				}
			} else if (id == R.id.
					indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.
					id.indicator_repeat) {
				Playlist.RepeatMode repeat = getRepeatMode();

				// Each click cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.
										ONE_TRACK,
								getString(R.
										string.repeating_current_song));

						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.
										ALL_TRACKS,
								getString(R.
										string.repeating_all_songs));

						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.
										OFF,
								getString(R.
										string.repeat_is_off));

						break;

					default:
						break;
				}
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissionTypes, int[] grantResults) {

		// Request codes 1 to 3 are the ringtone types passed by requestStoragePermissionAndSet; on
		// a grant the remembered track is set as that sound. The pending type and index are
		// cleared whatever the outcome.
		switch (requestCode) {
			case 1:

				// An empty results array means the request was interrupted, which counts as a
				// denial.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.
								PERMISSION_GRANTED) {

					setRingtoneOfType(permissionTrackIndex,
							RingtoneManager.
									TYPE_RINGTONE);
				}

				break;

			case 2:

				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.
								PERMISSION_GRANTED) {

					setRingtoneOfType(permissionTrackIndex,
							RingtoneManager.
									TYPE_NOTIFICATION);
				}

				break;

			case 3:

				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.
								PERMISSION_GRANTED) {

					setRingtoneOfType(permissionTrackIndex,
							RingtoneManager.
									TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissionTypes,
						grantResults);

				break;
		}

		permissionRequestType = -1;
		permissionTrackIndex = -1;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent intent) {
		// Result of the write settings permission screen.
		if (requestCode == 50) {
			// The outcome is decided by re-checking canWriteSettings, not by resultCode; on
			// success the storage step continues with the remembered type and track.
			if (canWriteSettings()) {
				if (permissionRequestType != -1 &&
						permissionTrackIndex != -1) {
					requestStoragePermissionAndSet(permissionRequestType,
							permissionTrackIndex);
				}
			} else {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Runs only for expandable playlists: after an EXPANDED status a new expansion is started,
		// after SAVED the saved file is loaded with the one-day age limit, and other statuses
		// change nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			PlaylistStatus status =
					Audio456279_PlaylistManager.
							readStatus(this);

			if (status == PlaylistStatus.
					EXPANDED) {
				refreshPlaylistFromManager();
			} else if (status == PlaylistStatus.
					SAVED) {
				refreshPlaylist(86400000L);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the Track Info fields; dialog 3 is the indeterminate progress shown while
		// metadata loads.
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);

				// trackInfoView is kept so updateTrackInfoViews and onSaveInstanceState can reach
				// its text fields and scroll view.
				trackInfoView = factory.inflate(R.
						layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_title).setView(trackInfoView).
								setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,
											                    int whichButton) {

												// Closing by OK or by cancel clears
												// showingTrackInfo, so the dialog isn't reopened
												// after recreation.
												showingTrackInfo = false;
											}
										})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {

								showingTrackInfo = false;
							}
						})
						.create();

			case 3:

				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.
						string.getting_track_info));

				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.
						OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {

						// Cancelling acts only while a load runs: the task is cancelled and the
						// pending item dropped.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;

							// removeDialog discards the dialog instead of hiding it, so
							// onCreateDialog builds a new one next time.
							removeDialog(3);
						}
					}
				});

				return progressDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Fill the Track Info dialog with the loaded metadata.
		if (id == 2) {
			// Fills the dialog from the trackInfo fields each time it is shown.
			updateTrackInfoViews();
		} else if (id == 3) {
			// Dialog 3 chooses the load by item type: a Shoutcast query for live streams, asset
			// metadata for bundled tracks, URI metadata otherwise. Without a pending item the
			// progress dialog is swapped for Track Info with the fields already set.
			final AudioItem item = pendingItem;

			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream URL equal to lastBadHtml skips the query and goes straight to empty
					// metadata.
					if (isNewTrackInfoUrl(item.uri)) {
						pendingItem = item;

						ShoutcastLoadTask task = new ShoutcastLoadTask(new Audio456279$TrackInfoLoadListener(this, item),
								new Audio456279$ShowTrackInfoError(this));

						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// showTrackInfo posts the dialog swap, so it runs after this method
						// returns.
						showTrackInfo(item,
								TrackInfo.empty());
					}
				} else {
					pendingItem = item;

					MetadataCallback listener = new Audio456279$MetadataListener(this, item);

					// Bundled tracks are opened through the AssetManager, as their uri is a path
					// inside the assets.
					if (item.isAsset()) {
						// Read the track from the app's assets.
						AssetMetadataLoadTask loadTask =
								new AssetMetadataLoadTask(listener);

						pendingTask = loadTask;

						try {
							String trackFilePath = item.uri;

							// Prepend the playlist's folder, if any.
							String folderPath = playlist.folder;

							// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
							// null or empty folder leaves the uri as is.
							if (folderPath != null &&
									!"".equals(folderPath)) {
								trackFilePath = folderPath + "/" +
										trackFilePath;
							}

							AssetFileDescriptor fd =
									getAssets().openFd(trackFilePath);

							loadTask.execute(new AssetFileDescriptor[]{fd});
						} catch (IOException ex) {
							// A track that can't be opened still gets a dialog: pending state is
							// cleared and the item's title and description are shown. The posted
							// runnable runs after onPrepareDialog has returned.
							ex.printStackTrace();
							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Audio456279$ShowBlankTrackInfo(this, item));
							}
						}
					} else {

						MetadataLoadTask loadTask =
								new MetadataLoadTask(listener);

						pendingTask = loadTask;
						loadTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {

				// Posted so the dialog swap runs after onPrepareDialog has returned.
				handler.post(new Runnable() {
					@Override
					public void run() {

						removeDialog(3);

						// Show track info with whatever
						// fields are currently set.
						showingTrackInfo = true;
						showDialog(2);
					}
				});
			}
		}
	}


	void updateTrackInfoViews() {
		TextView textField;
		View heading;
		View divider;

		// Does nothing unless the dialog is flagged as showing and its view exists. Each field
		// after the title controls a heading, divider and text row together: shown when the field
		// is non-empty, GONE otherwise.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				textField = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textField != null) {
					// An empty or null title shows the track_has_no_title text instead of a blank
					// line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textField.setText(trackInfoTitle);
					} else {
						textField.setText(getString(R.string.track_has_no_title));
					}
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				divider = trackInfoView.findViewById(R.id.artist_line);
				textField = (TextView) trackInfoView.findViewById(R.id.artist_text);

				// Display artist if available, else hide it.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					// Each view is checked separately, so a layout without a heading or divider
					// still shows the text.
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (textField != null) {
						textField.setText(trackInfoArtist);
						textField.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (textField != null) {
						textField.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textField = (TextView) trackInfoView.findViewById(R.id.album_text);

				// Display album if available, else hide it.
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (textField != null) {
						textField.setText(trackInfoAlbum);
						textField.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (textField != null) {
						textField.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textField = (TextView) trackInfoView.findViewById(R.id.year_text);

				// Display year if available, else hide it.
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (textField != null) {
						textField.setText(trackInfoYear);
						textField.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (textField != null) {
						textField.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (textField != null) {
						textField.setText(trackInfoShoutcast);
						textField.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (textField != null) {
						textField.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textField = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}

					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}

					if (textField != null) {
						textField.setText(trackInfoDescription);
						textField.setVisibility(View.VISIBLE);

						// Restore the saved scroll position.
						final ScrollView scroll = (ScrollView) trackInfoView.
								findViewById(R.id.scrollview);

						if (scroll != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling straight away would be limited by the old content height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}

					if (divider != null) {
						divider.setVisibility(View.GONE);
					}

					if (textField != null) {
						textField.setVisibility(View.GONE);
					}
				}
			}
		}
	}


	// Method that initializes track info fields from the track and its
	// stream metadata, if any.
	private void setTrackInfoFields(final AudioItem item,
	                                final TrackInfo metadata) {

		String temp;

		// Null or the TrackInfo.empty() instance gives the plain title, the description and no
		// stream block; the identity test means only that exact instance counts as empty.
		if (metadata != null &&
				metadata != TrackInfo.empty()) {
			String eol = System.getProperty("line.separator");

			// First line is track title.
			if (metadata.getSongTitle().length() > 0) {
				// For example, item title "Radio X" with song title "Tune" gives "Radio X", a
				// blank line, then "Tune".
				temp = item.title + eol + eol + metadata.getSongTitle();
			} else {
				temp = item.title;
			}

			trackInfoTitle = temp;

			// Status, listener counts and bitrate of the stream.
			temp = getString((metadata.
					online != 0) ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + eol
						+ getString(R.
						string.metadata_current_listeners,
						Integer.valueOf(metadata.currentListeners),
						Integer.valueOf(metadata.uniqueListeners))
						+ eol + getString(R.
						string.metadata_peak_listeners,
						Integer.valueOf(metadata.peakListeners))
						+ eol + getString(R.
							string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))
							+ eol + getString(R.
							string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			temp = "";
		}

		// temp holds the five-line stream block (online status, current and unique listeners,
		// peak, maximum and bitrate), or empty text when there was no metadata.
		trackInfoShoutcast = temp;
		// Artist, album and year are cleared on each call, so the dialog shows only title, stream
		// block and description for these items.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Fills in and shows the Track Info dialog.
	void showTrackInfo(final AudioItem item,
	                           final TrackInfo metadata) {

		// Pending state is cleared at once; the dialog swap itself is posted.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(3);

					setTrackInfoFields(item, metadata);
					// A new dialog starts scrolled to the top, unlike a restored one.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewTrackInfoUrl(item.uri);
				}
			});
		}
	}

	void prepareTrackInfoDialog() {
		pendingTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * True while the Track Info dialog is, or should be, on screen; saved across recreation so
	 * onCreate can restore it.
	 */
	boolean showingTrackInfo;

	// Returns true if the URL differs from the last one whose metadata
	// couldn't be loaded.
	private boolean isNewTrackInfoUrl(String url) {
		// A null url gives false, which routes a live stream to empty metadata.
		return url != null && !url.equals(lastBadHtml);
	}

	// Builds the "listening to" text for a track.
	private String buildNowPlayingText(AudioItem item) {
		// Details follow the title in parentheses in this order: artist, album, year,
		// comma-separated. For example title "T", artist "A", year "2000" gives "T (A, 2000)";
		// album "B" and year only gives "T (B, 2000)".
		String text = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// With no artist, album or year the title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";

					if (hasArtist) {
						details = details + artist;

						if (hasAlbum) {
							details = details + ", " + album;
						}

						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + album;

						if (hasYear) {
							details = details + ", " + year;
						}
					}

					title = details + ")";
				}

				// Remote items append a space and their uri; with no title the text is the uri
				// alone.
				if (item.isRemote()) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		// The result is passed through the listening_to string even when the text is empty or the
		// item is null.
		return getString(R.string.listening_to, text);
	}

	// Asks the PlaylistManager to load the saved playlist.
	private void refreshPlaylist(long maxAgeMilliSecs) {
		// Asks the PlaylistManager to load the JSON file if it is newer than maxAgeMilliSecs; the
		// receiver registered in onStart handles its LOADED and NOT_LOADED broadcasts.
		Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.action.LOAD",
				null, this,
				Audio456279_PlaylistManager.class);

		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME",
				"Audio456279_playlist.json");

		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliSecs);

		startService(intent);
	}

	// Method to update adapter when playlist changes.
	private void updateAdapter() {
		// Creates the adapter on the first call and swaps the playlist in afterwards; then starts
		// a cache sync, restores the remembered row and handles a pending auto play.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.
				getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this,
					this, playlist,
					R.
							layout.
							audio_list_row_audio456279));
		} else {
			AudioListAdapter adapter =
					(AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// A new task is started on every call, and only the latest is kept in cacheTask for onStop
		// to cancel.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();

		// Restores the row stored by savePlaylistState, or row 0 when none was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null) {

			// Scroll to remembered position.
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null &&
				audioService != null) {

			// With no service yet, autoPlayTrack and needsRefresh are kept for onServiceConnected.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				// Reads as stopped OR (paused AND another playlist): a stopped service plays the
				// track, a service paused on another playlist plays it, and one paused on this
				// playlist is left alone.
				if (audioService.isStopped() ||
						audioService.isPaused()
								&& !samePlaylist) {
					playTrackAt(autoPlayTrack);
				}

				// The request is consumed even when the condition above declined to play.
				autoPlayTrack = -1;
			} else if (needsRefresh) {
				boolean samePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						audioService.isPaused()
								&& !samePlaylist) {
					playTrackAt(0);
				}
			} else {

				// No auto play track or refresh desired.
				return;
			}

			// Reached only after one of the two auto-play branches; the early return keeps the
			// flag.
			needsRefresh = false;
		}
	}

	private SharedPreferences getPrefs() {

		// A named preferences file, separate from the activity's own preferences used for the list
		// row, holds REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.telsaria.dovadobvsvdsdvhsd.AudioActivity", MODE_PRIVATE);
	}


	private Playlist.RepeatMode getRepeatMode() {
		// Stored modes win over the playlist and the service; valueOf throws
		// IllegalArgumentException for a stored name that isn't a RepeatMode.
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			mode = Playlist.RepeatMode.
					valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.
							OFF.name()));
		}

		// Reached only when getPrefs returned null, because valueOf either returns a constant or
		// throws.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}


	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}


	private void refreshModeIcons() {
		Playlist.ShuffleMode shuffleMode =
				getShuffleMode();

		updateShuffleIcon(shuffleMode);

		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIcon(repeatMode);
	}


	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		// Applies the mode to the service and the local playlist, updates the icon and persists
		// it; menu calls pass null so no toast is shown.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}


	// Switch between sequential and shuffled play.
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

		// Switching to SHUFFLE reshuffles the local playlist; switching back to SEQUENTIAL only
		// sets the mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null ?
										audioService.getPlaylist() : null);

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			// Reshuffle the service's playlist unless it has the same
			// tracks as this one.
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}


	private void showToast(String msg) {

		if (msg != null && msg.length() > 0) {
			// setText on the one reused Toast replaces the message on screen instead of queueing
			// another.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton imageView =
				(ImageButton) findViewById(R.
						id.indicator_shuffle);

		if (imageView != null) {
			// SHUFFLE only changes the tint and keeps the current drawable; other modes reset the
			// drawable to the shuffle icon with the inactive tint.
			switch (mode) {
				case SHUFFLE:
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.
									ic_shuffle_black_24dp));

					imageView.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.
									ic_shuffle_black_24dp));

					imageView.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView imageView =
				(ImageView) findViewById(R.
						id.indicator_repeat);

		if (imageView != null) {
			switch (mode) {
				// ALL_TRACKS and OFF share the repeat drawable and differ by tint; ONE_TRACK uses
				// the repeat-one drawable.
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.
									ic_repeat_black_24dp));

					imageView.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.
									attr.
									colorPrimary));

					// The later SRC_IN filter replaces the colorPrimary filter set just before, so
					// activeColor is the tint in effect.
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.
									ic_repeat_one_black_24dp));

					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.
									ic_repeat_black_24dp));

					imageView.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;

				default:
					imageView.setImageDrawable(getResources().
							getDrawable(R.drawable.
									ic_repeat_black_24dp));

					imageView.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	// The request type is 1 for ringtone, 2 for notification sound and 3
	// for alarm sound; it doubles as the permission request code.
	private void requestStoragePermissionAndSet(int type, int position) {
		permissionRequestType = type;
		permissionTrackIndex = position;

		// Without the storage permission either a rationale dialog leads to the request or the
		// request is made at once; the answer arrives in onRequestPermissionsResult with the type
		// as request code. With it, the sound is set now.
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.
						WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.
					shouldShowRequestPermissionRationale(this,
							Manifest.permission.
									WRITE_EXTERNAL_STORAGE)) {

				String msg = getString(R.
						string.file_save_permission_request);

				DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
						case DialogInterface.BUTTON_POSITIVE:
							// Reads the field at click time; a pending-state reset before the
							// click would send request code -1.
							ActivityCompat.
									requestPermissions(Audio456279.this,
											new String[]{Manifest.
															permission.
															WRITE_EXTERNAL_STORAGE},
									permissionRequestType);
							break;

						// Cancel and any other button clear the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestType = -1;
							permissionTrackIndex = -1;
							break;

						}
					}
				};

				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestType = -1;
								permissionTrackIndex = -1;
							}
						};

				showConfirmDialog(msg, listener, cancelListener);
			} else {
				// The ringtone type doubles as the request code, matched by
				// onRequestPermissionsResult.
				ActivityCompat.
						requestPermissions(this, new String[]{Manifest.permission.
										WRITE_EXTERNAL_STORAGE},
								type);
			}
		} else {
			// The switch reads the index from the field just set, then clears the pending request.
			switch (type) {
				case 1:
					setRingtoneOfType(permissionTrackIndex, RingtoneManager.
							TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOfType(permissionTrackIndex, RingtoneManager.
							TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOfType(permissionTrackIndex, RingtoneManager.
							TYPE_ALARM);
					break;

				default:
					break;
			}

			permissionRequestType = -1;
			permissionTrackIndex = -1;
		}
	}


	private void showConfirmDialog(String msg,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; the which-button id tells them apart.
		AlertDialog.Builder builder = new
				AlertDialog.Builder(this);

		// Create the AlertDialog object and display it
		builder.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}


	private void requestWriteSettingsPermission(int type, int position) {

		// The type and position are remembered so onActivityResult can continue after the settings
		// screen returns.
		permissionRequestType = type;
		permissionTrackIndex = position;

		String msg = getString(R.
				string.write_settings_permission_request);

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {

						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the
								// user allows this package to modify system settings.
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

								intent.setData(Uri.
										parse("package:com.telsaria.dovadobvsvdsdvhsd"));

								// Request code 50 is the one onActivityResult matches.
								startActivityForResult(intent, 50);

								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestType = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						permissionRequestType = -1;
						permissionTrackIndex = -1;
					}
				};

		showConfirmDialog(msg,
				listener, cancelListener);
	}


	private boolean canWriteSettings() {
		// Before Android 6.0 (M) the settings permission is granted at install, so true is
		// returned.
		if (Build.VERSION.SDK_INT >=
				Build.VERSION_CODES.
						M) {

			return Settings.System.canWrite(this);
		}

		return true;
	}


	private boolean hasTelephony() {

		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports a
		// device without a phone radio.
		return (telephonyManager == null ||
				telephonyManager.getPhoneType() !=
						TelephonyManager.PHONE_TYPE_NONE);
	}


	private boolean isPlayingThisPlaylist() {

		// True means the service holds a playlist isSamePlaylist treats as this one, not that
		// audio is playing.
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}


	private boolean cachedFileExists(String fileName) {
		// Needs a bound cache service and a non-empty path, then checks the file on disk;
		// CacheSyncTask calls it off the UI thread.
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(fileName).exists();
	}


	// BroadcastReceiver to handle notifications when there are changes to the
	// player's state, such as a new current track or the pause/playing state.
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Every broadcast is dropped unless the service holds this activity's playlist.
			String action = intent.getAction();

			// Only process broadcasts while this activity's playlist is
			// being played.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.STATE");

				intent.getIntExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE", 0);

				// Every state change ends by redrawing the list below.
				switch (AudioService.State.valueOf(state)) {
					case Playing:
						updatePlayerUi();

						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlink();
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.
									getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					// A stop resets the seek bar and time, shows play and stops blinking.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();

						// The title becomes empty unless it already shows the no_track
						// placeholder.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {

							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.POSITION_CHANGED".equals(action)) {
				// Reposition the SeekBar and set the time indicator to
				// match the current track.
				if (seekBar != null) {
					// The extra defaults to 0 when missing, which resets the bar to the start.
					int seekPosition = intent.getIntExtra(
							"com.telsaria.dovadobvsvdsdvhsd.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Set text indicating the current track or radio station.
				String nowPlaying = intent.getStringExtra(
						"com.telsaria.dovadobvsvdsdvhsd.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track placeholder; while the service is stopped, other
				// text is replaced by blank unless the title already shows the placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() ==
								AudioService.State.Stopped) {

					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {

						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
			} else if (!"com.telsaria.dovadobvsvdsdvhsd.broadcast.TRACK_CHANGED".equals(action)
					&& "com.telsaria.dovadobvsvdsdvhsd.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the title unchanged.
				String errorMessage = intent.
						getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.ERROR_MESSAGE");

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


	// BroadcastReceiver to handle notifications when the PlaylistManager
	// service loads or saves a playlist.
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// LOADED and EXPANDED swap in the manager's playlist; NOT_LOADED starts an expansion;
			// ERROR may stop the spinner.
			String action = intent.getAction();

			if ("com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.broadcast.PLAYLIST_LOADED".
					equals(action)) {

				// Computed before the swap, so it compares the service with the old playlist: true
				// when the service exists and either holds no playlist or holds one isSamePlaylist
				// accepts; false when the service isn't connected.
				boolean samePlaylist = !(audioService == null ||
						audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist));

				// Keep the current repeat and shuffle modes rather than the
				// ones stored with the loaded playlist.
				Playlist.RepeatMode repeatMode =
						getRepeatMode();

				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();

				Playlist updatedPlaylist =
						Audio456279_PlaylistManager.
								getCurrentPlaylist();

				// A null result from the manager leaves the current playlist in place.
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					updateAdapter();
					refreshModeIcons();

					// Writes the loaded playlist back through the manager with the current modes.
					savePlaylist();

					// The service is also handed the new object when it held none or held the old
					// one.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlayerUi();

					// Resumes the paused blink, since updatePlayerUi doesn't start it.
					if (audioService != null &&
							isPlayingThisPlaylist() && audioService.getState() ==
							AudioService.State.Paused) {
						startBlink();
					}
				}
			} else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
					equals(action)) {
				// No saved playlist, so expand it.
				refreshPlaylistFromManager();
			} else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
					equals(action)) {
				// Same swap as for LOADED but without saving, because the expansion intent already
				// asked the manager to save.
				boolean samePlaylist = !(audioService == null ||
						audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode =
						getRepeatMode();

				Playlist.ShuffleMode shuffleMode =
						getShuffleMode();

				Playlist updatedPlaylist =
						Audio456279_PlaylistManager.
								getCurrentPlaylist();

				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					updateAdapter();
					refreshModeIcons();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when no playlist came back.
				stopRefreshProgress();
			} else if (!"com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.broadcast.PLAYLIST_SAVED".
					equals(action)
					&& "com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.broadcast.ERROR".
					equals(action)) {
				// Only ERROR broadcasts reach here; a status naming no PlaylistStatus constant
				// makes valueOf throw.
				String status = intent.
						getStringExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.STATUS");

				if (status != null) {
					// ERROR_EXPANDING stops the spinner; saving and loading errors change nothing.
					PlaylistStatus playlistStatus =
							PlaylistStatus.valueOf(status);

					switch (playlistStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
					}
				}
			}
		}
	}


	private void syncPlaylistWithService(Playlist playlist) {
		// Carries the service's current track over to a new playlist object before the service is
		// given it; does nothing without a service or playlist.
		if (audioService != null &&
				playlist != null) {

			Playlist servicePlaylist =
					audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.beginCompare();

				// Carry the current track over to the new playlist unless
				// the service already holds this activity's playlist.
				if (!servicePlaylist.isSameObject(this.playlist)) {
					// A service holding a different playlist keeps it, because this return comes
					// before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}

					int playlistTrackNumber =
							servicePlaylist.getCurrentIndex();

					// The service's own index is trusted only while it still points at the item
					// being played, and that item is found in the new playlist. Otherwise the
					// playing item is looked up in the new playlist, first by item and then by
					// URI, and -1 means it was not found.
					if (playlistTrackNumber == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(playlistTrackNumber),
									audioService.getCurrentItem())) {

						AudioItem playingItem =
								audioService.getCurrentItem();

						if (playingItem != null) {

							playlistTrackNumber =
									playlist.indexOf(playingItem);

							// Fall back to searching for a track with
							// the same URI.
							if (playlistTrackNumber == -1) {
								playlistTrackNumber = playlist.indexOfUri(playingItem.uri);
							}

						} else {
							playlistTrackNumber = -1;
						}
					} else {
						// For example, the service's index 3 pointing at item X, and X at position
						// 5 in the new playlist, makes 5 the new current index.
						playlistTrackNumber = playlist.indexOf(
								servicePlaylist.getItem(playlistTrackNumber));
					}

					// -1 or an index out of range leaves the new playlist's own current index.
					if (playlist.isValidIndex(playlistTrackNumber)) {
						playlist.setCurrentIndex(playlistTrackNumber);
					}
				}

				// The service's state is copied onto the playlist; savePlaylistState stores its
				// name.
				playlist.playerState = audioService.getState();
			}

			// Reached also when the service held no playlist, which then simply receives this one.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
		}
	}


	private void savePlaylist() {
		// The playlist is placed on the manager before startService, so the SAVE request, handled
		// later, finds it there.
		Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.action.SAVE",
				null, this,
				Audio456279_PlaylistManager.class);

		// Specify filename to save Playlist to.
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME",
				"Audio456279_playlist.json");

		// Set the current playlist on the PlaylistManager.
		Audio456279_PlaylistManager.
				setCurrentPlaylist(playlist);

		startService(intent);
	}


	private void refreshPlaylistFromManager() {
		// Uses the application context for the intent, and shows the spinner until EXPANDED or
		// ERROR_EXPANDING arrives or onStop stops it.
		Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456279.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio456279_PlaylistManager.class);

		Playlist.PlaylistExpander builder =
				new Playlist.PlaylistExpander(this);

		builder.playlistFileName =
				"Audio456279/playlist_883315_686881_456279";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = this.getClass().getName();

		// Seeds the manager with a playlist built without reading the resource arrays but carrying
		// the file name, modes and id; the four array ids go in the intent instead.
		Audio456279_PlaylistManager.
				setCurrentPlaylist(builder.build());

		// Resource arrays used to create the expanded playlist.
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio456279_track_files);

		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio456279_track_titles);

		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio456279_track_descriptions);

		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio456279_track_types);

		// Specify filename to save Playlist to.
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME",
				"Audio456279_playlist.json");

		// Asks the manager to save after expanding, which is why the EXPANDED handler doesn't save
		// again.
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// The spinner starts right after the request is sent.
		startService(intent);

		updateRefreshProgress();
	}


	private void setRingtoneOfType(int trackIndex, int type) {

		// Checks, in order: storage mounted, a playlist, a valid index, not a live stream, and
		// telephony for the ringtone type; each failure shows a toast and sets nothing.
		String state = Environment.
				getExternalStorageState();

		if (!Environment.
				MEDIA_MOUNTED.
				equals(state)) {

			Toast.makeText(this,
					getString(R.
									string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();

			return;
		}

		if (playlist != null) {
			AudioItem item = null;

			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}

			if (item != null) {
				// Live streams can't be used as ringtones.
				if (item.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.
											string.unable_to_set_live_stream,
									getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();

					return;
				}

				// Devices without telephony have no ringtone.
				if (!hasTelephony() && type == RingtoneManager.
						TYPE_RINGTONE) {

					Toast.makeText(this,
							R.
									string.
									unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();

					return;
				}

				// SetRingtoneService receives the item, the playlist folder and the
				// RingtoneManager type; its result comes back as a RINGTONE_SET or ERROR
				// broadcast.
				Intent intent = new Intent(this, SetRingtoneService.class);

				intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.AUDIO_ITEM", item);

				intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				
				intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_TYPE", type);

				startService(intent);
			} else {
				Toast.makeText(this, R.
								string.
								error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		int typeNameId;

		// Callers in this class pass only the three RingtoneManager types listed.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;

			default:
				// Any other type is rejected instead of showing a blank name.
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeNameId);
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}


	private void updatePlayerUi() {
		// seekBar is re-found on every call because onStop nulls it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {

			if (audioService != null &&
					isPlayingThisPlaylist()) {

				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					String title = statusText;

					// Takes the title from the service only when there is no title view yet, no
					// text, or the placeholder, so a status or error text stays.
					if (titleView == null || title == null ||
							title.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.
								getNowPlayingText());
					}

					String currentTime;
					int currentPosition = audioService.
							getCurrentPosition();

					// A position of -1 shows 0:00 and an empty bar.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormat.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}

					setCurrentTime(currentTime);

					int duration = audioService.
							getDuration();

					currentTime = "0:00";

					if (duration != -1) {
						currentTime = TimeFormat.format(duration);
					}

					setTotalTime(currentTime);

					// Starts the once-a-second progressUpdater, which keeps rescheduling while the
					// service is playing.
					if (audioService.isPlaying()) {

						// Start progress indicator updates, repeated every
						// second while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.
						OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
					                              int progress, boolean fromUser) {

						// User drags seek only while this playlist is playing; the time label
						// follows the thumb either way.
						if (fromUser &&
								audioService != null) {

							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// Clear slider and related indicators because the current
				// playlist isn't being played.
				seekBar.setEnabled(false);
				// Clears the slider, times and title because another playlist, or none, is on the
				// service.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");

				setTrackTitle(getString(R.
						string.no_track));

				stopBlink();
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	private void applyThemeColors(int activeColorParm) {

		// Use the toolbar theme's color by default.
		if (activeColorParm == -1) {
			// -1 takes the primary colour of the toolbar theme; if that attribute doesn't resolve,
			// the previous activeColor stays.
			int resId = ThemeUtils.resolveAttributeId(this, R.
					attr.
					toolbar_theme);

			if (resId != 0) {
				activeColor =
						ThemeUtils.
								getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
			}
		} else {
			activeColor = activeColorParm;
		}

		// inactiveColor equals activeColor unless the toolbar theme yields a secondary colour.
		inactiveColor = activeColor;

		int toolbarResId = ThemeUtils.resolveAttributeId(this, R.
				attr.
				toolbar_theme);

		if (toolbarResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, toolbarResId),
					activeColor);
		}


		ImageView imageView =
				(ImageView) findViewById(R.
						id.
						play);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView =
				(ImageView) findViewById(R.
						id.
						pause);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.
				id.track_title);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.
				id.time_current);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.
				id.prev);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.
				id.next);

		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}


		imageView = (ImageView) findViewById(R.
				id.indicator_shuffle);

		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// switch it by mode.
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}


		imageView = (ImageView) findViewById(R.
				id.indicator_repeat);

		if (imageView != null) {
			imageView.setColorFilter(inactiveColor,
					PorterDuff.Mode.SRC_IN);
		}


		textView = (TextView) findViewById(R.
				id.time_total);

		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}


	private void updateRefreshProgress() {

		// With no menu yet, the request is remembered in startProgressWhenReady and applied in
		// onCreateOptionsMenu. The flag is also saved across recreation.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// Show the progress once the menu is created.
			startProgressWhenReady = true;
		}
	}


	private void stopRefreshProgress() {

		// Removing the action view brings back the normal refresh icon; the pending request is
		// cleared as well.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}

		startProgressWhenReady = false;
	}


	private void resetSeekBar() {
		// Looks up the seek bar if onStop dropped it, so a stop broadcast still resets it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}


	private void startBlink() {

		// The timer repeatedly runs the toggle runnable below.
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}


	void stopBlink() {

		// Does nothing until the time view has been found; afterwards it forces the time visible,
		// so a blink stopped mid-cycle doesn't leave it hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Created with the activity on the UI thread, so posted runnables run on that thread.
	 */
	private final android.os.Handler handler =
			new android.os.Handler();

	// Blinks the elapsed time while paused.
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {

				@Override
				public void run() {

					// Each tick flips blinkVisible, alternating VISIBLE and INVISIBLE; INVISIBLE
					// keeps the layout width.
					if (currentTimeView != null) {
						currentTimeView.setVisibility(
								blinkVisible ?
										View.VISIBLE : View.INVISIBLE);

						blinkVisible = !blinkVisible;
					}
				}
			});


	private void setTrackTitle(String title) {
		// statusText is kept even without a view and is saved in onSaveInstanceState.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.
					id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}


	private void setCurrentTime(String time) {
		// The view is looked up once and cached until onStop clears currentTimeView's companions.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.
					id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}


	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.
					id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}


	// Shows the pause button while this playlist is playing, else the play
	// button.
	private void updatePlayPauseButtons(boolean playing) {
		// For example, playing=true while the service holds another playlist still shows play, not
		// pause.
		boolean showPause = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.
					id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.
					id.pause);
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
	 * Returns "audio_event": the activity name lower-cased plus "_event".
	 */
	private static String getEventName() {
		String activityName =
				"Audio";

		return activityName.toLowerCase() + "_event";
	}

	private ServiceConnection audioServiceConnection =
			new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
		                               IBinder binder) {

			// The binder is cast to ServiceBinder; the checks below allow for its reference being
			// null.
			audioService =
					(AudioService) ((ServiceBinder) binder).serviceReference.get();

			// Marks the connection done, so playTrackAt doesn't bind again.
			serviceBound = true;

			updatePlayerUi();

			if (audioService != null &&
					isPlayingThisPlaylist() &&
					audioService.getState() ==
							AudioService.State.Paused) {

				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist =
						audioService.getPlaylist();

				// A non-empty service playlist that isSamePlaylist accepts replaces the local one,
				// so both share one object; a service with none or an empty one gets this
				// playlist; a different non-empty one is left alone.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					// Use the service's copy of the same playlist.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoStart(false);

						AudioListAdapter adapter =
								(AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// Give the service this activity's playlist if it has
					// none.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}

				// Carries out auto play deferred until the connection existed, then clears both
				// requests.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsRefresh = false;
				} else if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}

			// Update UI icons for shuffle and repeat mode
			refreshModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService keeps its reference here; the next connection replaces it and onDestroy
			// clears it.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheServiceConnection =
			new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
		                               IBinder binder) {

			cacheService =
					(AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

			// cacheBound lets onStop unbind only after a real connection.
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Audio456279_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheBinding = null;
		}
	};


	// Updates the seek bar and elapsed time every second while playing.
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {

			// Stops rescheduling when the service is gone, when onStop nulled seekBar, or when
			// playback stops.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getCurrentPosition();

					// For a -1 position the bar is given -1, which SeekBar clamps to its minimum,
					// and the time shows 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}

					// Reschedules itself a second later while playing, driving the bar without
					// broadcasts.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private void playTrackAt(int trackIndex) {

		// The local index is set first so the list highlights the row even when playback can't
		// start.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem newPlaylistItem = null;

		AudioListAdapter adapter =
				(AudioListAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			newPlaylistItem =
					adapter.getItem(trackIndex);
		}

		// Stops here when the adapter has no item at that index or the service isn't connected.
		if (newPlaylistItem == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.retryCount = 0;
		audioService.setAutoStart(false);

		// Start the service or send it a play request for the track.
		Intent serviceIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());

		serviceIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TRACK_INDEX",
				trackIndex);

		startService(serviceIntent);

		// Dropping the title view makes setTrackTitle re-find it on the next update.
		titleView = null;

		// After a lost connection the same intent is used to rebind; onServiceConnected then
		// refreshes the UI.
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(serviceIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			return;
		}

		updatePlayerUi();
	}


	@Override
	protected void onUserLeaveHint() {
	}


	// Brings the cache state of the playlist's tracks in line with the
	// cached files and the player's state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, as updateAdapter does; doInBackground reads this activity's
		 * fields from a worker thread.
		 */
		Audio456279 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads the field once, but the loops below read activity.playlist again.
			Playlist playlist = activity.playlist;
			boolean changed = false;

			// Nothing is checked without a playlist and a bound cache service; the result is false
			// then.
			if (playlist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.keepCachedTracks();
				boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

				// With a service, cache status also tracks playback; without one only the pin
				// rules below apply.
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, the current item is the empty
					// placeholder and the samePlaylist guards keep the status updates below from
					// running.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);

							// Only URIs the cache service knows about get pin and status updates.
							if (activity.cacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								// A pinned entry stays pinned only while keeping is enabled and
								// its file exists.
								if (cacheItem.pinned) {
									if (!(keepCached && activity.cachedFileExists(cacheItem.localPath))) {
										activity.cacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// A downloaded, unpinned entry is pinned when it may be kept
									// and exists, otherwise reset to NONE.
									if (keepCached && activity.cachedFileExists(cacheItem.localPath)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}

									changed = true;
								}

								CacheItem.Status status = cacheItem.status;

								// Queued downloads start only when auto-download is allowed and
								// the item is cacheable and not a live stream.
								if (downloadAllowed && status == CacheItem.Status.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadSimple(audioItem.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING
										|| status == CacheItem.Status.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									// A PLAYING or STREAMING mark on a track that isn't current on
									// this playlist becomes STOPPED.
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current track's status becomes STREAMING or PLAYING while
							// playing, PAUSED while paused, and is left alone otherwise.
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.Status newStatus;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newStatus = CacheItem.Status.STREAMING;
									} else {
										service = activity.cacheService;
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}

									service = activity.cacheService;
									newStatus = CacheItem.Status.PAUSED;
								}

								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a service: pinned entries stay only while keepable and present,
					// downloaded ones are pinned or reset as above, and each change sets changed.
					int count = activity.playlist.size();
					changed = false;

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.cacheService.isAvailable(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.pinned) {
									if (keepCached && activity.cachedFileExists(cacheItem.localPath)) {
										continue;
									}

									activity.cacheService.setPinned(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}

									if (keepCached && activity.cachedFileExists(cacheItem.localPath)) {
										activity.cacheService.setPinned(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			// The boolean is boxed into the Object result that onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// onPostExecute runs on the UI thread.
			Boolean changed = (Boolean) result;

			// The list redraws only when an entry changed and the task wasn't cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
