/*
 * Shows one course's detail screen for a course id passed in the launching intent. The screen has
 * two tabs (lessons and summary) over a ViewPager, a cover image and a bottom purchase bar.
 * onCreate binds the views first, then initData builds the tabs and both fragments and requests
 * the course detail. Only a successful response fills the fragments, attaches the pager adapter
 * and wires the add-to-cart button. Each click reads the stored user info and treats a token equal
 * to the text "null" as not logged in; otherwise it adds the course to the cart, opens the cart,
 * or opens the cart with this course's id.
 */
package com.caldanex.pencilenglish.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.adapter.BasePagerAdapter;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.fragment.CourseJoinListFragment;
import com.caldanex.pencilenglish.fragment.CourseJoinSummaryFragment;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.http.request.RequestParams;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.GlideUtils;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CourseJoinDetailActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Extras key for the course id; CourseListActivity uses this same key when it launches this
     * screen.
     */
    public static final String TID = "TID";
    private TabLayout mTabTitleTL;
    private ViewPager mDetailVp;
    private List<Fragment> mLists;
    private CourseJoinListFragment mCourseList;
    private CourseJoinSummaryFragment mCourseSummary;
    /**
     * Extras of the launching intent. handleCourseDetailData reads TID from it, so the activity
     * expects to be started with extras.
     */
    private Bundle mBundle;
    private LinearLayout mShopLL, mBottom;
    private LinearLayout mBuyLL;
    /**
     * Course detail from the last successful response. It stays null until then, and the
     * add-to-cart click reads it, which is why that click listener is attached only after it is
     * set.
     */
    private CourseDetailModule.DataBean dataBean;
    private List<CourseDetailModule.DataBean.TopisBean> topIs;
    private List<CourseDetailModule.DataBean.AlesBean> mAles;
    private ImageView mCoverIv;
    private TextView mPrice;
    private boolean isBought;

    private UserInfoModule.DataBean userInfo;
    private double countPrice;
    private ImageView mShoppingIv;
    /**
     * Course id from the extras, kept for the summary fragment and for the buy click.
     */
    private String tid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_join_detail_layout);
        // Views must be bound first because initData adds tabs and click listeners to them.
        initView();
        initData();
    }

    private void initData() {
        mContext = this;
        mBundle = getIntent().getExtras();

        mTabTitleTL.addTab(mTabTitleTL.newTab().setText("课时"));
        mTabTitleTL.addTab(mTabTitleTL.newTab().setText("简介"));
        mTabTitleTL.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Posted so the strip is adjusted after the tab layout has been laid out, when the tab
        // text widths are usually known; setTabLayoutStrip still measures any text that reports
        // zero width.
        mTabTitleTL.post(new Runnable() {
            @Override
            public void run() {
                setTabLayoutStrip();
            }
        });
        // The fragments are created here but handed to the pager only in initViewPager, after the
        // detail request succeeds; on failure the pager stays without an adapter.
        mLists = new ArrayList<Fragment>();
        mCourseList = new CourseJoinListFragment();
        mCourseSummary = new CourseJoinSummaryFragment();
        mLists.add(mCourseList);
        mLists.add(mCourseSummary);

        handleCourseDetailData();
        mShoppingIv.setOnClickListener(this);
        // The buy button is wired at once because it needs only tid; the add-to-cart button waits
        // for the detail data.
        mBuyLL.setOnClickListener(this);
    }

    private void handleCourseDetailData() {
        tid = mBundle.getString(TID);
        // Asynchronous: the listener runs later with a CourseDetailModule on success or an
        // OkHttpException on failure.
        RequestCenter.requestCourseDetail(tid, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                CourseDetailModule module = (CourseDetailModule) responseObj;
                Log.e("CourseDetailJoin", "" + module);
                initCourseDetail(module);
            }

            @Override
            public void onFailure(Object reasonObj) {
                Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                // A null module makes initCourseDetail do nothing, so the screen keeps its
                // placeholder state and an empty pager.
                initCourseDetail(null);
            }
        });
    }

    private void initCourseDetail(CourseDetailModule module) {
        if (module != null) {
            dataBean = module.getData();
            GlideUtils.loadImageViewLoading(mContext, dataBean.getCover(), mCoverIv, R.drawable.course_placeholder, R.drawable.course_placeholder);
            // The purchase bar is hidden when the price comes back as the text "null" or the level
            // is 0; otherwise it shows the price after the buy label.
            if ("null".equals(dataBean.getPrice())||dataBean.getLevel()==0){
                mBottom.setVisibility(View.GONE);
            }else {
                mBottom.setVisibility(View.VISIBLE);
                mPrice.setText("购买：￥" + dataBean.getPrice());
            }

            // The lesson fragment gets the topic list directly, while the summary fragment gets
            // only the id.
            mCourseList.setValue(dataBean.getTopis());
            mCourseSummary.setValue(tid);

            initViewPager();
            // Attached only now so that the add-to-cart click always finds dataBean set.
            mShopLL.setOnClickListener(this);
            mBuyLL.setOnClickListener(this);
        }

    }

    private void initViewPager() {
        BasePagerAdapter adapter = new BasePagerAdapter<>(getSupportFragmentManager(), mLists);
        mDetailVp.setAdapter(adapter);
        // Pager and tabs are linked both ways: swiping selects the matching tab, and selecting a
        // tab moves the pager to the same index.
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
     * Resizes each tab to the width of its text and spaces the tabs evenly across the screen. It
     * reads the private fields mTabStrip of the TabLayout and mTextView of each tab view by
     * reflection. If either field is not found, or cannot be accessed, the exception is printed
     * and the tabs keep their default layout.
     */
    private void setTabLayoutStrip() {
        try {
            Field tabStrip = mTabTitleTL.getClass().getDeclaredField("mTabStrip");
            tabStrip.setAccessible(true);
            LinearLayout layout = (LinearLayout) tabStrip.get(mTabTitleTL);

            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                Field textViewField = child.getClass().getDeclaredField("mTextView");
                textViewField.setAccessible(true);
                TextView textView = (TextView) textViewField.get(child);
                child.setPadding(0, 0, 0, 0);

                int width = textView.getWidth();
                if (width == 0) {
                    // measure(0, 0) passes unspecified specs, so the text reports its natural
                    // width.
                    textView.measure(0, 0);
                    width = textView.getMeasuredWidth();
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                params.width = width;
                // The left margin is a third of the screen width left over after two tab widths.
                // Example: with a 1080 px screen and 150 px tabs, (1080 - 300) / 3 = 260. Both
                // tabs get 260 px on their left, and 1080 - 300 - 520 = 260 px remains on the
                // right, giving three equal gaps for two tabs of equal width.
                params.leftMargin =(Util.getDisplayWidth(IApplication.getInstance())-width*2)/3;
                params.rightMargin = 0;
                child.setLayoutParams(params);
                child.invalidate();
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }


    private void initView() {
        mTabTitleTL = (TabLayout) findViewById(R.id.tab_title_tl);
        mDetailVp = (ViewPager) findViewById(R.id.course_detail_vp);
        mCoverIv = (ImageView) findViewById(R.id.cover_iv);
        mPrice = (TextView) findViewById(R.id.price_tv);
        mBottom = (LinearLayout) findViewById(R.id.bottom_pay_ll);
        mShopLL = (LinearLayout) findViewById(R.id.shop_ll);
        mShoppingIv = (ImageView) findViewById(R.id.shopping_iv);
        mBuyLL = (LinearLayout) findViewById(R.id.buy_ll);
    }

    @Override
    public void onClick(View v) {
        // User info is read from shared preferences on every click, so a login made after the
        // screen opened is seen.
        UserInfoModule.DataBean userInfo = SharePreferenceUtil.getUserInfo(IApplication.getInstance());
        switch (v.getId()) {
            case R.id.shop_ll:
                if ("null".equals(userInfo.getToken())) {
                    Util.showShortToast(IApplication.getInstance(), "请先登录～");
                } else {
                    RequestParams params = new RequestParams();
                    // The cart request sends the price as t, a count of 1 as c, and the token; the
                    // course id goes as its own argument.
                    params.put("t", "" + dataBean.getPrice());
                    params.put("c", String.valueOf(1));
                    params.put("token", userInfo.getToken());
                    RequestCenter.requestAddShop(dataBean.getTid(), params, new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObj) {
                            // Success is judged by the response text containing the success
                            // phrase; any other body shows the failure toast.
                            if(responseObj.toString().contains("添加成功")){
                                Util.showShortToast(IApplication.getInstance(), "添加成功");
                                Log.e(TAG,"添加成功");
                            }else {
                                Util.showShortToast(IApplication.getInstance(), "添加失败");
                                Log.e(TAG,"添加失败");
                            }
                        }
                        @Override
                        public void onFailure(Object reasonObj) {
                            // A failed request is only logged; no toast is shown.
                            Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                        }
                    });
                }
                break;
            case R.id.shopping_iv:
                if ("null".equals(userInfo.getToken())) {
                    Util.showShortToast(mContext, "请先登录～");
                } else {
                    startActivity(ShoppingActivity.class);
                }
                break;
            case R.id.buy_ll:
                if ("null".equals(userInfo.getToken())) {
                    Util.showShortToast(mContext, "请先登录～");
                } else {
                    Intent intent = new Intent(mContext,ShoppingActivity.class);
                    Bundle bundle = new Bundle();
                    // The course id is passed under the lower-case key "tid", not the TID key this
                    // screen reads.
                    bundle.putString("tid",tid);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                break;
        }
    }

}
