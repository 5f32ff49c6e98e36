package com.telsaria.dovadobvsvdsdvhsd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/** Writes the map that AudioCacheService published under FILENAME to that file in the app's
 * files and answers SAVED, CANCELLED (no such map) or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());

        String filename = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            result = "CANCELLED";
        }
        else {
            try {
                map.writeTo(getFileStreamPath(filename));
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent i = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
