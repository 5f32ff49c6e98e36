package com.telsaria.dovadobvsvdsdvhsd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/** Reads a cache index file from the app's files into a new map, publishes it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR; every reply carries
 * the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheMap map = new AudioCacheMap(null);
                map.readFrom(file);
                AudioCacheService.putCacheMap(filename, map);
            }
            catch (IOException e) {
                result = "ERROR";
            }
        }

        Intent i = new Intent("com.telsaria.dovadobvsvdsdvhsd.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
