/*
 * Tests AudioCacheService through the methods and intents the screens use, watching its local
 * broadcasts. setUp registers one receiver that records the last word of each DOWNLOADED, DELETED,
 * ERROR or SAVED action and, for errors, the file and message. bind() selects the audio_cache.dat
 * index and runs the pending service work, as a screen's connection does; every test calls it
 * before downloading. Downloads, deletes and saves report back only through these broadcasts, the
 * cache items, the index file on disk and the foreground notification state, so each test checks
 * them in that order after waiting.
 */
package com.telsaria.dovadobvsvdsdvhsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The offline cache through AudioCacheService's own API and intents, as the screens use them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions, extras and broadcasts all share this package prefix, for example P +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.telsaria.dovadobvsvdsdvhsd.";
    /**
     * The index name that bind selects; tests read this file back with AudioCacheMap or damage it
     * to force read and write errors.
     */
    private static final String INDEX = "audio_cache.dat";
    private static final String EPISODE = "http://localhost:" + Host.PORT + "/episode1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /** The last word of each AudioCache broadcast, in order. */
    private final List<String> broadcasts = new ArrayList<>();
    /** The FILE and ERROR_MESSAGE extras of each ERROR broadcast. */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        Host.setUp();
        AudioCacheService.putCacheMap("other.dat", null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the part after the last dot is kept, so "…AudioCache.broadcast.SAVED" is
                // recorded as "SAVED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                if (intent.getAction().endsWith("ERROR")) {
                    // The URL and the message are joined with a space, so a test can match the
                    // URL, quoted, followed by any text.
                    errors.add(intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    /** The service as a screen's cache connection gets it. */
    private AudioCacheService bind() {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.selectFile(INDEX);
        // Running the services after selectFile lets the selection's work finish before the test
        // uses the cache.
        Host.runServices();
        return cache;
    }

    private void start(String action, String url) {
        // The uri goes in FROM_URI; the START call passes null and so sends no URL.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));
    }

    private CacheItem.Status status(AudioCacheService cache, String url) {
        return cache.getCacheItem(url).status;
    }

    @Test
    public void downloadKeepsTheEpisodeInTheCacheAcrossARestart() {
        AudioCacheService cache = bind();
        // downloadSimple returns true when it accepts the request; the test then waits for SAVED,
        // the index write that follows the download.
        assertTrue(cache.downloadSimple(EPISODE));
        Host.await(() -> broadcasts.contains("SAVED"));
        CacheItem item = cache.getCacheItem(EPISODE);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // A finished download is pinned, and its file sits under the app's files directory.
        assertTrue(item.pinned);
        assertTrue(item.localPath.startsWith(app.getFilesDir().getPath()));
        assertEquals(new File("stubs/server/www/episode1.mp3").length(), new File(item.localPath).length());
        // The service leaves the foreground once the download ends.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The system stops the service and a new process starts it again.
        cache.stopSelf();
        start("START", null);
        Host.runServices();
        // The map held for INDEX is cleared, so the DOWNLOADED status and local path checked next
        // have to come from the index saved on disk.
        AudioCacheService.putCacheMap(INDEX, null);
        AudioCacheService restarted = bind();
        CacheItem loaded = restarted.getCacheItem(EPISODE);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.status);
        assertEquals(item.localPath, loaded.localPath);
        // Asked again, a cached episode is not downloaded, so no download notification stays.
        assertTrue(restarted.downloadSimple(EPISODE));
        // No foreground notification means this second request did not download the episode again.
        assertNull(shadowOf(restarted).getLastForegroundNotification());
    }

    @Test
    public void downloadAndPlayFiresTheAutoplayIntentOnceDownloaded() {
        bind();
        // The autoplay intent is a plain broadcast with action "PLAY", so it shows up among the
        // app's sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), 0);
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", EPISODE)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        Host.await(() -> broadcasts.contains("DOWNLOADED"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast sent has to be PLAY, so autoplay comes after the download, not
        // before.
        assertEquals("PLAY", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void cancelStopsARunningDownload() {
        AudioCacheService cache = bind();
        String stream = "http://localhost:" + Host.PORT + "/live"; // never ends
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        cache.downloadSimple(stream);
        // Waiting for progress above 0 in the download notification makes sure bytes are flowing
        // before the cancel, so this is a running download and not a queued one.
        Host.await(() -> {
            Notification n = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        assertEquals(CacheItem.Status.DOWNLOADING, status(cache, stream));

        cache.cancelDownload(stream);
        Host.await(() -> status(cache, stream) == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getLocalPath(stream)).exists());
        // Cancelling clears both the partial file and the download notification.
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFile() {
        AudioCacheService cache = bind();
        cache.downloadSimple(EPISODE);
        Host.await(() -> status(cache, EPISODE) == CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getLocalPath(EPISODE));

        // Deleting here goes through the DELETE intent, not the API, which checks the intent path
        // too.
        start("DELETE", EPISODE);
        Host.await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        // Deleting also unpins the item.
        assertFalse(cache.getCacheItem(EPISODE).pinned);
    }

    @Test
    public void aRefusedDownloadLeavesNoFile() {
        AudioCacheService cache = bind();
        // Two refusals: a path the server does not have, and /7.html, an HTML page. Each has to
        // end in ERROR with no file left behind.
        for (String path : new String[] {"/missing.mp3", "/7.html"}) {
            String url = "http://localhost:" + Host.PORT + path;
            cache.downloadSimple(url);
            Host.await(() -> status(cache, url) == CacheItem.Status.ERROR);
            assertFalse(path, new File(cache.getLocalPath(url)).exists());
            // Pattern.quote is needed because the URL contains '.', ':' and '/', which would
            // otherwise be read as regex syntax.
            assertTrue(errors.toString(), errors.get(errors.size() - 1).matches(java.util.regex.Pattern.quote(url) + " .+"));
        }
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadFinishingAfterASwitchUpdatesTheIndexItBelongsTo() throws Exception {
        AudioCacheService cache = bind();
        cache.downloadSimple(EPISODE);
        // Switching to other.dat while the download runs: the result has to be written to INDEX,
        // the index it was started under.
        cache.selectFile("other.dat");
        Host.await(() -> broadcasts.contains("DOWNLOADED"));
        AudioCacheMap stored = new AudioCacheMap(null);
        // A fresh AudioCacheMap reads INDEX from disk, so the test checks the saved file, not the
        // service's memory.
        stored.readFrom(app.getFileStreamPath(INDEX));
        assertEquals(CacheItem.Status.DOWNLOADED, stored.getStatus(EPISODE));
        // The episode is not available in the newly selected other.dat map.
        assertFalse(cache.isAvailable(EPISODE));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The index cannot be written: the download still ends, unreported.
        cache.selectFile(INDEX);
        Host.runServices();
        cache.deleteEntry(EPISODE);
        Host.await(() -> broadcasts.contains("DELETED"));
        broadcasts.clear();
        cache.downloadSimple(EPISODE);
        cache.selectFile("other.dat");
        app.getFileStreamPath(INDEX).delete();
        // Replacing INDEX with a directory makes it impossible to write as a file, so saving the
        // finished download fails.
        assertTrue(app.getFileStreamPath(INDEX).mkdir());
        Host.await(() -> shadowOf(cache).isForegroundStopped());
        // The download still leaves the foreground, but without a DOWNLOADED broadcast.
        assertFalse(broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void indexFilesThatCannotBeReadOrWrittenAreReported() throws Exception {
        File index = app.getFileStreamPath(INDEX);
        // A one-byte file is not a readable index, so bind yields exactly one ERROR.
        Files.write(index.toPath(), new byte[] {1});
        AudioCacheService cache = bind();
        assertEquals(Arrays.asList("ERROR"), broadcasts);

        // With INDEX a directory, the first SAVE_CACHE fails; once the directory is deleted, the
        // second save succeeds, giving ERROR, ERROR, SAVED.
        assertTrue(index.delete() && index.mkdir());
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        app.startService(save);
        Host.runServices();
        assertTrue(index.delete());
        app.startService(save);
        Host.runServices();
        assertEquals(Arrays.asList("ERROR", "ERROR", "SAVED"), broadcasts);

        // A screen's old index is merged once and deleted; one missing is not asked for again,
        // one unreadable is kept.
        AudioCacheMap old = new AudioCacheMap(null);
        // A valid old index that pins EPISODE; "kept" is pinned in the current map beforehand, to
        // show that merging adds entries and does not replace the map.
        old.setPinned(EPISODE, true);
        old.writeTo(app.getFileStreamPath("Audio456265_cache.dat"));
        Files.write(app.getFileStreamPath("Audio456279_cache.dat").toPath(), new byte[] {1});
        cache.setPinned("kept", true);
        for (String name : new String[] {"Audio456265_cache.dat", "Audio456279_cache.dat", "Audio456298_cache.dat"}) {
            cache.preload(name);
        }
        Host.runServices();
        assertTrue(cache.getCacheItem(EPISODE).pinned && cache.getCacheItem("kept").pinned);
        // The merged old index is deleted; the unreadable Audio456279 file stays.
        assertFalse(app.getFileStreamPath("Audio456265_cache.dat").exists());
        assertTrue(app.getFileStreamPath("Audio456279_cache.dat").exists());
        android.content.SharedPreferences prefs = app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        // Only the absent Audio456298 index is flagged notfound, so it is not looked for again;
        // the unreadable one is not flagged.
        assertTrue(prefs.getBoolean("notfound_Audio456298_cache.dat", false));
        assertFalse(prefs.getBoolean("notfound_Audio456279_cache.dat", false));
    }
}
