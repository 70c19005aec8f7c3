/*
 * Plays a course's list of audio tracks through a bound PlayService, while a WebView shows the
 * course page for the same aid. onCreate reads the intent extras, finds the views and binds the
 * service. Once the service connects, saved PlayBean state decides whether the service's old
 * player is dropped or kept, and then the track list is requested. The reply fills the list, sets
 * the previous and next buttons, and either loads a source or resumes. The service reports back
 * through onPrepared, onResume and onCompleted, and a worker thread polls the player position once
 * a second and posts it to mHandler for the seek bar. onDestroy either ends playback or leaves it
 * running behind a floating view, saving a PlayBean in both cases.
 */
package com.caldanex.pencilenglish.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.adapter.CourseCurrentAdapter;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.bean.PlayBean;
import com.caldanex.pencilenglish.db.bean.SettingBean;
import com.caldanex.pencilenglish.db.entities.CourseEntity;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.download.DownloadManager;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.module.course.CourseModule;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.service.PlayService;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;
import com.caldanex.pencilenglish.view.ui.TitleLayout;

import java.util.List;

/**
 * Besides being the screen, the activity is the click, seek bar and PlayService listener, so the
 * service's callbacks land on the methods below.
 */
public class CourseVoiceActivity extends BaseActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, PlayService.PlayBinder.PlayListener {
    private WebView mCourseWv;
    private RadioButton mHiddenRb; // 显示语音或者隐藏
    private LinearLayout mVoiceLL;
    private TitleLayout mTitleLayout;
    private TextView mCourseTitleTv; // 课程标题
    private ImageView mCurrentCourseIv; // 当前课程图标
    private ListView mCurrentCourseLv; // 当前课程列表
    private RadioButton mModeRb; // 播放模式
    private RadioButton mPlayOrPauseRb; // 播放或者暂停
    private RadioButton mPreviousRb; // 上一首
    private RadioButton mLatterRb; // 下一首，
    private TextView mTotalTv; // 总时长
    private TextView mCurrentTv; // 当前时长
    private SeekBar mSeekBar; // 播放进度
    private LinearLayout mHintLL;
    /**
     * Keys for the extras read in initData; AID is sent to the service and used for the play
     * request and page URL, while TID is the course id stored with downloads.
     */
    public static final String AID = "AID";
    public static final String HIDDEN = "hidden";
    public static final String IMG = "img";
    public static String IS_Aud = "isAud";
    public static final String NAME = "name";
    public static final String TID = "tid";
    public static final String TITLE = "TITLE";
    /**
     * The what value of the position messages the polling thread posts to mHandler.
     */
    private static final int CURRENT_DURATION = 1;
    /**
     * These three counters act as toggles: onClick checks their parity, so an even count takes the
     * first branch and every click flips it.
     */
    private int mListClickCount; // 当前课程显示点击的次数
    private int mShowClickCount; // 隐藏点击的次数
    private int mModeClickCount; // 播放模式点击的次数
    private AnimationDrawable animationDrawable; //等待播放时的动画
    private String mTitle;
    private int mAid;
    private int mTid; // 课程id
    /**
     * Stays null until the play request succeeds; mCurrentIndex indexes into it.
     */
    private List<CourseModule.DataBean> dataBeans;
    private int mCurrentIndex = 0; // 当前课程的位置
    /**
     * Null until onServiceConnected runs; callers that use it without a check assume the service
     * has connected.
     */
    private PlayService.PlayBinder mBinder;
    /**
     * Set only in onPrepared and onResume; while it is null, playOrPause treats a press as the
     * first play and loads a source.
     */
    private MediaPlayer mMediaPlayer;
    private PlayServiceConnection playerConnection;

    private int mCurrentState; // 当前播放的状态 1.暂停 2.播放状态 3.未播放
    private static final int STATE_PAUSE = 1; // 暂停
    private static final int STATE_PLAY = 2; // 播放
    private static final int STATE_NORMAL = 3; // 未操作

