/*
 * Shows a grid of category icons above a paged course list that supports pull-to-refresh and
 * load-more. Both network requests start in onCreate, while the views their callbacks write into
 * are looked up later, in onActivityCreated. Each course page is appended to dataBeans, and that
 * list is handed to the adapter; refresh clears it and load-more adds to it. The page field is
 * shared by the refresh, load-more and failure paths. Tapping a course fetches its details, and
 * the isone flag in the reply picks which detail screen opens.
 */
package com.caldanex.pencilenglish.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseDetailActivity;
import com.caldanex.pencilenglish.activity.CourseJoinDetailActivity;
import com.caldanex.pencilenglish.adapter.ClassifyGridAdapter;
import com.caldanex.pencilenglish.adapter.MineCourseAdapter;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.fragment.base.BaseVPFragment;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.course.CourseListModule;
import com.caldanex.pencilenglish.module.home.classify.ClassifyIconModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.Util;
import com.caldanex.pencilenglish.view.recyclerview.ScrollGridLayoutManager;
import com.caldanex.pencilenglish.view.ui.CustomFooterView;
import com.caldanex.pencilenglish.view.ui.CustomHeaderView;

import java.util.ArrayList;
import java.util.List;

public class ClassifyFragment extends BaseVPFragment {
    private View mContent;
    /**
     * Fallback layout shown in place of the icon grid when the icon request fails.
     */
    private LinearLayout mClassifyLL;
    private RecyclerView mClassifyRv;
    private ClassifyGridAdapter mClassifyIconAdapter;

