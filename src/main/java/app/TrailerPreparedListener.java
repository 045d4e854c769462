package app;

import android.media.MediaPlayer;

// TrailerPlayerView: inicia o player assim que ele fica preparado.
public final class TrailerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final TrailerPlayerView trailer;

    public TrailerPreparedListener(TrailerPlayerView trailer) {
        this.trailer = trailer;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // It starts only while paused is false. Otherwise the prepared player is left unstarted.
        if (!trailer.paused) mp.start();
    }
}
