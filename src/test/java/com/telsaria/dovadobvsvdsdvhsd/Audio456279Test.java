/*
 * Robolectric tests that start Audio456279 through Host and check the jobs that follow its own
 * path. These are the start state, auto-play once the playlist arrives, the track info dialog fed
 * by the metadata retriever shadow and the stream status page, and the ringtone flow. In that
 * flow, write-settings is toggled through the AppOpsManager shadow and the storage permission is
 * answered as the system's permission screen would. The result is read back from RingtoneManager's
 * default and the media store row's DATA path, after the services have run. The denial and refusal
 * paths assert that no default is set, or that the expected toast is shown.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Audio456279 from its start: the jobs whose path is its own (auto-play, its track-info helpers)
 * and the ringtone flow. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port")
public class Audio456279Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppOpsManager ops;

    @Before
    public void setUp() {
        Host.setUp();
        // The tests set the write-settings app op on this manager to allow or refuse the screen's
        // request.
        ops = app.getSystemService(AppOpsManager.class);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static AudioItem item(Audio456279 screen, int row) {
        // This is the adapter's own item, so a test can change its uri and steer the next track
        // info load.
        return ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    @Test
    public void startShowsTitleTracksAndIdleControls() {
        Audio456279 screen = Host.start(Audio456279.class);
        Host.pass(100);
        assertEquals("Evening Sounds", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals(List.of("Evening Crickets", "Evening Rain", "Telsaria Live", "Episode One - The Harbour",
                "Episode Two - The Hills"), rows);
        // The idle controls show no track, and both times read TimeFormat.format(0).
        assertEquals(List.of("No track", "0:00", "0:00"), List.of(text(screen, R.id.track_title),
                text(screen, R.id.time_current), text(screen, R.id.time_total)));
    }

    @Test
    public void autoPlayTrackPlaysWhenThePlaylistArrivesAfterTheService() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, Audio456279.class).putExtra("AutoPlayTrack", 1);
        Audio456279 screen = Robolectric.buildActivity(Audio456279.class, launch).setup().get();
        Host.runServices();
        // Two prepare delays give the track time to start after the playlist arrives.
        Host.pass(Host.PREPARE_MILLIS * 2);
        assertTrue(Host.service(AudioService.class).isPlaying());
        assertEquals("Evening Rain", text(screen, R.id.track_title));
    }

    /** Chooses track info on a row, waits for the dialog and closes it with OK. */
    private static AlertDialog info(Audio456279 screen, int row) {
        Host.chooseContextItem(screen, row, 6);
        Host.await(() -> screen.showingTrackInfo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is closed with OK, but its views can still be read from the returned
        // reference.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    @Test
    public void trackInfoGoesThroughTheScreensHelpers() throws Exception {
        Audio456279 screen = Host.start(Audio456279.class);
        try (AssetFileDescriptor f = app.getAssets().openFd("Audio456279/crickets.mp3")) {
            // The metadata is keyed by this asset's descriptor, offset and length, so the artist
            // is returned only for a source opened the same way.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(f.getFileDescriptor(), f.getStartOffset(),
                    f.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Choir");
        }
        assertEquals("Night Choir", ((TextView) info(screen, 0).findViewById(R.id.artist_text)).getText().toString());
        // Robolectric prepares a dialog only when it creates it: the fields it shows are checked.
        info(screen, 2);
        // Row 2 is the live stream; its title ends with "live", and the status line ends with the
        // formatted bitrate of 32.
        assertTrue(screen.trackInfoTitle.endsWith("live"));
        assertTrue(screen.trackInfoShoutcast.endsWith(screen.getString(R.string.metadata_bitrate, 32)));
        item(screen, 0).uri = "missing.mp3";
        info(screen, 0);
        // A missing asset still gives the row's title, with an empty artist.
        assertEquals(List.of("Evening Crickets", ""), List.of(screen.trackInfoTitle, screen.trackInfoArtist));
        // Port 1 on localhost has no status page to read, so the screen toasts
        // unable_to_get_track_info. The test waits because the load ends off the main thread.
        item(screen, 2).uri = "http://localhost:1/live";
        Host.chooseContextItem(screen, 2, 6);
        Host.await(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void allowWriteSettings(boolean allowed) {
        // The op is set for this process's uid and package; MODE_ERRORED refuses and MODE_ALLOWED
        // grants.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the screen's storage request as the system's permission screen does. */
    private static void answerStorage(Activity screen, int result) {
        // Answering onRequestPermissionsResult directly would leave the request pending, and the
        // activity would cancel the next one.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        new String[] {WRITE_EXTERNAL_STORAGE})
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets work posted by the button's handler run before the next step.
        Host.idle();
    }

    /** The file the system default of the type points at, after the services ran. */
    private File defaultFile(int type) {
        // Services run first, so SetRingtoneService has copied the file and set the default before
        // it is read.
        Host.runServices();
        android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // A null default means nothing was set for that type.
        if (uri == null) return null;
        try (Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            // The DATA column holds the absolute path written when the file was registered.
            return new File(row.getString(0));
        }
    }

    private void assertSetFromCrickets(int type, String folder) throws Exception {
        File file = defaultFile(type);
        // The file sits in the public folder for its type, directly under external storage, and
        // its bytes equal the source asset.
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio456279/crickets.mp3")),
                Files.readAllBytes(file.toPath()));
    }

    @Test
    public void eachSoundOfAnAssetBecomesTheDefaultOnceThePermissionsAreGranted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio456279 screen = Host.start(Audio456279.class);
        // Ringtone: write-settings through the settings screen, then the storage request.
        allowWriteSettings(false);
        Host.chooseContextItem(screen, 0, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allowWriteSettings(true);
        // Returning from settings with the op allowed moves on to the storage request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        answerStorage(screen, PERMISSION_GRANTED);
        assertSetFromCrickets(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
        // Notification sound: storage asked again after its rationale.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        Host.chooseContextItem(screen, 0, 2);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        answerStorage(screen, PERMISSION_GRANTED);
        assertSetFromCrickets(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        // Alarm sound: both held, set at once.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Host.chooseContextItem(screen, 0, 3);
        assertSetFromCrickets(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void nothingIsSetWhenAPermissionIsDenied() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio456279 screen = Host.start(Audio456279.class);
        // Storage denied at its request.
        Host.chooseContextItem(screen, 0, 1);
        // A denied storage answer ends the flow; no service is started.
        answerStorage(screen, PERMISSION_DENIED);
        // Storage held, write-settings still refused after the settings screen.
        allowWriteSettings(false);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Host.chooseContextItem(screen, 0, 3);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Coming back from settings with the op still refused ends the flow without a set.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM}) {
            // No type has a default, so neither denial set anything.
            assertNull(defaultFile(type));
        }
    }

    @Test
    public void noTelephonyLiveStreamAndNoStorageAreRefusedWithTheirMessages() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio456279 screen = Host.start(Audio456279.class);
        // A ringtone asked for before telephony went: the menu no longer offers it either.
        Host.chooseContextItem(screen, 0, 1);
        // Telephony goes away after the request but before the answer, so the check happens when
        // storage is granted.
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStorage(screen, PERMISSION_GRANTED);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With no telephony, item 1 is no longer offered, and choosing it fails the helper's
        // assertion.
        assertThrows(AssertionError.class, () -> Host.chooseContextItem(screen, 0, 1));
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // A live stream cannot be copied; the toast names the sound type that was asked for.
        Host.chooseContextItem(screen, 2, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Removed storage is refused with a toast naming the alarm sound, and no alarm default is
        // set.
        Host.chooseContextItem(screen, 0, 3);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(defaultFile(RingtoneManager.TYPE_ALARM));
    }
}
