/*
 * Ties the trailer view's player to its TextureView surface. A Surface is made when the texture
 * becomes available, the transform is updated on resize, and on destroy the player and the Surface
 * are released.
 */
package app;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

// TrailerPlayerView: liga a superfície do TextureView ao player.
public final class TrailerSurfaceListener implements TextureView.SurfaceTextureListener {
    public final TrailerPlayerView trailer;

    public TrailerSurfaceListener(TrailerPlayerView trailer) {
        this.trailer = trailer;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The Surface wraps the new texture and is kept on the view until
        // onSurfaceTextureDestroyed releases it.
        trailer.surface = new Surface(surface);
        // Playback starts only while paused is false.
        if (!trailer.paused) trailer.startPlayback();
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        trailer.updateTransform();
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The player is released before the Surface it draws into. Returning true tells
        // TextureView that no more rendering will go to this SurfaceTexture, so the view releases
        // it.
        trailer.releasePlayer();
        if (trailer.surface != null) {
            trailer.surface.release();
            trailer.surface = null;
        }
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) { }
}
