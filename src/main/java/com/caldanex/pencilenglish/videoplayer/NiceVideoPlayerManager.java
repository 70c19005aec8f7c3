package com.caldanex.pencilenglish.videoplayer;

/**
 * Keeps the one player that is playing, so a screen can release it or leave its full screen.
 */
public class NiceVideoPlayerManager {

    private static NiceVideoPlayerManager mInstance;
    private NiceVideoPlayer mPlayer;

    public static synchronized NiceVideoPlayerManager instance() {
        if (mInstance == null) {
            mInstance = new NiceVideoPlayerManager();
        }
        return mInstance;
    }

    void setCurrentNiceVideoPlayer(NiceVideoPlayer player) {
        if (mPlayer != null && mPlayer != player) {
            mPlayer.release();
        }
        mPlayer = player;
    }

    public void releaseNiceVideoPlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    // True when the back press only left full screen.
    public boolean onBackPressd() {
        return mPlayer != null && mPlayer.isFullScreen() && mPlayer.exitFullScreen();
    }
}
