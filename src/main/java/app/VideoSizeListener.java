package app;

import android.media.MediaPlayer;

/** Guarda o tamanho do vídeo no player e refaz a transformação. */
public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final TrailerPlayerView view;

    public VideoSizeListener(TrailerPlayerView view) {
        this.view = view;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Both sizes are stored before updateTransform, so it sees the new pair together.
        view.videoWidth = width;
        view.videoHeight = height;
        view.updateTransform();
    }
}
