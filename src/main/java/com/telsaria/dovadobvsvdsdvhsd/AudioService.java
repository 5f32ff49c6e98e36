package com.telsaria.dovadobvsvdsdvhsd;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO(playback): skeleton only; the playback helper writes the service.
public class AudioService extends Service {

    public enum State { Preparing, Stopped, Playing, Paused }

    public static void onPlaylistLoaded(Playlist playlist) {
    }

    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