    /**
     * When true, onCompleted replays the same track by destroying and reloading the player; when
     * false it moves to the next track.
     */
    private boolean isLoop = false; // 列表循环
    /**
     * Kept in the units of mTotalDuration, not player milliseconds: for a player at 30000 of
     * 120000 ms and a total of 240, it is 0.25 * 240 = 60.
     */
    private int mCurrentCourseDuration = 0; // 当前播放时长
    private int mTotalDuration = 0; // 总时长
    private String mCourseName, mImg; // 课程名称，图片URL
    private SettingBean mSettings;
    private PowerManager.WakeLock mWake;
    /**
     * Set by onCompleted and cleared by onPrepared; onDestroy saves it so the next visit knows
     * whether to resume.
     */
    private boolean isFinished; // 是否播放完毕
    /**
     * Read from preferences in onServiceConnected; its aid and finished flag decide in
     * initCoursePlay whether to load a new source or keep the existing player.
     */
    private PlayBean playBean;

    @Override
    @SuppressLint("InvalidWakeLockTag")
    protected void onCreate(Bundle savedInstanceState) {
        // initView must come before initData, which sets visibility on the views. initData must
        // come before initService, because the bind intent carries mAid.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_voice_play_layout);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Built here but only acquired in onResume, and only when the wake setting is on.
        mWake = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cn");
        mSettings = SharePreferenceUtil.getSettings();
        // 加载布局
        initView();

        initData();
        initService();
        initListener();
    }

