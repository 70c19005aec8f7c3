/*
 * Owns one MediaPlayer that bound clients drive through PlayBinder: initPlayer first, then a
 * listener and a data source, with prepared, resume and completion events sent to that single
 * listener. Showing the floating view also starts the service, so audio continues after clients
 * unbind. Playback ends in finishPlay, reached by tapping the view or by completion while unbound
 * with no new source loaded; it removes the view, releases the player, marks the stored PlayBean
 * finished and stops the service when nothing is bound.
 */
package com.caldanex.pencilenglish.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.caldanex.pencilenglish.db.bean.PlayBean;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;

import java.io.IOException;

/**
 * 音频播放服务，离开播放页面后以悬浮窗继续播放
 */
public class PlayService extends Service {
    private static final String TAG = "PlayService";

    private final PlayBinder mBinder = new PlayBinder(this);
    private MediaPlayer mPlayer;
    /**
     * A single slot: setPlayListener replaces it, and player events are dropped while it is null.
     */
    private PlayBinder.PlayListener mListener;
    private boolean isLoop;
    /**
     * True from onBind or onRebind until onUnbind; finishPlay and the completion handler stop the
     * service only when it is false.
     */
    private boolean isBound;
    /**
     * Bumped on each load so the completion handler can tell whether its listener started another
     * item.
     */
    private int mSourceCount;
    private TextView mFloatView;

    @Override
    public IBinder onBind(Intent intent) {
        isBound = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        isBound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        if (mPlayer == null) {
            // No player means nothing to keep playing, so the started service ends here.
            stopSelf();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        hideFloatView();
        destoryMedia();
    }

    private void initPlayer() {
        if (mPlayer != null) {
            return;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onPrepared(mp);
                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Snapshot before the listener runs: with the count at 3, a listener that loads
                // the next item raises it to 4, the check below fails and playback continues.
                int count = mSourceCount;
                if (mListener != null) {
                    mListener.onCompleted();
                }
                // Unless the listener loaded another item, background playback is over.
                if (!isBound && count == mSourceCount) {
                    finishPlay();
                }
            }
        });
    }

    /**
     * Needs initPlayer first, as mPlayer is used directly. The load is counted before the try, so
     * a failed load still counts as a new item; reset returns the player to idle so a new source
     * can be set, and onPrepared fires later through prepareAsync. Only IOException is caught: it
     * is logged and no prepared event follows.
     */
    private void setDataSource(String url) {
        mSourceCount++;
        try {
            mPlayer.reset();
            mPlayer.setDataSource(url);
            mPlayer.setLooping(isLoop);
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e(TAG, "setDataSource: " + e.getMessage());
        }
    }

    private void destoryMedia() {
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            // Cleared so initPlayer builds a fresh player and onUnbind sees that nothing is
            // playing.
            mPlayer = null;
        }
    }

    private void showFloatView(Activity activity, int aid, String title) {
        // Started before the permission check, so the service outlives its clients even when no
        // overlay can be shown and audio keeps playing without it.
        startService(new Intent(this, PlayService.class));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            return;
        }
        hideFloatView();
        mFloatView = new TextView(this);
        mFloatView.setText(title);
        mFloatView.setTextColor(Color.WHITE);
        // ARGB value: alpha 0x99, that is 153 of 255 or about 60 percent, over black.
        mFloatView.setBackgroundColor(0x99000000);
        int padding = Util.convertDpToPixel(8);
        mFloatView.setPadding(padding, padding, padding, padding);
        mFloatView.setSingleLine(true);
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishPlay();
            }
        });
        // TYPE_APPLICATION_OVERLAY is required from API 26, older releases use TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input to the windows underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.y = Util.convertDpToPixel(64);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(mFloatView, params);
    }

    private void hideFloatView() {
        if (mFloatView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(mFloatView);
            mFloatView = null;
        }
    }

    /**
     * Ends background playback; the record is marked finished so reopening the lesson loads it again.
     */
    private void finishPlay() {
        hideFloatView();
        destoryMedia();
        PlayBean playBean = SharePreferenceUtil.getPlayBean();
        playBean.setFinished(true);
        SharePreferenceUtil.setPlayBean(playBean);
        // A bound client keeps the service alive; it can load another item after calling
        // initPlayer again.
        if (!isBound) {
            stopSelf();
        }
    }

    public static class PlayBinder extends Binder {
        private final PlayService mService;

        PlayBinder(PlayService service) {
            mService = service;
        }

        public void initPlayer() {
            mService.initPlayer();
        }

        public void setPlayListener(PlayListener listener) {
            mService.mListener = listener;
        }

        public void setDataSource(String url) {
            mService.setDataSource(url);
        }

        /**
         * Sets nothing despite its name: it replays onResume with the live player, so a client
         * binding again can pick up playback in progress; nothing happens if the player or
         * listener is null.
         */
        public void setResumeListener() {
            if (mService.mPlayer != null && mService.mListener != null) {
                mService.mListener.onResume(mService.mPlayer);
            }
        }

        /**
         * Saved for later sources and applied at once to a player that already exists.
         */
        public void setIsLoop(boolean isLoop) {
            mService.isLoop = isLoop;
            if (mService.mPlayer != null) {
                mService.mPlayer.setLooping(isLoop);
            }
        }

        public void destoryMedia() {
            mService.destoryMedia();
        }

        public void showFloatView(Activity activity, int aid, String title) {
            mService.showFloatView(activity, aid, title);
        }

        public void hideFloatView() {
            mService.hideFloatView();
        }

        public interface PlayListener {
            void onPrepared(MediaPlayer mediaPlayer);

            void onResume(MediaPlayer mediaPlayer);

            void onCompleted();
        }
    }
}
