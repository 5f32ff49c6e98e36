package com.telsaria.dovadobvsvdsdvhsd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/** SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache index file AUDIO_CACHE_FILENAME
 * (the map AudioCacheService keeps for it, else the file's own entries) and writes the file back;
 * answers SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());

        String filename = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.KEY");
        File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            map.setPath(key, intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
        }
        catch (IOException e) {
            result = "ERROR";
        }

        Intent i = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
