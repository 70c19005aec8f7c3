/*
 * Shows a web page whose title and address come from the launching intent's extras, with the
 * logged-in user's token appended as a query parameter. onCreate looks up the views, then initData
 * reads the user record and extras, sets the title and calls initWebView, which sets up the
 * WebView and loads the page.
 */
package com.caldanex.pencilenglish.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.view.ui.TitleLayout;

public class WebViewActivity extends BaseActivity {

    /**
     * Extra keys that callers must put on the launching intent; both are read without a fallback.
     */
    public static final String TITLE = "title";
    public static final String URL = "url";
    private WebView mWebView;
    private TitleLayout mTitleLayout;

    private String mTitle;
    private String url;
    private UserInfoModule.DataBean userInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_webview_layout);
        initView();
        initData();
    }


    @SuppressWarnings("deprecation")
    private void initWebView(String url) {
        WebSettings settings = mWebView.getSettings();

        // A plain WebViewClient keeps links that the page follows inside this WebView instead of
        // handing them to an outside browser.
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

        // Together with setBlockNetworkImage(true) above, this loads text first and images only
        // once progress reaches 100.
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
        // With no active network the page comes only from the cache, so offline it opens only if a
        // copy was cached earlier.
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
        mWebView.loadUrl(url + "?token=" + userInfo.getToken());
    }

    private void initData() {
        userInfo = SharePreferenceUtil.getUserInfo(IApplication.getInstance());
        Bundle extras = getIntent().getExtras();
        // getExtras returns null for an intent without extras, so callers must always supply TITLE
        // and URL.
        mTitle = extras.getString(TITLE);
        url = extras.getString(URL);
        mTitleLayout.setTitle(mTitle);
        initWebView(url);
    }

    private void initView() {
        mWebView = (WebView) findViewById(R.id.webView);
        mTitleLayout = (TitleLayout) findViewById(R.id.title_layout);
    }
}
