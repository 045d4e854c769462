package app;

import android.media.MediaPlayer;
import android.util.Log;

// TrailerPlayerView: tratamento de erro — loga e libera o player; retornar true marca o erro como tratado.
public final class TrailerErrorListener implements MediaPlayer.OnErrorListener {
    public final TrailerPlayerView trailer;

    public TrailerErrorListener(TrailerPlayerView trailer) {
        this.trailer = trailer;
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w("naruto", "trailer: erro " + what + "/" + extra);
        // The player is released here, and returning true stops MediaPlayer from also calling the
        // completion listener.
        trailer.releasePlayer();
        return true;
    }
}
