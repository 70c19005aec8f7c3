/*
 * Shows a course summary WebView for cid together with an expandable list of related topics.
 * setValue supplies both values and must run before onActivityCreated, where initData reads them
 * once. When the list has entries, the header row and list are shown, given an adapter, sized to
 * their rows and then collapsed. The header and the radio button both toggle between STATE_OPEN
 * and STATE_HIDDEN, and tapping a row opens CourseJoinDetailActivity for that topic. The WebView
 * setup unblocks images at full progress and picks its cache mode from the network state.
 */
package com.caldanex.pencilenglish.fragment;

import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseJoinDetailActivity;
import com.caldanex.pencilenglish.adapter.CourseJoinAdapter;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.fragment.base.BaseVPFragment;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.util.Util;

import java.util.List;

public class CourseSummaryFragment extends BaseVPFragment implements View.OnClickListener {


	private static final int STATE_OPEN = 1;
	private static final int STATE_HIDDEN = 2;

	/**
	 * Tracks whether the topic list is expanded. initData sets it to hidden when entries exist,
	 * and both click cases read and flip it while keeping the radio button's checked state in
	 * step.
	 */
	private int mCurrentState = STATE_OPEN;

	private View mContent;

	private WebView mSummaryWv;

	private String cid;

	private List<CourseDetailModule.DataBean.TopisBean> topIs;

	private LinearLayout mRootView;

	private ListView mCourseLv;

	private RelativeLayout mJoinRL;

	private LinearLayout mJoinLL;

	private RadioButton mMoreRb;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mContext = getActivity();
		mContent = LayoutInflater.from(mContext).inflate(R.layout.fragment_course_summary_layout, container, false);
		return mContent;
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		initData();
	}

	private void initData() {

		// A null or empty topic list hides both the header row and the list. Otherwise the list is
		// made visible and sized by the helper before being hidden, so the height is already set
		// when the user opens it.
		if (topIs != null && topIs.size() > 0) {
			mJoinRL.setVisibility(View.VISIBLE);
			mCourseLv.setVisibility(View.VISIBLE);
			CourseJoinAdapter adapter = new CourseJoinAdapter(mContext, topIs);
			mCourseLv.setAdapter(adapter);
			Util.setListViewHeightBasedOnChildren(mCourseLv);
			mCourseLv.setFocusable(false);
			mCurrentState = STATE_HIDDEN;
			mMoreRb.setChecked(false);
			mCourseLv.setVisibility(View.GONE);

			// position indexes topIs directly, which lines up because the adapter was built from
			// the same list; the topic id is passed as a string under "TID".
			mCourseLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					Intent intent = new Intent(mContext, CourseJoinDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("TID", topIs.get(position).getTid() + "");
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		} else {
			mJoinRL.setVisibility(View.GONE);
			mCourseLv.setVisibility(View.GONE);
		}

		// Listeners are attached in both branches, including when the header row is hidden.
		mJoinRL.setOnClickListener(this);
		mMoreRb.setOnClickListener(this);

		// Images are blocked here and released by the chrome client below when progress reaches
		// 100.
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

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mSummaryWv.getSettings().setLoadsImagesAutomatically(true);
		} else {
			mSummaryWv.getSettings().setLoadsImagesAutomatically(false);
		}
		// With no active network info, only cached content is used, so a summary that was never
		// loaded cannot be shown offline.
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
		// cid is appended as the last path segment; a null cid becomes the text "null".
		mSummaryWv.loadUrl("https://service.example/aos/man/topi/v/" + cid);
	}

	private void initView() {
		mSummaryWv = (WebView) mContent.findViewById(R.id.summary_wv);
		mRootView = (LinearLayout) mContent.findViewById(R.id.rootView);
		mJoinLL = (LinearLayout) mContent.findViewById(R.id.join_ll);
		mJoinRL = (RelativeLayout) mContent.findViewById(R.id.join_rl);
		mCourseLv = (ListView) mContent.findViewById(R.id.course_lv);
		mMoreRb = (RadioButton) mContent.findViewById(R.id.more_rb);

	}

	@Override
	public void onDestroy() {
		// Detaches the WebView from the root layout before destroying it, then calls super last.
		mRootView.removeView(mSummaryWv);
		mSummaryWv.destroy();
		super.onDestroy();
	}

	/**
	 * Both values are read only in initData, so the call must happen before onActivityCreated to
	 * take effect.
	 */
	public void setValue(String cid, List<CourseDetailModule.DataBean.TopisBean> topIs) {
		this.cid = cid;
		this.topIs = topIs;

	}

	@Override
	public void onClick(View v) {
		// Both cases run the same toggle, so the header and the button act alike. For example,
		// from hidden one tap sets STATE_OPEN, checks the button and shows the list; the next tap
		// reverses all three.
		switch (v.getId()) {
			case R.id.join_rl:
				if (mCurrentState == STATE_OPEN) {
					mCurrentState = STATE_HIDDEN;
					mMoreRb.setChecked(false);
					mCourseLv.setVisibility(View.GONE);
				} else {
					mCurrentState = STATE_OPEN;
					mMoreRb.setChecked(true);
					mCourseLv.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.more_rb:
				if (mCurrentState == STATE_OPEN) {
					mCurrentState = STATE_HIDDEN;
					mMoreRb.setChecked(false);
					mCourseLv.setVisibility(View.GONE);
				} else {
					mCurrentState = STATE_OPEN;
					mMoreRb.setChecked(true);
					mCourseLv.setVisibility(View.VISIBLE);
				}
				break;

		}
	}

}
