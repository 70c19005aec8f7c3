/*
 * Hosts a web page in a ProgressWebView, with a back button that appears once the user has
 * followed a link inside it. initData reads the stored user info and loads the start page with the
 * user's token as a query parameter. Link taps load in the same WebView and reveal the back
 * button; the hardware back key and the button both step back one page in history and hide the
 * button again. onDestroy detaches and destroys the WebView.
 */
package com.caldanex.pencilenglish.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.fragment.base.BaseFragment;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.view.ui.ProgressWebView;

public class DiscoveryFragment extends BaseFragment implements View.OnClickListener {

	private View mContent;

	private ProgressWebView mWebView;

	private LinearLayout mRootView;
	private UserInfoModule.DataBean userData;
	private ImageView mGoBackIv;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}


	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mContext = getActivity();
		mContent = inflater.inflate(R.layout.fragment_discovery_layout, container, false);
		return mContent;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
	}

	private void initData() {
		mGoBackIv.setOnClickListener(this);
		// Read once per onActivityCreated; the token for the start address comes from this object.
		userData = SharePreferenceUtil.getUserInfo(IApplication.getInstance());
		WebSettings settings = mWebView.getSettings();
		// This client is replaced by the navigation-handling client set further down, which is the
		// one that takes effect.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.canGoBack();

		settings.setJavaScriptEnabled(true);
		//  开启 DOM storage API 功能
		settings.setDomStorageEnabled(true);
		//设置数据库
		settings.setDatabaseEnabled(true);
		// The app cache path is a private directory named "cache" under the app's data; getDir
		// creates it if it does not yet exist.
		String cacheDirPath = IApplication.getInstance().getDir("cache", Context.MODE_PRIVATE).getPath();
		settings.setAppCacheEnabled(true);
		settings.setAppCachePath(cacheDirPath);

		settings.setUseWideViewPort(true);

		//设置可以支持缩放
		settings.setSupportZoom(true);
		//设置出现缩放工具
		settings.setBuiltInZoomControls(true);
		//自适应屏幕
		settings.setLoadWithOverviewMode(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		settings.setDisplayZoomControls(false);
		mWebView.setHorizontalScrollBarEnabled(false);//水平不显示
		mWebView.setVerticalScrollBarEnabled(false); //垂直不显示

		// Both overloads load the target in this WebView and return true so the link is not passed
		// to another app, and both show the back button. The request-based overload is the one
		// Lollipop and later call.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				mGoBackIv.setVisibility(View.VISIBLE);
				Log.e(TAG, url);
				return true;
			}

			@TargetApi(Build.VERSION_CODES.LOLLIPOP)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				view.loadUrl(request.getUrl().toString());
				mGoBackIv.setVisibility(View.VISIBLE);
				return true;
			}
		});
		// When no active network info is reported, only cached content is used.
		ConnectivityManager cm = (ConnectivityManager) IApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			// connected to the internet
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			// not connected to the internet
			settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}


		// The token from the stored user info goes straight into the query string of the start
		// page.
		mWebView.loadUrl("https://service.example/aos/wei/windex?token="+userData.getToken());

		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Back is consumed only on key-down and only while there is history. Returning
				// false otherwise lets the host handle the key. After one step back the button is
				// hidden even if more history remains.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
					mWebView.goBack();
					mGoBackIv.setVisibility(View.GONE);
					return true;
				}
				return false;
			}
		});
	}

	private void initView() {
		mWebView = (ProgressWebView) mContent.findViewById(R.id.webView);
		mRootView = (LinearLayout) mContent.findViewById(R.id.rootView);
		mGoBackIv = (ImageView) mContent.findViewById(R.id.go_back_iv);
	}

	@Override
	public void onDestroy() {
		// Detaches the WebView from the root layout before destroying it, then calls super last.
		mRootView.removeView(mWebView);
		mWebView.destroy();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Steps back one page when history exists and hides the button; with no history, the tap
		// does nothing.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			mGoBackIv.setVisibility(View.GONE);
		}

	}

}
