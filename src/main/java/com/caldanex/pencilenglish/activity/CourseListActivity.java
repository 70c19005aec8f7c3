/*
 * Lists courses fifteen per page in a ListView inside a pull-to-refresh layout. Launched with
 * extras, it hides the category tabs and loads courses for the string BD if present, else for the
 * int CID, and uses TITLE as the title. Launched without extras, it loads all courses (id -1) and
 * builds a row of category radio buttons from a separate request; checking one reloads page 1 for
 * that category. Refresh, load-more and tab changes share page, isOver and mDatas, and every
 * response goes through initCourseList, which appends rows, rebinds the list and positions it.
 * Tapping a course fetches its detail to choose which detail screen to open.
 */
package com.caldanex.pencilenglish.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.RequiresApi;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.adapter.MineCourseAdapter;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.course.CourseListModule;
import com.caldanex.pencilenglish.module.home.classify.ClassifyIconModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.Util;
import com.caldanex.pencilenglish.view.ui.CustomFooterView;
import com.caldanex.pencilenglish.view.ui.CustomHeaderView;
import com.caldanex.pencilenglish.view.ui.TitleLayout;

import java.util.ArrayList;
import java.util.List;

public class CourseListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extras keys: BD is a string filter, CID an int category id, and TITLE the screen title.
     */
    public static final String BD = "bd";
    public static final String CID = "cid";
    public static final String TITLE = "title";
    private TwinklingRefreshLayout mRootView;
    private RadioGroup mTabContentRG;
    private RadioButton mAllRb;
    private HorizontalScrollView mTabHSV;
    private int mCurrentCheckedRadioLeft;
    private List<ClassifyIconModule.DataBean> dataBeans;
    private LinearLayout mTabHintLL;
    private MineCourseAdapter adapter;
    /**
     * Category used when there are no extras; -1 is the all category that initTabList puts first.
     */
    private int cid = -1;

    /**
     * Next page to request, counted from 1; reset to 1 on refresh and on tab change.
     */
    private int page = 1;
    /**
     * Backing list shared with the adapter; every change to it must be followed by
     * notifyDataSetChanged.
     */
    private List<CourseListModule.DataBean> mDatas = new ArrayList<>();
    /**
     * Set when a response comes back empty, or when load-more finds a list size that is not a
     * multiple of 15; while it is true, initCourseList does not append new rows.
     */
    private boolean isOver = false;
    private ListView mCourseLv;
    private TitleLayout mTitleLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_list_layout);
        initView();

        initData();
    }

    private void initData() {
        mContext = this;
        final Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            mTabHSV.setVisibility(View.GONE);
            // A string BD wins over CID; when CID is also missing, getInt returns 0 and category 0
            // is requested.
            if (bundle.getString(BD) != null) {
                handleCourseList(bundle.getString(BD), page);
            } else {
                handleCourseList(bundle.getInt(CID), page);
            }

            mTitleLayout.setTitle(bundle.getString(TITLE));
        } else {
            mTabHSV.setVisibility(View.VISIBLE);
            handleTabListData();
            // All courses load at once with -1 while the tab request runs; checking the first tab
            // later reloads page 1 again.
            handleCourseList(-1, page);

            mTabContentRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int id = group.getCheckedRadioButtonId();
                    RadioButton radioButton = CourseListActivity.this.findViewById(id);
                    mCurrentCheckedRadioLeft = radioButton.getLeft();
                    // Scrolls so the checked button sits about one button width from the bar's
                    // left edge, leaving the previous tab in view.
                    mTabHSV.smoothScrollTo(mCurrentCheckedRadioLeft - radioButton.getWidth(), 0);
                    // Each tab's tag is the Integer category id set in initTabList.
                    cid = (int) radioButton.getTag();
                    // 切换分类时从第一页重新加载
                    page = 1;
                    isOver = false;
                    // Rows are cleared and the adapter is notified before the request, so the old
                    // category does not stay visible while the new one loads.
                    mDatas.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    handleCourseList(cid, page);
                }
            });
        }

        // 设置顶部刷新样式
        CustomHeaderView headerView = new CustomHeaderView(mContext);
        // 设置底部加载样式
        CustomFooterView footerView = new CustomFooterView(mContext);
        mRootView.setHeaderView(headerView);
        mRootView.setBottomView(footerView);
        mRootView.setBottomHeight(100);
        mRootView.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // The reload is delayed 1500 ms; finishRefreshing is called right after the
                // request is sent, not when its answer arrives.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        isOver = false;
                        // mDatas is cleared so that page 1 replaces the list, and the adapter is
                        // told at once.
                        mDatas.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        if (bundle != null) {
                            if (bundle.getString(BD) != null) {
                                handleCourseList(bundle.getString(BD), page);
                            } else {
                                handleCourseList(bundle.getInt(CID), page);
                            }
                        } else {
                            handleCourseList(cid, page);
                        }
                        mRootView.finishRefreshing();
                    }
                }, 1500);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A list size that is not a multiple of 15 means the last page came back
                        // short, so page is not advanced; the same page is requested again, but
                        // initCourseList drops its rows. Example: 30 rows moves page from 2 to 3,
                        // while 37 rows sets isOver and leaves page unchanged. An empty list
                        // counts as a multiple of 15 and also advances page.
                        if (mDatas.size() % 15 != 0) {
                            isOver = true;
                        } else {
                            isOver = false;
                            ++page;
                        }

                        if (bundle != null) {
                            if (bundle.getString(BD) != null) {
                                handleCourseList(bundle.getString(BD), page);
                            } else {
                                handleCourseList(bundle.getInt(CID), page);
                            }
                        } else {
                            handleCourseList(cid, page);
                        }
                        mRootView.finishLoadmore();
                    }
                }, 1500);
            }
        });
    }

    /**
     * The two overloads differ only in the filter passed to the request. Both pass the page they
     * asked for to initCourseList, which uses it to decide clearing and scrolling.
     */
    private void handleCourseList(int id, final int page) {
        RequestCenter.requestClassifyCourseData(id, page, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                CourseListModule module = (CourseListModule) responseObj;
                initCourseList(module, page);
            }

            @Override
            public void onFailure(Object reasonObj) {
                initCourseList(null, page);
            }
        });
    }

    private void handleCourseList(String bd, final int page) {
        RequestCenter.requestClassifyCourseData(bd, page, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                CourseListModule module = (CourseListModule) responseObj;
                initCourseList(module, page);
            }

            @Override
            public void onFailure(Object reasonObj) {
                initCourseList(null, page);
            }
        });
    }


    /**
     * Applies one page response. A non-empty page is appended unless isOver is set; then the
     * adapter is created on first use or notified, set on the ListView, and the list is scrolled.
     * A null, failed or empty response only sets isOver, which blocks appending until a refresh, a
     * tab change, or a load-more with a multiple-of-15 list clears it.
     */
    private void initCourseList(CourseListModule module, int page) {
        if (module != null && module.getData() != null && module.getData().size() > 0) {
            if (!isOver) {
                // Page 1 replaces the list, so two answers for page 1 do not list it twice.
                if (page == 1) {
                    mDatas.clear();
                }
                for (CourseListModule.DataBean bean : module.getData()) {
                    mDatas.add(bean);
                }
            }

            if (adapter == null) {
                adapter = new MineCourseAdapter(mContext, mDatas);
            } else {
                adapter.notifyDataSetChanged();
            }

            if (module == null) {
                Util.showShortToast(mContext, "数据访问异常");
            } else {
                // The adapter is set again on every response, which rebinds the list; the
                // selection below then moves it to the right row.
                mCourseLv.setAdapter(adapter);

                if (isOver) {
                    Util.showShortToast(IApplication.getInstance(), "没有更多了呦~");
                    // With no more data, the toast shows and the list jumps to its last row.
                    mCourseLv.setSelection(mDatas.size() - 1);
                } else if (page == 1) {
                    mCourseLv.setSelection(0);
                } else {
                    // Later pages scroll so the end of the previous page stays in sight. For page
                    // 3 this selects row (3 - 1) * 15 - 2 = 28, two rows before the first new row
                    // at index 30.
                    mCourseLv.setSelection((page - 1) * 15 - 2);
                }

                // The listener is replaced on each response; it reads mDatas at click time, so it
                // sees the current rows.
                mCourseLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final int tid = mDatas.get(position).getTid();
                        RequestCenter.requestCourseDetail(String.valueOf(tid), new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObj) {
                                CourseDetailModule module = (CourseDetailModule) responseObj;
                                // Isone 1 opens CourseDetailActivity and 0 opens
                                // CourseJoinDetailActivity; both receive the course id as a string
                                // under the key TID, and any other value is only logged.
                                if (module.getData().getIsone() == 1) {
                                    Intent intent = new Intent(mContext, CourseDetailActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TID", tid + "");
                                    intent.putExtras(bundle);
                                    mContext.startActivity(intent);
                                } else if (module.getData().getIsone() == 0) {
                                    Intent intent = new Intent(mContext, CourseJoinDetailActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString(CourseJoinDetailActivity.TID, tid + "");
                                    intent.putExtras(bundle);
                                    mContext.startActivity(intent);
                                } else {
                                    Log.e(TAG, "返回数据错误");
                                }
                            }

                            @Override
                            public void onFailure(Object reasonObj) {
                                Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
                            }
                        });
                    }
                });
            }
        } else {
            isOver = true;
        }
    }

    private void handleTabListData() {
        RequestCenter.requestClassifyIconData(new DisposeDataListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onSuccess(Object responseObj) {
                ClassifyIconModule module = (ClassifyIconModule) responseObj;
                initTabList(module);
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onFailure(Object reasonObj) {
                initTabList(null);
            }
        });
    }

    /**
     * Requires API 23 for getColorStateList with a theme argument, hence the annotation here and
     * on the callbacks that call it.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initTabList(ClassifyIconModule module) {
        if (module == null) {
            Log.e(TAG, "课程列表选项卡获取数据失败");
            // On failure the hint panel is shown and no tabs are built.
            mTabHintLL.setVisibility(View.VISIBLE);

        } else {
            dataBeans = module.getData();
            mTabHintLL.setVisibility(View.GONE);

            // 在首位添加“全部”分类
            ClassifyIconModule.DataBean dataBean = new ClassifyIconModule.DataBean();
            dataBean.setCid(-1);
            dataBean.setCname("全部");
            // An all entry with cid -1 is put first, matching the -1 used for the initial load.
            dataBeans.add(0, dataBean);

            for (int i = 0; i < dataBeans.size(); i++) {
                String cname = dataBeans.get(i).getCname();
                RadioButton radioButton = new RadioButton(this);
                // Removes the radio circle so the button looks like a tab; the background and text
                // colours come from selectors keyed on the checked state.
                radioButton.setButtonDrawable(null);
                radioButton.setPadding(Util.convertDpToPixel(11), 0, Util.convertDpToPixel(11), 0);
                radioButton.setBackgroundResource(R.drawable.tab_course_list_selector);
                radioButton.setTextColor(getResources().getColorStateList(R.color.tab_course_list_text_selector, null));
                // Height is 30 dp; the third argument is the layout weight.
                radioButton.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        Util.convertDpToPixel(30),
                        17));
                radioButton.setTextSize(15);
                radioButton.setGravity(Gravity.CENTER);
                radioButton.setText(cname);
                // The cid tag is read back in onCheckedChanged.
                radioButton.setTag(dataBeans.get(i).getCid());

                mTabContentRG.addView(radioButton);
                if (i == 0) {
                    // Checked only after being added to the group, so the group's listener fires
                    // and loads page 1 for cid -1; the page-1 clear in initCourseList keeps this
                    // second load from duplicating rows.
                    radioButton.setChecked(true);
                }
            }
        }
    }

    private void initView() {
        mTabContentRG = findViewById(R.id.tab_content_rg);
        mTabHintLL = findViewById(R.id.tab_hint_ll);
        mTabHSV = findViewById(R.id.tab_hsv);
        mCourseLv = findViewById(R.id.course_lv);
        mRootView = findViewById(R.id.rootView);
        mTitleLayout = findViewById(R.id.title_layout);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }
}
