/*
 * Plays one video URL inside a view and reports each state change (idle, preparing, playing,
 * paused, completed, error) to its controller. start builds a MediaPlayer and prepares it
 * asynchronously, onPrepared starts playback, and the controller's buttons call pause, restart,
 * seekTo and the full-screen methods. The picture goes to a Surface made from the TextureView's
 * texture, which is kept while the view is moved for full screen. Starting registers with
 * NiceVideoPlayerManager, which releases any other current player. setController must come before
 * start or release, since setState calls the controller directly.
 */
package com.caldanex.pencilenglish.videoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.Map;

/**
 * Video player view: a MediaPlayer drawing into a TextureView, with a controller on top. The url
 * given to setUp is kept, so after release() start() plays it again from the beginning.
 */
public class NiceVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = "NiceVideoPlayer";

    /**
     * The order counts: getDuration and getCurrentPosition treat every state from PLAYING upward
     * as having a prepared player.
     */
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_COMPLETED = 4;

    private FrameLayout mContainer;
    private TextureView mTextureView;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private MediaPlayer mMediaPlayer;
    private TxVideoPlayerController mController;
    private String mUrl;
    private Map<String, String> mHeaders;
    private int mState = STATE_IDLE;
    private boolean mFullScreen;

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContainer = new FrameLayout(context);
        mContainer.setBackgroundColor(Color.BLACK);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        mContainer.addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // Only the plain MediaPlayer is built in, whatever the type.
    public void setPlayerType(int playerType) {
    }

    public void setController(TxVideoPlayerController controller) {
        // A previous controller is removed so only one overlay sits on the picture.
        if (mController != null) {
            mContainer.removeView(mController);
        }
        mController = controller;
        mController.setNiceVideoPlayer(this);
        // Added after the TextureView in the same container, so it draws on top and moves with the
        // picture into full screen.
        mContainer.addView(mController, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUp(String url, Map<String, String> headers) {
        mUrl = url;
        mHeaders = headers;
    }

    public void start() {
        // An existing player that has not failed is left alone, so a second start while preparing
        // or playing does nothing; after release the player is null and start builds a new one.
        if (mMediaPlayer != null && mState != STATE_ERROR) {
            return;
        }
        // Done before the new player is built, so another current player is released first.
        NiceVideoPlayerManager.instance().setCurrentNiceVideoPlayer(this);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        // If the texture is not ready yet, onSurfaceTextureAvailable attaches the surface later.
        if (mSurface != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        try {
            mMediaPlayer.setDataSource(getContext(), Uri.parse(mUrl), mHeaders);
            // prepareAsync returns at once; playback begins in onPrepared, and preparation errors
            // arrive through onError.
            mMediaPlayer.prepareAsync();
            setState(STATE_PREPARING);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "setDataSource " + mUrl, e);
            setState(STATE_ERROR);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(STATE_PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(STATE_COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "onError " + what + " " + extra);
        setState(STATE_ERROR);
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    public void pause() {
        // Calls in any other state are ignored, so MediaPlayer is not asked to pause when it has
        // nothing playing.
        if (mState == STATE_PLAYING) {
            mMediaPlayer.pause();
            setState(STATE_PAUSED);
        }
    }

    public void restart() {
        if (mState == STATE_PAUSED || mState == STATE_COMPLETED) {
            // From COMPLETED, MediaPlayer.start plays again from the beginning.
            mMediaPlayer.start();
            setState(STATE_PLAYING);
        }
    }

    public void seekTo(int position) {
        // Preparing, idle and error are skipped, when MediaPlayer cannot seek.
        if (mState == STATE_PLAYING || mState == STATE_PAUSED || mState == STATE_COMPLETED) {
            mMediaPlayer.seekTo(position);
        }
    }

    public int getState() {
        return mState;
    }

    public int getDuration() {
        // ERROR (-1), IDLE and PREPARING are below PLAYING, so those states return 0 here and
        // below.
        return mMediaPlayer != null && mState >= STATE_PLAYING ? mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mMediaPlayer != null && mState >= STATE_PLAYING ? mMediaPlayer.getCurrentPosition() : 0;
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    // Moves the picture into the Activity's content view, landscape and without the status bar.
    public void enterFullScreen() {
        if (mFullScreen) {
            return;
        }
        Activity activity = (Activity) getContext();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The container is moved, not this view, so this view keeps its place in its layout for
        // the way back; the re-attached TextureView then reports a texture again, handled in
        // onSurfaceTextureAvailable.
        removeView(mContainer);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mFullScreen = true;
        mController.onFullScreenChanged(true);
    }

    public boolean exitFullScreen() {
        if (!mFullScreen) {
            return false;
        }
        Activity activity = (Activity) getContext();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((ViewGroup) activity.findViewById(android.R.id.content)).removeView(mContainer);
        addView(mContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mFullScreen = false;
        mController.onFullScreenChanged(false);
        return true;
    }

    public void release() {
        // Leaves full screen first so the container is back in this view before the player goes;
        // mUrl and mHeaders stay set for a later start.
        exitFullScreen();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        mState = state;
        mController.onPlayStateChanged(state);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Moving the picture for full screen re-attaches the view: give it back the kept texture.
        if (mSurfaceTexture == null) {
            mSurfaceTexture = surfaceTexture;
            mSurface = new Surface(surfaceTexture);
            if (mMediaPlayer != null) {
                mMediaPlayer.setSurface(mSurface);
            }
        } else {
            mTextureView.setSurfaceTexture(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // While a texture is kept, false tells the TextureView not to release it, so it can be
        // handed back after re-attachment.
        return mSurfaceTexture == null;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
