/*
 * Shows a course summary page in a WebView, addressed by the cid passed in through setValue.
 * setValue must come before onActivityCreated, because initData builds the address from cid only
 * once, there; a later call does not change the loaded page. Network images stay blocked until the
 * page reports full progress. The cache mode depends on whether the system reports an active
 * network. onDestroy detaches the WebView from its root layout before destroying it.
 */
package com.caldanex.pencilenglish.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.fragment.base.BaseVPFragment;

public class CourseJoinSummaryFragment extends BaseVPFragment {

	private View mContent;

	private WebView mSummaryWv;

	private String cid;

	private LinearLayout mRootView;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mContext = getActivity();
		mContent = LayoutInflater.from(mContext).inflate(R.layout.fragment_course_join_summary_layout, container, false);
		return mContent;
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
	}

	/**
	 * Image blocking set here is lifted by the chrome client below when progress reaches 100, so
	 * the page text appears before the network images load.
	 */
	private void initData() {
		WebSettings settings = mSummaryWv.getSettings();
		mSummaryWv.setWebViewClient(new WebViewClient());
		settings.setUseWideViewPort(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);

		settings.setBlockNetworkImage(true);
		settings.setBuiltInZoomControls(true);
		mSummaryWv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// 页面加载完成后再放开网络图片的加载
				if (progress == 100) {
					mSummaryWv.getSettings().setBlockNetworkImage(false);
				}
			}
		});

		// On KitKat and later, images load automatically; on older versions, automatic image
		// loading is turned off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mSummaryWv.getSettings().setLoadsImagesAutomatically(true);
		} else {
			mSummaryWv.getSettings().setLoadsImagesAutomatically(false);
		}

		// When no active network info is reported, the WebView serves only cached content, so a
		// page that was never loaded before cannot be shown offline.
		ConnectivityManager cm = (ConnectivityManager) IApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			// connected to the internet
			settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			// not connected to the internet
			settings.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}

		//  开启 DOM storage API 功能
		settings.setDomStorageEnabled(true);
		mSummaryWv.canGoBack();
		// cid is appended as the last path segment; if setValue was never called, string
		// concatenation appends the text "null".
		mSummaryWv.loadUrl("https://service.example/aos/man/topi/v/" + cid);
	}

	private void initView() {
		mSummaryWv = (WebView) mContent.findViewById(R.id.summary_wv);
		mRootView = (LinearLayout) mContent.findViewById(R.id.rootView);

	}

	/**
	 * The WebView is removed from its parent first so the destroyed instance no longer sits in the
	 * view tree, and only then is super.onDestroy called.
	 */
	@Override
	public void onDestroy() {
		mRootView.removeView(mSummaryWv);
		mSummaryWv.destroy();
		super.onDestroy();
	}

	/**
	 * Stores the id used in the page address; it only takes effect if called before
	 * onActivityCreated.
	 */
	public void setValue(String cid) {
		this.cid = cid;

	}

}
