/*
 * Runs a track-list audio screen. It shows a playlist in a RecyclerView, drives a bound
 * AudioService for playback and a bound AudioCacheService for downloads, and keeps a seek bar,
 * time labels, play/pause buttons and the shuffle and repeat icons in step with the service. The
 * playlist comes from Audio456265_PlaylistManager, which is started with LOAD, EXPAND or SAVE
 * intents and answers with local broadcasts; these replace this.playlist and hand it to the
 * service. onStart binds both services and registers three receivers, and onStop undoes each of
 * these steps. Context-menu actions set sounds after a settings and storage permission chain,
 * share text, show track info dialogs, or manage cached copies.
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

public class Audio456265 extends AndromoActivity
                         implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener 
{

    private static boolean defaultEnabled =  true ;

// Constants
    static final int
        DIALOG_TRACK_INFO          = 2,
        DIALOG_GETTING_TRACK_INFO  = 3;
    
// Private data
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * The latest cache reconciliation, started by updateAdapter. Each adapter update starts a new
     * task in this field, and onStop cancels the current one and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Set by cacheConnection once the AudioCacheService binds. onStop unbinds the cache service
     * only while this is true, and audioCacheService holds the service object that the binder
     * handed over.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    
    /**
     * Created during field initialisation by getPlaybackConnection. The same connection object is
     * passed to bindService in onStart and playTrack, and to unbindService in onStop.
     */
    private ServiceConnection playbackConnection = getPlaybackConnection();
    /**
     * Filled in by the playback connection and set to null in onDestroy. Most playback paths check
     * it for null first and do nothing when no service is attached.
     */
    private AudioService audioService;
    private AudioCacheApi cacheBinding;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;     // Receives broadcast notifications from the audio service
    /**
     * The ringtone and playlist receivers are registered in onStart, then unregistered and nulled
     * in onStop. A null field is what tells onStart to create and register a new receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * These views are looked up by id on first use and then cached. onStop clears trackTitleView
     * and seekBar, and playTrack clears trackTitleView so that syncWithService refreshes the
     * title.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set only when needRefreshAction holds while the options menu is built. showRefreshProgress
     * swaps its action view for a progress layout, and hideRefreshProgress restores it.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Background colour of the music controls, taken from the toolbar swatch in
     * onToolbarSwatchReady when one is available.
     */
    private int toolbarColor;
    /**
     * Replaced by applyThemeColors. Icons and labels that mark an active state use primaryColor,
     * and idle shuffle and repeat indicators use secondaryColor.
     */
    private int primaryColor = -536870913;
    /**
     * Stays -1 until onCreate looks up the app label resource. The label fills the listening_to
     * text when a share message would otherwise be empty.
     */
    int appLabelId = -1;
    /**
     * pendingRequestType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex remember a
     * sound request across the settings screen and the permission prompt. A value of -1 in both
     * means no request is pending.
     */
    private int secondaryColor = -536870913, pendingRequestType = -1, pendingTrackIndex = -1;
    /**
     * The list shown by the adapter. It is replaced by the manager's playlist after a load or
     * expansion broadcast, and by the service's own object when the service already holds the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so each new message updates the same toast instead of
     * creating another.
     */
    private Toast toast = null;

    private boolean serviceBound = false;          // Did we successfully bind to the AudioService?
    private boolean serviceBinding = false;        // Are we currently trying to bind to the AudioService?
    /**
     * A context entry is added, and its selection acted on, only while its flag is true. The
     * ringtone entry also needs telephony, and shareActionVisible decides whether the share item
     * stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true,
                    notificationMenuEnabled = true,
                    alarmMenuEnabled = true,
                    shareMenuEnabled = true,
                    shareActionVisible = true;
    /**
     * blinkOn is the next visibility that the blink timer applies. progressRunning records a
     * refresh spinner that must still be shown once the menu item exists. needRefreshAction keeps
     * the refresh item in the options menu.
     */
    private boolean blinkOn = false,
                    progressRunning,
                    needRefreshAction;
    /**
     * playlistExpandable is true when the track resources can be expanded; it decides whether
     * refresh, restart and stop reload or save the playlist. retained is true from
     * onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean playlistExpandable,            // May we attempt to expand the playlist?
                    retained;

    /**
     * The last text passed to setTrackTitle. It survives rotation through the saved state and is
     * compared with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * showTrackInfo and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra on a fresh start and is played once
     * the service and the playlist are both ready; -1 means no such request. pendingAutoPlay asks
     * for track 0 in the same way.
     */
    private int autoPlayTrack = -1;
    private boolean pendingAutoPlay;
    /** Toggles the visibility of the current time label, so a paused track blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        // Each tick flips the time label. blinkOn starts false, so the first tick hides the time,
        // the second shows it again, and so on. Nothing happens until the label has been looked
        // up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
        
    });

    /** Periodically called to update the seek position on the UI. 
     */
    private Runnable progressRunnable = new Runnable() {

        // Shows the service position on the seek bar and in the time label, then reposts itself
        // one second later while the service keeps playing. The loop therefore ends by itself once
        // playback stops or pauses. A position of -1 shows as 0:00.
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Update again in 1 second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
        
    };

