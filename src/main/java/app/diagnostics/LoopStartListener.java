/*
 * Once the video is prepared, sets it to loop silently, starts playback in the activity's video
 * view and marks video as available.
 */
package app.diagnostics;

import android.media.MediaPlayer;

import info.syvolix.g2svision.DiagnosticActivity;

public final class LoopStartListener implements MediaPlayer.OnPreparedListener {
    public final DiagnosticActivity activity;
    public LoopStartListener(DiagnosticActivity activity) { this.activity = activity; }
    @Override public final void onPrepared(MediaPlayer player) {
        player.setLooping(true); player.setVolume(0f, 0f); activity.videoView.start(); activity.videoAvailable = true;
    }
}
