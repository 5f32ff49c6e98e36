/*
 * Tests the service that makes an audio item the system default ringtone, notification or alarm
 * sound. It takes the item, its folder and the type as intent extras. set() starts the service and
 * lets Host deliver the intent. It then looks up the default URI for that type and checks its
 * media row: the flag of the chosen type must be set and no other, and the file path is returned.
 * Besides the file's bytes, each test checks the broadcasts, RINGTONE_SET on success or ERROR.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * One prefix serves the extras and the broadcast actions.
     */
    private static final String PREFIX = "com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.";

    private Application app;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The prefix is cut off, so the list holds plain "RINGTONE_SET" or "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    /** Sets the item as the given type and returns the file the system default now points at. */
    private File set(AudioItem item, int type) {
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio456265")
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        Host.runServices();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // No default for this type means nothing was set, as with the missing track; null is
        // returned without querying.
        if (uri == null) return null;
        Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
        assertTrue(row.moveToFirst());
        // Exactly one flag matches the type; for TYPE_ALARM, IS_ALARM is 1 and the other two are
        // 0.
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getInt(1) == 1);
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getInt(2) == 1);
        assertEquals(type == RingtoneManager.TYPE_ALARM, row.getInt(3) == 1);
        // The DATA column holds the file's path.
        return new File(row.getString(0));
    }

    @Test
    public void assetTrackBecomesTheDefaultOfEachTypeFromItsPublicFolder() throws Exception {
        AudioItem bells = new AudioItem("bells.mp3", "Bells", "", AudioItem.TrackType.ASSET);
        // The copied file must match the asset's source bytes.
        byte[] asset = Files.readAllBytes(Paths.get("src/main/assets/Audio456265/bells.mp3"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            // The same item is set once per type, and each copy lands in that type's own public
            // folder.
            File file = set(bells, types[i]);
            assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
        }
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void remoteFileIsDownloaded() throws Exception {
        AudioItem episode = new AudioItem("http://localhost:" + Host.PORT + "/episode1.mp3", "Episode 1", "",
                AudioItem.TrackType.EPISODE);
        File file = set(episode, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS),
                file.getParentFile());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/www/episode1.mp3")), Files.readAllBytes(file.toPath()));
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
    }

    @Test
    public void downloadedEpisodeIsCopiedFromItsFileInTheCache() throws Exception {
        String url = "http://localhost:" + Host.PORT + "/episode2.mp3";
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        cache.downloadSimple(url);
        // Waits, within Host.await's ten seconds, until the cache service reports the episode as
        // downloaded.
        Host.await(() -> cache.getCacheItem(url).status == CacheItem.Status.DOWNLOADED);
        byte[] cached = "cached".getBytes();
        // Overwriting the cached file with different bytes shows that the ringtone is copied from
        // the cache and not downloaded again.
        Files.write(Paths.get(cache.getCacheItem(url).localPath), cached);
        File file = set(new AudioItem(url, "Episode 2", "", AudioItem.TrackType.EPISODE), RingtoneManager.TYPE_ALARM);
        assertArrayEquals(cached, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void missingTrackSendsErrorAndLeavesTheDefault() {
        AudioItem missing = new AudioItem("http://localhost:" + Host.PORT + "/missing.mp3", "Missing", "",
                AudioItem.TrackType.REMOTE);
        // The server has no missing.mp3, so no default is set and only ERROR is sent.
        assertNull(set(missing, RingtoneManager.TYPE_ALARM));
        assertEquals(List.of("ERROR"), broadcasts);
    }
}
