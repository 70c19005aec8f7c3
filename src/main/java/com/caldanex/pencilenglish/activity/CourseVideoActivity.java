/*
 * Plays one course video in a 16:9 player above a WebView that shows the course page for the same
 * id. onCreate first creates a wake lock and reads the settings. It then binds the views and runs
 * initData, which fills the id, title, video source and cover from the intent extras.
 * initVideoPlayer and initWebView run only after that, because both read those fields. The wake
 * lock is held from onResume to onPause while the wake setting is on. The shared player manager
 * releases the player in onStop and sees the back key before the activity does.
 */
package com.caldanex.pencilenglish.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.db.bean.SettingBean;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;
import com.caldanex.pencilenglish.videoplayer.NiceVideoPlayer;
import com.caldanex.pencilenglish.videoplayer.NiceVideoPlayerManager;
import com.caldanex.pencilenglish.videoplayer.TxVideoPlayerController;
import com.caldanex.pencilenglish.view.ui.TitleLayout;

public class CourseVideoActivity extends BaseActivity {
    /**
     * Keys for the intent extras. A MEDIA extra holding a MediaEntity takes precedence over the
     * separate AID, TITLE, URL and IMG extras.
     */
    public static final String AID = "aid";
    public static final String URL = "url";
    public static final String TITLE = "title";
    public static final String FSIZE = "fsize";
    public static final String IMG = "img";
    public static final String MEDIA = "media";
    private NiceVideoPlayer mVideoPlayer;
    private WebView mCourseWv;
    private String mTitle;
    private TitleLayout mTitleLayout;
    private String mUrl;
    private int mFsize;
    private int mAid;
    private String mImg;
    private Bundle bundle;
    private MediaEntity mediaEntity;
    private SettingBean mSettings;
    /**
     * Created in onCreate as a screen-dim lock. It is set non-reference-counted before acquiring,
     * so a single release in onPause frees it however often onResume acquired it.
     */
    private PowerManager.WakeLock mWake;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_video_layout);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWake = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "cn");
        mSettings = SharePreferenceUtil.getSettings();
        // initView must run before initData, because initData writes to the title layout, player
        // and WebView that initView looks up.
        initView();
        initData();
    }

    /**
     * Loads the page for mAid, so it depends on initData having set mAid first. The user's token
     * from shared preferences is appended as a query parameter.
     */
    private void initWebView() {
        UserInfoModule.DataBean userInfo = SharePreferenceUtil.getUserInfo(mContext);
        WebSettings webSettings = mCourseWv.getSettings();
        // This plain client is replaced further down by the client that keeps navigation inside
        // the WebView.
        mCourseWv.setWebViewClient(new WebViewClient());
        mCourseWv.canGoBack();
        webSettings.setJavaScriptEnabled(true);//设置WebView属性，运行执行js脚本
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);//设置支持数据库
        webSettings.setAppCacheEnabled(true);//设置允许使用缓存
        // App cache files go into an app-private directory named cache.
        String cacheDirPath = getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(cacheDirPath);//设置网页缓存路径
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        // 把缩放控制栏 设置成true表示显示缩放控制栏,
        webSettings.setBuiltInZoomControls(true);
        // 是否显示缩放控制栏 则false
        webSettings.setDisplayZoomControls(false);
        // A single-column layout with overview mode fits the page to the view width when it loads.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        // 隐藏水平滚动条
        mCourseWv.setHorizontalScrollBarEnabled(false);
        // 隐藏垂直滚动条
        mCourseWv.setVerticalScrollBarEnabled(false);
        mCourseWv.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(
                    WebView view, int newProgress) {
            }
        });
        // Both overloads load a clicked link in this same WebView and return true to mark it
        // handled. The request-based overload is the one called on Lollipop and later.
        mCourseWv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, String url) {
                view.loadUrl(url);

                return true;
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        // While the WebView has focus, the back key steps through its history first. When there is
        // no page to go back to, returning false passes the key on to the activity.
        mCourseWv.setOnKeyListener(new View.OnKeyListener() {//设置返回键监听
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)
                            && mCourseWv.canGoBack()) {
                        mCourseWv.goBack(); // 后退
                        return true;
                    }
                }
                return false;
            }

        });


        mCourseWv.loadUrl("https://aos.pencil.example/aos/man/ale/v/" + mAid + "?token=" + userInfo.getToken());//加载url
    }

    /**
     * Takes values from one of two sources: a stored MediaEntity whose file sits under the storage
     * path, or separate extras whose URL is used as given.
     */
    private void initData() {
        mContext = this;
        bundle = getIntent().getExtras();
        mediaEntity = (MediaEntity) bundle.getSerializable(MEDIA);
        if (mediaEntity != null) {
            mAid = mediaEntity.getId().intValue();
            mTitle = mediaEntity.getName();
            mFsize = 0;
            // Keeps only the part after the last slash. For example, a url ending in /v/7.mp4
            // gives getStoragePath() + "7.mp4". mImg stays null on this branch.
            mUrl = Util.getStoragePath()+mediaEntity.getUrl().substring(mediaEntity.getUrl().lastIndexOf("/") + 1);
        } else {
            mAid = bundle.getInt(AID);
            mTitle = bundle.getString(TITLE);
            mFsize = 0;
            mUrl = bundle.getString(URL);
            mImg = bundle.getString(IMG);
        }
        // The player and page are set up only after the fields above are filled.
        mTitleLayout.setTitle(mTitle);
        initVideoPlayer();
        initWebView();
    }

    private void initVideoPlayer() {
        mVideoPlayer.setPlayerType(222);
        ViewGroup.LayoutParams layoutParams = mVideoPlayer.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        // Uses the full screen width and 9/16 of it as height. For example, 1080 px wide gives
        // 607.5, which the int cast truncates to 607.
        layoutParams.height = (int) (layoutParams.width * 9f / 16f);
        mVideoPlayer.setLayoutParams(layoutParams);

        TxVideoPlayerController controller = new TxVideoPlayerController(mContext);
        mVideoPlayer.setController(controller);
        controller.setTitle(mTitle);
        controller.setLenght(mFsize);
        // Loads the controller's cover image with a cross-fade. It loads from mImg, which is null
        // when the media came from a MediaEntity.
        Glide.with(mContext)
                .load(mImg)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(controller.imageView());
        Log.e(TAG, mUrl);
        mVideoPlayer.setUp(mUrl, null);


    }

    private void initView() {
        mVideoPlayer = (NiceVideoPlayer) findViewById(R.id.video_player);
        mCourseWv = (WebView) findViewById(R.id.webView);
        mTitleLayout = (TitleLayout) findViewById(R.id.title_layout);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the player through the shared manager whenever the screen stops being visible.
        NiceVideoPlayerManager.instance().releaseNiceVideoPlayer();
    }

    @Override
    public void onBackPressed() {
        // When the manager reports that it consumed the back press, the activity stays open.
        if (NiceVideoPlayerManager.instance().onBackPressd()) return;
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock is acquired only when the wake setting is on. Turning reference counting off
        // first keeps repeated resumes from stacking acquisitions.
        if (mSettings.getWake()) {
            mWake.setReferenceCounted(false);
            mWake.acquire();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same setting check as onResume, pairing this release with the acquire made
        // there.
        if (mSettings.getWake()) {
            mWake.release();
        }
    }
}
