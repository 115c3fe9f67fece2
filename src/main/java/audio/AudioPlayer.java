/*
 * Wraps one MediaPlayer at a time. play stops and releases any current player, then creates,
 * prepares and starts a new one for the stored path. On completion the player is released before
 * the caller's listener runs.
 */
package audio;

import android.media.MediaPlayer;

import java.io.IOException;

/** Plays one audio file at a time. */
public class AudioPlayer {
    private MediaPlayer player;
    private MediaPlayer.OnCompletionListener completionListener;
    private String path;

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setDataSource(String path) {
        this.path = path;
    }

    public void play() {
        stop();
        player = new MediaPlayer();
        player.setOnCompletionListener(mp -> {
            stop();
            if (completionListener != null) {
                completionListener.onCompletion(mp);
            }
        });
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            // If the path cannot be opened, the player is released and nothing plays; the error is
            // not passed on.
            stop();
        }
    }

    public void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
