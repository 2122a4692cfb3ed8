package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the debug sounds the library names, when the host app ships a raw resource of that name.
 */
public final class TSMediaPlayer {
    public static volatile TSMediaPlayer instance;

    public static TSMediaPlayer getInstance() {
        TSMediaPlayer result = instance;
        if (result == null) {
            synchronized (TSMediaPlayer.class) {
                if (instance == null) instance = new TSMediaPlayer();
                result = instance;
            }
        }
        return result;
    }

    /** Plays res/raw/{name} of the app; silent when the app has no such resource. */
    public void debug(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0) return;
        MediaPlayer player = MediaPlayer.create(context, id);
        if (player == null) return;
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
    }
}
