/*
 * Hosts the trailer: a muted, looping MediaPlayer plays the raw trailer resource into an optional
 * TextureView, with a TrailerView overlay on top and the whole frame clipped to an outline.
 * surface is handed to the player in startPlayback, so it should be set before that call.
 * videoWidth and videoHeight must be nonzero before updateTransform does anything. startPlayback
 * always releases any earlier player first, so at most one player is held at a time.
 */
package app;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.solsarex.port.LauncherActivity;
import com.solsarex.storm4.R;

public final class TrailerPlayerView extends FrameLayout {
    public void setListener(BaseListener listener) {
    }
    public final int rawResId = R.raw.trailer;
    public final TextureView textureView;
    public MediaPlayer player;
    public Surface surface;
    public boolean paused = true;
    public int videoWidth;
    public int videoHeight;
    public final float density;

    public TrailerPlayerView(LauncherActivity activity, boolean useTextureView) {
        super(activity);
        this.density = activity.getResources().getDisplayMetrics().density;
        // Without a TextureView only the overlay is added, and updateTransform returns at once.
        this.textureView = useTextureView ? new TextureView(activity) : null;
        if (textureView != null) {
            textureView.setOpaque(false);
            addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Added after the TextureView, so it draws above the video.
        addView(new TrailerView(this, activity), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOutlineProvider(new OutlineProvider(this));
        // Clipping follows the shape from OutlineProvider and trims both children.
        setClipToOutline(true);
        if (textureView != null) {
            textureView.setSurfaceTextureListener(new TrailerSurfaceListener(this));
        }
    }

    public void updateTransform() {
        TextureView view = textureView;
        if (view == null) {
            return;
        }
        int viewWidth = view.getWidth(), viewHeight = view.getHeight();
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) {
            return;
        }
        // This is a center-crop: the larger ratio makes the video cover the view on both axes, and
        // the matrix rescales each axis relative to the TextureView's default stretch. Example: a
        // 1000x500 view with 1920x1080 video gives scale = max(0.521, 0.463) = 0.521, scaleX = 1
        // and scaleY ≈ 1.125, so the extra height is cropped evenly above and below the center.
        float scale = Math.max(viewWidth / (float) videoWidth, viewHeight / (float) videoHeight);
        float scaleX = videoWidth * scale / viewWidth, scaleY = videoHeight * scale / viewHeight;
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f);
        view.setTransform(matrix);
    }

    public void startPlayback() {
        releasePlayer();
        try {
            MediaPlayer currentPlayer = new MediaPlayer();
            // Stored at once, so if any call below throws, the catch releases this player.
            this.player = currentPlayer;
            // The start offset and length pick out the trailer's bytes within the packaged file,
            // and the descriptor is closed once setDataSource returns.
            try (AssetFileDescriptor afd = getResources().openRawResourceFd(rawResId)) {
                currentPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            currentPlayer.setSurface(surface);
            // Plays in a loop with zero volume on both channels.
            currentPlayer.setLooping(true);
            currentPlayer.setVolume(0f, 0f);
            currentPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this));
            currentPlayer.setOnPreparedListener(new TrailerPreparedListener(this));
            currentPlayer.setOnErrorListener(new TrailerErrorListener(this));
            // Preparation finishes in the background, and TrailerPreparedListener is called when
            // the player is ready.
            currentPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w("naruto", "trailer: " + e.getMessage());
            releasePlayer();
        }
    }

    public void releasePlayer() {
        if (player == null) {
            return;
        }
        try {
            // stop throws IllegalStateException in some player states, such as while still
            // preparing; that is ignored so that release always runs.
            player.stop();
        } catch (IllegalStateException e) {
        }
        player.release();
        player = null;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the crop whenever the frame changes size.
        updateTransform();
    }
}
