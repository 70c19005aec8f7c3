/*
 * Launch screen that fetches home-page data while a fade-in plays, then moves on to HomeActivity.
 * initData creates the HomeActivity intent first, then fires five requests whose success callbacks
 * each attach their result to that same intent as an extra. initAnim runs a two-second fade-in of
 * the launch image; when it ends, the intent is started and this screen finishes. Because the
 * intent is sent at that moment, HomeActivity receives only the extras whose responses arrived
 * before the animation ended. A WebView on this screen is set up the same way as in
 * WebViewActivity but loads a fixed address with no token.
 */
package com.caldanex.pencilenglish.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.download.DownloadManager;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.module.home.recommand.HomeGridModule;
import com.caldanex.pencilenglish.module.home.recommand.PushModule;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;

import java.io.Serializable;

/**
 * 启动页
 */
public class WelcomeActivity extends BaseActivity {

    private ImageView mIvLaunch;
    private UserInfoModule.DataBean userInfo;
    private WebView mWebView;
    /**
     * Holds the application context, not this activity, and is assigned in initData.
     */
    private Context mContext;
    // 跳转主页的intent
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hiddenStatusBar(); // 隐藏状态栏
        setContentView(R.layout.activity_welcome_layout);
        initView();
        // initData must run before initAnim so that the intent exists by the time the animation's
        // end listener uses it.
        initData();
        initAnim();
        initWebView();
    }

    /**
     * Same settings and image-deferral steps as WebViewActivity.initWebView, but the address is
     * fixed and carries no token.
     */
    @SuppressWarnings("deprecation")
    private void initWebView() {
        WebSettings settings = mWebView.getSettings();
        mWebView.setWebViewClient(new WebViewClient());

        //设置WebView支持viewport
        settings.setUseWideViewPort(true);
        settings.setUseWideViewPort(true);
        //打开页面时缩放至适应屏幕
        settings.setLoadWithOverviewMode(true);
        //设置支持Javascript
        settings.setJavaScriptEnabled(true);
        //设置是否阻塞网络请求资源，当打开页面时，先不加载图片，在页面finish后再发起图片加载
        settings.setBlockNetworkImage(true);
        //设置WebView提供缩放功能是否可用，默认为false
        settings.setBuiltInZoomControls(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //如果加载完成，则在进行加载图片
                if (newProgress == 100) {
                    mWebView.getSettings().setBlockNetworkImage(false);
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//SDK版本为4.4及以上
            //设置WebView加载页面资源，设置为true即加载所有资源，false不加载所有阻塞图片资源，
            mWebView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            mWebView.getSettings().setLoadsImagesAutomatically(false);
        }

        //设置是否允许webview使用缓存
        ConnectivityManager connectivityManager = (ConnectivityManager) IApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the WebView reads only from its cache, as in WebViewActivity.
        if (connectivityManager.getActiveNetworkInfo() != null) {
            //根据cache-control决定是否从网络上取数据
            settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
        }
         /*
        设置是否开启DOM存储API权限，默认为false，设置为true，
        其实就是为了WebView加载的网页提供一种本地缓存，
        方便下次更快的加载（需要目标网页支持）
         */
        settings.setDomStorageEnabled(true);


        mWebView.canGoBack();
        //加载页面
        mWebView.loadUrl("http://www.baidu.com");
    }

    private void initAnim() {
        // 透明度动画
        ObjectAnimator launch = ObjectAnimator.ofFloat(mIvLaunch, "alpha", 0.5f, 1f);
        // Alpha goes from 0.5 to 1 over 2000 ms; this length is the only time the requests get
        // before navigation.
        launch.setDuration(2000);
        launch.start();
        // The listener is attached after start(), but it still gets the end callback, because the
        // animation finishes on later frames.
        launch.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                startActivity(intent);
                // finish removes the launch screen, so Back from HomeActivity does not return to
                // it.
                finish();
            }
        });
    }

    private void initData() {
        // 初始化下载管理器
        DownloadManager.getInstance(IApplication.getInstance());
        mContext = IApplication.getInstance();
        // 创建intent对象
        intent = new Intent(this, HomeActivity.class);
        userInfo = SharePreferenceUtil.getUserInfo(IApplication.getInstance());
        // 请求主页数据
        requestBannerData();
        requestExcellentRecommand();
        requestCourseData();
        requestTodayUpdate();
        requestFreeCourse();
        Util.checkToken();
    }

    private void initView() {
        mIvLaunch = (ImageView) findViewById(R.id.launch_iv);
        mWebView = (WebView) findViewById(R.id.webView);
    }

    private void requestBannerData() {
        RequestCenter.requestBannerData(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                // On success the module is attached under intent_banner; on failure the error is
                // only logged and HomeActivity gets no banner extra.
                PushModule bannerModule = (PushModule) responseObj;
                intent.putExtra("intent_banner", bannerModule);
            }

            @Override
            public void onFailure(Object reasonObj) {
                Log.e(TAG, "轮播图数据访问出错");
            }
        });
    }

    private void requestCourseData() {
        RequestCenter.requestHomeExCourseData(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                // Attached under intent_home_course; like the other requests, a failure only logs
                // and leaves the key absent.
                PushModule homeCourseModule = (PushModule) responseObj;
                intent.putExtra("intent_home_course", homeCourseModule);
            }

            @Override
            public void onFailure(Object reasonObj) {
                Log.e(TAG, "精品课程数据访问出错");
            }
        });

    }

    private void requestTodayUpdate() {
        RequestCenter.requestTodayUpdateData(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                // Today's updates arrive as a HomeGridModule and are attached under
                // intent_today_update.
                HomeGridModule todayUpdateModule = (HomeGridModule) responseObj;
                intent.putExtra("intent_today_update", todayUpdateModule);
            }

            @Override
            public void onFailure(Object reasonObj) {
                Log.e(TAG, "今日更新数据访问出错");
            }
        });
    }

    private void requestFreeCourse() {
        RequestCenter.requestFreeCourseData(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                // Free courses also arrive as a HomeGridModule and are attached under
                // intent_free_course.
                HomeGridModule freeCourseModule = (HomeGridModule) responseObj;
                intent.putExtra("intent_free_course", freeCourseModule);
            }

            @Override
            public void onFailure(Object reasonObj) {
                Log.e(TAG, "免费教材数据访问出错");
            }
        });
    }

    private void requestExcellentRecommand() {
        RequestCenter.requestExRecomData(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                PushModule pushModule = (PushModule) responseObj;
                // Only this request checks the result message: "SUCCESS" attaches just getData(),
                // cast to Serializable, under intent_excellent_recommand, and any other message is
                // shown to the user as a toast.
                String resultMsg = pushModule.getResult().getMsg();
                if ("SUCCESS".equals(resultMsg)) {
                    intent.putExtra("intent_excellent_recommand", (Serializable) pushModule.getData());
                } else {
                    Util.showShortToast(IApplication.getInstance(), pushModule.getResult().getMsg());
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                Log.e(TAG, "精品推荐数据访问出错");
            }
        });
    }
}