    /**
     * 初始化服务
     */
    private void initService() {
        playerConnection = new PlayServiceConnection();
        // BIND_AUTO_CREATE starts the service if needed; the binder arrives later in
        // PlayServiceConnection, so nothing here can use mBinder yet.
        Intent intent = new Intent(CourseVoiceActivity.this, PlayService.class);
        intent.putExtra("aid", mAid);
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    /**
     * 播放或者暂停
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void playOrPause(){
        // With a prepared player, a press toggles between play and pause according to
        // mCurrentState. Without one, it loads the current track, and playback then waits for
        // onPrepared.
        if (mMediaPlayer != null) {
            if (mCurrentState == STATE_PAUSE || mCurrentState == STATE_NORMAL) {
                // 播放
                mMediaPlayer.start();
                mCurrentState = STATE_PLAY;
                mPlayOrPauseRb.setChecked(true);
                // Starts the polling thread that moves the seek bar while the state is PLAY.
                changeCurrentDuration();
            } else if (mCurrentState == STATE_PLAY) {
                // 暂停
                mMediaPlayer.pause();
                mCurrentState = STATE_PAUSE;
                mPlayOrPauseRb.setChecked(false);
                // Here the state is already PAUSE, so the new thread's loop condition fails at
                // once. The thread started on play also stops at its next check.
                changeCurrentDuration();
            }
        }else if (mBinder != null && dataBeans != null) {
            // 如果是第一次播放的时候
            mBinder.initPlayer();
            mBinder.setPlayListener(this);
            mBinder.setDataSource(dataBeans.get(mCurrentIndex).getUrl());
        }
    }

    /**
     * 初始化事件监听
     */
    private void initListener() {
        // The seek bar listener is not set here; onPrepared and onResume attach it, so dragging
        // does nothing before a player exists.
        mHiddenRb.setOnClickListener(this);
        mCurrentCourseIv.setOnClickListener(this);
        mModeRb.setOnClickListener(this);
        mPlayOrPauseRb.setOnClickListener(this);
        mPreviousRb.setOnClickListener(this);
        mLatterRb.setOnClickListener(this);
        mModeRb.setOnClickListener(this);
    }

    /**
     * 初始化数据
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initData() {
        mContext = CourseVoiceActivity.this;

        // The bundle is kept in a field because onServiceConnected, handleCourseModule and
        // onDestroy read HIDDEN again later.
        bundle = getIntent().getExtras();
        mAid = bundle.getInt(AID);
        mTitle = bundle.getString(TITLE);
        mTid = bundle.getInt(TID); // 课程Id
        mCourseName = bundle.getString(NAME); // 课程名称
        mImg = bundle.getString(IMG); // 图片URL

        // HIDDEN hides the voice panel and its toggle. It also skips the course request in
        // onServiceConnected, so no track is ever loaded.
        if (bundle.getBoolean(HIDDEN)) {
            mVoiceLL.setVisibility(View.GONE);
            mHiddenRb.setVisibility(View.GONE);
        } else {
            mVoiceLL.setVisibility(View.VISIBLE);
            mHiddenRb.setVisibility(View.VISIBLE);
        }
        // 初始化
        mShowClickCount = 0;
        mListClickCount = 0;
        mModeClickCount = 0;
        mCurrentIndex = 0;
        mTitleLayout.setTitle(mTitle);
        mCourseTitleTv.setText(mTitle);
        // 等待动画
        animationDrawable = (AnimationDrawable) ContextCompat.getDrawable(mContext, R.drawable.course_play_wait_animation_list);
        mPlayOrPauseRb.setBackground(animationDrawable);
        animationDrawable.start();
        settingBean = SharePreferenceUtil.getSettings();
        // 下载
        if (settingBean.isAutoDownload() && !bundle.getBoolean(HIDDEN)) {

            mHintLL.setVisibility(View.VISIBLE);
        } else {
            mHintLL.setVisibility(View.GONE);
        }

        initWebView();
    }

    private Bundle bundle; // 获取一些数据
    private SettingBean settingBean; // 设置模块

    /**
     * 处理播放页面的数据
     */
    private void handleCourseModule() {
        // On a SUCCESS message it stores the track list, may start downloads, then fills the
        // player state and the list; any other message is only logged.
        RequestCenter.requestCoursePlay(mAid, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                if (responseObj != null) {
                    CourseModule courseModule = (CourseModule) responseObj;
                    if ("SUCCESS".equals(courseModule.getResult().getMsg())) {
                        dataBeans = courseModule.getData();
                        UserInfoModule.DataBean userInfo = SharePreferenceUtil.getUserInfo(IApplication.getInstance());
                        // 自动下载功能
                        if (dataBeans.size() > 0 && settingBean.isAutoDownload() && !"null".equals(userInfo.getToken())  && !bundle.getBoolean(HIDDEN) && mCourseName != null && mImg != null) {
                            // With WIFI-only set and another network in use, the user is asked.
                            // Confirming turns the WIFI-only setting off for good and downloads,
                            // while cancelling skips downloading only this time.
                            if (settingBean.isWIFIDownload() && !"WIFI".equals(Util.getNetworkType())) {
                                AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                                alertDialog.setTitle("温馨提示");
                                alertDialog.setMessage("您好，当前正在使用数据网路，确认在非WIFI情况下可以下载？");
                                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "可以", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        settingBean.setWIFIDownload(false);
                                        SharePreferenceUtil.setSettings(settingBean);
                                        downloadAuto(dataBeans);
                                        dialogInterface.dismiss();
                                    }
                                });
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                });
                                // The reply can arrive after the user leaves, and showing a dialog
                                // on a finishing activity would fail, hence the check.
                                if (!isFinishing()) {
                                    alertDialog.show();
                                }
                            } else {
                                downloadAuto(dataBeans);
                            }

                        }
                        // 初始化列表
                        initCoursePlay(dataBeans);
                        initCurrentCourse(courseModule);
                    } else {
                        Log.e(TAG, "后台返回错误信息" + courseModule.getResult().getMsg());
                    }
                }
            }

            @Override
            public void onFailure(Object o) {
                OkHttpException okHttpException = (OkHttpException) o;
                Log.e(TAG, okHttpException.getEmsg());
            }
        });
    }

    private DownloadManager mDownloadManager; // 下载管理器
    private DbManager mDbManager;

    /**
     * 自动下载素材
     * @param dataBeans 素材数据
     */
    private void downloadAuto(final List<CourseModule.DataBean> dataBeans) {
        // Database and download work run on a new thread, off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mDownloadManager = DownloadManager.getInstance(IApplication.getInstance());
                mDbManager = DbManager.getInstance();
                // 判断课程是否下载
                if (mDbManager.queryCourseById(String.valueOf(mTid)).size() <= 0) {
                    CourseEntity courseEntity = new CourseEntity();
                    courseEntity.setTid((long) mTid);
                    courseEntity.setName(mCourseName);
                    courseEntity.setImgUrl(mImg);
                    mDbManager.insertCourse(courseEntity);
                }
                for (CourseModule.DataBean dataBean : dataBeans) {
                    List<MediaEntity> mediaEntityList = mDbManager.queryMediaById(dataBean.getAid());
                    // Only tracks without a media row are inserted and queued, so reopening the
                    // screen does not download the same tracks twice.
                    if (mediaEntityList.size() <= 0) {
                        MediaEntity mediaEntity = new MediaEntity();
                        mediaEntity.setId((long)dataBean.getAid());
                        mediaEntity.setName(dataBean.getTitle());
                        mediaEntity.setUrl(dataBean.getUrl());
                        mediaEntity.setCourseName(mCourseName);
                        mDbManager.insertMedia(mediaEntity);
                        mDownloadManager.add(mediaEntity);
                    }
                }
            }
        }).start();
    }


    /**
     * 加载当前的课程列表
     */
    private void initCurrentCourse(CourseModule courseModule) {
        // The adapter gets the same list as dataBeans, so a clicked position is also an index into
        // dataBeans.
        CourseCurrentAdapter courseCurrentAdapter = new CourseCurrentAdapter(mContext, courseModule.getData());
        mCurrentCourseLv.setAdapter(courseCurrentAdapter);
        mCurrentCourseLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a track reuses the same loading path as previous and next.
                mCurrentIndex = i;
                initCoursePlay(dataBeans);
            }
        });
    }


    private void initCoursePlay(List<CourseModule.DataBean> dataBeans) {
        // Example with three tracks: index 0 takes the last branch (previous off, next on), index
        // 1 enables both, and index 2 turns next off. With one track, both stay off.
        if (dataBeans != null && dataBeans.size() > 0) {
            if (dataBeans.size() == 1) {
                // 只有一首
                mPreviousRb.setEnabled(false);
                mLatterRb.setEnabled(false);
            } else if (mCurrentIndex >= 1 && mCurrentIndex < dataBeans.size() - 1) {
                // 中间
                mPreviousRb.setEnabled(true);
                mLatterRb.setEnabled(true);
            } else if (mCurrentIndex == dataBeans.size() - 1) {
                // 最后一首
                mPreviousRb.setEnabled(true);
                mLatterRb.setEnabled(false);
            } else {
                // 第一首歌曲
                mPreviousRb.setEnabled(false);
                mLatterRb.setEnabled(true);
            }
            // An index outside the list falls back to the first track.
            if (mCurrentIndex < 0 || mCurrentIndex >= this.dataBeans.size()) {
                mCurrentIndex = 0;
            }
            // Progress and the total label use the duration from the server data, not the
            // player's.
            mTotalDuration = this.dataBeans.get(mCurrentIndex).getDuration(); // 总时长
            Log.e("MediaPlayer-finish", "" + playBean.isFinished());
            // A saved bean for another aid, or one marked finished, means a fresh source is loaded
            // and the bean is cleared and saved. Otherwise the player the service kept for this
            // aid is resumed instead of reloaded.
            if (playBean.getAid() != mAid || playBean.isFinished()) {
                mBinder.setDataSource(this.dataBeans.get(mCurrentIndex).getUrl());
                playBean.setFinished(false);
                SharePreferenceUtil.setPlayBean(playBean);
            } else {
                mBinder.setResumeListener();
            }
            // Only the item the screen opened with can be resumed; later switches load theirs.
            playBean = new PlayBean();
            mTotalTv.setText(Util.formatTimeSeconds(mTotalDuration));
        }
    }

    private void initWebView() {
        UserInfoModule.DataBean userInfo = SharePreferenceUtil.getUserInfo(mContext);
        // 加载webview
        WebSettings webSettings = mCourseWv.getSettings();
        // A plain WebViewClient keeps link loads inside this view.
        mCourseWv.setWebViewClient(new WebViewClient());
        // 让网页适应屏幕
        webSettings.setUseWideViewPort(true) ;
        webSettings.setUseWideViewPort(true) ;
        webSettings.setLoadWithOverviewMode(true);
        // 启用 JavaScript
        webSettings.setJavaScriptEnabled(true);
        // 设置默认的是图片不能够加载
        webSettings.setBlockNetworkImage(true);
        // 设置可以支持缩放
        webSettings.setBuiltInZoomControls(true);
        // Network images stay blocked until the page reports 100 percent, so text appears first
        // and images follow.
        mCourseWv.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    mCourseWv.getSettings().setBlockNetworkImage(false);
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mCourseWv.getSettings().setLoadsImagesAutomatically(true);
        } else {
            mCourseWv.getSettings().setLoadsImagesAutomatically(false);
        }
        // 设置网页自动加载本地缓存
        ConnectivityManager manager = (ConnectivityManager) IApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network, the page comes only from the WebView cache.
        if(networkInfo != null)
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        else
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        webSettings.setDomStorageEnabled(true);
        mCourseWv.canGoBack();
        // The page is chosen by mAid and carries the user's saved token as a query parameter.
        mCourseWv.loadUrl("https://courses.example/aos/man/ale/v/" + mAid
                + "?token=" + userInfo.getToken());
    }


    /**
     * 加载布局
     */
    private void initView() {
        // Must run before initData and initListener, which use every field it assigns.
        mCourseWv = (WebView) findViewById(R.id.course_wv);
        mHiddenRb = (RadioButton) findViewById(R.id.hidden_rb); // 显示或者隐藏
        mVoiceLL = (LinearLayout) findViewById(R.id.voice_ll);
        mTitleLayout = (TitleLayout) findViewById(R.id.title_layout);
        mCourseTitleTv = (TextView) findViewById(R.id.course_title_tv); // 课程的名称
        mCurrentCourseIv = (ImageView) findViewById(R.id.current_course_iv); // 当前课程列表按钮
        mCurrentCourseLv = (ListView) findViewById(R.id.current_course_lv);
        mModeRb = (RadioButton) findViewById(R.id.mode_rb);
        mPlayOrPauseRb = (RadioButton) findViewById(R.id.play_or_pause_rb); // 播放或者暂停
        mPreviousRb = (RadioButton) findViewById(R.id.previous_rb); // 上一首
        mLatterRb = (RadioButton) findViewById(R.id.latter_rb); // 下一首
        mTotalTv = (TextView) findViewById(R.id.total_tv);
        mCurrentTv = (TextView) findViewById(R.id.current_tv);
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mHintLL = (LinearLayout) findViewById(R.id.hint_ll);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hidden_rb :
                // 隐藏或者显示
                if (mShowClickCount % 2 == 0) {
                    mHiddenRb.setText("显示");
                    mVoiceLL.setVisibility(View.GONE);
                } else {
                    mHiddenRb.setText("隐藏");
                    mVoiceLL.setVisibility(View.VISIBLE);
                }
                mShowClickCount++;
                break;
            case R.id.current_course_iv :
                // 显示或者隐藏
                if (mListClickCount % 2 == 0) {
                    mCurrentCourseLv.setVisibility(View.VISIBLE);
                } else {
                    mCurrentCourseLv.setVisibility(View.GONE);
                }
                mListClickCount++;
                break;
            case R.id.previous_rb :
                // 上一首
                if (mPreviousRb.isChecked()) {
                    mCurrentIndex--;
                    initCoursePlay(dataBeans);
                }
                break;
            case R.id.latter_rb :
                // 下一首
                if (mLatterRb.isChecked()) {
                    mCurrentIndex++;
                    initCoursePlay(dataBeans);
                }
                break;
            case R.id.play_or_pause_rb :
                // 播放或者暂停
                final SettingBean settingBean = SharePreferenceUtil.getSettings();
                // Playback is allowed on WIFI or once the user has approved mobile data. That
                // approval is stored, so the dialog appears only until it is confirmed.
                if (((Util.getNetworkType()).contains("WIFI") || settingBean.getCanPlay())) {
                    playOrPause();
                } else {
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
                    alertDialog.setTitle("温馨提示");
                    alertDialog.setMessage("您当前正使用数据网路，确认播放？");
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SettingBean settingBean = SharePreferenceUtil.getSettings();
                            settingBean.setCanPlay(true);
                            SharePreferenceUtil.setSettings(settingBean);
                            playOrPause();
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Cancelling unchecks the button, which the click may have checked, so
                            // it does not look like playing.
                            mPlayOrPauseRb.setChecked(false);
                            dialogInterface.dismiss();
                        }
                    });
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                }
                break;
            case R.id.mode_rb :
                //播放类型
                if (mModeClickCount % 2 == 0) {
                    mModeRb.setChecked(true);
                    isLoop = true;
                    mBinder.setIsLoop(true);
                    if (mMediaPlayer == null && this.dataBeans != null) {
                        mBinder.initPlayer();
                        mBinder.setPlayListener(this);
                        mBinder.setDataSource(this.dataBeans.get(mCurrentIndex).getUrl());
                    }
                } else {
                    mModeRb.setChecked(false);
                    isLoop = false;
                    mBinder.setIsLoop(false);
                }
                mModeClickCount++;
                break;
            default :
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Three endings follow: the service never connected, playback is ended, or playback goes
        // on behind a floating view.
        super.onDestroy();
        // Closed before the service connected: no player of this screen to end or keep.
        if (mBinder == null) {
            unbindService(playerConnection);
            return;
        }
        // When paused or hidden, the player is destroyed and the bean is saved as finished, so the
        // next visit loads a fresh source.
        if (mCurrentState == STATE_PAUSE || bundle.getBoolean(HIDDEN)) {
            mBinder.destoryMedia();
            mMediaPlayer = null;
            PlayBean playBean = new PlayBean();
            playBean.setAid(mAid);
            playBean.setFinished(true);
            SharePreferenceUtil.setPlayBean(playBean);
            unbindService(playerConnection);
        } else {
            // Still playing: the service shows a floating view and keeps playing. The saved bean
            // records whether the track had finished, so a later visit with the same aid resumes
            // it.
            mBinder.showFloatView(this, mAid, mTitle);
            unbindService(playerConnection);
            PlayBean playBean = new PlayBean();
            playBean.setAid(mAid);
            playBean.setFinished(isFinished);
            SharePreferenceUtil.setPlayBean(playBean);
        }
    }

    /**
     * 当前播放完成
     */
    @Override
    public void onCompleted() {
        // The finished state is saved first, so leaving the screen now makes the next visit reload
        // instead of resuming.
        isFinished = true;
        PlayBean playBean = new PlayBean();
        playBean.setAid(mAid);
        playBean.setFinished(isFinished);
        SharePreferenceUtil.setPlayBean(playBean);
        mSeekBar.setProgress(0);
        mCurrentCourseDuration = 0;
        mCurrentTv.setText(Util.formatTimeSeconds(mCurrentCourseDuration));
        mPlayOrPauseRb.setChecked(false);
        if (mMediaPlayer != null) {
            if (isLoop) {
                //循环
                mMediaPlayer = null;
                mBinder.destoryMedia();
                playOrPause();
            } else {
                // 顺序播放
                if (dataBeans.size() > 1 && mCurrentIndex < dataBeans.size() - 1) {
                    mCurrentIndex++;
                    initCoursePlay(dataBeans);
                } else {
                    mCurrentState = STATE_NORMAL;
                    mPlayOrPauseRb.setChecked(false);
                    mBinder.destoryMedia();
                    mMediaPlayer = null;
                }
            }
        }
    }

    /**
     * 播放准备完毕
     * @param mediaPlayer
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Only the service's player object is stored; state NORMAL means the next playOrPause call
        // will start it.
        mMediaPlayer = null;
        Log.e("MediaPlayer-MM", mMediaPlayer + "");
        mMediaPlayer = mediaPlayer;
        Log.e("MediaPlayer-MMM", mMediaPlayer + "");
        mCurrentCourseDuration = 0;
        mCurrentState = STATE_NORMAL;
        // A newly prepared track has not finished, whatever the one before it did.
        isFinished = false;
        // The seek bar range is mTotalDuration, so its progress shares units with
        // mCurrentCourseDuration.
        mSeekBar.setMax(mTotalDuration);
        mSeekBar.setOnSeekBarChangeListener(this);
        animationDrawable.stop();
        mPlayOrPauseRb.setBackgroundResource(R.drawable.btn_voice_play_selector);
        SettingBean settingBean = SharePreferenceUtil.getSettings();
        // With auto play, stored mobile-data approval or WIFI starts playback. Mobile data without
        // approval asks first, and with auto play off the user must press play.
        if (settingBean.getAutoPlay() && settingBean.getCanPlay()) {
            playOrPause();
        } else if (settingBean.getAutoPlay() && !Util.getNetworkType().contains("WIFI")
                    && !settingBean.getCanPlay()){
            AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
            alertDialog.setTitle("温馨提示");
            alertDialog.setMessage("您当前正使用数据网路，确认播放？");
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SettingBean settingBean = SharePreferenceUtil.getSettings();
                    settingBean.setCanPlay(true);
                    SharePreferenceUtil.setSettings(settingBean);
                    playOrPause();
                    dialogInterface.dismiss();
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    mPlayOrPauseRb.setChecked(false);
                    dialogInterface.dismiss();
                }
            });
            if (!isFinishing()) {
                alertDialog.show();
            }
        } else if (settingBean.getAutoPlay() && Util.getNetworkType().contains("WIFI")) {
            playOrPause();
        }
    }

    /**
     * Required by the seek bar listener; only the end of a drag is acted on.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    /**
     * 停止拖动进度条
     * @param seekBar
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mMediaPlayer != null) {
            // Converts seek bar units back to player milliseconds in float: a duration of 120000
            // with progress 60 of max 240 gives 30000.
            int position = (int) ((float) mMediaPlayer.getDuration() * seekBar.getProgress()
                    / seekBar.getMax());
            mMediaPlayer.seekTo(position);
            mCurrentCourseDuration = seekBar.getProgress();
            mCurrentTv.setText(Util.formatTimeSeconds(mCurrentCourseDuration));
        }
    }

    /**
     * Created on the main thread, so handleMessage runs there and may touch the views the polling
     * thread cannot.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == CURRENT_DURATION) {
                // The polling thread sends the position as a boxed Integer in msg.obj.
                int currentDuration = (int) msg.obj;
                mSeekBar.setProgress(currentDuration);
                mCurrentTv.setText(Util.formatTimeSeconds(currentDuration));
            }
        }
    };

    /**
     * Owns the steps that must wait for the binder, so it is where the course request starts.
     */
    class PlayServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBinder = (PlayService.PlayBinder) iBinder;
            // The floating view that onDestroy may leave behind is hidden now that the screen is
            // back.
            mBinder.hideFloatView();
            playBean = SharePreferenceUtil.getPlayBean();
            // A different aid or a finished track means the old player is destroyed and a new one
            // initialised; otherwise the running player is kept for initCoursePlay to resume.
            if (playBean.getAid() != mAid || playBean.isFinished()) {
                mMediaPlayer = null;
                mBinder.destoryMedia();
                mBinder.initPlayer();
            }
            mBinder.setPlayListener(CourseVoiceActivity.this);
            // For a hidden panel no request is made, so no track list or data source is ever
            // loaded.
            if (!bundle.getBoolean(HIDDEN)) {
                handleCourseModule();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    }

    /**
     * 继续播放的监听
     * @param mediaPlayer
     */
    @Override
    public void onResume(MediaPlayer mediaPlayer) {
        // A service callback, separate from the lifecycle onResume below, for a player that kept
        // running for this aid.
        mMediaPlayer = null;
        mMediaPlayer = mediaPlayer;
        mSeekBar.setMax(mTotalDuration);
        mSeekBar.setOnSeekBarChangeListener(this);
        animationDrawable.stop();
        mPlayOrPauseRb.setBackgroundResource(R.drawable.btn_voice_play_selector);
        mCurrentState = STATE_PLAY;
        mPlayOrPauseRb.setChecked(true);
        // Picks up mid-track: 45000 of 180000 ms with a total of 240 gives 0.25 * 240 = 60.
        mCurrentCourseDuration = (int) (((float) mMediaPlayer.getCurrentPosition() / (float) mMediaPlayer.getDuration()) * mTotalDuration);
        changeCurrentDuration();
    }

    /**
     * 改变当前的播放进度
     */
    private void changeCurrentDuration() {
        // 开启线程来控制
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call starts a new thread that posts the position about once a second. It
                // ends when the player is cleared, the state leaves PLAY, or the position passes
                // the total.
                while (mMediaPlayer != null && mCurrentState == STATE_PLAY && mCurrentCourseDuration <= mTotalDuration) {
                    try {
                        // The main thread may clear the field at any time, so it is read once.
                        MediaPlayer player = mMediaPlayer;
                        if (player == null) {
                            break;
                        }
                        mCurrentCourseDuration = (int) (((float) player.getCurrentPosition() / (float) player.getDuration()) * mTotalDuration);
                        Message message = mHandler.obtainMessage();
                        message.what = CURRENT_DURATION;
                        message.obj = mCurrentCourseDuration;
                        mHandler.sendMessage(message);
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSettings.getWake()) {
            // Without reference counting, one release in onPause undoes any number of acquires
            // from repeated onResume calls.
            mWake.setReferenceCounted(false);
            mWake.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same settings read in onCreate as onResume, so a release happens only after a
        // matching acquire.
        if (mSettings.getWake()) {
            mWake.release();
        }
    }
}
