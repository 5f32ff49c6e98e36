/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls, a seek bar, and a long-press menu for each row. The activity binds to
 * AudioService for playback and to AudioCacheService for downloads. Progress comes back as local
 * broadcasts, handled by three inner receivers. The shared playlist field is either built at once
 * from resource arrays or loaded and expanded by Audio456302_PlaylistManager, whose result arrives
 * by broadcast. Each time the playlist is replaced it is handed to the audio service, and
 * CacheSyncTask reconciles it with the cache. onStart binds the services and registers the
 * receivers, and onStop saves state, cancels the sync task, unbinds and unregisters in that order,
 * so service updates reach the UI only while the activity is started.
 */
package com.telsaria.dovadobvsvdsdvhsd;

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
import android.graphics.Bitmap;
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
 * The activity is its own click and context-menu listener for AudioListAdapter. The adapter
 * created in refreshList therefore reports row taps to onItemClick and menu building to
 * onCreateContextMenu.
 */
public class Audio456302 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Some common UI elements
	 */
	private int activeColor = -0x20000001;
	/**
	 * applyThemeColors, which runs at the end of onCreate and again from onToolbarSwatchReady,
	 * replaces both colours. activeColor tints play, pause, previous, next and the time and title
	 * text. inactiveColor tints shuffle and repeat when they are off.
	 */
	private int inactiveColor = -0x20000001;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * onStart registers this receiver on the local broadcast manager for the five player actions,
	 * and onStop unregisters it. It therefore only changes views while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// This is triggered when our audio service sends a broadcast message
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
			String action = intent.getAction();
			
			// If we're not playing from a playlist, ignore everything
			if (!Audio456302.this.isPlayingPlaylist())
				return;
			
	        // Every branch below depends on the guard above. Updates that belong to another
	        // activity's playlist never touch these controls.
	        if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.STATE_CHANGED".equals(action))
	        {
	            // The state extra holds the name of an AudioService.State constant. valueOf throws
	            // IllegalArgumentException for an unknown name and NullPointerException if the
	            // extra is missing.
	            String playerState = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.STATE");
	            intent.getIntExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE", 0);

	            switch (AudioService.State.valueOf(playerState))
	            {
					// A new track is being prepared. The title is taken from the service, the
					// pause button is shown and blinking stops. The bar and time return to zero
					// before any position broadcast arrives.
					case Preparing:
					{
						// Update the "now playing" text
						if (audioService != null)
						{
							String msg = audioService.getNowPlayingText();
							Audio456302.this.setTrackTitleText(msg);
						}

						// Passing true shows the pause button here, because the guard at the top
						// already confirmed that the service plays this playlist.
						Audio456302.this.updatePlayPauseButtons(true);
						Audio456302.this.stopBlinking();

						// Update the UI
						if (seekBar != null)
							seekBar.setProgress(0);
						Audio456302.this.setCurrentTimeText("0:00");
						break;
					}

					// seekBar can be null here, because onStop clears it and only updateSeekBar
					// and this case look it up again. It is therefore found before being reset to
					// zero.
					case Stopped:
					{
						// Reset the seekbar
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						Audio456302.this.setCurrentTimeText("0:00");
					
						// Flip the play/pause buttons
						Audio456302.this.updatePlayPauseButtons(false);
						// A stopped player must not leave the time hidden halfway through a blink,
						// so blinking stops and the time becomes visible.
						Audio456302.this.stopBlinking();

						// Clear the title unless it already shows "no track"
						if ((statusText != null) && (!statusText.equals(Audio456302.this.getString(R.string.no_track))))
							Audio456302.this.setTrackTitleText("");
						break;
					}
	
					// updateSeekBar reads the duration and position again and posts
					// progressUpdater. That runnable then reposts itself once a second for as long
					// as the service reports isPlaying.
					case Playing:
					{
						// Update the UI
						Audio456302.this.updateSeekBar();

						// Flip the play/pause buttons
						Audio456302.this.updatePlayPauseButtons(true);
						Audio456302.this.stopBlinking();
						break;
					}

					// The time stays where playback stopped, and the blinker starts toggling its
					// visibility. Any later Preparing, Stopped or Playing state calls
					// stopBlinking, which makes the time visible again.
					case Paused:
					{
						// Flip the play/pause buttons
						Audio456302.this.updatePlayPauseButtons(false);

						// Make the current time blink
						if (blinker != null)
							blinker.start();
						break;
					}

					default:
						break;
	            }
	
	            // Update the list
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            // Every state change, whatever its value, asks the adapter to rebind all rows so
	            // that any row that reflects the player state is redrawn.
	            if (adapter != null)
	                adapter.notifyDataSetChanged();
	        }
	        else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.POSITION_CHANGED".equals(action))
	        {
	            // Move the seekBar
				if (seekBar != null)
				{
					// The position is in milliseconds, the same unit as the bar's maximum, which
					// updateSeekBar sets from getDuration. formatTime turns it into the text shown
					// beside the bar.
					int newPosition = intent.getIntExtra("com.telsaria.dovadobvsvdsdvhsd.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);

					Audio456302.this.setCurrentTimeText(formatTime(newPosition));
				}
	        }
	        else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
	        {
	            // A missing or empty text shows the no_track string. While the service is stopped,
	            // a real title is swapped for an empty string, unless the title on screen is
	            // no_track. This matches what the Stopped case leaves behind.
	            String msg = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.NOW_PLAYING_TEXT");
				if ((msg == null) || (msg.length() == 0))
				{
					msg = Audio456302.this.getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) && (!statusText.equals(Audio456302.this.getString(R.string.no_track))))
				{
					// Keep the title empty while the player is stopped
					msg = "";
				}
				// setTrackTitleText also records the text in statusText, which the checks above
				// and the saved instance state rely on.
				Audio456302.this.setTrackTitleText(msg);
	        }
	        else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.TRACK_CHANGED".equals(action))
			{
			}
            else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.ERROR".equals(action))
	        {
				// If something went wrong we will hear about it here
				String msg = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.ERROR_MESSAGE");
				// The error text takes the place of the track title. A missing message leaves the
				// title as it was.
				if (msg != null)
					Audio456302.this.setTrackTitleText(msg);
	        }
	    }
	}

	/**
	 * onStart registers this receiver for the RINGTONE_SET and ERROR broadcasts of
	 * SetRingtoneService, and onStop unregisters it.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives the results of the LOAD, EXPAND and SAVE requests that loadPlaylist, expandPlaylist
	 * and savePlaylistState send to the playlist manager service. It is registered only between
	 * onStart and onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		// This is triggered when we perform some operation on the playlist
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A saved playlist was read. It replaces the current one, keeps the modes chosen by
			// the user, is merged with whatever the service is playing, and is then shown,
			// synchronised with the cache and saved again.
			if ("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Is the service using our playlist (or none at all)?
				boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				
				// The modes are read from the preferences before playlist is replaced and then
				// copied onto the loaded list. Repeat and shuffle values stored inside the saved
				// file therefore never override the user's current choice.
				Playlist.RepeatMode currentRepeatMode = Audio456302.this.getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = Audio456302.this.getShuffleMode();
				
				// The manager passes its result through a static getter, not through the intent. A
				// null result leaves the current playlist and the views exactly as they were.
				final Playlist loadedPlaylist = Audio456302_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// If the currently-playing track was changed, update the service
					Audio456302.this.mergePlaylist(playlist);
				
					// Update the view
					Audio456302.this.refreshList();
					// doInBackground reads the activity field straight away, so it must be set
					// before execute. onStop cancels only the task that this field holds when it
					// runs.
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Audio456302.this;
					cacheSyncTask.execute();
					Audio456302.this.updateShuffleIcon(Audio456302.this.getShuffleMode());
					Audio456302.this.updateRepeatIcon(Audio456302.this.getRepeatMode());
				
					// Save the merged playlist immediately
					Audio456302.this.savePlaylistState();
				
					// isPlaying was computed before playlist was replaced, so it tests whether the
					// service held the old list or none at all. Only then is the new list pushed
					// and the retry counter reset.
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				
					// Update the seek bar if it is visible
					Audio456302.this.updateSeekBar();
					// updateSeekBar never starts the blinker. A track that is still paused after
					// the reload therefore has its blinking restarted here.
					if ((audioService != null) && (Audio456302.this.isPlayingPlaylist())
						&& (audioService.getState() == AudioService.State.Paused))
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Create a new playlist
				Audio456302.this.expandPlaylist();
			}
			else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Is the service using our playlist (or none at all)?
				boolean isPlaying = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist))));
				
				// Follows the same steps as PLAYLIST_LOADED, except that nothing is saved here,
				// because expandPlaylist already asks the manager to save after expanding. The
				// spinner is also stopped at the end.
				Playlist.RepeatMode currentRepeatMode = Audio456302.this.getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = Audio456302.this.getShuffleMode();
				
				// Use the expanded playlist
				final Playlist loadedPlaylist = Audio456302_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					// If the currently-playing track was changed, update the service
					Audio456302.this.mergePlaylist(playlist);
				
					// Update the view
					Audio456302.this.refreshList();
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Audio456302.this;
					cacheSyncTask.execute();
					Audio456302.this.updateShuffleIcon(Audio456302.this.getShuffleMode());
					Audio456302.this.updateRepeatIcon(Audio456302.this.getRepeatMode());
				
					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs whether or not getCurrentPlaylist returned a list, so an expansion
				// broadcast always removes the refresh spinner.
				Audio456302.this.stopRefreshSpinner();
			}
			else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra holds the name of a PlaylistStatus constant, and a missing
				// extra skips the switch. Only ERROR_EXPANDING acts, because expansion is the
				// operation that starts the spinner.
				String statusName = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_LOADING:
							break;
						
						case ERROR_SAVING:
							break;
						
						case ERROR_EXPANDING:
							// Can't create a playlist - stop the refresh spinner
							Audio456302.this.stopRefreshSpinner();
							break;
						
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop.
	 * serviceBinding is set as soon as bindService is called, so that onStart and playTrack do not
	 * bind twice. onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// This is triggered when the player is created or connected to
	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder binder)
	    {
	        // The binder is the app's ServiceBinder, which holds the service in serviceReference.
	        // The result of get is null-checked before the playlist work below.
	        audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
	        serviceBound = true;

	        // Brings the bar, the times, the title and the play and pause buttons in line with
	        // whatever the service is already doing when the connection arrives.
	        Audio456302.this.updateSeekBar();

	        // If the service is around, and it's playing from our list, and it's paused, make the time blink
	        if ((audioService != null) && (Audio456302.this.isPlayingPlaylist()))
	        {
	            if (audioService.getState() == AudioService.State.Paused)
	            {
	                if (blinker != null)
	                    blinker.start();
	            }
		    }
		            
			// Update/set the service's copy of the playlist
			if ((playlist != null) && (audioService != null))
			{
				// There are three cases. A service with no tracks takes this playlist. A service
				// holding the same playlist keeps it, and the activity switches to the service's
				// copy so that its index and state carry over. A service playing some other
				// playlist is left alone.
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
				{
					// Force the player to use our playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
				{
					// Same playlist - use the service's copy
					playlist = currentPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoStart(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						// The adapter must be pointed at the service's copy. Otherwise it would
						// keep drawing the object that the field just dropped.
						adapter.setPlaylist(currentPlaylist);
					}
				}

			    // Start playing a track if a request is pending
			    if (autoPlayTrack >= 0)
			    {
					// Play requests wait for this point because playTrack needs audioService.
					// autoPlayTrack comes from the launch intent in onCreate and takes precedence
					// over resumeOnLoad. Both are cleared once they have been used.
					Audio456302.this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					resumeOnLoad = false;
			    }
			    // Start playing from the first track
			    else if (resumeOnLoad)
			    {
					// resumeOnLoad always starts from the first track, not from a saved index.
					Audio456302.this.playTrack(0);
					resumeOnLoad = false;
			    }
	        }
		            
			// The icons are redrawn from the preferences on every connection, even when the
			// playlist or the service is missing.
			Audio456302.this.updateShuffleIcon(Audio456302.this.getShuffleMode());
			Audio456302.this.updateRepeatIcon(Audio456302.this.getRepeatMode());
	    }

		// This is triggered when the player is disconnected
	    @Override
	    public final void onServiceDisconnected(ComponentName name)
	    {
	        // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
	        // to null.
	        serviceBound = false;
	    }
	};

	/**
	 * onStop unbinds the cache connection only while cacheBound is true, and only
	 * onServiceConnected below sets it.
	 */
	private boolean cacheBound = false;
	private AudioCacheApi cacheBinding = null;
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// This is triggered when the cache is created or connected to
	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder binder)
	    {
	        // The binder is unwrapped the same way as for the player. The result is used at once
	        // to select the cache's state files.
	        cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
	        cacheBound = true;

			// Tell the cache service which files to keep its state in
			cacheService.selectFile("audio_cache.dat");
			cacheService.preload("Audio456302_cache.dat");
	    }

		// This is triggered if the cache is disconnected
	    @Override
	    public final void onServiceDisconnected(ComponentName name)
	    {
	        cacheBound = false;
			cacheBinding = null;
	    }
	};

	/**
	 * The list shown on screen and handed to the audio service. It is built from resources in
	 * onCreate, replaced by load and expand broadcasts, and swapped for the service's copy on
	 * connection. It stays null until one of these happens.
	 */
	private Playlist playlist = null;
	/**
	 * Decides between loading and building the playlist in onCreate, and enables saving in onStop
	 * and reloading in onRestart. It is restored from the bundle after recreation.
	 */
	private boolean playlistExpandable = false;

	/**
	 * Set together with playlistExpandable. onCreateOptionsMenu keeps the refresh item only while
	 * this is true.
	 */
	private boolean needRefreshAction = false;
	private MenuItem refreshItem = null;
	/**
	 * The spinner may be requested before the menu exists. The flag records the request, and
	 * onCreateOptionsMenu starts the spinner once refreshItem has been found. The flag is also
	 * saved across recreation.
	 */
	private boolean startProgressWhenReady = false;
	/**
	 * Puts the progress layout on the refresh item as its action view, or defers the request until
	 * the menu is built.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	/**
	 * Removing the action view brings back the item's icon. The deferred flag is cleared even when
	 * there is no menu, so an old request cannot start a spinner later.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * On a worker thread, brings each playlist item's cache record in line with the caching
	 * settings, the files on disk and what the player is doing. It reads the activity's fields
	 * directly. It returns whether any record changed, so that onPostExecute knows whether to
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * There is no constructor argument, so callers must set this field before execute.
		 */
		Audio456302 activity;
		
		@Override
		protected final Object doInBackground(Object params[])
		{
			Playlist currentPlaylist = activity.playlist;
			boolean somethingChanged = false;
			// Without both a playlist and a bound cache service nothing is touched, and the task
			// reports no change.
			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				// Is caching allowed?
				boolean cachingAllowed = CacheSettings.keepCachedTracks();
				
				// Are queued tracks supposed to download automatically?
				boolean downloadAllTracks = CacheSettings.isAutoDownloadEnabled();

				// Loop through all the items in the list
				if (activity.audioService != null)
				{
					// isCurrent tells whether the service plays this playlist. When it does not,
					// an empty item is matched instead, so no row counts as the current track.
					boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (isCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						// Checked once per item, so cancel(true) from onStop ends a long pass
						// between items.
						if (isCancelled())
							break;
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String src = item.uri;
							
							// Is this the item we are currently playing?
							boolean isCurrentTrack = item.matches(currentItem);

							// Is it in the cache?
							if (activity.cacheService.isAvailable(src))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(src);
								
								// A pinned item stays pinned only while caching is allowed and its
								// local file still exists. Otherwise its pin is removed.
								if (cacheItem.pinned)
								{
									// Caching is disabled or the cache file has been removed
									if (!(cachingAllowed && activity.cacheFileExists(cacheItem.localPath)))
									{
										activity.cacheService.setPinned(src, false);
										
										somethingChanged = true;
									}
								}
								// Is it sitting in our cache?
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (cachingAllowed && activity.cacheFileExists(cacheItem.localPath))
									{
										activity.cacheService.setPinned(src, true);
									}
									else
									{
										activity.cacheService.setStatus(src, CacheItem.Status.NONE);
									}
									
									somethingChanged = true;
								}
								
								// Download queued tracks?
								CacheItem.Status cacheState = cacheItem.status;
								// With automatic download on, queued items that can be cached and
								// are not live streams are downloaded. Otherwise, a record still
								// marked PLAYING or STREAMING that is not the service's current
								// track is set to STOPPED.
								if ((downloadAllTracks) && (cacheState == CacheItem.Status.QUEUED))
								{
									if ((item.isCacheable()) && (!item.type.isLiveStream()))
									{
										activity.cacheService.downloadSimple(item.uri);
									}
								}
								else if (((cacheState == CacheItem.Status.PLAYING)
									|| (cacheState == CacheItem.Status.STREAMING))
									&& ((!isCurrent) || (!isCurrentTrack)))
								{
									// This item is not being played any more
									activity.cacheService.setStatus(src, CacheItem.Status.STOPPED);
									somethingChanged = true;
								}
							}

							// Update the state of the currently playing item
							if ((isCurrent) && (isCurrentTrack))
							{
								CacheItem.Status cacheState;
								if (activity.audioService.isPlaying())
								{
									cacheState = (activity.audioService.isStreaming()) ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
								}
								else if (activity.audioService.isPaused())
								{
									cacheState = CacheItem.Status.PAUSED;
								}
								else
								{
									continue;
								}
								activity.cacheService.setStatus(src, cacheState);
								somethingChanged = true;
							}
						}
					}
				}
				else
				{
					// With no bound audio service only pins and downloaded states are reconciled.
					// No play state is written and nothing is downloaded.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;
						
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String src = item.uri;
							if (activity.cacheService.isAvailable(src))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(src);
								
								if (cacheItem.pinned)
								{
									// continue avoids setting the change flag for a pin that is
									// still valid.
									if (cachingAllowed && activity.cacheFileExists(cacheItem.localPath))
										continue;
									activity.cacheService.setPinned(src, false);
								}
								// Is it sitting in our cache?
								else
								{
									// Records that are neither pinned nor DOWNLOADED are left
									// exactly as they are.
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
										continue;
									if (cachingAllowed && activity.cacheFileExists(cacheItem.localPath))
									{
										activity.cacheService.setPinned(src, true);
									}
									else
									{
										activity.cacheService.setStatus(src, CacheItem.Status.NONE);
									}
								}
								
								// Reached only after a pin was removed or added or a status was
								// reset, so the flag reflects a real change.
								somethingChanged = true;
							}
						}
					}
				}
			}

			return somethingChanged;
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			// doInBackground returns a boxed boolean on every path, so this cast always finds a
			// Boolean.
			boolean somethingChanged = ((Boolean) result).booleanValue();
			
			// Redraw the list if the cache states changed
			if ((!isCancelled()) && (somethingChanged) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{

		}
	}

	private boolean retainingInstance = false;
	/**
	 * The most recent sync task. onStop cancels it and clears the field.
	 */
	private CacheSyncTask cacheSyncTask;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in onCreate from the default display's rotation. It stays -1 if no display was returned.
     */
    private int displayRotation = -1;
    
	/**
	 * Created with the activity on the main thread, so work posted to it runs on the UI thread.
	 * showTrackInfo relies on this when a background lookup reports back.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Filled by onToolbarSwatchReady and used as the background of the music controls.
	 */
	private int toolbarColor;
	
	/**
	 * Copy of the text last given to setTrackTitleText. The receivers and updateSeekBar compare it
	 * with no_track, and it is saved and restored across recreation.
	 */
	private String statusText;

	/**
	 * True while the track-info dialog is meant to be open. Its OK and cancel handlers clear it,
	 * the bundle preserves it, and it switches the initial load in onCreate to a max age of 0.
	 */
	boolean showingTrackInfo;
    /**
     * The track to start once both a playlist and a bound service exist, or -1 for none.
     * onServiceConnected or refreshList uses it, whichever finds both first.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, the first track starts once the service and the playlist are both ready. onCreate
     * always starts it as false.
     */
    private boolean resumeOnLoad;
    private int pendingPermission = -1;
	/**
	 * The sound type (1 ringtone, 2 notification, 3 alarm) and the row index of a sound assignment
	 * that is waiting for a permission. Both are -1 when nothing is pending. The type also serves
	 * as the permission request code.
	 */
	private int pendingTrack = -1;
	/**
	 * Resource id of the app label used in share messages. -1 means it has not been looked up yet.
	 */
	int appLabelId = -1;
	
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Reused so that a new message replaces the one already showing instead of queueing behind it.
	 */
	private Toast toast = null;
    
    /**
     * Switches for the context-menu actions and the share item in the options menu. They are
     * checked both when the menu is built and when a choice is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
	/**
	 * Lookups cached on first use by the setters and helpers below. onStop clears trackTitleView
	 * and seekBar, so those two are found again later.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView totalTimeView;
    /**
     * The visibility the blinker applies on its next tick. It is flipped after each one.
     */
    private boolean timeVisible = false;

	// Toggles the current time display while the player is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
    	@Override
    	public final void run()
    	{
    		if (currentTimeView != null)
    		{
    			// Each tick flips visibility, and timeVisible holds the state to apply on the
    			// next tick.
    			if (timeVisible)
    				currentTimeView.setVisibility(View.VISIBLE);
    			else
    				currentTimeView.setVisibility(View.INVISIBLE);
    			timeVisible = !timeVisible;
    		}
    	}
    });
	
	/**
	 * Seeker animation
	 */
	private Runnable progressUpdater = new Runnable()
	{
	    @Override
	    public final void run()
	    {
	    	// Reposts itself every second only while the service reports isPlaying. Pausing or
	    	// stopping ends the loop without removing any callback.
	    	if (audioService != null)
	    	{
        		if (seekBar != null)
        		{
        			int newPosition = audioService.getCurrentPosition();
        			// -1 means the service has no position. The bar receives -1, which ProgressBar
        			// clamps to its minimum, and the time reads 0:00.
        			if (newPosition != -1)
					{
        				seekBar.setProgress(newPosition);
        				Audio456302.this.setCurrentTimeText(formatTime(newPosition));
					}
					else
					{
        				seekBar.setProgress(newPosition);
        				Audio456302.this.setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
        				seekBar.postDelayed(progressUpdater, 1000L);
        		}
	    	}
	    }
	};

	/**
	 * Returns true only for a non-null value that differs from lastBadHtml, and a null value never
	 * counts. onPrepareDialog uses it to decide whether to read a live stream's metadata.
	 */
	private boolean isNewBadHtml(String html)
	{
		if (html != null)
		{
			if (!html.equals(lastBadHtml))
				return true;
		}
		
		return false;
	}

	/**
	 * Formats a position in milliseconds through TimeFormat for the seek bar labels.
	 */
	private static String formatTime(int millis)
	{
		return TimeFormat.format(millis);
	}

	/**
	 * Needs a bound cache service as well as a non-empty path that exists on disk. With no cache
	 * service it returns false even when the file is present.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& (new File(fileName)).exists();
	}
	
	/**
	 * Music information
	 */
	LoadTask infoTask;
	/**
	 * Marked volatile, so that a write on one thread is seen by a read on another. It is saved and
	 * restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * The texts shown in the track-info dialog. showTrackInfo fills them, and they are saved in
	 * the bundle so that the dialog can be redrawn after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is set before the progress dialog opens and
	 * cleared when results arrive or the lookup is cancelled. When restored from the bundle,
	 * onCreate treats track info as about to be shown.
	 */
	AudioItem trackInfoItem;
	/**
	 * Vertical scroll of the dialog's description. onSaveInstanceState captures it and
	 * updateTrackInfoViews restores it.
	 */
	int trackInfoScrollY;
	/**
	 * The dialog's inflated layout, kept so that updateTrackInfoViews and onSaveInstanceState can
	 * reach its child views.
	 */
	private View trackInfoView;

	/**
	 * Rebuilds the playback controls from the service. When the service plays this playlist, the
	 * bar is enabled with the duration as maximum, and the position, times and title are filled in
	 * before the once-a-second updater starts. Otherwise everything returns to no_track at 0:00
	 * and the rows are redrawn.
	 */
	private void updateSeekBar()
	{
		// The bar is always looked up again, because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Set the seek bar up for the current track
			if ((audioService != null) && (Audio456302.this.isPlayingPlaylist()))
			{
				seekBar.setEnabled(true);

				// Before the service has prepared a track only the progress is reset. The maximum
				// keeps its previous value.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
	
					// Set the track title until something else comes along
					if ((trackTitleView == null) || (statusText == null) || (statusText.equals(this.getString(R.string.no_track))))
					{
						Audio456302.this.setTrackTitleText(audioService.getNowPlayingText());
					}

					// For example, a position of 65000 ms puts the thumb at 65000 of the duration
					// and, through TimeFormat, sets the time text. -1 puts it at 0 and leaves the
					// text at 0:00.
					int newPosition = audioService.getCurrentPosition();
					String currentTime = "0:00";
					if (newPosition != -1)
					{
						seekBar.setProgress(newPosition);
						currentTime = TimeFormat.format(newPosition);
					}
					else
					{
						newPosition = 0;
						seekBar.setProgress(newPosition);
					}
					Audio456302.this.setCurrentTimeText(currentTime);
	
					// Set the max time on the seek bar
					newPosition = audioService.getDuration();
					currentTime = "0:00";
					if (newPosition != -1)
					{
						currentTime = TimeFormat.format(newPosition);
					}
					Audio456302.this.setTotalTimeText(currentTime);
	
					// Animate the seek bar movement
					if (audioService.isPlaying())
	        		{
						// This starts the one-second loop in progressUpdater. Each call that finds
						// the service playing posts one more runnable.
						seekBar.postDelayed(progressUpdater, 1000L);
	        		}
				}
				else
				{
					seekBar.setProgress(0);
				}
	
				// A new listener is installed on each call. Only drags by the user move the
				// service, and only when it plays this playlist, but the time label follows the
				// thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar _seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								// Only seek if the service is playing our playlist
								if (Audio456302.this.isPlayingPlaylist())
								{
						        	audioService.seekTo(progress);
								}
								Audio456302.this.setCurrentTimeText(formatTime(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
		
				// Set the play/pause button state
				Audio456302.this.updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// With no service, or a service playing another list, the bar is disabled and
				// every label returns to its neutral value.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				Audio456302.this.updatePlayPauseButtons(false);
				Audio456302.this.setCurrentTimeText("0:00");
				Audio456302.this.setTotalTimeText("0:00");
				Audio456302.this.setTrackTitleText(this.getString(R.string.no_track));
				Audio456302.this.stopBlinking();

				// Redraw the list so no item is shown as playing
				RecyclerView.Adapter _adapter = recyclerView.getAdapter();
				if (_adapter != null)
					_adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Stops the blinker and makes the time visible, whichever phase the blink was in. Nothing
	 * changes while currentTimeView has not been looked up.
	 */
	void stopBlinking()
	{
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Pause is shown only when the service is playing and plays this playlist, and play is shown
	 * in every other case. When both buttons exist, exactly one is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
        if ((isPlaying) && (Audio456302.this.isPlayingPlaylist()))
        {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            if (playButton == null)
                playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);
            if (pauseButton == null)
                pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base class must finish first, because the lookups below need the layout that
		// setContentView supplies.
		super.onCreate(savedInstanceState);
		
		// Created before onStart, which uses it to register the three receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the toolbar title
		this.setToolbarTitle(R.string.Audio456302_activity_title);

		// Set up the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated into the stub before the buttons below are looked up.
        // setInflatedId(-1) lets the inflated root keep its own id.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        // All six buttons route to onClick, which tells them apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        
		// Create the view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The row count may change, but the list's own size does not depend on its contents.
		recyclerView.setHasFixedSize(true);
    	layoutManager = new LinearLayoutManager(this);
    	recyclerView.setLayoutManager(layoutManager);
        
		// -1 marks the app label as not yet looked up.
		if (appLabelId == -1)
			appLabelId = AppName.getResourceId(this);

        // Get saved settings
		boolean willShowTrackInfo;
		// Reads back the values written by onSaveInstanceState, under the same keys. A saved
		// trackInfoItem means a lookup was in progress, so track info counts as about to be shown.
		if (savedInstanceState != null)
		{
			willShowTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = willShowTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				willShowTrackInfo = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is pushed to the view straight away, before any service update
			// arrives.
			if (statusText != null)
				Audio456302.this.setTrackTitleText(statusText);
			
	        startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			willShowTrackInfo = false;
		}
		
		// See if we should play something
		Intent startIntent = getIntent();
        // Only a fresh launch reads AutoPlayTrack. After recreation the request is not applied a
        // second time.
        if (startIntent != null && savedInstanceState == null)
        {
        	autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
        	startIntent.getBooleanExtra("fromNotification", false);
        }
		
		// Playing is paused by default.
		resumeOnLoad = false;

		// Load a playlist from storage if possible
		if (!Audio456302_PlaylistManager.isLoading(this))
		{
			// If the manager is not already loading, an expandable playlist is requested from the
			// manager's saved file. Otherwise the playlist is built synchronously from the
			// resource arrays and shown immediately.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio456302_track_types, R.array.Audio456302_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// While track info is shown, any saved playlist is accepted
				boolean suppressNetwork = ((showingTrackInfo) || (willShowTrackInfo));
				// 86400000 ms is 24 hours.
				long maxAge = (suppressNetwork) ? 0L : 86400000L;
				this.loadPlaylist(maxAge);
			}
			else
			{
				// Create a playlist from the static arrays
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same file name, id and expansion mode are used in expandPlaylist. The two
				// builds therefore describe the same playlist.
				expander.playlistFileName = "Audio456302/playlist_883315_686881_456302";
				Playlist.PlaylistExpander trackExpander = expander.readFromResources(this, R.array.Audio456302_track_files,
										R.array.Audio456302_track_titles,
										R.array.Audio456302_track_descriptions,
										R.array.Audio456302_track_types);
				trackExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				trackExpander.shuffleMode = this.getShuffleMode();
				trackExpander.repeatMode = this.getRepeatMode();
				// The playlist id is this class's name, so every build made by this activity
				// carries the same id.
				trackExpander.playlistId = this.getClass().getName();
				playlist = trackExpander.build();
				
				// Show the playlist in the view
				refreshList();
			}
		}
		else
		{
	        // The manager is already busy, and its result will arrive by broadcast. On a fresh
	        // start the flags are computed here; after recreation they came from the bundle.
	        if (savedInstanceState == null)
	        {
	        	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio456302_track_types, R.array.Audio456302_track_files);
	        }
	        
	        // An expansion still in progress shows the spinner again. If the menu does not exist
	        // yet, the spinner waits for onCreateOptionsMenu.
	        if (Audio456302_PlaylistManager.isExpanding(this))
	        {
	        	this.startRefreshSpinner();
	        }
		}

        // Media playback should be linked to the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		// Set the advertising
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
		// Track the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // getDefaultDisplay can return null, in which case displayRotation stays -1.
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        	displayRotation = display.getRotation();

		// Apply the toolbar colors to the music controls
		applyThemeColors(-1);
	}
	
	/**
	 * Second step in setting a sound. The request is recorded, then storage write permission is
	 * asked for, with a rationale dialog first if the system suggests one. If the permission is
	 * already granted, setAsRingtone runs at once.
	 */
	private void requestSoundPermission(int type, int track)
	{
		pendingPermission = type;
		pendingTrack = track;

		int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
	        // The dialog's OK button starts the system request, with the stored type as request
	        // code. onRequestPermissionsResult then finishes the job.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
	        {
	            // Provide an additional rationale to the user
        		showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Cancel drops the pending request, so a later grant cannot apply an
							// old track.
							case DialogInterface.BUTTON_NEGATIVE:
								// "No" was selected
								pendingPermission = -1;
								pendingTrack = -1;
								break;
								
							case DialogInterface.BUTTON_POSITIVE:
								// "Yes" was selected
						        ActivityCompat.requestPermissions(Audio456302.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermission);
				
								// The pending operation will complete when the user responds to the permissions request
								break;

							// Any other button, and dismissing the dialog below, also clear the
							// pending request.
							default:
								pendingPermission = -1;
								pendingTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingPermission = -1;
						pendingTrack = -1;
					}
				});
	        }
	        else
	        {
	            // Request the permission. The result will be received in onRequestPermissionsResult().
		        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
	        }
		}
		else
		{
			// The permission has been granted, set the requested sound type immediately
			int currentRequest = pendingPermission;
			// Local copies are taken and the fields cleared before dispatch, so nothing stays
			// pending after this call. A type other than 1, 2 or 3 does nothing.
			int currentTrack = pendingTrack;
			pendingPermission = -1;
			pendingTrack = -1;

			switch (currentRequest)
			{
				case 1:
					this.setAsRingtone(currentTrack, RingtoneManager.TYPE_RINGTONE);
					break;
				
				case 2:
					this.setAsRingtone(currentTrack, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:
					this.setAsRingtone(currentTrack, RingtoneManager.TYPE_ALARM);
					break;
			}
		}
	}

	/**
	 * Shared by every instance of this activity. isParentReachable asks it about the parent
	 * screen.
	 */
	private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;
    
	@Override
	public String[] getParentClassNamesArray()
	{
		// The base class compares these names to find this activity's parent screens.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Load a playlist
	 */
	private void loadPlaylist(long _maxAge)
	{
		// Starts the manager with a LOAD action. The answer comes back as PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and the latter triggers expandPlaylist.
		Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.action.LOAD", null, this, Audio456302_PlaylistManager.class);

		// Load the playlist from this file
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME", "Audio456302_playlist.json");

		// Age limit for a saved playlist
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.MAX_AGE_MILLISECS", _maxAge);

		// The file name must match the one used by savePlaylistState and expandPlaylist, so that
		// all three refer to the same stored playlist.
		this.startService(intent);
	}

	/**
	 * Save the playlist state.
	 */
	private void savePlaylistState()
	{
		// Start a background operation to save the state of the playlist to disk
		Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.action.SAVE", null, this, Audio456302_PlaylistManager.class);

		// Save the playlist status to this location
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME", "Audio456302_playlist.json");

		// Hand the playlist to the manager
		Audio456302_PlaylistManager.setCurrentPlaylist(playlist);

		// The intent carries only the file name. The playlist itself is handed over through the
		// manager's static slot, which is set just before this call.
		this.startService(intent);
	}

	/**
	 * Merge a newly loaded playlist with the one the service is playing.
	 */
	private void mergePlaylist(Playlist newPlaylist)
	{
		// Keeps the service's place when a fresh copy of the playlist it is playing arrives. The
		// service's current item is looked up in the new list and made current there, the player
		// state is copied across, and the new list is pushed to the service.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.beginCompare();
				// If the service already holds this activity's playlist object, no index mapping
				// is needed. A service playing a different playlist returns here without being
				// touched.
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Find the track the service is playing in the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is actually playing, and that item is found in the new playlist; -1 means
					// the service has no current index. Otherwise the item is located again, first
					// by identity and then by URI.
					if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
					{
						// The item is searched by identity first and then by URI. For example, if
						// the service is on track X and X is at index 2 of the new list, index
						// becomes 2.
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					else
						index = newPlaylist.indexOf(servicePlaylist.getItem(index));
					// isValidIndex rejects -1, so when the item is not found the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The service's state is copied onto the new list, which savePlaybackState later
				// writes out.
				newPlaylist.playerState = audioService.getState();
			}
			// The list is pushed even when the service had no playlist before.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Start playing a track.
	 */
	private void playTrack(int trackIndex)
	{
		// Make sure the right position is being used
		if (playlist != null)
		{
			// The activity's index is set first, so the list and the copy pushed to the service
			// agree on the track.
			playlist.setCurrentIndex(trackIndex);
		}

		// The item comes from the adapter. Without an adapter, without an item at that index, or
		// without a service, nothing plays and nothing stays pending.
		AudioListAdapter _adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem newItem = (_adapter != null) ? _adapter.getItem(trackIndex) : null;
		if (newItem != null)
		{
			if (audioService != null)
			{
				// Update the service's copy of the playlist
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoStart(false);
	
				// Start playing the selected track.
	            Intent intent = new Intent(audioService.getPlayAction(), null, Audio456302.this, audioService.getClass());
            	// The action and the class come from the live service instance, so the request
            	// goes to the same service that the activity is bound to.
            	intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TRACK_INDEX", trackIndex);
            	this.startService(intent);

	            // Clearing the cached title view makes updateSeekBar take the new track's title
	            // from the service.
	            trackTitleView = null;
	            // A service reference without an active binding is bound again with the same
	            // intent, and onServiceConnected then refreshes the controls. Otherwise the
	            // controls are refreshed at once.
	            if (!serviceBound)
	            {
					serviceBinding = true;
					Audio456302.this.bindService(intent, Audio456302.this.playerConnection, Context.BIND_AUTO_CREATE);
	            }
	            else
	            {
	            	updateSeekBar();
	            }
			}
		}
	}

	/**
	 * Update the playlist shuffle icon to match the current state
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode _mode)
	{
        // SHUFFLE only changes the tint and keeps the current image. Sequential and any other mode
        // restore the standard shuffle icon in the inactive colour.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
        	switch (_mode)
        	{
	        	case SHUFFLE:
	    		  	shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	    		  	break;
	        			
	        	case SEQUENTIAL:
	    		  	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		  	shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		        	break;
        		
	        	default:
	    		  	shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		  	shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
	    		  	break;
        	}
        }
	}

	private void showToast(String text)
	{
        // Null or empty text shows nothing. The options-menu handlers rely on this when they pass
        // null to change a mode without a message.
        if ((text != null) && (text.length() > 0))
        {
        	if (toast == null)
        	{
        		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        	}

    		if (toast != null)
    		{
    			toast.setText(text);
    			toast.show();
    		}
        }
	}
	
	/**
	 * Set the shuffle mode
	 */
	private void setShuffleMode(Playlist.ShuffleMode _mode, String toastText)
	{
		// Update the settings.
		// If the service is not around to inform yet, that's ok.
		if (playlist != null)
		{
			// In SHUFFLE mode the activity's list is reshuffled on every call, even if it was
			// already shuffled.
			playlist.shuffleMode = _mode;
			if (_mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// This local variable hides the field, so from here on this.playlist means the activity's
		// list and playlist means the service's.
		Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
		if (playlist != null)
		{
			playlist.shuffleMode = _mode;
			// The service's list is shuffled only when the activity has no playlist or holds
			// different tracks.
			if ((_mode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!playlist.hasSameTracks(this.playlist))))
				playlist.shuffle();
		}

		// Set the shuffle icon to something more appropriate
		this.updateShuffleIcon(_mode);
		
		// Preserve this preference
		SharedPreferences settings = this.getAudioPreferences();
        // The mode is stored under its enum name, which getShuffleMode reads back with valueOf.
        // commit writes synchronously before returning.
        if (settings != null)
        {
    		SharedPreferences.Editor settingsEditor = settings.edit();
    		if (settingsEditor != null)
    		{
	            settingsEditor.putString("PLAYLIST_MODE", _mode.name());
	            settingsEditor.commit();
    		}
        }

        // Some feedback
        this.showToast(toastText);
	}

	/**
	 * Update the playlist repeat icon to match the current state
	 */
	private void updateRepeatIcon(Playlist.RepeatMode _mode)
	{
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
        	switch (_mode)
        	{
	        	case ALL_TRACKS:
	        		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		  	repeatButton.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
			    	repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	        		break;
	
	        	case ONE_TRACK:
	        		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	        		repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
	        		break;
	        			
	        	case OFF:
		    	default:
		    		repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		    		break;
        	}
        }
	}

	/**
	 * Set the repeat mode
	 */
	private void setRepeatMode(Playlist.RepeatMode _mode, String toastText)
	{
		// Update the settings.
		// If the service is not around to inform yet, that's ok.
		if (audioService != null)
			audioService.setRepeatMode(_mode);
		// Repeat reaches the service through its own setter, while the activity's list has its
		// field set directly.
		if (playlist != null)
		{
			playlist.repeatMode = _mode;
		}

		// Set the repeat icon to something more appropriate
		this.updateRepeatIcon(_mode);

		// Preserve this preference
		SharedPreferences settings = this.getAudioPreferences();
        if (settings != null)
        {
    		SharedPreferences.Editor settingsEditor = settings.edit();
    		if (settingsEditor != null)
    		{
	            settingsEditor.putString("REPEAT_MODE", _mode.name());
	            settingsEditor.commit();
    		}
        }

        // Some feedback
        this.showToast(toastText);
	}

	/**
	 * Is the audio service playing our playlist?
	 */
	private boolean isPlayingPlaylist()
	{
    	// Most UI decisions depend on this test. The service must exist and hold a playlist that
    	// isSamePlaylist matches against ours, and it need not be the same object.
    	return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		// Preferences take precedence. When getAudioPreferences returns them, the stored name is
		// used, defaulting to OFF, and the playlist and service fallbacks are reached only if no
		// preferences object is returned. An unknown stored name makes valueOf throw.
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
        	String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        	repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null)
        {
			if (playlist != null)
        	{
        		repeatMode = playlist.repeatMode;
        	}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
        }
        return repeatMode;
	}

	/**
	 * Playback mode
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		// Follows the same order as getRepeatMode, with SEQUENTIAL as the default. The service is
		// consulted only when there are neither preferences nor a playlist.
		Playlist.ShuffleMode playbackMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
        	String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        	playbackMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (playbackMode == null)
        {
        	if (playlist != null)
        	{
        		playbackMode = playlist.shuffleMode;
        	}
			else if (audioService != null)
			{
				playbackMode = audioService.getShuffleMode();
			}
			else
			{
				playbackMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }
        return playbackMode;
	}

	private void setTrackTitleText(String newTitle)
	{
		// statusText is updated even when the view is missing, so later checks and the saved state
		// see the newest text.
		statusText = newTitle;

		if (trackTitleView == null)
    		trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
        	trackTitleView.setText(newTitle);
        }
	}

    private void setCurrentTimeText(String newTime)
    {
    	// Like the other two setters, it looks the view up on first use and quietly does nothing
    	// if the layout lacks it.
    	if (currentTimeView == null)
    		currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
        	currentTimeView.setText(newTime);
        }
    }

    private void setTotalTimeText(String newTime)
    {
    	if (totalTimeView == null)
    		totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
        	totalTimeView.setText(newTime);
        }
    }

    /**
     * Show the list of tracks
     */
	private void refreshList()
	{
		// Binds playlist to the list, creating the adapter on first use with this activity as both
		// listeners, and restores the saved scroll position. It then starts a pending play request
		// if the service is bound.
		if (recyclerView == null)
			return;

        if (recyclerView.getAdapter() == null)
        {
            // Create a recyclerView adapter for the view
            recyclerView.setAdapter(new AudioListAdapter(this,
            			this, this, playlist, R.layout.audio_list_row_audio456302));
        }
        else
        {
        	AudioListAdapter _adapter = (AudioListAdapter) recyclerView.getAdapter();
        	if (_adapter != null)
        		_adapter.setPlaylist(playlist);
        }

		// Restore the saved list position
		SharedPreferences settings = getPreferences(0);
		if (settings != null)
		{
			// savePlaybackState writes this key in onPause, to the same activity-private
			// preferences.
			int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null)
	        	layoutManager.scrollToPosition(listIndex);
		}

		// Start a pending playback request
		if ((playlist != null) && (audioService != null))
		{
			// A pending auto-play starts only if the service is stopped, or paused on another
			// playlist, so a track that is already playing is not interrupted. The request is used
			// up either way.
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist)))
	            {
					this.playTrack(autoPlayTrack);
	            }
				autoPlayTrack = -1;
			}
			else
			{
				// With no auto-play request and resumeOnLoad off, the method returns and the flag
				// is not touched.
				if (!resumeOnLoad)
					return;

				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
	            // Without auto-play, resumeOnLoad starts the first track under the same condition.
	            if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isCurrentPlaylist)))
	            {
					this.playTrack(0);
				}
			}
			resumeOnLoad = false;
		}
	}
	
	private SharedPreferences getAudioPreferences()
	{
		// A named preferences file holds the shuffle and repeat modes. The list position is kept
		// separately, in the activity's own getPreferences file.
		return getSharedPreferences("com.telsaria.dovadobvsvdsdvhsd.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Refresh button - expand playlist
	 */
    private void expandPlaylist()
    {
        // Start a lengthy operation in a background thread
	    Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio456302_PlaylistManager.class);
	    
		// Gives the manager a base playlist built without reading the arrays, with the same file
		// name, id and current modes as the static build in onCreate. The intent then asks the
		// manager to fill it from the resource arrays, save it, and broadcast PLAYLIST_EXPANDED.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistFileName = "Audio456302/playlist_883315_686881_456302";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.playlistId = this.getClass().getName();

		// Hand the base playlist to the manager
		Audio456302_PlaylistManager.setCurrentPlaylist(expander.build());

		// Create a playlist based on the static arrays
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456302_track_files);
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456302_track_titles);
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456302_track_descriptions);
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456302_track_types);
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME", "Audio456302_playlist.json");
		// With this flag the manager saves the result itself, which is why the EXPANDED branch of
		// the receiver does not call savePlaylistState.
		intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

	    // The spinner started below is stopped by the PLAYLIST_EXPANDED broadcast, by
	    // ERROR_EXPANDING, or by onStop.
	    this.startService(intent);

		// Show the spinner
		this.startRefreshSpinner();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
    	// The flag is raised while configuration-change state is being retained, and onPause
    	// lowers it again.
    	retainingInstance = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Every key written here must match the one read in onCreate. trackInfoItem is stored only
        // when a lookup is pending.
        super.onSaveInstanceState(savedInstanceState);

        // Preserve any current track information lookup
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
		
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is stored only while the dialog is showing and its view exists.
        // Otherwise onCreate falls back to 0.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
    		View scrollview = trackInfoView.findViewById(R.id.scrollview);
    		if (scrollview != null)
    		{
    			trackInfoScrollY = scrollview.getScrollY();
	            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
        }

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// The title is saved last so that onCreate can put it back before any service update
		// arrives.
		savedInstanceState.putString("StatusText", statusText);
    }
	
	@Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static String getEventName()
    {
		// Builds the lowercase event name audio_event.
		return "Audio".toLowerCase() + "_event";
    }
    
    /*
     * Get the activity type for logging
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    /*
     * Get the activity title for logging
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return this.getString(R.string.Audio456302_activity_title);
    }

    /**
     * Request codes are the sound types from requestSoundPermission. On a grant, the stored
     * pendingTrack is used. The pending fields are cleared after the switch whatever the outcome,
     * including for codes passed to the parent.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// Set the ringtone if the user granted the permission
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
	
			case 2:
			{
				// Set the notification sound if the user granted the permission
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case 3:
			{
				// Set the alarm sound if the user granted the permission
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					this.setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermission = -1;
		pendingTrack = -1;
	}

    private boolean canWriteSettings()
    {
        // Before API 23, writing system settings needed no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
        	return Settings.System.canWrite(this);
        }
        return true;
    }
    
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
	    // Both buttons share one listener, which tells them apart by its which argument. A
	    // dismissal goes to the cancel listener instead.
	    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private void requestWriteSettingsPermission(int type, int track)
	{
		// First step when writing system settings is not allowed. The request is recorded and, on
		// OK, the system screen for this package opens. onActivityResult continues from there.
		pendingPermission = type;
		pendingTrack = track;
        
		// We do not have permission to write settings, ask the user to enable it
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch (button)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						// "No" was selected
						pendingPermission = -1;
						pendingTrack = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
					{
						// "Yes" was selected
			        	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        	intent.setData(Uri.parse("package:com.telsaria.dovadobvsvdsdvhsd"));
        		    	// Request code 50 is the one onActivityResult checks to resume the pending
        		    	// assignment.
        		    	Audio456302.this.startActivityForResult(intent, 50);

						// The pending operation will complete in onActivityResult()
						break;
					}

					default:
						pendingPermission = -1;
						pendingTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingPermission = -1;
				pendingTrack = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The user may come back without granting the permission, so canWriteSettings is checked
		// again. If it is still denied, the request is dropped.
		if (requestCode == 50)
		{
			if (this.canWriteSettings())
			{
				// The request goes on to the storage permission step, which sets the sound once
				// that permission is granted too.
				if ((pendingPermission != -1) && (pendingTrack != -1))
				{
					this.requestSoundPermission(pendingPermission, pendingTrack);
				}
			}
			else
			{
				pendingPermission = -1;
				pendingTrack = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a row no longer bound to an item, are ignored.
		if (position < 0)
			return;

		this.playTrack(position);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemId)
	{
		// itemId is the row index and becomes the id of every menu item. The group id encodes the
		// action that onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification,
		// 3 alarm, 4 share.
		if (playlist != null)
		{
			if (playlist.isValidIndex(itemId))
			{
				AudioItem item = playlist.getItem(itemId);
				if (item != null)
				{
					// Base the header on the current selection
					menu.setHeaderTitle(item.title);
					// The track-info entry is offered only when the row has an item. Without one,
					// the header falls back to a generic title.
					menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// Add some menu items
				if ((ringtoneEnabled) && (isPhoneCapable()))
					menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
				// The ringtone entry above also requires telephony. Notification and alarm sounds
				// work on any device.
				if (notificationEnabled)
					menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
		  		if (alarmEnabled)
		  			menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// A menu item whose id is -1 is not tied to a row, so the parent handles it.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1: // Set as ringtone
				if (ringtoneEnabled)
				{
			        // Writing system settings is checked first. If it is allowed, the flow goes
			        // straight to the storage permission step; otherwise the settings screen is
			        // offered before it.
			        if (canWriteSettings())
			        {
			        	requestSoundPermission(1, itemId);
			        }
			        else
			        {
			        	// Need separate permission
						requestWriteSettingsPermission(1, itemId);
			        }
				}
				break;
				
			case 2: // Set as notification sound
				if (notificationEnabled)
				{
			        if (canWriteSettings())
			        {
			        	requestSoundPermission(2, itemId);
			        }
			        else
			        {
			        	// Need separate permission
						requestWriteSettingsPermission(2, itemId);
			        }
				}
				break;
	
			case 3: // Set as alarm sound
				if (alarmEnabled)
				{
			        if (canWriteSettings())
			        {
			        	requestSoundPermission(3, itemId);
			        }
			        else
			        {
			        	// Need separate permission
						requestWriteSettingsPermission(3, itemId);
			        }
				}
				break;
				
			case 4:  // Share track title
				if (shareEnabled)
				{
					Intent intent = null;
	            	if (playlist != null)
	            	{
	            		AudioItem selectedItem = playlist.getItem(itemId);
	            		if (selectedItem != null)
	            		{
	            			// describeItem already wraps its text in the listening_to string. If
	            			// the result is empty, the app label is used instead.
	            			String message = describeItem(selectedItem);
			            	if (message.length() == 0)
			            	{
			            		message = this.getString(R.string.listening_to, AppName.getLabel(this, appLabelId));
			            	}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
	            		}
	            		else
	            		{
	            			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	            		}
	            	}
	            	else
	            	{
	            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            	}
	            	if (intent != null)
	            	{
						this.startActivity(intent);
					}
				}
				break;

			case 6: // Show track information
	            if (playlist != null)
	            {
            		AudioItem selectedItem = playlist.getItem(itemId);
            		if (selectedItem != null)
            		{
            			selectedItem.type.isLiveStream();
	            		// The selected item is stored before showDialog, because onPrepareDialog
	            		// reads trackInfoItem to start the lookup.
	            		trackInfoItem = selectedItem;
	                	this.showDialog(3);
            		}
	            }
				break;
		
			case 11: // Download a track and play it when done
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						// Only items that can be cached and are not live streams can be
						// downloaded. For any other item this choice does nothing.
						boolean downloadable = ((selectedItem.isCacheable()) && (!selectedItem.type.isLiveStream()));
						if (downloadable)
						{
							// Each PendingIntent gets a fresh request code from IdGenerator, so an
							// earlier one with equal intents cannot be returned with its old
							// extras.
							int pendingPlayId = IdGenerator.next();

							Playlist _playlist = playlist;
							String trackTitle = selectedItem.title;
							
							Intent playIntent = new Intent("com.telsaria.dovadobvsvdsdvhsd.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE", 0);
							
							if (_playlist != null)
								playIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYLIST_ID", _playlist.id);
							
							// The play intent carries the playlist id, the manager's action
							// prefix, the title and a pending intent that reloads the saved
							// playlist. Together they let the service play the track once the
							// download finishes.
							playIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYLIST_MANAGER_PREFIX", Audio456302_PlaylistManager.getActionPrefix());

							if ((trackTitle != null) && (!trackTitle.isEmpty()))
								playIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TITLE", trackTitle);
							
							Intent loaderIntent = Audio456302_PlaylistManager.createLoadIntent(this, "Audio456302_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0);
							playIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
							
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, pendingPlayId, playIntent, 0);
							if (pendingPlayIntent != null)
							{
								// A bound cache service is called directly. Otherwise a DOWNLOAD
								// intent carrying the same play intent starts the cache service.
								if (cacheService != null)
								{
									cacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
								}
								else
								{
									// Download audio, and play it when done
									Intent downloadIntent = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									
									this.startService(downloadIntent);
								}
								getEventName();
								this.getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			
			case 12: // Download track
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						boolean downloadable = ((selectedItem.isCacheable()) && (!selectedItem.type.isLiveStream()));
						if (downloadable)
						{
							// A plain download without playback, sent through the bound service or
							// by intent with AUTOPLAY false.
							if (cacheService != null)
							{
								cacheService.downloadSimple(selectedItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY", false);
								this.startService(downloadIntent);
							}
						}
					}
				}
				break;
			
			case 13:
				if (playlist != null)
				{
					// Cancelling a download needs the bound cache service. Without it this choice
					// does nothing.
					if (cacheService != null)
					{
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null)
						{
							cacheService.cancelDownload(selectedItem.uri);
						}
					}
				}
				break;
			
			case 14:
			case 15: // Play item
				// Groups 14 and 15 share this path, playing the selected row like a tap on it.
				this.playTrack(itemId);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
				
			case 16: // Pause the current item
				if (audioService != null)
				{
					if (playlist != null)
					{
						// Pause acts only when this playlist is on the service and the row is its
						// current index. A press on any other row is ignored.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isCurrent)
						{
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							
							Intent intent = new Intent(audioService.getPauseAction(), null, Audio456302.this, audioService.getClass());
							this.startService(intent);
						}
					}
				}
				break;
				
			case 17: // Stop the current item
				if (audioService != null)
				{
					if (playlist != null)
					{
						// Stop is guarded like pause, so only the row that is playing can be
						// stopped.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						if (isCurrent)
						{
							audioService.retryCount = 0;
							audioService.setAutoStart(false);
							
							Intent intent = new Intent(audioService.getStopAction(), null, Audio456302.this, audioService.getClass());
							this.startService(intent);
						}
					}
				}
				break;
				
			case 18: // Rewind the item
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean changed = false;
						// For the current track, the service seeks to the start and the cache's
						// saved progress is reset. For any other track only the saved progress is
						// reset, which needs the cache service.
						boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
						if (isCurrent)
						{
			            	audioService.retryCount = 0;
			            	audioService.setAutoStart(false);
			            	audioService.seekTo(0);
			                    
			            	if (cacheService != null)
			            	{
			            		cacheService.setProgress(playlist.getUri(itemId), 0);
			            	}
			            	changed = true;
						}
						else
						{
			            	if (cacheService != null)
			            	{
			            		cacheService.setProgress(playlist.getUri(itemId), 0);
				            	changed = true;
			            	}
						}

						// If we changed an item, update the list accordingly
						if (changed)
						{
							// The rows are redrawn only when a position was actually reset.
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				
			case 19: // Delete item
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null)
					{
						// Deletes the cache entry through the bound service, or otherwise by a
						// DELETE intent.
						if (cacheService != null)
						{
							cacheService.deleteEntry(selectedItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", selectedItem.uri);
							this.startService(deleteIntent);
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}

		// Every group handled above counts as consumed, even when its guard skipped the action.
		return true;
	}
	
	/**
     * Can this device make phone calls?
     */
    private boolean isPhoneCapable()
    {
		// Returns true when no TelephonyManager is available. Otherwise it returns false only for
		// PHONE_TYPE_NONE, for example a device with no cellular radio.
		boolean isCapable = true;
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneManager != null)
		{
			int phoneType = phoneManager.getPhoneType();
			isCapable = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isCapable;
	}
    
	/**
     * Set as the default ringtone, notification or alarm sound
     */
	private void setAsRingtone(int itemIndex, int type)
	{
        // Checks, in this order, that external storage is mounted, that a playlist exists, that
        // the index is valid, that the item is not a live stream, and, for ringtones only, that
        // the device has telephony. It then hands the item, folder and type to SetRingtoneService.
        // Each failed check shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
			if (playlist != null)
			{
				AudioItem item = (playlist.isValidIndex(itemIndex)) ? playlist.getItem(itemIndex) : null;
				if (item != null)
				{
					// Live streams can't be used
					if (!item.type.isLiveStream())
					{
			            // Notification and alarm sounds are allowed without telephony.
			            if (isPhoneCapable() || (type != RingtoneManager.TYPE_RINGTONE))
			            {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
			            }
			            else
			            {
			            	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			            }
					}
					else
					{
		            	Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
        	Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private String getSoundTypeName(int type)
	{
		// Accepts only the three RingtoneManager types and throws for anything else. Callers must
		// therefore map types 1, 2 and 3 to these constants first.
		int id = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return this.getString(id);
	}
	
	/*
	 * Fill in the track information and show it in a dialog
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo result)
	{
		// Called with results from the lookup tasks. The pending state is cleared at once, and the
		// UI work is posted to the main thread, where the progress dialog is removed and the info
		// dialog shown.
		infoTask = null;
		trackInfoItem = null;

		// Send the UI updater back to the main thread
		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Info is no longer pending
					Audio456302.this.removeDialog(3);

					// TrackInfo.empty() is compared by reference, so only that instance counts as
					// having no metadata.
					if ((result != null) && (result != TrackInfo.empty()))
					{
						// We have metadata to show
						String lineEnding = System.getProperty("line.separator");
						
						// Combine the title and the song title
						trackInfoTitle = ((result.getSongTitle().length() > 0) ? (item.title + lineEnding + lineEnding + result.getSongTitle()) : item.title);

						// Add the shoutcast lines
						String sc = (result.online != 0) ? Audio456302.this.getString(R.string.metadata_status_online) : Audio456302.this.getString(R.string.metadata_status_offline);
						// The lines are joined with the platform line separator, in this order:
						// online or offline, current and unique listeners, peak, maximum, then
						// bitrate.
						sc += lineEnding;
						sc += Audio456302.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						sc += lineEnding;
						sc += Audio456302.this.getString(R.string.metadata_peak_listeners, result.peakListeners);
						sc += lineEnding;
						sc += Audio456302.this.getString(R.string.metadata_max_listeners, result.maxListeners);
						sc += lineEnding;
						sc += Audio456302.this.getString(R.string.metadata_bitrate, result.bitrate);

						trackInfoShoutcast = sc;
					}
					else
					{
						// No track information available
						trackInfoTitle = item.title;
						// With no metadata the title is the item's own title, and the stream
						// section is empty and therefore hidden.
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are always cleared here, so updateTrackInfoViews
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
                    // Dialog 2 is prepared by onPrepareDialog, which fills its views from the
                    // fields set above.
                    Audio456302.this.showDialog(2);
                    Audio456302.this.isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	void prepareTrackInfoDialog()
	{
		// Resets the lookup state so the next request starts from the top of the description.
		infoTask = null;
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/*
	 * On-screen button click handler
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			// Play pushes this playlist to the service and plays its current index, or 0 if there
			// is no playlist. It therefore resumes this list or switches the service over to it.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
	    	    	// Update the service's copy of the playlist
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					// Start playing the selected track
		            Intent intent = new Intent(audioService.getPlayAction(), null, Audio456302.this, audioService.getClass());
	    	    	int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
		        	intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TRACK_INDEX", trackIndex);
		        	// Player type 0 is the value used by every play and start request in this
		        	// class.
		        	intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE", 0);
		        	this.startService(intent);

		        	getEventName();
		        	Audio456302.this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause the track
				if (audioService != null)
				{
					// Pause and stop are sent whichever playlist the service is on.
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio456302.this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				// Stop the track
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio456302.this, audioService.getClass());
                    this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
	            // Play the previous track
	            if (this.isPlayingPlaylist())
	            {
	                // When the service plays this list, the step goes to the service.
	                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
	            }
	            else
	            {
	            	// Update the playlist position for later playback
					if (playlist != null)
					{
						// Otherwise only the list's cursor moves, so the next Play starts from the
						// new position. The rows are redrawn to show it.
						playlist.previous();
						
						// Update the list adapter
			             RecyclerView.Adapter _adapter = recyclerView.getAdapter();
			             if (_adapter != null)
			             	 _adapter.notifyDataSetChanged();
					}
					else
					{
			        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	            }
	            
			}
			else if (id == R.id.next)
			{
	            // Play the next track
	            if (this.isPlayingPlaylist())
	            {
	                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
	            }
	            else
	            {
	            	// Update the playlist position for later playback
					if (playlist != null)
					{
						// MANUAL tells the playlist that the user asked for the step, as opposed
						// to a track ending.
						playlist.next(Playlist.Advance.MANUAL);
						
						// Update the list adapter
			             RecyclerView.Adapter _adapter = recyclerView.getAdapter();
			             if (_adapter != null)
			             	 _adapter.notifyDataSetChanged();
					}
					else
					{
			        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
	            }
	            
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Update the playlist shuffle mode
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Update the playlist repeat mode
				boolean done = false;
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Every branch sets done, so
				// the loop body runs once.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				while (!done)
				{
					switch (repeatMode)
					{
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
							done = true;
							break;
								
						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
							done = true;
							break;
									
						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
							done = true;
							break;
							
						default:
							done = true;
							break;
					}
				}
			}
		}
	}

	private String describeItem(AudioItem item)
	{
		// An item without a title falls back to its URI. The result is always wrapped in
		// listening_to, even when info stays empty.
		String info = "";
        if (item != null)
        {
            String title = item.title;
            // Example: title "Song", album "A" and year "Y" give "Song (A, Y)". A title with none
            // of the extra fields is used alone.
            if ((title != null) && (title.length() > 0))
            {
            	String album = item.album;
            	String artist = item.artist;
            	String year = item.year;
				boolean hasAlbum = ((album != null) && (album.length() > 0));
				boolean hasArtist = ((artist != null) && (artist.length() > 0));
				boolean hasYear = ((year != null) && (year.length() > 0));
            	
				// Fields are joined with commas in album, artist, year order. For example, an
				// artist B and year Y without an album give Song (B, Y).
				if ((hasAlbum) || (hasArtist) || (hasYear))
				{
            		info = title + " (";
					if (hasAlbum)
					{
						info += album;
						if (hasArtist)
							info += ", " + artist;
						if (hasYear)
							info += ", " + year;
					}
					else if (hasArtist)
					{
						info += artist;
						if (hasYear)
							info += ", " + year;
					}
					else if (hasYear)
					{
						info += year;
					}
					info += ")";
				}
				else
				{
					info = title;
				}
				
				// Append the URI if the item asks for it
				if (item.isRemote())
            	{
                	// Remote items also get their URI after a space, so the recipient can open the
                	// track.
                	if (info.length() > 0)
                		info += " ";
                	info += item.uri;
            	}
            }
            else
            {
            	title = item.uri;
            	if ((title != null) && (title.length() > 0))
                	info = item.uri;
            }
        }
        
        // Say what we're listening to
		return getString(R.string.listening_to, info);
	}

    /*
     * Dialog creation handler
     */
	@Override
    protected Dialog onCreateDialog(int id)
    {
        // Two dialogs are managed here: 3 is the progress dialog shown while a lookup runs, and 2
        // shows the results.
        Dialog dialog = null;
        switch (id)
        {
            case 3:
            {
            	// Wait for track info to be collected
            	ProgressDialog pdialog = new ProgressDialog(this);
            	pdialog.setMessage(getString(R.string.getting_track_info));
            	pdialog.setIndeterminate(true);
            	// Cancelling the progress dialog stops the running lookup and removes the dialog,
            	// so the next showDialog builds a new one. With no task running, cancel changes
            	// nothing.
            	pdialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            
							trackInfoItem = null;
								
							Audio456302.this.removeDialog(3);
                        }
                    }
                });
                
            	dialog = pdialog;
                break;
            }
            
            case 2:
            {
                // Get the layout for the dialog
            	LayoutInflater controlInflater = LayoutInflater.from(this);
            	// The inflated view is kept in a field so that updateTrackInfoViews and
            	// onSaveInstanceState can reach its children.
            	trackInfoView = controlInflater.inflate(R.layout.audio_track_info, null);
            	
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so the dialog is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
                }).create();
                break;
            }
            
            default:
            	dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

	void updateTrackInfoViews()
	{
				// Each section (artist, album, year, stream stats, description) has a heading, a
				// divider line and a text. All three are shown when the text is non-empty and set
				// to GONE otherwise.
				if ((showingTrackInfo) && (trackInfoView != null))
	        	{
	                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
	                if (titleTextView != null)
	                {
		                // A missing or empty title shows the track_has_no_title text instead.
		                String msg = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : this.getString(R.string.track_has_no_title);
	                	titleTextView.setText(msg);
	                }
		        	
	                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	                View artistLine = trackInfoView.findViewById(R.id.artist_line);
		        	TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        	if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
		        	{
		        		if (artistHeading != null)
		        			artistHeading.setVisibility(View.VISIBLE);
		        		if (artistLine != null)
		        			artistLine.setVisibility(View.VISIBLE);
		        		if (artistTextView != null)
		        		{
		        			artistTextView.setText(trackInfoArtist);
		        			artistTextView.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else
		        	{
		        		if (artistHeading != null)
		        			artistHeading.setVisibility(View.GONE);
		        		if (artistLine != null)
		        			artistLine.setVisibility(View.GONE);
		        		if (artistTextView != null)
		        		{
		        			artistTextView.setVisibility(View.GONE);
		        		}
		        	}
		        	
	                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	                View albumLine = trackInfoView.findViewById(R.id.album_line);
		        	TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
		        	if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
		        	{
		        		if (albumHeading != null)
		        			albumHeading.setVisibility(View.VISIBLE);
		        		if (albumLine != null)
		        			albumLine.setVisibility(View.VISIBLE);
		        		if (albumTextView != null)
		        		{
		        			albumTextView.setText(trackInfoAlbum);
			        		albumTextView.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else
		        	{
		        		if (albumHeading != null)
		        			albumHeading.setVisibility(View.GONE);
		        		if (albumLine != null)
		        			albumLine.setVisibility(View.GONE);
		        		if (albumTextView != null)
		        			albumTextView.setVisibility(View.GONE);
		        	}
		        	
	                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	                View yearLine = trackInfoView.findViewById(R.id.year_line);
		        	TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
		        	if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
		        	{
		        		if (yearHeading != null)
		        			yearHeading.setVisibility(View.VISIBLE);
		        		if (yearLine != null)
		        			yearLine.setVisibility(View.VISIBLE);
		        		if (yearTextView != null)
		        		{
		        			yearTextView.setText(trackInfoYear);
		        			yearTextView.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else
		        	{
		        		if (yearHeading != null)
		        			yearHeading.setVisibility(View.GONE);
		        		if (yearLine != null)
		        			yearLine.setVisibility(View.GONE);
		        		if (yearTextView != null)
		        			yearTextView.setVisibility(View.GONE);
		        	}
		        	
	                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
		        	TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        	if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
		        	{
		        		if (shoutcastHeading != null)
		        			shoutcastHeading.setVisibility(View.VISIBLE);
		        		if (shoutcastLine != null)
		        			shoutcastLine.setVisibility(View.VISIBLE);
		        		if (shoutcastTextView != null)
		        		{
		        			shoutcastTextView.setText(trackInfoShoutcast);
		        			shoutcastTextView.setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else
		        	{
		        		if (shoutcastHeading != null)
		        			shoutcastHeading.setVisibility(View.GONE);
		        		if (shoutcastLine != null)
		        			shoutcastLine.setVisibility(View.GONE);
		        		if (shoutcastTextView != null)
		        			shoutcastTextView.setVisibility(View.GONE);
		        	}
		        	
		        	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
		        	TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
		        	if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
		        	{
		        		if (descriptionHeading != null)
		        			descriptionHeading.setVisibility(View.VISIBLE);
		        		if (descriptionLine != null)
		        			descriptionLine.setVisibility(View.VISIBLE);
		        		if (descriptionTextView != null)
		        		{
		        			descriptionTextView.setText(trackInfoDescription);
		        			descriptionTextView.setVisibility(View.VISIBLE);
		        			
		        			// Restore the saved scroll position
		        			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
		        			// The scroll is posted so that it runs after layout, once the scroll
		        			// view knows its content height. trackInfoScrollY is read when the
		        			// runnable runs, not when it is posted.
		        			if (scrollView != null)
		        			{
		    					scrollView.post(new Runnable()
		    					{
		    						@Override
		    					    public final void run()
		    					    {
		    					    	scrollView.scrollTo(0, trackInfoScrollY);
		    					    }
		    					});
		        			}
		        		}
		        	}
		        	else
		        	{
		        		if (descriptionHeading != null)
		        			descriptionHeading.setVisibility(View.GONE);
		        		if (descriptionLine != null)
		        			descriptionLine.setVisibility(View.GONE);
		        		if (descriptionTextView != null)
		        			descriptionTextView.setVisibility(View.GONE);
		        	}
	        	}
	}

	/*
	 * Update the dialog when it opens
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs before each showing of a managed dialog, so the lookup and the view filling happen
        // every time a dialog opens.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        	case 2:
        	{
				updateTrackInfoViews();
				break;
        	}
        	
        	case 3:
        	{
                // The progress dialog starts the lookup for trackInfoItem. Live streams read their
                // metadata only when isNewBadHtml allows it, assets are opened from the app's
                // assets, and other items are read by URI. Each task is stored in infoTask so that
                // cancelling can stop it.
                AudioItem currentItem = trackInfoItem;
                if (currentItem != null)
                {
	                if (currentItem.type.isLiveStream())
	                {
	                    if (Audio456302.this.isNewBadHtml(currentItem.uri))
	                    {
	                        trackInfoItem = currentItem;
	
	                        // This task reads the Shoutcast metadata
	        	            ShoutcastLoadTask task = new ShoutcastLoadTask(new TrackInfoLoadListener(this, currentItem), new TrackInfoErrorRunnable(this));
	
	                        // Retain the task so that we can cancel it.
	                        infoTask = task;
	
	                        // Start getting extended track information.
	                        task.execute(new String[] { currentItem.uri });
	                    }
	                    else
	                    {
	                    	// If isNewBadHtml returns false, the dialog goes straight to the
	                    	// item's own title and description.
	                    	showTrackInfo(currentItem, TrackInfo.empty());
	                    }
	                }
	                else
	                {
                        trackInfoItem = currentItem;

                        MetadataCallback listener = new MetadataLoadCallback(this, currentItem);

	                	if (currentItem.isAsset())
                		{
							AssetMetadataLoadTask task = new AssetMetadataLoadTask(listener);

	                        // Retain the task so that we can cancel it.
	                        infoTask = task;

	                        // Get the asset
	    					try
							{
	    						String itemUri = currentItem.uri;
	    						String _audioFolder = playlist.folder;
	    						// The playlist folder is used as a prefix. For example, folder
	    						// music and URI a.mp3 open music/a.mp3. A null or empty folder
	    						// leaves the URI as it is.
	    						if ((_audioFolder != null) && (!"".equals(_audioFolder)))
	    							itemUri = _audioFolder + "/" + itemUri;
	    						AssetFileDescriptor afd = Audio456302.this.getAssets().openFd(itemUri);
		
		                        // Start getting extended track information.
								task.execute(afd);
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the dialog falls back to the
								// item's own title and description.
								e.printStackTrace();
								
								infoTask = null;
								trackInfoItem = null;

								if (uiHandler != null)
								{
									// The clearing runnable is posted rather than run, so it
									// executes after the dialog's preparation has finished.
									uiHandler.post(new ClearTrackInfoTask(this, currentItem));
								}
							}
                		}
                		else
                		{
							MetadataLoadTask task = new MetadataLoadTask(listener);
	                        
	                        // Retain the task so that we can cancel it.
	                        infoTask = task;

	                        // Start getting extended track information.
							task.execute(new String[] { currentItem.uri });
                		}
	                }
                }
                else
                {
                	// With no item to look up, the dialog is removed on the next pass of the main
                	// loop rather than during its own preparation.
                	if (uiHandler != null)
                	{
                		uiHandler.post(new Runnable()
                		{
                			@Override
                			public final void run()
                			{
                				Audio456302.this.removeDialog(3);
                			}
                		});
                	}
                }
        		break;
        	}
        	
        	default:
        		break;
        }
    }

	@Override
	protected void onToolbarSwatchReady(int defaultColor, int labelColor)
	{
		// -1 means the swatch has no default colour, and the background is left as it is.
		if (defaultColor != -1)
		{
	        toolbarColor = defaultColor;
			LinearLayout topLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (topLayout != null)
				topLayout.setBackgroundColor(toolbarColor);
		}

		this.applyThemeColors(labelColor);
	}

	private void applyThemeColors(int labelColor)
	{
		// Set up the music control colors
		if (labelColor == -1)
		{
			// Use the toolbar theme's text color
			int toolbarTheme = ThemeUtils.resolveAttributeId(this, R.attr.toolbar_theme);
			// -1 asks for the toolbar theme's primary colour. If the theme attribute cannot be
			// resolved, activeColor keeps its earlier value.
			if (toolbarTheme != 0)
			{
				labelColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = labelColor;
			}
		}
		else
		{
			activeColor = labelColor;
		}
		// inactiveColor matches activeColor unless a toolbar theme supplies a secondary colour
		// derived from it.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveAttributeId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		// These local lookups hide the cached button fields and do not fill them.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(activeColor);
		}
		
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(activeColor);
		}
	}
	
	@Override
    protected void onStart()
    {
	    // Runs on every return to the foreground, so bindings and receivers are set up again after
	    // each onStop.
	    super.onStart();

        // See if we are playing from a static or online source
        streamMode = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service
		if (!serviceBound)
		{
        	// serviceBinding prevents a second bind before onServiceConnected arrives. It is reset
        	// in onStop.
        	if (!serviceBinding)
        	{
            	// The flag is raised before bindService, so a second onStart before
            	// onServiceConnected does not bind again. onStop clears it.
            	serviceBinding = true;
    	        Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.audio.action.START", null, this, AudioService.class);
            	intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE", 0);
    	        this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	        // The cache service is bound together with the player, under the same guard.
    	        // cacheBound becomes true only in its onServiceConnected.
    	        this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        	}
		}
    	
	    // Each receiver is created only if none is registered, because onStop sets the fields back
	    // to null after unregistering.
	    if (audioServiceReceiver == null)
		{
	        IntentFilter filter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.broadcast.STATE_CHANGED");
	        filter.addAction("com.telsaria.dovadobvsvdsdvhsd.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.telsaria.dovadobvsvdsdvhsd.broadcast.POSITION_CHANGED");
	        filter.addAction("com.telsaria.dovadobvsvdsdvhsd.broadcast.TRACK_CHANGED");
	        filter.addAction("com.telsaria.dovadobvsvdsdvhsd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            	localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
	
		if (ringtoneReceiver == null)
	    {
	        IntentFilter filter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
	    }
	
		if (playlistReceiver == null)
	    {
	        IntentFilter filter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456302.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            	localBroadcastManager.registerReceiver(playlistReceiver, filter);
	    }

		// The controls are refreshed straight away. A later onServiceConnected refreshes them
		// again with the live service.
		this.updateSeekBar();
    }
	
    @Override
	protected void onStop()
	{
		// Teardown runs in order: save, cancel the sync task, unbind, unregister, drop cached
		// views, stop the spinner.
		super.onStop();

		// Save the expanded playlist unless the manager is already saving it
		if ((playlistExpandable) && (!Audio456302_PlaylistManager.isSaving(this)))
		{
			// The manager's isSaving check avoids starting a second save of the same file.
			this.savePlaylistState();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect the service
		if (serviceBound || serviceBinding)
		{
			// A binding that is still connecting counts as bound here, because a bindService call
			// is matched with unbindService even before onServiceConnected.
			this.unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			this.unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// These two views are looked up again the next time they are used.
		trackTitleView = null;
		seekBar = null;

		// The spinner's action view is removed, and any deferred start is cancelled.
		this.stopRefreshSpinner();
	}

	@Override
	protected void onDestroy()
	{
		// A lookup still running is cancelled, so its result does not arrive after the activity is
		// gone.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		// Dropping the service reference makes every later audioService check fail.
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu _menu)
	{
		// Ticks the submenu entry that matches the stored shuffle mode each time the menu is
		// shown.
		MenuItem shuffleItem = _menu.findItem(R.id.shuffle_mode);
    	if (shuffleItem != null)
    	{
    		SubMenu subMenu = shuffleItem.getSubMenu();
    		if (subMenu != null)
    		{
    			Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
    			int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
    			MenuItem item = subMenu.findItem(itemId);
    			if (item != null)
    				item.setChecked(true);
    		}
    	}
    	
		MenuItem repeatItem = _menu.findItem(R.id.repeat_mode);
    	if (repeatItem != null)
    	{
    		SubMenu subMenu = repeatItem.getSubMenu();
    		if (subMenu != null)
    		{
    			Playlist.RepeatMode repeatMode = this.getRepeatMode();
    			// Repeat defaults to the off entry for OFF and for any mode not listed.
    			int itemId = R.id.repeat_mode_off;
       			switch (repeatMode)
				{
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
						
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
						
					case OFF:
					default:
						break;
				}
				MenuItem item = subMenu.findItem(itemId);
    			if (item != null)
    				item.setChecked(true);
    		}
    	}

    	return super.onPrepareOptionsMenu(_menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu _menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, _menu);

		// When sharing is enabled the item is always shown as an action with the share icon;
		// otherwise it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = _menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			_menu.removeItem(R.id.share);
		}
			
		// If this playlist can be expanded, show the refresh item
		if (needRefreshAction)
		{
			// The refresh item is kept so that the spinner can be attached to it, and a request
			// made before the menu existed starts now.
			refreshItem = _menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			// Without a refresh item, startRefreshSpinner only records the request for later.
			refreshItem = null;
			_menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, _menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The content ad is loaded again once the base class signals a delayed ad load.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			// Only shows a no_current_track message, and the choice counts as handled.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.stop:
			{
				// Stop the track
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, Audio456302.this, audioService.getClass());
                    this.startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.share:
			{
            	// The share text has three sources in order: the service's now-playing text plus
            	// the URI for remote items, then the playlist's current item, then the app label.
            	String message = "";

            	// First choice is the current track of the service
            	if ((audioService != null) && (audioService.isPrepared()))
            	{
                	String status = audioService.getNowPlayingText();
            		if ((status != null) && (status.length() > 0))
            		{
            			// The no_track placeholder is not worth sharing, so it leaves the message
            			// empty.
            			if (!status.equals(Audio456302.this.getString(R.string.no_track)))
            				message = Audio456302.this.getString(R.string.listening_to, status);
            		}
            		
					AudioItem trackItem = audioService.getCurrentItem();
					if ((trackItem != null) && (trackItem.isRemote()))
					{
						if (message.length() > 0)
							message += " ";
						message += trackItem.uri;
					}
            	}
            	else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            	{
            		// Fall back to the playlist's current track
            		AudioItem currentItem = playlist.getCurrentItem();
            		message = describeItem(currentItem);
            	}
            	
            	// If that yielded no results, just use the site.
            	if (message.length() == 0)
            		message = this.getString(R.string.listening_to, AppName.getLabel(this, appLabelId));
	        	
	        	// The share goes out as plain text through the system share chooser.
	        	Intent intent = new Intent(Intent.ACTION_SEND);
	        	intent.setType("text/plain");
	        	intent.putExtra(Intent.EXTRA_TEXT, message);
	        	startActivity(intent);
				
				handled = true;
				break;
			}

			case R.id.refresh:
			{
				// Store the current list state so that we can come back to it
				savePlaybackState();

				// Manually refresh the list of available tracks
				this.expandPlaylist();

				// The refresh first saves the list position so the user can return to it, then
				// starts an expansion.
				getEventName();
				Audio456302.this.getActivityTitleForAnalytics();
				
				handled = true;
	            break;
			}

			case R.id.shuffle_mode_off:
				// The shuffle entries leave handled false, so the choice is also passed to the
				// parent afterwards.
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists. Without one, the parent gets
				// the choice.
				if (playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
				
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			default:
				break;
		}

		// Handle item selection
		if (!handled)
		{
			// Try the parent
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
    
	@Override
    protected void onRestart()
    {
        super.onRestart();
        
		// For expandable playlists the manager's stored status decides what happens. EXPANDED
		// starts a fresh expansion, SAVED reloads data up to one day old, and any other status
		// does nothing.
		if (playlistExpandable)
		{
			AdHelper.onActivityRestart();

			PlaylistStatus status = Audio456302_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				this.loadPlaylist(86400000L);
			}
		}
    }

	@Override
    protected void onPause()
    {
    	super.onPause();
    	
        // The list position and player state are written each time the activity leaves the
        // foreground.
        this.savePlaybackState();
		retainingInstance = false;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }

	@Override
    protected void onUserLeaveHint()
    {

    }
	
	private void savePlaybackState()
	{
    	if (layoutManager != null)
    	{
    		// Save the list position so we can continue from the same position later
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		// -1 means no row is fully visible, and it is stored as 0.
    		if (listIndex == -1)
    			listIndex = 0;
    		SharedPreferences settings = getPreferences(0);
    		if (settings != null)
    		{
	    		SharedPreferences.Editor editor = settings.edit();
	    		if (editor != null)
	    		{
	    			// The keys go to this activity's own preferences, separate from the named file
	    			// that holds shuffle and repeat.
	    			editor.putInt("listIndex", listIndex);

	    			// Save the player state
	                if (playlist != null)
	                {
	 					// The playlist's player state is saved by its enum name, and its current
	 					// index is saved alongside it.
	 					editor.putString("playerState", playlist.playerState.name());
	 					editor.putInt("currentTrack", playlist.getCurrentIndex());
	                }

	    			editor.commit();
	    		}
    		}
    	}
	}
	
	@Override
	protected void setContentView()
	{
       	// Supplies this activity's layout to the base class.
       	setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
}