    private ListView mCourseLv;
    private MineCourseAdapter mCourseAdapter;
    /**
     * Page number of the course list; requestCourseList explains how it moves.
     */
    private int page = 1;
    /**
     * Every course item loaded so far, across all pages, in arrival order.
     */
    private List<CourseListModule.DataBean> dataBeans;
    /**
     * Pull-to-refresh container that wraps the course list.
     */
    private TwinklingRefreshLayout mRootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestClassify();
        // Must exist before requestCourseList is called, because its success callback appends to
        // this list.
        dataBeans = new ArrayList<>();
        requestCourseList();
    }

    /**
     *  页面分类数据请求
     */
    private void requestClassify() {
        RequestCenter.requestClassifyIconData(new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObd) {
                ClassifyIconModule returnModule = (ClassifyIconModule) responseObd;
                initClassifyIcon(returnModule.getData());
            }

            @Override
            public void onFailure(Object reasonObj) {
                // A null list makes initClassifyIcon show the fallback layout instead of the grid.
                initClassifyIcon(null);
                OkHttpException exception = (OkHttpException) reasonObj;
                Util.showShortToast(mContext, exception.getEmsg());
            }
        });
    }

    /**
     *  init 页面分类icon
     */
    private void initClassifyIcon(List<ClassifyIconModule.DataBean> data) {
        // Any non-null list shows the grid, even an empty one with no icons; only null shows the
        // fallback layout.
        if (data != null) {
            mClassifyLL.setVisibility(View.GONE);
            mClassifyRv.setVisibility(View.VISIBLE);

            mClassifyIconAdapter = new ClassifyGridAdapter(mContext, data);
            // Four icons per row, so for example 10 icons fill three rows of 4, 4 and 2.
            ScrollGridLayoutManager mGridLayoutManager = new ScrollGridLayoutManager(mContext, 4);
            mClassifyRv.setLayoutManager(mGridLayoutManager);
            mClassifyRv.setAdapter(mClassifyIconAdapter);
        } else {
            mClassifyLL.setVisibility(View.VISIBLE);
            mClassifyRv.setVisibility(View.GONE);
        }

    }

    /**
     * Fetches one page, appends a non-empty result to dataBeans and redraws; an empty page leaves
     * the shown rows as they are and only shows a toast that there is no more data.
     */
    private void requestCourseList() {
        // page starts at 1. Refresh resets it to 1, load-more increments it before this call, and
        // a failed request steps it back so the same page is asked for again.
        RequestCenter.requestClassifyCourseData(-1, page, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObd) {
                CourseListModule returnModule = (CourseListModule) responseObd;

                // For example, with pages 1 and 2 loaded, an empty page 3 adds nothing and only
                // shows the toast.
                if (returnModule.getData().size() > 0) {
                    for (CourseListModule.DataBean dataBean : returnModule.getData()) {
                        dataBeans.add(dataBean);
                    }
                    initCourseList(dataBeans);
                } else {
                    Util.showShortToast(IApplication.getInstance(), "抱歉，没有更多数据了");

                }

            }

            @Override
            public void onFailure(Object reasonObj) {
                // initCourseList ignores null, so the rows already on screen stay when a request
                // fails.
                initCourseList(null);
                page--;
                OkHttpException exception = (OkHttpException) reasonObj;
                Log.e(TAG, "" + exception.getEmsg());
            }
        });
    }

    /**
     * Creates the adapter on the first non-null call and afterwards only notifies it that the data
     * changed; null input does nothing at all.
     */
    private void initCourseList(List<CourseListModule.DataBean> data) {
        if (data != null) {
            if (mCourseAdapter == null) {
                mCourseAdapter = new MineCourseAdapter(mContext, data);
                mCourseLv.setAdapter(mCourseAdapter);

            } else {
                mCourseAdapter.notifyDataSetChanged();
            }

            // The listener is set again on every call, so it always reads from the list passed in,
            // which here is always dataBeans.
            mCourseLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row's tid is used to fetch the details, and the same tid is
                    // passed to the next screen as the string extra TID.
                    final int tid = data.get(position).getTid();

                    RequestCenter.requestCourseDetail(String.valueOf(tid), new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObd) {
                            CourseDetailModule returnModule = (CourseDetailModule) responseObd;
                            // isone 1 opens CourseDetailActivity, 0 opens
                            // CourseJoinDetailActivity, and any other value only writes a log
                            // entry.
                            if (returnModule.getData().getIsone() == 1) {
                                Intent intent = new Intent(mContext, CourseDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("TID", tid + "");
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            } else if (returnModule.getData().getIsone() == 0) {
                                Intent intent = new Intent(mContext, CourseJoinDetailActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("TID", tid + "");
                                intent.putExtras(bundle);
                                mContext.startActivity(intent);
                            } else {
                                Log.e(TAG, "返回数据错误");
                            }

                        }

                        @Override
                        public void onFailure(Object reasonObj) {
                            OkHttpException exception = (OkHttpException) reasonObj;
                            Log.e(TAG, exception.getEmsg());
                        }
                    });

                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.mContext = getActivity();
        mContent = inflater.inflate(R.layout.fragment_classify_layout, container, false);
        return mContent;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView has to run first, because initData configures mRootView, which initView looks
        // up.
        initView();
        initData();
    }

    private void initData() {
        final CustomHeaderView headerView = new CustomHeaderView(mContext);
        final CustomFooterView footerView = new CustomFooterView(mContext);
        mRootView.setHeaderView(headerView);
        mRootView.setBottomView(footerView);
        mRootView.setBottomHeight(100);
        mRootView.setOnRefreshListener(new RefreshListenerAdapter() {


            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // Waits 1500 ms through a Handler on the current thread's looper before resetting
                // and fetching.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reset to the first page and clear old items, so the refreshed results
                        // are not appended after them. The list is told at once, as the reply may
                        // fail or be empty.
                        page = 1;
                        dataBeans.clear();
                        if (mCourseAdapter != null) {
                            mCourseAdapter.notifyDataSetChanged();
                        }
                        requestCourseList();
                        // Called right after the request is sent, not when its reply comes back.
                        mRootView.finishRefreshing();
                    }
                }, 1500);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // For example, from page 2 this asks for page 3; if that request fails,
                        // onFailure steps page back to 2.
                        page++;
                        requestCourseList();
                        mRootView.finishLoadmore();
                    }
                }, 1500);
            }
        });
    }

    /**
     * Depends on mContent, so it can only run after onCreateView has inflated the layout.
     */
    private void initView() {
        mCourseLv = (ListView) mContent.findViewById(R.id.course_lv);
        mClassifyRv = (RecyclerView) mContent.findViewById(R.id.classify_rv);
        mClassifyLL = (LinearLayout) mContent.findViewById(R.id.default_classify_ll);
        mRootView = (TwinklingRefreshLayout) mContent.findViewById(R.id.rootView);

    }
}
