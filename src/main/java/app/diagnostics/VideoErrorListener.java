/*
 * Handles a media playback error on the diagnostic activity by marking the video unavailable and
 * telling the user that only control checks will run.
 */
package app.diagnostics;

import android.media.MediaPlayer;

import info.syvolix.g2svision.DiagnosticActivity;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final DiagnosticActivity activity;

    public VideoErrorListener(DiagnosticActivity activity) {this.activity = activity;}

    @Override public boolean onError(MediaPlayer player, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call its completion
        // listener afterwards.
        activity.videoAvailable = false; activity.statusView.setText(DiagnosticsHelper.pickLocalized(activity, "Видео недоступно: проверяется только управление.", "Відео недоступне: перевіряється лише керування.", "Video unavailable: control checks only.")); return true;
    }
}
