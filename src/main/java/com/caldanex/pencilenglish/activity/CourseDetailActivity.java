/*
 * Shows one course's detail screen. It fetches the course whose id comes in the launch extras,
 * then either fills the cover, the price bar and a two-page pager (lesson list, then summary) or
 * shows a no-course hint. onCreate binds views and tabs once, and each onResume builds fresh
 * fragments and requests the detail again. The callback hands the data to the fragments and
 * rebuilds the pager. The response also fills dataBean and mAles, which the click handler reads
 * for audition, cart, buy and share. Audition opens a bottom popup of free lessons, and tapping
 * one fetches playback data and opens a voice or video screen by file extension.
 */
package com.caldanex.pencilenglish.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.android.material.tabs.TabLayout;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.adapter.BasePagerAdapter;
import com.caldanex.pencilenglish.adapter.CourseAuditionAdapter;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.fragment.CourseListFragment;
import com.caldanex.pencilenglish.fragment.CourseSummaryFragment;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.http.request.RequestParams;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.course.CourseModule;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.GlideUtils;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * FileName: CourseDetailActivity
 * <p>
 * 课程详情页，包括简介、课程列表
 */
public class CourseDetailActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Kept in step with mDetailVp by the listeners that initViewPager installs, and its tab views
     * are resized by setTabLayoutStrip.
     */
    private TabLayout mTabTitleTL;
    private ViewPager mDetailVp;
    /**
     * Page order must match the tab order added in initData: index 0 is the lesson list (first
     * tab), index 1 the summary (second tab).
     */
    private List<Fragment> mLists;
    private CourseListFragment mCourseList;
    private CourseSummaryFragment mCourseSummary;
    /**
     * Extras key under which the launching screen passes the course id; handleCourseDetailData
     * reads it on every resume.
     */
    public static final String TID = "TID";
    private String tid;
    private ImageView mCoverIv;
    private TextView mPrice;
    private LinearLayout mBottom;
    private LinearLayout mAuditionLL;
    private LinearLayout mShopLL;
    private ImageView mShoppingIv;
    private LinearLayout mBuyLL;
    /**
     * Lessons of the loaded course in reversed order; starts empty and is replaced each time a
     * detail response with data arrives.
     */
    private List<CourseDetailModule.DataBean.AlesBean> mAles = new ArrayList<>();
    /**
     * Stays null until a response carrying data arrives; the share case checks it before showShare
     * reads title, subtitle and cover from it.
     */
    private CourseDetailModule.DataBean dataBean;
    /**
     * Set true only when the response's result data equals the string "0", otherwise false.
     */
    private boolean isBought;
    private LinearLayout mContentLL;
    private RelativeLayout mNoClassHintLL;
    private ImageView mShareIv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_detail_layout);

        initView();
        initData();
    }

    /**
     * Launch extras, captured once in initData and read on every resume; handleCourseDetailData
     * calls getString on it, so the screen expects to be started with extras.
     */
    private Bundle mBundle;

    /**
     * Runs after initView, so the tab and button views already exist here.
     */
    private void initData() {
        mContext = this;
        mBundle = getIntent().getExtras();
        mTabTitleTL.addTab(mTabTitleTL.newTab().setText("课时"));
        mTabTitleTL.addTab(mTabTitleTL.newTab().setText("简介"));
        mTabTitleTL.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Posting defers the strip resize until after the tabs have gone through a layout pass, so
        // their text views may already report a real width.
        mTabTitleTL.post(new Runnable() {
            @Override
            public void run() {
                setTabLayoutStrip();
            }
        });
        // 购物车
        mShoppingIv.setOnClickListener(this);
        // 购买
        mBuyLL.setOnClickListener(this);
        // 分享
        mShareIv.setOnClickListener(this);

    }

    /**
     * A new request and new fragments are made on every resume, so returning to the screen, for
     * example after a purchase, shows fresh data.
     */
    @Override
    protected void onResume() {
        Log.e(TAG, "onResume");
        super.onResume();
        mLists = new ArrayList<>();
        mCourseList = new CourseListFragment();
        mCourseSummary = new CourseSummaryFragment();
        mLists.clear();
        mLists.add(mCourseList);
        mLists.add(mCourseSummary);
        // Runs after the fragments are created, because the response callback passes values into
        // them.
        handleCourseDetailData();
    }

    /**
     * The request is asynchronous; both outcomes end in initCourseDetail, a failure passing null
     * so the hint is shown instead of the content.
     */
    private void handleCourseDetailData() {
        tid = mBundle.getString(TID);
        RequestCenter.requestCourseDetail(tid, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                CourseDetailModule courseDetailModule = (CourseDetailModule) responseObj;
                initCourseDetail(courseDetailModule);
            }

            @Override
            public void onFailure(Object reasonObj) {
                // The failure reason is cast to OkHttpException, so any other reason type would
                // throw here.
                Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                initCourseDetail(null);
            }
        });


    }

    /**
     * A null module or a module without data both hide the content and show the no-course hint.
     */
    private void initCourseDetail(CourseDetailModule courseDetail) {
        if (courseDetail == null) {
            mContentLL.setVisibility(View.GONE);
            mNoClassHintLL.setVisibility(View.VISIBLE);
        } else {
            dataBean = courseDetail.getData();

            if (dataBean != null) {
                mContentLL.setVisibility(View.VISIBLE);
                mNoClassHintLL.setVisibility(View.GONE);
                GlideUtils.loadImageViewLoading(mContext, dataBean.getCover(), mCoverIv, R.drawable.course_placeholder, R.drawable.course_placeholder);

                // The buy bar is hidden when the price is the literal text "null" or the level is
                // 0; for example a level-0 course never shows a price, while a level-1 course
                // priced 99 shows the bar with that price.
                if ("null".equals(dataBean.getPrice()) || dataBean.getLevel() == 0) {
                    mBottom.setVisibility(View.GONE);
                } else {
                    mBottom.setVisibility(View.VISIBLE);
                    mPrice.setText("购买：￥" + dataBean.getPrice());
                }

                if ("0".equals(courseDetail.getResult().getData())) {
                    isBought = true;
                } else {
                    isBought = false;
                }

                // The list from getAles is reversed in place, then mAles takes it from the same
                // getter before the module goes to the list fragment.
                Collections.reverse(courseDetail.getData().getAles());
                mAles = courseDetail.getData().getAles();
                mCourseList.setValue(courseDetail);
                mCourseSummary.setValue(tid, courseDetail.getData().getTopis());
                // Built only after both fragments have received their values, so the pages show
                // loaded data.
                initViewPager();
            } else {
                mContentLL.setVisibility(View.GONE);
                mNoClassHintLL.setVisibility(View.VISIBLE);
            }
            // 试听
            mAuditionLL.setOnClickListener(this);
            // 加入购物车
            mShopLL.setOnClickListener(this);
        }
    }

    /**
     * A new adapter is made on each call, since onResume supplies new fragment instances every
     * time.
     */
    private void initViewPager() {
        BasePagerAdapter mAdapter = new BasePagerAdapter(getSupportFragmentManager(), mLists);
        mDetailVp.setAdapter(mAdapter);
        // Together with the tab listener below, this keeps the pager and the tabs in step in both
        // directions. The listeners of an earlier resume are dropped first.
        mDetailVp.clearOnPageChangeListeners();
        mTabTitleTL.clearOnTabSelectedListeners();
        mDetailVp.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabTitleTL));
        mTabTitleTL.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                mDetailVp.setCurrentItem(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Reaches private TabLayout fields by reflection, so the names below must match the Material
     * library in use; if either is missing the exception is caught and the tabs keep their default
     * layout. Each tab gets its text width, and its left margin is (screen width − 2 × width) / 3.
     * For example, a 1080 px screen and a 120 px label give 280 px margins: 280 + 120 + 280 + 120
     * leaves 280 px on the right, three equal gaps. The formula assumes exactly two tabs of
     * similar width.
     */
    private void setTabLayoutStrip() {
        try {
            // 拿到 TabLayout 的 slidingTabIndicator 属性
            Field mTabStripField = mTabTitleTL.getClass().getDeclaredField("slidingTabIndicator");
            mTabStripField.setAccessible(true);

            LinearLayout mTabStrip = (LinearLayout) mTabStripField.get(mTabTitleTL);
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                View tabView = mTabStrip.getChildAt(i);

                // 拿到 tabView 的 textView 属性
                Field mTextViewField = tabView.getClass().getDeclaredField("textView");
                mTextViewField.setAccessible(true);

                TextView mTextView = (TextView) mTextViewField.get(tabView);
                // Padding is removed so the tab view is no wider than its text.
                tabView.setPadding(0, 0, 0, 0);

                // 测量 mTextView 的宽度，作为 tab 的宽度
                int width = 0;
                width = mTextView.getWidth();
                // A width of 0 means the text view has not been laid out yet; measure(0, 0) passes
                // unspecified specs, which yields the text's natural width.
                if (width == 0) {
                    mTextView.measure(0, 0);
                    width = mTextView.getMeasuredWidth();
                }

                // 设置 tab 的宽度和左间距，使两个 tab 在屏幕上均匀分布
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();

                params.width = width;
                int disPlayWidth = Util.getDisplayWidth(IApplication.getInstance());
                params.leftMargin = (disPlayWidth - width * 2) / 3;
                params.rightMargin = 0;
                tabView.setLayoutParams(params);

                tabView.invalidate();
            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain view lookups; this must run before initData, which attaches listeners and tabs to
     * these views.
     */
    private void initView() {
        mTabTitleTL = (TabLayout) findViewById(R.id.tab_title_tl);
        mDetailVp = (ViewPager) findViewById(R.id.course_detail_vp);
        mCoverIv = (ImageView) findViewById(R.id.cover_iv);
        mPrice = (TextView) findViewById(R.id.price_tv);
        mBottom = (LinearLayout) findViewById(R.id.bottom_pay_ll);
        mAuditionLL = (LinearLayout) findViewById(R.id.audition_ll);
        mShopLL = (LinearLayout) findViewById(R.id.shop_ll);
        mShoppingIv = (ImageView) findViewById(R.id.shopping_iv);
        mBuyLL = (LinearLayout) findViewById(R.id.buy_ll);
        mContentLL = (LinearLayout) findViewById(R.id.content_ll);
        mNoClassHintLL = (RelativeLayout) findViewById(R.id.no_class_hint);
        mShareIv = (ImageView) findViewById(R.id.share_iv);
    }

    @Override
    public void onClick(View v) {
        // Read fresh on each click so a login made elsewhere is seen; a token equal to the literal
        // text "null" is treated as not logged in.
        UserInfoModule.DataBean userInfo = SharePreferenceUtil.getUserInfo(IApplication.getInstance());

        switch (v.getId()) {
            // 试听
            case R.id.audition_ll:
                // Level-0 lessons count as free auditions; if none exist a toast is shown instead
                // of the popup.
                List<CourseDetailModule.DataBean.AlesBean> mAuditions = new ArrayList<>();
                for (int i = 0; i < mAles.size(); i++) {
                    if (mAles.get(i).getLevel() == 0) {
                        mAuditions.add(mAles.get(i));
                    }
                }
                if (mAuditions.size() == 0) {
                    Util.showLongToast(mContext, "抱歉，当前课程无试听课");
                } else {
                    showPopupAudition(mAuditions);
                }
                break;
            // 加入购物车
            case R.id.shop_ll:
                if ("null".equals(userInfo.getToken())) {
                    Util.showShortToast(mContext, "请先登录～");
                } else {
                    // The cart request sends the price as t, a count of 1 as c, and the token;
                    // success is judged only by whether the response text contains the success
                    // message.
                    RequestParams requestParams = new RequestParams();
                    requestParams.put("t", dataBean.getPrice() + "");
                    requestParams.put("c", String.valueOf(1));
                    requestParams.put("token", userInfo.getToken());
                    RequestCenter.requestAddShop(dataBean.getTid(), requestParams, new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            if (responseObj.toString().contains("添加成功")) {
                                Util.showShortToast(mContext, "添加成功");
                            } else {
                                Util.showShortToast(mContext, "添加失败");
                            }
                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            // The add-to-cart failure is only logged, so the user sees no toast in
                            // that case.
                            Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                        }
                    });
                }
                break;
            // 购物车
            case R.id.shopping_iv:
                if ("null".equals(userInfo.getToken())) {
                    Util.showShortToast(mContext, "请先登录～");
                } else {
                    // Without a course id the cart screen opens as a plain cart view.
                    startActivity(ShoppingActivity.class);
                }
                break;
            case R.id.buy_ll:
                if ("null".equals(userInfo.getToken())) {
                    Util.showShortToast(mContext, "请先登录～");
                } else {
                    // Buying opens the same cart screen, but with the course id passed as a string
                    // under "tid".
                    Intent intent = new Intent(mContext, ShoppingActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("tid", String.valueOf(dataBean.getTid()));
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.share_iv:
                // Ignored until a detail response with data has arrived, because showShare reads
                // fields from dataBean.
                if (dataBean != null) {
                    showShare(null);
                }
                break;
        }
    }

    //ShareSDK
    private void showShare(String platform) {
        // A null platform leaves the platform unset; the only caller here passes null.
        OnekeyShare oks = new OnekeyShare();
        if (platform != null) {
            oks.setPlatform(platform);
        }

        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle(dataBean.getTitle());
        // titleUrl是标题的网络链接
        oks.setTitleUrl("");
        // text是分享文本
        oks.setText(dataBean.getSubtitle());
        // imageUrl是图片的网络路径
        oks.setImageUrl(dataBean.getCover());
        // url是分享的链接
        oks.setUrl("http://www.course-share.example/mpm/t/v/93");
        // comment是对这条分享的评论
        oks.setComment("我是测试评论文本");
        // site是分享此内容的网站名称
        oks.setSite("铅笔英语");
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl("http://www.course-share.example/mpm/t/v/93");

        // 启动分享GUI
        oks.show(this);
    }

    /**
     * Builds a full-width bottom popup listing the free lessons. Its transparent background
     * drawable together with outside touchability lets a tap outside close it. The content slides
     * up from one parent height below to its place over 200 ms, speeding up as it goes.
     */
    private void showPopupAudition(final List<CourseDetailModule.DataBean.AlesBean> mAuditions) {
        final PopupWindow popupWindow = new PopupWindow();
        View view = LayoutInflater.from(mContext).inflate(R.layout.popwindow_course_audition_layout, null, false);
        popupWindow.setContentView(view);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);

        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(200);
        view.startAnimation(animation);

        // A fresh copy of the activity layout is inflated here and given to showAtLocation as the
        // anchor view.
        View parent = LayoutInflater.from(mContext).inflate(R.layout.activity_course_detail_layout, null, false);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        ListView mAuditionLv = view.findViewById(R.id.audition_lv);
        LinearLayout mDismiss = view.findViewById(R.id.dismiss_ll);
        // The dismiss row is the only in-popup control that closes it; choosing a lesson leaves
        // the popup open.
        mDismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        mAuditionLv.setAdapter(new CourseAuditionAdapter(mContext, mAuditions));
        mAuditionLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the filtered audition list passed in, not mAles, so the
                // adapter and this lookup must share that list.
                RequestCenter.requestCoursePlay(mAuditions.get(i).getAid(), new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        // A response of any other type is taken to mean the lesson has no
                        // courseware.
                        if (!(responseObj instanceof CourseModule)) {
                            Util.showShortToast(mContext, "暂无课件");
                            return;
                        }
                        CourseModule courseModule = (CourseModule) responseObj;
                        if ("SUCCESS".equals(courseModule.getResult().getMsg())) {
                            // Only the first item of the returned data is used; "mp3" opens the
                            // voice screen and "mp4" the video screen, each with its own key names
                            // (upper-case AID and TITLE for voice, lower-case for video).
                            if ("mp3".equals(courseModule.getData().get(0).getFext())) {
                                Intent intent = new Intent(mContext, CourseVoiceActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("AID", courseModule.getData().get(0).getAid());
                                bundle.putString("TITLE", courseModule.getData().get(0).getTitle());
                                bundle.putInt("tid", dataBean.getTid());
                                bundle.putString("name", dataBean.getTitle());
                                bundle.putString("img", dataBean.getCover());
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            } else if ("mp4".equals(courseModule.getData().get(0).getFext())) {
                                Intent intent = new Intent(mContext, CourseVideoActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putInt("aid", courseModule.getData().get(0).getAid());
                                bundle.putString("title", courseModule.getData().get(0).getTitle());
                                bundle.putInt("fsize", courseModule.getData().get(0).getFsize());
                                bundle.putString("url", courseModule.getData().get(0).getUrl());
                                bundle.putString("img", dataBean.getCover());
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            } else {
                                // Any other extension ends with a toast and no new screen.
                                Util.showShortToast(mContext, "抱歉，未能识别课件类型");
                            }
                        } else {
                            // A non-SUCCESS message is only logged, under a tag string that
                            // differs from this class's TAG.
                            Log.e("CourseListAdapter", courseModule.getResult().getMsg());
                        }

                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        Log.e("CourseListAdapter", ((OkHttpException) reasonObj).getEmsg());
                    }
                });

            }
        });
    }

}