// Public AudioListAdapter.ContextMenuListener methods
    
    /** Fill the context menu for the track at the given position.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Item ids carry the track position, so onContextItemSelected gets the index back from
        // getItemId, and the group id selects the action. A missing playlist or an invalid
        // position leaves the menu empty.
        if (playlist != null) {
            // If the position doesn't correspond to a valid track,
            // don't create a context menu.
            if (playlist.isValidIndex(position)) {
                // A null item still gets the sound and share entries under a generic header, but
                // it gets no track info entry.
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                } 
                // Group 1 is the ringtone, 2 the notification sound, 3 the alarm sound, 4 sharing
                // and 6 track info. The ringtone entry also needs a phone radio: hasTelephony is
                // false when the phone type is PHONE_TYPE_NONE.
                if (this.ringtoneMenuEnabled && hasTelephony()) menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                if (this.notificationMenuEnabled)     menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                if (this.alarmMenuEnabled)            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                if (this.shareMenuEnabled)            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
        
    }

    /** Handle the context menu event
     */
    @Override
    public boolean onContextItemSelected(MenuItem mi) {
        // The item id is the track position set in onCreateContextMenu; an id of -1 is left to the
        // superclass.
        int index = mi.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(mi);
        }
        boolean trackSelection = false;
        // Groups 1 to 4 and 6 match the entries built in onCreateContextMenu. Groups 11 to 19 act
        // on the cached copy or the playback state of the track at index. Any other group goes to
        // the superclass.
        switch (mi.getGroupId()) {
            case 6:
                if (this.playlist != null) {
                    AudioItem mediaItem = this.playlist.getItem(index);
                    if (mediaItem != null) {
                        mediaItem.type.isLiveStream();
                        // onPrepareDialog reads trackInfoItem when the progress dialog opens, so
                        // it has to be set before showDialog is called.
                        this.trackInfoItem = mediaItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Sound requests first need the write-settings permission on API 23 and later. Without
            // it the settings screen is requested, and onActivityResult then continues with the
            // storage step for the same type and index.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (this.shareMenuEnabled) {
                    // Shares a plain-text line that describes the chosen track through an
                    // ACTION_SEND intent. A missing item or playlist shows an error toast instead,
                    // and no activity is started.
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem mediaItem = this.playlist.getItem(index);
                        if (mediaItem != null) {
                            String msg = getNowPlayingText(mediaItem);
                            if (msg.length() == 0) msg = getString(R.string.listening_to,
                                                                   AppName.getLabel(this, this.appLabelId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Start playing as soon as we have enough cached data.
                if (this.playlist != null) {
                    AudioItem mediaItem = this.playlist.getItem(index);
                    if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
                        // The PLAY intent is wrapped in a PendingIntent and handed to the cache
                        // download request. A fresh IdGenerator request code per call keeps this
                        // PendingIntent distinct from earlier ones for the same service. The
                        // intent also carries the playlist id, the title and a second
                        // PendingIntent that asks the playlist manager to load the playlist file.
                        int pendingId = IdGenerator.next();
                        Playlist pl = this.playlist;
                        String title = mediaItem.title;
                        Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TRACK_INDEX", index);
                        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio456265_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TITLE", title);
                        Intent loadIntent = Audio456265_PlaylistManager.createLoadIntent(this, "Audio456265_playlist.json");
                        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, pendingId, intent, 0);
                        // A null PendingIntent ends the request with a toast. true is still
                        // returned because the menu event has been handled.
                        if (pi == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is requested directly.
                        // Otherwise the same request goes out as a DOWNLOAD intent to
                        // AudioCacheService, with AUTOPLAY true and the PendingIntent attached.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(mediaItem.uri, false, true, pi);
                        } else {
                            Intent serviceIntent = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                            serviceIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", mediaItem.uri);
                            serviceIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY_INTENT", pi);
                            startService(serviceIntent);
                        }
                        trackSelection = true;
                    }
                }
                break;
            case 12:
                // Download the track without playing it.
                if (this.playlist != null) {
                    AudioItem mediaItem = this.playlist.getItem(index);
                    // Live streams and items that can't be cached are skipped. The fallback intent
                    // sends AUTOPLAY false, so the track is only downloaded.
                    if (mediaItem != null && mediaItem.isCacheable() && !mediaItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadSimple(mediaItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", mediaItem.uri);
                            serviceIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel any attempt to download the track that's queued for download.
                if (this.playlist != null && this.audioCacheService != null) {
                    // Cancelling needs the bound cache service. Unlike the download and delete
                    // cases, there is no intent fallback when it isn't bound.
                    AudioItem mediaItem = this.playlist.getItem(index);
                    if (mediaItem != null) {
                        this.audioCacheService.cancelDownload(mediaItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrack(index);
                trackSelection = true;
                break;
            case 16:
                // If the audio service is playing, pause playback.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    // Reached only when the service plays this playlist and index is its current
                    // track. retryCount is zeroed and auto-start turned off before the pause
                    // intent goes out; the stop case below does the same before its stop intent.
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                // If the audio service is playing, stop playback.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                // If the audio service or cache service is available, reset the item's position.
                if (this.audioService != null && this.playlist != null) {
                    // If index is the service's current track, the player seeks to 0 and the cache
                    // progress is cleared as well. For any other track, only the cache progress
                    // can be reset, and only when the cache service is bound. The list is redrawn
                    // only when something was reset.
                    boolean positionReset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                            this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        positionReset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(index), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapt = this.recyclerView.getAdapter();
                        if (adapt != null) {
                            adapt.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached data of the track.
                if (this.playlist != null) {
                    AudioItem mediaItem = this.playlist.getItem(index);
                    if (mediaItem != null) {
                        // With the cache service bound, the entry is deleted directly. Otherwise a
                        // DELETE intent carries the URI to AudioCacheService.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteEntry(mediaItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FROM_URI", mediaItem.uri);
                            startService(serviceIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(mi);
        }
        if (trackSelection) {
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
        return true;
    }

    /** Build the "listening to" text for the given track.
     * 
     * @param mediaItem
     */
    private String getNowPlayingText(AudioItem mediaItem) {
        // Builds the text from the title plus, in parentheses, whichever of artist, album and year
        // are present. Example: title Song, artist Band, no album, year 1999 gives "Song (Band,
        // 1999)", and a remote item adds a space and its URI. With no title the URI alone is used.
        // The result is always wrapped in listening_to.
        String text = "";
        if (mediaItem != null) {
            String title = mediaItem.title;
            if (title != null && title.length() > 0) {
                String artist = mediaItem.artist,
                        album = mediaItem.album,
                        year = mediaItem.year;
                boolean haveArtist = artist != null && artist.length() > 0,
                        haveAlbum = album != null && album.length() > 0,
                        haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The title is non-empty in this branch, so a remote item always gets a space
                // before its URI.
                text = mediaItem.isRemote()
                             ? (title.length() > 0 ? title + " " : title) + mediaItem.uri
                             : title;
            } else {
                if (mediaItem.uri != null && mediaItem.uri.length() > 0) {
                    text = mediaItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /** Make sure we may write to the device's external storage, then set the sound.
     * 
     * @param type 1 for the ringtone, 2 for the notification sound, 3 for the alarm sound;
     *             also used as the permission request code
     */
    private void requestStoragePermission(int type, int index) {
        // Set up the request so it can be processed by the override of onRequestPermissionsResult().
        this.pendingRequestType = type;
        this.pendingTrackIndex = index;
        // Without the storage permission, the system prompt uses the sound type as its request
        // code, so onRequestPermissionsResult can tell ringtone (1), notification (2) and alarm
        // (3) apart. If the user refused before, a confirm dialog explains the request first.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; request the permission
                // when the user accepts.
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestType when the button
                                // is clicked. It still holds type unless another request replaced
                                // it in the meantime.
                                ActivityCompat.requestPermissions(Audio456265.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio456265.this.pendingRequestType);
                                break;
                            default:
                                // User declined the dialog.
                                // Clear the pending request data.
                                Audio456265.this.pendingRequestType = -1;
                                Audio456265.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                        
                    }, new DialogInterface.OnCancelListener() {
    
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // User declined the dialog.
                            // Clear the pending request data.
                            Audio456265.this.pendingRequestType = -1;
                            Audio456265.this.pendingTrackIndex = -1;
                        }
                        
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted.
            // Set the ringtone.
            switch (type) {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Clear the pending request data.
            this.pendingRequestType = -1;
            // The pending request is cleared here because no permission callback follows this
            // direct path.
            this.pendingTrackIndex = -1;
        }
    }

    /**************
     * Kick off a process to load the playlist, refreshing it
     * if it's older than maxAge milliseconds.
     * @param maxAgeMillis Maximum age of the playlist that's acceptable.
     */
    private void refreshPlaylist(long maxAgeMillis) {
        // The manager's answer comes back as a broadcast that PlaylistManagerReceiver handles; a
        // PLAYLIST_NOT_LOADED reply there starts expandPlaylist.
        Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.action.LOAD", null,
                this, Audio456265_PlaylistManager.class);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME",
                        "Audio456265_playlist.json");
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
        startService(intent);
    }

    /**
     * Completes a track info lookup. The loading task and the pending item are cleared at once,
     * and the dialog work is posted to handler, so it runs on the main thread whichever thread
     * calls this method.
     */
    void showTrackInfo(final AudioItem mediaItem,
            final TrackInfo trackInfo) {
        infoLoadingTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() { @Override public void run() {
            // Close the progress dialog.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            
            // The check against TrackInfo.empty() compares references. With data, the title
            // becomes the item title, a blank line, then the stream's song title. The station
            // section lists online status, current and unique listeners, peak, maximum and bitrate
            // on separate lines.
            if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                String lineEnd = System.getProperty("line.separator");
                trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? mediaItem.title + lineEnd + lineEnd + trackInfo.getSongTitle() : mediaItem.title;
                trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                     lineEnd +
                                     getString(R.string.metadata_current_listeners,
                                                trackInfo.currentListeners,
                                                trackInfo.uniqueListeners) +
                                     lineEnd +
                                     getString(R.string.metadata_peak_listeners,
                                                trackInfo.peakListeners) +
                                     lineEnd +
                                     getString(R.string.metadata_max_listeners,
                                                trackInfo.maxListeners) +
                                     lineEnd +
                                     getString(R.string.metadata_bitrate,
                                                trackInfo.bitrate);
            } else {
                trackInfoTitle = mediaItem.title;
                trackInfoShoutcast = "";
            }
            // Artist, album and year are cleared so that values from an earlier dialog don't carry
            // over; updateTrackInfoViews hides every empty section.
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = mediaItem.description;

            // Show the track info dialog.
            trackInfoScrollY = 0;
            // A fresh dialog opens scrolled to the top. showingTrackInfo lets updateTrackInfoViews
            // fill the views, and it is saved across rotation.
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);

            hasNewBadHtml(mediaItem.uri);
        } });
    }

    /**
     * Clears the loading task and the pending item and rewinds the saved scroll offset. This is
     * the same reset that showTrackInfo does before it shows the dialog.
     */
    void prepareTrackInfoDialog() {
        infoLoadingTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Track info dialog state. The strings are saved in onSaveInstanceState and restored in
     * onCreate, so a dialog that reappears after rotation can be refilled. trackInfoItem is the
     * item whose info is loading, and infoLoadingTask is the running lookup.
     */
    boolean showingTrackInfo;
    String trackInfoTitle,
           trackInfoAlbum,
           trackInfoArtist,
           trackInfoYear,
           trackInfoShoutcast,
           trackInfoDescription;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    LoadTask infoLoadingTask;
    /**
     * hasNewBadHtml compares this with a live stream's URI, and an equal URI skips the station
     * lookup. volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor. Every other mode resets
     * to the shuffle drawable tinted with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, then saves it as
     * PLAYLIST_MODE. The shuffle button toggles from the saved value, so the next click sees the
     * new mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        // Update the playlist.
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        // Update the service's playlist.
        Playlist pl = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or its tracks
                // differ from this.playlist. A list with the same tracks, which was just shuffled
                // above, isn't shuffled a second time.
                if (this.playlist != null ?
                    !pl.hasSameTracks(this.playlist) : true)
                    pl.shuffle();
            }
        }
        
        // Update the shuffle button icon.
        updateShuffleIcon(mode);
        
        // Update the saved preference for the shuffle mode.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // Stored by enum name; getSavedShuffleMode reads it back with valueOf.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both
     * finally tinted primaryColor. OFF and any other mode use the plain drawable in
     * secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColorAttribute(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode, and the local playlist through its
     * field. The choice is then saved as REPEAT_MODE, which the repeat button and the options menu
     * read.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        // Update the service's playlist.
        if (this.audioService != null) this.audioService.setRepeatMode(mode);

        // Update the playlist.
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // Update the repeat button icon.
        updateRepeatIcon(mode);
        
        // Update the saved preference for the repeat mode.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Both buttons share clickHandler, which tells them apart by its which argument. cancelHandler
     * covers the back key and outside taps, so declining by either route reaches a handler that
     * clears the pending request.
     */
    private void showConfirmDialog(String msg,
            final DialogInterface.OnClickListener clickHandler,
            final DialogInterface.OnCancelListener cancelHandler) {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, clickHandler)
            .setNegativeButton(android.R.string.cancel, clickHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * The pause button is shown only while the service is playing and is on this playlist. A
     * service playing another list leaves the play button visible. Both buttons are looked up on
     * first use and then cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isServicePlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Return true if the cached file at the given local path exists.
     */
    private boolean isCachedFilePresent(String localPath) {
        // Checks the disk with File.exists on each call. It returns false while the cache service
        // isn't bound or the path is empty.
        return this.audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(localPath).exists();
    }

    /**
     * True when html is non-null and differs from lastBadHtml. A null lastBadHtml makes any
     * non-null URI count as new.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * The answer doesn't come back through this call: it arrives in onActivityResult after the
     * user leaves the system settings screen, which is why type and index are stored in fields
     * first.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Set up the request so it can be processed by the override of onActivityResult().
        this.pendingRequestType = type;
        this.pendingTrackIndex = index;

        // Show an explanation to the user; open the system settings
        // when the user accepts.
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this package permission to
                        // modify system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.telsaria.dovadobvsvdsdvhsd"));
                        // REQUEST_WRITE_SETTINGS identifies this return in onActivityResult. That method
                        // re-checks the setting and resumes with requestStoragePermission for the
                        // saved type and track.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        // User declined the dialog.
                        // Clear the pending request data.
                        Audio456265.this.pendingRequestType = -1;
                        Audio456265.this.pendingTrackIndex = -1;
                        break;
                    }
                }
                
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // User declined the dialog.
                // Clear the pending request data.
                Audio456265.this.pendingRequestType = -1;
                Audio456265.this.pendingTrackIndex = -1;
            }
            
        });
    }

    /** Hand the given playlist to the audio service, keeping the service's
     *  current track selected in it.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist pl = this.audioService.getPlaylist();
            if (pl != null) {
                Playlist.beginCompare();
                // If the service already holds this.playlist itself, the index search is skipped,
                // and only the player state is copied and the list handed over.
                if (!pl.isSameObject(this.playlist)) {
                    if (!pl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the item being
                    // played, and that item is found in newPlaylist. Otherwise the item is looked
                    // up in newPlaylist, first as an item and then by URI. An index that isn't
                    // valid in newPlaylist leaves newPlaylist's current index unchanged.
                    int pos = pl.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(pl.getItem(pos), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) pos = newPlaylist.indexOfUri(item.uri);
                        } else {
                            pos = -1;
                        }
                    } else {
                        pos = newPlaylist.indexOf(pl.getItem(pos));
                    }
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            // Also reached when the service had no playlist at all. retryCount is reset, as in the
            // other hand-overs.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Null and empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * A colour of -1 means none was given. The primary colour is then taken from the toolbar
     * theme, and if that attribute isn't set, primaryColor keeps its previous value. The secondary
     * colour is always recomputed from the primary and equals it when no toolbar theme is found.
     * Play, pause, prev, next and the labels get the primary tint; shuffle and repeat get the
     * secondary.
     */
    private void applyThemeColors(int color) {
        int tcolor;
        if (color == -1) {
            tcolor = ThemeUtils.resolveAttributeId(this, R.attr.toolbar_theme);
            if (tcolor != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tcolor));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // Set the secondary color derived from the primary color,
        // depending on the toolbar theme.
        this.secondaryColor = this.primaryColor;
        tcolor = ThemeUtils.resolveAttributeId(this, R.attr.toolbar_theme);
        if (tcolor != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, tcolor), this.primaryColor);
        }
        
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(this.primaryColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(this.primaryColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(this.primaryColor);
    }

    /**
     * Checks, in order, that external storage is mounted, that there is a playlist and a valid
     * item, that the item isn't a live stream, and that a ringtone request comes from a device
     * with telephony. Each failed check shows its own toast. On success, the item, the playlist
     * folder and the type go to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem mediaItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (mediaItem != null) {
                    
                    if (mediaItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Refuses when the device has no telephony and the type is TYPE_RINGTONE.
                    // Notification and alarm sounds pass without telephony.
                    if (!(this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Kick off a process to set the ringtone.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.AUDIO_ITEM", mediaItem);
                    intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Set the text shown in the "total time" box.
     * @param text
     */
    private void setTotalTimeText(String text) {
        // The view is cached after the first lookup; if the view isn't found, the call does
        // nothing.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Marks the track current first, so the adapter can draw it even when nothing plays. The item
     * comes from the adapter rather than the playlist, and with no item or no service nothing is
     * started. The service receives this.playlist before the PLAY intent, so TRACK_INDEX refers to
     * the list shown here.
     */
    private void playTrack(int index) {

        // Mark this item as the current item.
        if (this.playlist != null) this.playlist.setCurrentIndex(index);
        
        AudioItem mediaItem = null;
        AudioListAdapter adapt = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapt != null) {
            mediaItem = adapt.getItem(index);
        }

        if (mediaItem != null) {
            // Start the service to begin playing this item.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null,
                        this, this.audioService.getClass());
                intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TRACK_INDEX", index);
                startService(intent);
                
                // Force the trackTitleView to update its text content if necessary.
                this.trackTitleView = null;
                
                // Bind to the service if we aren't bound yet.
                if (!this.serviceBound) {
                    // When the service isn't bound, the same PLAY intent is used for binding, and
                    // syncWithService runs later from onServiceConnected. When it is bound, the UI
                    // is synced at once.
                    this.serviceBinding = true;
                    bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncWithService();
                }
            }
        }
    }

    /*********
     * Set the text shown in the "current time" box.
     * @param text
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label, and any other type throws. The callers in this
     * class pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId = 0;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /** 
     * Get the name of the event group to use (doesn't have to be localized, just needs to be
     * consistent for any set of related events).
     * 
     * @return Audio
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * statusText is updated even when the view isn't found, so the saved state and the no_track
     * checks still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Stores a builder-made playlist, carrying the saved shuffle and repeat modes, as the
     * manager's current playlist before the EXPAND intent starts. That intent names the four track
     * resource arrays, the JSON file name and SAVE_AFTER_EXPANDING. The reply is a
     * PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        // Expand the playlist -- kick off a service that builds the playlist
        // from the track resources.
        Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio456265_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistFileName = "Audio456265/playlist_883315_686881_456265";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        // The class name is the playlist id, the same id that onCreate gives the playlist it
        // builds from resources.
        builder.playlistId = this.getClass().getName();
        Audio456265_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio456265_track_files);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio456265_track_titles);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio456265_track_descriptions);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio456265_track_types);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME", "Audio456265_playlist.json");
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        showRefreshProgress();
    }

    /**
     * The adapter is created once; later calls only swap the playlist. The list scroll comes from
     * the activity's own preferences (listIndex), not from the shared file of getAudioPreferences.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(
                    this,                  // Context
                    this,                  // Listener for item selection
                    this,                  // Listener for context menu
                    this.playlist,         // Audio items 
                    R.layout.audio_list_row_audio456265)       // Row layout resource
                    );
        } else {
            AudioListAdapter adapt = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapt != null) {
                adapt.setPlaylist(this.playlist);
            }
        }
        // A new CacheSyncTask reconciles the cache states of the current list and redraws the list
        // if anything changed.
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the scroll position that savePlaylistState stored, or the top when none was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) this.layoutManager.scrollToPosition(listIndex);
        }
        // A pending track index takes priority over pendingAutoPlay. It plays only when the
        // service is stopped, or paused on a different playlist, so a track paused in this list
        // isn't restarted. autoPlayTrack is cleared even when nothing plays. Example:
        // autoPlayTrack 2 with the service stopped plays track 2 and clears both requests. With
        // neither request pending, the method returns early.
        if (this.playlist != null) if (this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.pendingAutoPlay) {
                boolean playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else return;
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Uses a fixed file name. The listIndex scroll position uses getPreferences instead, a file
     * named after the activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.telsaria.dovadobvsvdsdvhsd.AudioActivity", Context.MODE_PRIVATE);
    }

    /** Get the desired repeat mode from the saved shared preferences.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // A missing key yields OFF, so the fallbacks to the playlist's or the service's mode are
        // reached only when prefs is null. A stored name that isn't a RepeatMode constant makes
        // valueOf throw IllegalArgumentException.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /** Get the desired shuffle mode from the saved shared preferences.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same rules as getSavedRepeatMode: a missing key yields SEQUENTIAL, and an unknown stored
        // name makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /** Save the list position and the current playlist state to the preferences.
     */
    private void savePlaylistState() {

        // Get the index of the track that's first completely visible at the top of the list.
        int index = 0;
        // Nothing is saved without a layout manager. findFirstCompletelyVisibleItemPosition
        // returns -1 when no row is fully visible, and that is stored as 0. The playlist's player
        // state is written by enum name and its current index as currentTrack.
        if (this.layoutManager != null) {
            index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            
            // Now that we know the list top, save it for next time.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Return true if the audio service is playing this activity's playlist.
     */
    private boolean isServicePlayingPlaylist() {
        // Equivalence is by isSamePlaylist, not object identity, so a reloaded copy of the playlist
        // still counts.
        return this.audioService != null &&
                this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }    

    /**
     * Return true if the settings can be written-to to set the ringtone,
     * notification sound, or alarm sound.
     * @return
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M). On earlier releases the check is
        // skipped and true is returned.
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Return true if this device has telephony.
     * @return
     */
    private boolean hasTelephony() {
        // Telephony is assumed when no TelephonyManager is returned. Otherwise a phone type of
        // PHONE_TYPE_NONE, as on devices without a phone radio, means no telephony.
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Request code for the settings screen opened by requestWriteSettingsPermission and matched in
     * onActivityResult. It is distinct from the permission request codes 1 to 3.
     */
    private final static int REQUEST_WRITE_SETTINGS = 50;
    /**
     * On connect, the service object is taken from binder.serviceReference, and the cache files
     * are selected and preloaded inside the callback. On disconnect, only the flags are reset;
     * audioCacheService keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // selectFile runs before preload, and both run before this callback returns.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Audio456265_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }

    };
    
    /** Show the refresh progress, or remember to show it once the menu item exists.
     */
    private void showRefreshProgress() {
        // With the menu item present, the spinner is shown at once and nothing is left pending.
        // Otherwise progressRunning is set, so onCreateOptionsMenu shows the spinner after
        // inflating the menu. The local variable shadows the field and is copied into it at the
        // end.
        boolean progressRunning;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
        this.progressRunning = progressRunning;
    }

    /**
     * Also clears the pending flag, so a menu built later doesn't bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            // Restore the refresh action item.
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressRunning = false;
    }

    /**
     * Rebuilds the player UI from the service. The seek bar is looked up again on each call
     * because onStop clears it. The controls are enabled only while the service is playing this
     * playlist; otherwise everything resets to 0:00 and no_track, and blinking stops.
     */
    private void syncWithService() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                String text;
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when the view isn't cached yet, no
                    // text has been set, or the title still shows no_track. playTrack clears the
                    // cached view to force this refresh.
                    if (this.trackTitleView == null ||
                        this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int pos = this.audioService.getCurrentPosition();
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        text = TimeFormat.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    pos = this.audioService.getDuration();
                    text = pos != -1 ? TimeFormat.format(pos) : "0:00";
                    setTotalTimeText(text);
                    // Starts the one-second progress loop, which ends by itself when playback
                    // stops.
                    if (this.audioService.isPlaying()) {
                        // Update the seek position.
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                
                // Add a listener for the user to change the position.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean userChanged) {
                            // The listener is replaced on each sync. Only changes made by the user
                            // act here: they seek only while the service is on this playlist, but
                            // the time label follows the drag whenever a service is attached.
                            if (userChanged) {
                                if (Audio456265.this.audioService != null) {
                                    // Update the spot in the stream.
                                    if (isServicePlayingPlaylist())
                                        Audio456265.this.audioService.seekTo(progress);
                                    // Update the time label.
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }

                        @Override public void onStartTrackingTouch(SeekBar seekBar) {}

                        @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                    
                    });
                updatePlayButtons(this.audioService.isPlaying());
            } else {
                // Make the seek bar disabled, so the user will know he can't use it yet.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayButtons(false);
                // Make the current time read "0:00"
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapt = this.recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            }
        }
    }

    /** Save the current playlist to disk asynchronously.
     */
    private void savePlaylist() {
        // The manager reads the playlist from its static current slot, so the slot is set before
        // the SAVE intent is sent.
        Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.action.SAVE", null,
                this, Audio456265_PlaylistManager.class);
        intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.FILENAME",
                        "Audio456265_playlist.json");
        Audio456265_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time label has been looked up, because it must also make that label
     * visible again.
     */
    void stopBlinking() {
        if (this.blinkTimer != null) {
            if (this.currentTimeView != null) {
                // Stop the blinking if it's on.
                this.blinkTimer.stop();
                // Make sure the current time is visible.
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

// Public AudioListAdapter.ItemClickListener methods
    
    /** Handle the item click event
     *  
     *  @param index 0-based track position.
     */
    @Override
    public final void onItemClick(final int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) return;
        // Start playing.
        playTrack(index);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    private ServiceConnection getPlaybackConnection() {
        return new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ServiceBinder binder = (ServiceBinder)service;
                    Audio456265.this.audioService = (AudioService)binder.serviceReference.get();
                    Audio456265.this.serviceBound = true;
                    // The UI is synced first, so the seek bar and the buttons show the service's
                    // state before the playlists are merged.
                    syncWithService();
                    // If the service still has the playlist with a paused track,
                    // blink the current position text so the user knows the track is paused.
                    if (Audio456265.this.audioService != null) {
                        if (Audio456265.this.isServicePlayingPlaylist() &&
                            Audio456265.this.audioService.getState() == AudioService.State.Paused) {
                            if (Audio456265.this.blinkTimer != null) Audio456265.this.blinkTimer.start();
                        }
                    }
                    // If the service already holds a non-empty copy of this playlist, that object
                    // replaces this.playlist and the adapter switches to it, so both sides share
                    // one list. If the service's list is null or empty, it receives ours. A
                    // different non-empty list is left as it is.
                    if (Audio456265.this.playlist != null &&
                        Audio456265.this.audioService != null) {
                        Playlist pl = Audio456265.this.audioService.getPlaylist();
                        if (pl != null && pl.size() != 0) {
                            if (Audio456265.this.playlist.isSamePlaylist(pl)) {
                                // The service already has the current playlist loaded --
                                // use that object.
                                Audio456265.this.playlist = pl;
                                Audio456265.this.audioService.retryCount = 0;
                                Audio456265.this.audioService.setAutoStart(false);
                                AudioListAdapter adapt = (AudioListAdapter) Audio456265.this.recyclerView.getAdapter();
                                if (adapt != null) adapt.setPlaylist(pl);
                            }
                        } else {
                            Audio456265.this.audioService.setPlaylist(Audio456265.this.playlist);
                            Audio456265.this.audioService.retryCount = 0;
                            Audio456265.this.audioService.setAutoStart(false);
                        }
                        // Auto-play requests are handled here when the service binds.
                        // autoPlayTrack takes priority over pendingAutoPlay, and unlike
                        // updateAdapter, this path doesn't check whether the service is stopped or
                        // paused.
                        if (Audio456265.this.autoPlayTrack >= 0) {
                            playTrack(Audio456265.this.autoPlayTrack);
                            Audio456265.this.autoPlayTrack = -1;
                            Audio456265.this.pendingAutoPlay = false;
                        } else if (Audio456265.this.pendingAutoPlay) {
                            playTrack(0);
                            Audio456265.this.pendingAutoPlay = false;
                        }
                    }
                    // Set the shuffle and repeat mode buttons from the preferences.
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the bound flag changes; audioService keeps its reference until
                    // onDestroy.
                    Audio456265.this.serviceBound = false;
                }

            };
    }

// Public methods

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio456265_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false ;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this,
                "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the permission is now granted and a request
        // is pending, the storage step continues for the same type and track. Otherwise the
        // request is dropped. Every request code also reaches the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingRequestType != -1 &&
                    this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                // The user declined to set the permission.
                // Clear the pending request data.
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Hands this.playlist to the service and plays its current track, or track 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null,
                            this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null,
                            this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service is on this playlist, the service takes the step. Otherwise
                // only the local selection moves and the list is redrawn, without starting
                // playback; the next button below works the same way.
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null,
                            this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapt = this.recyclerView.getAdapter();
                    if (adapt != null) {
                        adapt.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null,
                            this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.Advance.MANUAL);
                    RecyclerView.Adapter adapt = this.recyclerView.getAdapter();
                    if (adapt != null) {
                        adapt.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The saved preference, not the playlist's field, decides the toggle. A toast
                // confirms the new shuffle state.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a
                // toast for each step.
                switch (getSavedRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio456265_activity_title);

        // The music controls aren't in the layout -- inflate the view stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID, the inflated controls keep the id from their own layout. If inflation
        // returns null, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Add listeners for the buttons.
        if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setOnClickListener(this);
        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setOnClickListener(this);
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) ib.setOnClickListener(this);
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) ib.setOnClickListener(this);
        
        // Show the audio list.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's contents don't change
        // its own size.
        this.recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Looked up once; a later onCreate keeps an id that was already found.
        if (this.appLabelId == -1) this.appLabelId = AppName.getResourceId(this);

        // Restore any saved state.
        if (savedInstanceState != null) {
            // The dialog text, scroll offset, status text and refresh flags come back from the
            // bundle, so onPrepareDialog and updateTrackInfoViews can refill a dialog that
            // reappears after rotation.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) setTrackTitle(this.statusText);
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // Auto-play is read from the launch intent only on a fresh start, so rotating the screen
        // doesn't play the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean autoPlay = intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;

        // If the manager isn't already loading, an expandable playlist is refreshed through the
        // manager, and a fixed one is built from the resources right away.
        if (!Audio456265_PlaylistManager.isLoading(this)) {
            this.playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio456265_track_types,
                        R.array.Audio456265_track_files);
            // maxAge is 0 when a track info dialog is showing or a lookup is pending, and
            // 86,400,000 ms otherwise (24 × 60 × 60 × 1000, one day).
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Refresh that playlist if it's older than maxAge milliseconds.
                long maxAge = this.showingTrackInfo || this.trackInfoItem != null ? 0 : 86400000;
                refreshPlaylist(maxAge);
            } else {
                // The playlist isn't expandable --
                // just build the playlist from the resources and update the adapter.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistFileName = "Audio456265/playlist_883315_686881_456265";
                Playlist.PlaylistExpander resBuilder = builder.readFromResources(
                        this,
                        R.array.Audio456265_track_files,
                        R.array.Audio456265_track_titles,
                        R.array.Audio456265_track_descriptions,
                        R.array.Audio456265_track_types);
                resBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resBuilder.shuffleMode = getSavedShuffleMode();
                resBuilder.repeatMode = getSavedRepeatMode();
                resBuilder.playlistId = this.getClass().getName();
                // The resource-built playlist gets the saved modes and the same id as
                // expandPlaylist uses, then fills the adapter at once.
                this.playlist = resBuilder.build();
                updateAdapter();
            }
        } else {
            // While a load is already running, expandability is computed only on a fresh start;
            // after rotation the restored flags are kept. A running expansion shows the spinner.
            if (savedInstanceState == null) {
                // The playlist is loading -- check whether the playlist is expandable.
                this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio456265_track_types,
                            R.array.Audio456265_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            if (Audio456265_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume adjustment -- respect whatever audio stream we're playing
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads the same content ad slot again.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current rotation of this device.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) this.displayRotation = display.getRotation();

        // -1 asks applyThemeColors for the toolbar theme colours. onToolbarSwatchReady may
        // recolour the controls later.
        this.applyThemeColors(-1);
    }

    /**
     * Create the track info dialog and the progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The track info dialog's view is kept in trackInfoView, so updateTrackInfoViews and
        // onSaveInstanceState can reach its fields and its scroll view.
        switch (id) {
        case DIALOG_TRACK_INFO: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing with OK or by cancelling clears showingTrackInfo, so the
                            // saved state and updateTrackInfoViews stop treating the dialog as
                            // open.
                            Audio456265.this.showingTrackInfo = false;
                        } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            Audio456265.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
        case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner stops the running lookup and removes the dialog, so the
                // next showing is built and prepared again. Nothing happens when no task is
                // running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio456265.this.infoLoadingTask != null) {
                            Audio456265.this.infoLoadingTask.cancel(true);
                            Audio456265.this.infoLoadingTask = null;
                            Audio456265.this.trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    
                });
                return dialog;
            }
        default:
            // Let the superclass handle this.
            return super.onCreateDialog(id);
        }
        
    }

    /** Create the options menu for this activity
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon when sharing is visible, and
        // removed otherwise.
        if (this.shareActionVisible) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only while needRefreshAction holds. A spinner requested before
        // the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) showRefreshProgress();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /***************
     * Load the ad banner (called from the base class implementation).
     *
     */    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the info lookup stops its result from reaching this activity, and the service
        // reference is dropped.
        if (this.infoLoadingTask != null) { this.infoLoadingTask.cancel(true); this.infoLoadingTask = null; }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /** Handle toolbar selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            // A result of false passes the item on to the superclass. The repeat items need a
            // playlist. The shuffle items return false after acting, so the superclass also sees
            // them.
            boolean result = true;
            int id = item.getItemId();
        switch (id) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        case R.id.repeat_mode_off: if (this.playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null); else result = false; break;
        case R.id.repeat_mode_all: if (this.playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); else result = false; break;
        case R.id.repeat_mode_single: if (this.playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); else result = false; break;
        case R.id.refresh:
            // Save the current state of the playlist and restart the service to expand it.
            savePlaylistState();
            expandPlaylist();
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            break;
        case R.id.share:
            // Prefers the service's now-playing text, dropped when it is the no_track placeholder,
            // followed by the URI of a remote item. Without a prepared service, the playlist's
            // current item is described. With neither, the app name fills listening_to.
            String msg = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
                msg = this.audioService.getNowPlayingText();
                if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, msg);
                } else {
                    msg = "";
                }
                AudioItem mediaItem = this.audioService.getCurrentItem();
                
                // Add the URI, if there is one.
                if (mediaItem != null && mediaItem.isRemote()) {
                    if (msg.length() > 0) msg += " ";
                    msg += mediaItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                msg = getNowPlayingText(this.playlist.getCurrentItem());
            }
            if (msg.length() == 0) msg = getString(R.string.listening_to,
                                                   AppName.getLabel(this, this.appLabelId));
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            break;
        case R.id.shuffle_mode_off:
            // Update the playlist.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.shuffle_mode_on:
            // Update the playlist.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.stop:
            if (this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                startService(stopIntent);
            }
            break;
        
        default:
            result = false;
            break;
        }
        
        // If we didn't handle the item completely...
        if (!result) {
            // Let the super-class handle it
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save the list position and playlist state for the next run.
        savePlaylistState();
        this.retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {

        case DIALOG_TRACK_INFO:
            updateTrackInfoViews();
            break;

        // Picks a loader. A live stream whose URI is new gets a station lookup, while one matching
        // lastBadHtml shows the item data at once. Asset items open a file descriptor inside the
        // playlist folder, and other items load metadata from their URI.
        case DIALOG_GETTING_TRACK_INFO: {
                // Load the track info for the selected item in the background:
                // station data for a live stream, or the file's metadata otherwise.
                final AudioItem mediaItem = this.trackInfoItem;
                if (mediaItem != null) {
                    if (mediaItem.type.isLiveStream()) {
                        // This is a live stream.
                        if (hasNewBadHtml(mediaItem.uri)) {
                            this.trackInfoItem = mediaItem;
                            ShoutcastLoadTask task = new ShoutcastLoadTask(new Audio456265$TrackInfoLoadListener(this, mediaItem), new Audio456265$ShowTrackInfoError(this));
                            this.infoLoadingTask = task;
                            task.execute(mediaItem.uri);
                        } else showTrackInfo(mediaItem, TrackInfo.empty());
                    } else {
                    
                        // This is not a live stream.
                        this.trackInfoItem = mediaItem;
                        
                        MetadataCallback listener = new Audio456265$MetadataListener(this, mediaItem);
                        if (mediaItem.isAsset()) {
                            AssetMetadataLoadTask task = new AssetMetadataLoadTask(listener);
                            this.infoLoadingTask = task;
                            try {
                                // Build the asset path within the playlist's folder.
                                String uri = mediaItem.uri,
                                        folder = this.playlist.folder;
                                // Example: folder music and uri a.mp3 give music/a.mp3. An empty
                                // or null folder leaves the URI as it is.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // A failed asset open clears the request and posts a runnable
                                // built from the item for the track info display.
                                this.infoLoadingTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) this.handler.post(new Audio456265$ShowBlankTrackInfo(this, mediaItem));
                            }
                        } else {
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            this.infoLoadingTask = task;
                            task.execute(mediaItem.uri);
                        }
                    }
                } else {
                    // With no pending item there is nothing to load, so the spinner is closed on a
                    // later pass of the main loop.
                    if (this.handler != null) this.handler.post(new Runnable() { @Override public void run() {
                        // Close the progress dialog.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    } });
                }
            }
            break;

        }
    }

    /**
     * Runs only while showingTrackInfo is set and the dialog view exists. The title falls back to
     * track_has_no_title. Artist, album, year, station and description each show their heading,
     * rule and text only when the string is non-empty, and are hidden otherwise.
     */
    void updateTrackInfoViews() {
            // Set the track info view content.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                String text;
                TextView tv;
                View headingView, underlineView;
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    text = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    tv.setText(text);
                }
                headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                underlineView = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (underlineView != null) underlineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (underlineView != null) underlineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                underlineView = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (underlineView != null) underlineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (underlineView != null) underlineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                underlineView = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (underlineView != null) underlineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (underlineView != null) underlineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                underlineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (underlineView != null) underlineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (underlineView != null) underlineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                underlineView = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (underlineView != null) underlineView.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the dialog's scroll position.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // post defers the scroll until the new text is laid out, when the
                            // scroll range is known.
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio456265.this.trackInfoScrollY);
                                    }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (underlineView != null) underlineView.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the shuffle mode menu item selections from the preferences.
        MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
        if (miShuffle != null) {
            SubMenu subMenu = miShuffle.getSubMenu();
            if (subMenu != null) {
                // The submenu entry that matches the saved shuffle mode is checked each time the
                // menu is prepared.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                          : R.id.shuffle_mode_on;
                MenuItem mi = subMenu.findItem(resId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
        if (miRepeat != null) {
            SubMenu subMenu = miRepeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the Off entry.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    resId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    resId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem mi = subMenu.findItem(resId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the sound types sent by requestStoragePermission, and the sound is set
        // only when the first result is a grant. The pending request is cleared after the switch
        // in every case, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The external-storage permission has been granted. 
                    // Set the ringtone.
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The external-storage permission has been granted. 
                    // Set the notification sound.
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The external-storage permission has been granted. 
                    // Set the alarm sound.
                    setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Let the base class handle it.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request data.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Acts only for expandable playlists. An EXPANDED status starts a new expansion, and SAVED
        // refreshes with a one-day max age (1000 × 60 × 60 × 24 = 86,400,000 ms).
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio456265_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Refresh that playlist if it's older than maxAge milliseconds.
                long maxAge = 1000L * 60L * 60L * 24L; 
                refreshPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Mark that the activity is being retained across a configuration change.
     *  
     * @return data
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        this.retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState)
    {
        super.onSaveInstanceState(saveInstanceState);
        // trackInfoItem is saved only while a lookup is pending; its presence makes onCreate
        // choose a zero max age.
        if (this.trackInfoItem != null) saveInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        saveInstanceState.putString("LastBad7Html", this.lastBadHtml);
        saveInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is saved, and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        saveInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        saveInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        saveInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        saveInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        saveInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        saveInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        saveInstanceState.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        saveInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        saveInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        saveInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Both services are bound in the same step, guarded only by the playback flags.
        // serviceBinding stops a second bind while the first is still connecting.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Audio Service if necessary.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.telsaria.dovadobvsvdsdvhsd.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // If the broadcast receivers don't exist yet, create and register them.
        if (this.audioServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent within this
            // process arrive.
            IntentFilter intentFilter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.telsaria.dovadobvsvdsdvhsd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.telsaria.dovadobvsvdsdvhsd.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.telsaria.dovadobvsvdsdvhsd.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.telsaria.dovadobvsvdsdvhsd.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Syncs at once. If the service hasn't connected yet, this shows the reset state until
        // onServiceConnected syncs again.
        syncWithService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless a save is already running. It then cancels the cache
        // sync, unbinds the services, unregisters the receivers and drops cached views, the
        // reverse of onStart, so the next start binds and registers again.
        if (this.playlistExpandable && !Audio456265_PlaylistManager.isSaving(this)) {
            // Save the playlist.
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // serviceBinding counts too, since bindService was already called even if the connection
        // hasn't arrived.
        if (this.serviceBound || this.serviceBinding) {
            // Unbind from the audio service.
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Dropping these views makes the next sync and title update look them up again.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant,
                                        int appTint) {
        // A vibrant value of -1 means no swatch colour, so the controls' background is left as it
        // is. appTint goes to applyThemeColors, where -1 also means the theme colour.
        if (vibrant != -1) {
            this.toolbarColor = vibrant;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) ll.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(appTint);
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

// Nested classes

    /** Receives state, position, title and error broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Broadcasts are dropped unless the service plays this playlist. STATE_CHANGED drives the
         * buttons, blinking and the seek bar, then redraws the list. POSITION_CHANGED moves the
         * seek bar. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the
         * title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio456265.this.isServicePlayingPlaylist()) return;
            if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.STATE");
                int type = intent.getIntExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PLAYER_TYPE", 0);
                // The state arrives as the enum's name and is parsed with valueOf.
                switch (AudioService.State.valueOf(stateName)) {
                case Preparing: {
                    // Update the track title.
                    if (Audio456265.this.audioService != null)
                        setTrackTitle(Audio456265.this.audioService.getNowPlayingText());
                    updatePlayButtons(true);
                    // Stop blinking.
                    stopBlinking();
                    // Set the progress bar to zero until we know how long it is.
                    if (Audio456265.this.seekBar != null) {
                        Audio456265.this.seekBar.setProgress(0);
                    }
                    // Make the current time read "0:00".
                    setCurrentTimeText("0:00");
                    }
                    break;
                case Stopped:
                    // Get the progress bar if we dont yet have it.
                    if (Audio456265.this.seekBar == null) Audio456265.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (Audio456265.this.seekBar != null) {
                        Audio456265.this.seekBar.setProgress(0);
                    }
                    // Make the current time read "0:00".
                    setCurrentTimeText("0:00");
                    updatePlayButtons(false);
                    // Stop blinking.
                    stopBlinking();
                    // The title is blanked only if it isn't already no_track, so the placeholder
                    // stays.
                    if (Audio456265.this.statusText != null && !Audio456265.this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    syncWithService();
                    updatePlayButtons(true);
                    // Stop blinking.
                    stopBlinking();
                    break;
                case Paused:
                    // Paused starts blinking; the Preparing, Stopped and Playing cases stop it.
                    updatePlayButtons(false);
                    // Start blinking.
                    if (Audio456265.this.blinkTimer != null) Audio456265.this.blinkTimer.start();
                    break;
                default:
                    break;
                }
                RecyclerView.Adapter adapt = Audio456265.this.recyclerView.getAdapter();
                if (adapt != null) {
                    adapt.notifyDataSetChanged();
                }
            } else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio456265.this.seekBar != null) {

                    // Update the seek bar position.
                    int position = intent.getIntExtra("com.telsaria.dovadobvsvdsdvhsd.extra.SEEK_POSITION", 0);
                    Audio456265.this.seekBar.setProgress(position);

                    // Update the current time.
                    String text = TimeFormat.format(position);
                    setCurrentTimeText(text);
                    
                }
            } else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get the title text.
                String text = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. For a stopped service, a real title is blanked, the
                // same rule as in the Stopped state.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (Audio456265.this.audioService != null) {
                    if (Audio456265.this.audioService.getState() == AudioService.State.Stopped) {
                        if (Audio456265.this.statusText != null && !Audio456265.this.statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                // Show it on the screen.
                setTrackTitle(text);
            } else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.telsaria.dovadobvsvdsdvhsd.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.ERROR_MESSAGE");
                if (msg != null) setTrackTitle(msg);
            }
        }
        
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
        
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
        
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceIsPlayingPlaylist is computed before this.playlist is replaced, so it
            // compares against the old list; a service with no playlist also counts. The loaded
            // list then gets the saved modes, takes the service's current track, is shown and
            // saved, and is handed to the service.
            if ("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Does the service play this playlist, or no playlist at all?
                boolean serviceIsPlayingPlaylist = Audio456265.this.audioService != null &&
                        (Audio456265.this.audioService.getPlaylist() == null ||
                        Audio456265.this.audioService.getPlaylist().isSamePlaylist(Audio456265.this.playlist));
                // The saved modes are applied to the loaded list, so a manager copy doesn't
                // override the user's current choice.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist pl = Audio456265_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio456265.this.playlist = pl;
                    Audio456265.this.playlist.repeatMode = repeatMode;
                    Audio456265.this.playlist.shuffleMode = shuffleMode;
                    // Must run before updateAdapter, so the adapter and the auto-play checks see
                    // the service's current index.
                    syncPlaylistWithService(Audio456265.this.playlist);

                    updateAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Save the playlist so we don't have to expand it
                    // every time we refresh the playlist.
                    savePlaylist();

                    // If the service is playing the playlist, give it the new one.
                    if (serviceIsPlayingPlaylist) {
                        // retryCount is zeroed whenever the service receives a new list here.
                        Audio456265.this.audioService.setPlaylist(Audio456265.this.playlist);
                        Audio456265.this.audioService.retryCount = 0;
                    }

                    // Update the state of the buttons and the text fields.
                    syncWithService();

                    // If the service still has the playlist with a paused track,
                    // blink the current position text so the user knows the track is paused.
                    if (Audio456265.this.audioService != null) {
                        if (Audio456265.this.isServicePlayingPlaylist()) {
                            if (Audio456265.this.audioService.getState() == AudioService.State.Paused) {
                                if (Audio456265.this.blinkTimer != null) Audio456265.this.blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Recreate the playlist.
                expandPlaylist();

            } else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Does the service play this playlist, or no playlist at all?
                boolean serviceIsPlayingPlaylist = Audio456265.this.audioService != null &&
                        (Audio456265.this.audioService.getPlaylist() == null ||
                        Audio456265.this.audioService.getPlaylist().isSamePlaylist(Audio456265.this.playlist));
                // The same hand-over as PLAYLIST_LOADED, but without saving, the UI resync or the
                // blinking check.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist pl = Audio456265_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    Audio456265.this.playlist = pl;
                    Audio456265.this.playlist.repeatMode = repeatMode;
                    Audio456265.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(Audio456265.this.playlist);

                    updateAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // If the service is playing the playlist, give it the new one.
                    if (serviceIsPlayingPlaylist) {
                        Audio456265.this.audioService.setPlaylist(Audio456265.this.playlist);
                        Audio456265.this.audioService.retryCount = 0;
                    }
                }
                // Runs whether or not the manager returned a playlist.
                hideRefreshProgress();           // Restore the refresh menu item action view.
            } else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do now.
            } else if ("com.telsaria.dovadobvsvdsdvhsd.Audio456265.PlaylistManager.broadcast.ERROR".equals(action)) {
                // If it was an expand error, restore the refresh action.
                String val = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.PlaylistManager.extra.STATUS");
                if (val != null) {
                    // valueOf throws for a status name that isn't a PlaylistStatus constant. Only
                    // an expansion error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(val);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();           // Restore the refresh menu item action view.
                        break;
                    default:
                        break;
                    }
                }
            }
        }
        
    }
    
    /**
     * Reconciles the cache entries of every track in the activity's playlist on a background
     * thread, then redraws the list on the main thread when anything changed. activity must be set
     * before execute, as updateAdapter does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Set by updateAdapter before execute; doInBackground reads its playlist and services.
         */
        Audio456265 activity;
        
        /** Bring the cache entries of the playlist's tracks in line with the
         *  files on disk and the audio service's playback state.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist pl = this.activity.playlist;
            boolean changed = false;
            if (pl != null && this.activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.keepCachedTracks(),
                        autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean serviceIsPlayingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // every use of isCurrent is also guarded by serviceIsPlayingPlaylist.
                    AudioItem currentItem = serviceIsPlayingPlaylist ?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            // For entries the cache knows: a pinned entry is unpinned unless
                            // keepCached holds and its file exists, and an unpinned DOWNLOADED
                            // entry is pinned under the same condition or reset to NONE. Example:
                            // with keepCached false, a pinned entry is unpinned.
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem ci = this.activity.audioCacheService.getCacheItem(uri);
                                if (ci.pinned) {
                                    // Unpin the item unless its file stays on disk.
                                    if (!(keepCached && this.activity.isCachedFilePresent(ci.localPath))) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    // Pin the item if its file stays on disk, else reset its status.
                                    if (keepCached && this.activity.isCachedFilePresent(ci.localPath)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // Get the cache status.
                                CacheItem.Status status = ci.status;
                                // With auto-download on, a QUEUED entry is downloaded if it is
                                // cacheable and not a live stream. A PLAYING or STREAMING entry
                                // that isn't the service's current track is marked STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadSimple(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!serviceIsPlayingPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other player state the
                            // entry is left as it is.
                            if (serviceIsPlayingPlaylist && isCurrent) {
                                CacheItem.Status status;
                                if (this.activity.audioService.isPlaying()) {
                                    status = this.activity.audioService.isStreaming() ?
                                            CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.Status.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only pinning is reconciled, and playback states are left
                    // as they are.
                    int size = this.activity.playlist.size();
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isAvailable(uri)) {
                                CacheItem ci = this.activity.audioCacheService.getCacheItem(uri);
                                if (ci.pinned) {
                                    if (keepCached && this.activity.isCachedFilePresent(ci.localPath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(uri, false);
                                } else {
                                    if (ci.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.activity.isCachedFilePresent(ci.localPath)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether a redraw is needed.
            return changed;
        }
        
        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task skips the redraw. onPostExecute runs on the main thread, where the
            // adapter can be notified.
            if (!isCancelled() && result) if (this.activity.recyclerView != null) {
                RecyclerView.Adapter adapt = this.activity.recyclerView.getAdapter();
                if (adapt != null) adapt.notifyDataSetChanged();
            }
        }

}

}
