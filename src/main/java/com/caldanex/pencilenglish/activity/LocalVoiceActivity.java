/*
 * Plays a locally stored course audio file while a WebView shows the course page for the same
 * item, with play/pause, a loop mode, a seek bar and a button that hides the controls. onCreate
 * builds the views, the player and the page, and reads the MediaEntity from the intent. onResume
 * shows a loading animation and, on a worker thread, calls Util.encrypt on the stored file before
 * giving the player its source; onPrepared then starts playback. A tick thread counts seconds and
 * posts them to mHandler, which moves the seek bar on the main thread. mCurrentState is read and
 * written by the click handler, the player callbacks and the worker threads, and onPause calls
 * Util.encrypt on the file again.
 */
package com.caldanex.pencilenglish.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.bean.SettingBean;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;
import com.caldanex.pencilenglish.view.ui.TitleLayout;

import java.io.IOException;

public class LocalVoiceActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Player states kept in mCurrentState; 0 means no player source has been prepared yet.
     */
    private static final int STATE_PAUSE = 1;//暂停

    private static final int STATE_PLAY = 2;//开始

    private WebView mCourseWv;

    private MediaPlayer mMediaPlayer;

    /**
     * Stays 0 until onPrepared sets STATE_NORMAL, which is how onResume knows whether to set up
     * the source.
     */
    private int mCurrentState;
    /**
     * Elapsed playback in whole seconds, counted by the tick thread rather than read from the
     * player.
     */
    private int mCurrentCourseDuration = 0;
    /**
     * Track length in milliseconds, from getDuration in onPrepared.
     */
    private int mTotalDuration;
    private int mAid;

    /**
     * Message codes for mHandler, separate from the state values even where the numbers match.
     */
    private static final int CURRENT_DURATION = 1;

    private static final int ENCRYPT_COMPLETED = 3;

    private RadioButton mHiddenRb, mModeRb, mPlayOrPauseRb;

    private TextView mTotalTv, mCurrentTv;

    private SeekBar mSeekBar;

    /**
     * Only its parity is used: an even count hides the control bar, an odd one shows it.
     */
    private int mShowClickCount;

    private LinearLayout mVoiceLL;
    private LinearLayout mLoadingLL;
    private ImageView mLoadingIv;
    private TextView mLoadingTv;

    private TitleLayout mTitleLayout;

    /**
     * Parity decides the mode: an even count turns looping on, an odd one turns it off.
     */
    private int mModeClickCount;

    private boolean isLoop;

    public static final String MEDIA = "media";

    private MediaEntity mediaEntity;
    /**
     * Held only while the activity is resumed, and only if the saved settings ask to keep the
     * screen awake.
     */
    private PowerManager.WakeLock mWake;
    private SettingBean mSettings;
    private static final int STATE_NORMAL = 3;

    private AnimationDrawable mDrawable;
    /** The one tick thread that may run; an older one ends when it next wakes. */
    private volatile Thread mTickThread;

    /**
     * Created with the activity on the main thread, so background threads post here to touch
     * views.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CURRENT_DURATION:
                    // The seek bar's max is the track length in seconds, so the tick count maps
                    // straight onto it.
                    int current = (int) msg.obj;
                    //更新滑块的位置
                    mSeekBar.setProgress(current);
                    //更新当前播放的时间
                    mCurrentTv.setText(Util.formatTimeSeconds(current));
                    break;
                // Sent once the worker thread in onResume has called Util.encrypt and handed the
                // player its source.
                case ENCRYPT_COMPLETED:
                    mDrawable.stop();
                    mLoadingLL.setVisibility(View.GONE);
                    break;

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_voice_loacl_layout);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A screen-dim wake lock keeps the screen on but dimmed during playback.
        mWake = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cn");

        mSettings = SharePreferenceUtil.getSettings();

        // Views must be bound first because initData sets click listeners on them.
        initView();

        initPlayer();

        // initData must run before initWebView, which uses mContext and the id from the media
        // entity.
        initData();

        initWebView();
    }


    private void initPlayer() {

        if (mMediaPlayer == null)
            mMediaPlayer = new MediaPlayer();
    }

    private void setDataSource(String url) {
        // reset returns the player to idle, so setDataSource is legal even if it already had a
        // source.
        mMediaPlayer.reset();
        try {
            mMediaPlayer.setDataSource(url);
            // prepareAsync returns at once; playback starts later from onPrepared.
            mMediaPlayer.prepareAsync();

            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnErrorListener(this);
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable file is handled as a player error, on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0);
                }
            });
        }
    }


    /**
     * The launching intent must carry a MediaEntity under MEDIA; without one, getSerializable or
     * getId throws.
     */
    private void initData() {

        mContext = this;
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        mediaEntity = (MediaEntity) extras.getSerializable(MEDIA);
        mAid = mediaEntity.getId().intValue();

        mHiddenRb.setOnClickListener(this);
        mModeRb.setOnClickListener(this);
        mPlayOrPauseRb.setOnClickListener(this);
        mModeRb.setOnClickListener(this);
    }

    private void initView() {
        mCourseWv = findViewById(R.id.course_wv);
        mHiddenRb = findViewById(R.id.hidden_rb);
        mVoiceLL = findViewById(R.id.voice_ll);
        mTitleLayout = findViewById(R.id.title_layout);

        mModeRb = findViewById(R.id.mode_rb);
        mPlayOrPauseRb = findViewById(R.id.play_or_pause_rb);

        mTotalTv = findViewById(R.id.total_tv);
        mCurrentTv = findViewById(R.id.current_tv);
        mSeekBar = findViewById(R.id.seek_bar);

        mLoadingLL = findViewById(R.id.loading_ll);

        mLoadingIv = findViewById(R.id.loading_iv);
        mLoadingTv = findViewById(R.id.loading_tv);

    }

    private void playOrPause() {
        // A freshly prepared track (STATE_NORMAL) starts the same way as a paused one.
        if (mCurrentState == STATE_PAUSE || mCurrentState == STATE_NORMAL) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAY;

            mPlayOrPauseRb.setChecked(true);
            changeCurrentDuration();

        } else if (mCurrentState == STATE_PLAY) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSE;
            mPlayOrPauseRb.setChecked(false);

            // The new tick thread takes over from the old one and, with the state now STATE_PAUSE,
            // ends without ticking.
            changeCurrentDuration();
        }
    }

    /**
     * Each call starts a new thread that ticks once a second. It stops when a later call has
     * started another, the player is null, the state leaves STATE_PLAY, or the counter passes the
     * total seconds. On a pause the loop exits at once.
     */
    private void changeCurrentDuration() {
        mTickThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The bound is the length in whole seconds: a track of 125000 ms stops ticking
                // once the counter passes 125.
                while (Thread.currentThread() == mTickThread && mMediaPlayer != null && mCurrentState == STATE_PLAY && mCurrentCourseDuration <= mTotalDuration / 1000) {
                    try {
                        // The count rises before the sleep, so the first tick shows 1 as soon as
                        // playback starts.
                        mCurrentCourseDuration++;
                        Message msg = mHandler.obtainMessage();
                        msg.what = CURRENT_DURATION;
                        msg.obj = mCurrentCourseDuration;
                        mHandler.sendMessage(msg);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }
        });
        mTickThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the player also stops the tick loop and stops the onResume worker from setting
        // up a source.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Drops tick and loading messages still queued, so they cannot update views after destroy.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void initCoursePlay() {
        String url = Util.getStorageFile(mediaEntity.getUrl());

        setDataSource(url);
    }


    private void initWebView() {
        UserInfoModule.DataBean info = SharePreferenceUtil.getUserInfo(mContext);
        WebSettings settings = mCourseWv.getSettings();
        mCourseWv.setWebViewClient(new WebViewClient());
        settings.setUseWideViewPort(true);
        //自适应屏幕
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        // Network images stay blocked until the page reports 100 percent, then the progress
        // callback lets them load.
        settings.setBlockNetworkImage(true);
        settings.setBuiltInZoomControls(true);

        mCourseWv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    mCourseWv.getSettings().setBlockNetworkImage(false);
                }
            }
        });
        //4.4以上图片才显示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mCourseWv.getSettings().setLoadsImagesAutomatically(true);
        } else {
            mCourseWv.getSettings().setLoadsImagesAutomatically(false);
        }

        ConnectivityManager connMgr = (ConnectivityManager) IApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // With no active network, the page is served from cache when possible instead of failing.
        if (networkInfo != null) {
            //winifi or gpnet
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            //disconn
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        settings.setDomStorageEnabled(true);
        mCourseWv.canGoBack();
        // The page address is built from the media id and the saved user token.
        mCourseWv.loadUrl("https://aos.learning-app.example/aos/man/ale/v/" + mAid + "?token=" + info.getToken());

    }


    /**
     * 音频准备好了
     *
     * @param mp
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // A new source always starts counting from zero, with the state left ready for playOrPause
        // to start it.
        mCurrentCourseDuration = 0;
        mCurrentState = STATE_NORMAL;
        mTotalDuration = mMediaPlayer.getDuration();
        mTotalTv.setText(Util.formatTimeMilliSeconds(mTotalDuration));

        // Seek bar units are whole seconds, e.g. 200000 ms gives a max of 200.
        mSeekBar.setMax(mTotalDuration / 1000);
        mSeekBar.setOnSeekBarChangeListener(this);

        // Playback starts on its own once preparation finishes.
        playOrPause();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mSeekBar.setProgress(0);
        mCurrentCourseDuration = 0;
        mCurrentTv.setText(Util.formatTimeSeconds(0));
        mPlayOrPauseRb.setChecked(false);
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(0);
            // In loop mode the track restarts from 0 as STATE_PLAY; otherwise it rests paused at
            // the start.
            if (isLoop) {
                mPlayOrPauseRb.setChecked(true);
                mCurrentState = STATE_PLAY;
                mMediaPlayer.start();
            } else {
                mCurrentState = STATE_PAUSE;
                mMediaPlayer.pause();
                mPlayOrPauseRb.setChecked(false);
            }
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        Util.showShortToast(IApplication.getInstance(), "文件已损坏，请长按删除并重新下载");
        // The activity closes, which releases the player in onDestroy.
        finish();
        // Handled: the player does not go on to onCompletion.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hidden_rb:
                //显示或隐藏播放控制栏
                if (mShowClickCount % 2 == 0) {
                    mHiddenRb.setText("显示");
                    mVoiceLL.setVisibility(View.GONE);
                } else {
                    mHiddenRb.setText("隐藏");
                    mVoiceLL.setVisibility(View.VISIBLE);
                }
                mShowClickCount++;
                break;

            case R.id.play_or_pause_rb:
                //播放或暂停
                playOrPause();

                break;
            case R.id.mode_rb:
                //播放模式
                if (mModeClickCount % 2 == 0) {

                    mModeRb.setChecked(true);
                    isLoop = true;
                } else {
                    mModeRb.setChecked(false);
                    isLoop = false;
                }
                mModeClickCount++;
                break;

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mMediaPlayer != null) {
            // Maps seek bar seconds back to milliseconds by ratio: 200000 ms at 50 of 200 gives
            // 50000.
            int currentPositon = (int) ((float) mMediaPlayer.getDuration() * seekBar.getProgress() / seekBar.getMax());
            mMediaPlayer.seekTo(currentPositon);
            // The tick counter jumps to the new position so later ticks keep counting from there.
            mCurrentCourseDuration = seekBar.getProgress();
            mCurrentTv.setText(Util.formatTimeSeconds(mCurrentCourseDuration));

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("encrypt", mediaEntity.getEncrypt() + "");
        mLoadingLL.setVisibility(View.VISIBLE);
        mDrawable = (AnimationDrawable) mLoadingIv.getDrawable();
        mDrawable.start();

        // Settings are read once in onCreate, so onPause checks the same value before releasing.
        if (mSettings.getWake()) {
            // Not reference counted, so the single release in onPause undoes any number of
            // acquires.
            mWake.setReferenceCounted(false);
            mWake.acquire();
        }

        // Util.encrypt runs off the main thread; the source is set and the loading view is hidden
        // only after it returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Util.encrypt(Util.getStoragePath() + mediaEntity.getUrl().substring(mediaEntity.getUrl().lastIndexOf("/") + 1)
                        , mediaEntity.getEncrypt());
                // Set up once: a player destroyed with the screen meanwhile is not used, and one
                // already prepared keeps playing from where it is.
                if (mMediaPlayer != null && mCurrentState == 0) {
                    initCoursePlay();
                }
                // Sent even when the player was not set up, so the loading animation always stops.
                Message msg = mHandler.obtainMessage();
                msg.what = ENCRYPT_COMPLETED;
                mHandler.sendMessage(msg);

            }
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSettings.getWake()) {
            mWake.release();
        }
        // Util.encrypt is called on the same stored file as in onResume, on its own thread so
        // pausing does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Util.encrypt(Util.getStoragePath() + mediaEntity.getUrl().substring(mediaEntity.getUrl().lastIndexOf("/") + 1)
                        , mediaEntity.getEncrypt());
            }
        }).start();
    }

}
