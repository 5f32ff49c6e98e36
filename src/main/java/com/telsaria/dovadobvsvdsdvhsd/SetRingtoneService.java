package com.telsaria.dovadobvsvdsdvhsd;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: the track is copied into the
 * public folder for that kind of sound and registered with the media store. Answers with the local
 * broadcast RINGTONE_SET, or ERROR when the track could not be copied or registered.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.ERROR";
        try {
            InputStream in;
            String cached = AudioCacheService.getCachedFile(item.uri);
            if (item.isAsset()) {
                in = getAssets().open(folder + "/" + item.uri);
            } else if (cached != null) {
                in = new FileInputStream(cached);
            } else {
                in = new URL(item.uri).openStream();
            }
            try {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToMediaStore(in, item, type));
                action = "com.telsaria.dovadobvsvdsdvhsd.SetRingtoneService.RINGTONE_SET";
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Reported by the ERROR broadcast.
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Registers the track with the media store as that kind of sound, in the public Ringtones,
     * Notifications or Alarms folder under its file name, and writes it there. From Android 10 the
     * media store places the file; before, it is named by its path.
     */
    private Uri copyToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            file = new File(dir, name);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        }
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IOException("Cannot register " + name);
        }
        OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
        return uri;
    }
}
