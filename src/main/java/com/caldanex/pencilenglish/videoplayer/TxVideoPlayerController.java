/*
 * Builds the overlay in code: a cover image, a title at the top, and a bottom bar with the play
 * button, a 0 to 100 seek bar, a time label and the full-screen button. Clicks and seeks go to the
 * attached NiceVideoPlayer, which calls back onPlayStateChanged and onFullScreenChanged to update
 * the labels. While playing, a runnable on the main looper refreshes the bar and the time once a
 * second. setNiceVideoPlayer must run before any click or seek, as the handlers use mPlayer
 * directly.
 */
package com.caldanex.pencilenglish.videoplayer;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Controls drawn over the player: cover, title, 播放/暂停, seek bar with times, 全屏/退出.
 */
public class TxVideoPlayerController extends FrameLayout implements View.OnClickListener {

    private NiceVideoPlayer mPlayer;
    private ImageView mCoverIv;
    private TextView mTitleTv;
    private TextView mStartTv;
    private TextView mTimeTv;
    private SeekBar mSeekBar;
    private TextView mFullScreenTv;
    /**
     * Length in ms from setLenght, shown as the total while the player is idle.
     */
    private long mLength;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            // Reposts itself each second; onPlayStateChanged removes it on every change, so it
            // keeps running only while the state is PLAYING.
            mHandler.postDelayed(this, 1000);
        }
    };

    public TxVideoPlayerController(Context context) {
        super(context);
        mCoverIv = new ImageView(context);
        mCoverIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mCoverIv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mTitleTv = addText(this, "", new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setBackgroundColor(0x88000000);
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        mStartTv = addText(bottom, "播放", null);
        mSeekBar = new SeekBar(context);
        mSeekBar.setMax(100);
        bottom.addView(mSeekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mTimeTv = addText(bottom, "", null);
        mFullScreenTv = addText(bottom, "全屏", null);
        mStartTv.setOnClickListener(this);
        mFullScreenTv.setOnClickListener(this);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is a percentage of the duration, and the long cast keeps the product
                // from overflowing int: 50 on a 3,600,000 ms video gives 1,800,000 ms. With
                // duration 0 this asks for 0, which seekTo ignores outside playing, paused or
                // completed.
                mPlayer.seekTo((int) ((long) mPlayer.getDuration() * seekBar.getProgress() / 100));
            }
        });
    }

    private TextView addText(ViewGroup parent, String text, ViewGroup.LayoutParams params) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        // 8 dp turned into pixels by density, with the fraction dropped by the cast.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        if (params == null) {
            // With no params the parent applies its default layout params.
            parent.addView(tv);
        } else {
            parent.addView(tv, params);
        }
        return tv;
    }

    void setNiceVideoPlayer(NiceVideoPlayer player) {
        mPlayer = player;
    }

    public void setTitle(String title) {
        mTitleTv.setText(title);
    }

    // Length in ms, shown as the total time until the video itself reports one.
    public void setLenght(long length) {
        mLength = length;
        updateTime(0, length);
    }

    public ImageView imageView() {
        return mCoverIv;
    }

    @Override
    public void onClick(View v) {
        if (v == mStartTv) {
            switch (mPlayer.getState()) {
                case NiceVideoPlayer.STATE_PLAYING:
                    mPlayer.pause();
                    break;
                case NiceVideoPlayer.STATE_PAUSED:
                case NiceVideoPlayer.STATE_COMPLETED:
                    mPlayer.restart();
                    break;
                // Idle, preparing and error fall here; start does nothing while a player exists
                // that has not failed.
                default:
                    mPlayer.start();
                    break;
            }
        } else if (v == mFullScreenTv) {
            if (mPlayer.isFullScreen()) {
                mPlayer.exitFullScreen();
            } else {
                mPlayer.enterFullScreen();
            }
        }
    }

    void onPlayStateChanged(int state) {
        // Removed first so a state change never leaves two posted copies of the runnable.
        mHandler.removeCallbacks(mProgressRunnable);
        mStartTv.setText(state == NiceVideoPlayer.STATE_PLAYING ? "暂停" : "播放");
        if (state == NiceVideoPlayer.STATE_PLAYING) {
            mCoverIv.setVisibility(View.GONE);
            mHandler.post(mProgressRunnable);
        } else if (state == NiceVideoPlayer.STATE_IDLE) {
            // On idle, as after release, the cover returns and the time shows 00:00 over the
            // length from setLenght.
            mCoverIv.setVisibility(View.VISIBLE);
            mSeekBar.setProgress(0);
            updateTime(0, mLength);
        }
    }

    void onFullScreenChanged(boolean fullScreen) {
        mFullScreenTv.setText(fullScreen ? "退出" : "全屏");
    }

    private void updateProgress() {
        long duration = mPlayer.getDuration();
        long position = mPlayer.getCurrentPosition();
        // Percentage in long arithmetic: 90,000 ms of 360,000 ms gives 25; an unknown duration of
        // 0 gives 0 instead of dividing by zero.
        mSeekBar.setProgress(duration > 0 ? (int) (position * 100 / duration) : 0);
        updateTime(position, duration);
    }

    private void updateTime(long position, long duration) {
        long p = position / 1000;
        long d = duration / 1000;
        // Minutes do not wrap into hours: 3,725,000 ms shows as 62:05.
        mTimeTv.setText(String.format(Locale.CHINA, "%02d:%02d/%02d:%02d", p / 60, p % 60, d / 60, d % 60));
    }
}
