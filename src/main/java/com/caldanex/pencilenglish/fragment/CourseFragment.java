/*
 * Shows the logged-in user's courses, or a login prompt or an empty-courses layout instead. Each
 * onResume reads the user info from shared preferences again; a token equal to the string "null"
 * counts as logged out and shows the login prompt, and any other token triggers a request for the
 * user's courses. A non-empty reply shows the filtered list, while an empty reply or a failure
 * shows the no-class layout. Pull-to-refresh repeats that request, and load-more only closes its
 * footer. Tapping a course fetches its details and opens one of two screens chosen by isone.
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

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseDetailActivity;
import com.caldanex.pencilenglish.activity.CourseJoinDetailActivity;
import com.caldanex.pencilenglish.activity.HomeActivity;
import com.caldanex.pencilenglish.activity.LoginActivity;
import com.caldanex.pencilenglish.adapter.MineCourseAdapter;
import com.caldanex.pencilenglish.fragment.base.BaseFragment;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.http.request.RequestParams;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.course.CourseListModule;
import com.caldanex.pencilenglish.module.user.UserInfoModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.view.ui.CustomFooterView;
import com.caldanex.pencilenglish.view.ui.CustomHeaderView;

import java.util.List;

public class CourseFragment extends BaseFragment implements View.OnClickListener {
    private View mContent;
    /**
     * Unlogin, no-class and course are shown one at a time as screen states; skip-login and
     * skip-home are tap targets.
     */
    private LinearLayout mUnLoginLL, mSkipLoginLL, mNoClassLL, mSkipHomeLL, mCourseLL;
    private TwinklingRefreshLayout mRootView;
    private ListView mCourseLv;
    /**
     * Replaced on every onResume; the refresh handler reads whatever the last resume stored.
     */
    private UserInfoModule.DataBean userData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.mContext = getActivity();
        mContent = inflater.inflate(R.layout.fragment_course_layout, container, false);
        return mContent;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
    }

    private void initData() {
        mSkipLoginLL.setOnClickListener(this);
        mSkipHomeLL.setOnClickListener(this);
        final CustomHeaderView headerView = new CustomHeaderView(mContext);
        final CustomFooterView footerView = new CustomFooterView(mContext);
        mRootView.setHeaderView(headerView);
        mRootView.setBottomView(footerView);
        mRootView.setBottomHeight(100);
        mRootView.setOnRefreshListener(new RefreshListenerAdapter() {


            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // Refresh re-fetches the full course list after 1500 ms when logged in; logged out
                // it only finishes. finishRefreshing is called right after the request is sent,
                // not on its reply.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if ("null".equals(userData.getToken())) {
                            mRootView.finishRefreshing();
                            return;
                        }
                        final RequestParams params = new RequestParams();
                        params.put("token", userData.getToken());
                        RequestCenter.requestMineCourse(params, new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object responseObd) {
                                CourseListModule returnModule = (CourseListModule) responseObd;
                                // An empty list goes to initList(null), which shows the same
                                // result as a failure.
                                if (returnModule.getData().size() > 0) {
                                    initList(returnModule);
                                } else {

                                    initList(null);
                                }
                            }

                            @Override
                            public void onFailure(Object reasonObj) {
                                initList(null);
                                OkHttpException exception = (OkHttpException) reasonObj;
                                Log.e(TAG, exception.getEmsg());
                            }
                        });
                        mRootView.finishRefreshing();
                    }
                }, 1500);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Load-more only closes the footer after 1500 ms; no further page is
                        // requested.
                        mRootView.finishLoadmore();
                    }
                }, 1500);
            }
        });
    }

    /**
     * null shows the no-class layout; otherwise a new adapter is built on each call from the list
     * checkData returns.
     */
    private void initList(final CourseListModule module) {
        if (module == null) {
            mCourseLL.setVisibility(View.GONE);
            mUnLoginLL.setVisibility(View.GONE);
            mNoClassLL.setVisibility(View.VISIBLE);
        } else {
            mCourseLL.setVisibility(View.VISIBLE);
            mUnLoginLL.setVisibility(View.GONE);
            mNoClassLL.setVisibility(View.GONE);
            // checkData edits the list it is given in place and returns that same list; if it
            // removes every item, the course layout still shows, with no rows.
            MineCourseAdapter mineCourseAdapter = new MineCourseAdapter(mContext, checkData(module.getData()));
            mCourseLv.setAdapter(mineCourseAdapter);
            mCourseLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row's tid; isone 1 opens CourseDetailActivity, 0 opens
                    // CourseJoinDetailActivity, and any other value only writes a log entry.
                    final int tid = module.getData().get(position).getTid();
                    RequestCenter.requestCourseDetail(String.valueOf(tid), new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object responseObd) {
                            CourseDetailModule returnModule = (CourseDetailModule) responseObd;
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

    /**
     * 去除isone为0的课程和万词计划
     *
     */

    private List<CourseListModule.DataBean> checkData(List<CourseListModule.DataBean> dataBeans) {
        // The index steps back after each removal so the item that slides into slot i is checked
        // too; for isone values [0, 0, 1], both zeros are removed and [1] remains.
        for (int i = 0; i < dataBeans.size(); i++) {
            int isone = dataBeans.get(i).getIsone();
            String title = dataBeans.get(i).getTitle();
            // An item is removed when either test holds; the title is compared exactly, with
            // equals.
            if (isone == 0 || "萬词计划（Beta）".equals(title)) {
                dataBeans.remove(i);
                i--;
            }
        }


        return dataBeans;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so changes to the stored user info take effect when this
        // screen returns.
        userData = SharePreferenceUtil.getUserInfo(mContext);
        if ("null".equals(userData.getToken())) {
            mUnLoginLL.setVisibility(View.VISIBLE);
            mNoClassLL.setVisibility(View.GONE);
            mCourseLL.setVisibility(View.GONE);
        } else {
            // Same request and reply handling as the refresh path, without its 1500 ms delay.
            RequestParams params = new RequestParams();
            params.put("token", userData.getToken());
            RequestCenter.requestMineCourse(params, new DisposeDataListener() {
                @Override
                public void onSuccess(Object responseObd) {
                    CourseListModule returnModule = (CourseListModule) responseObd;
                    if (returnModule.getData().size() > 0) {
                        initList(returnModule);
                    } else {

                        initList(null);
                    }
                }

                @Override
                public void onFailure(Object reasonObj) {
                    initList(null);
                    OkHttpException exception = (OkHttpException) reasonObj;
                    Log.e(TAG, exception.getEmsg());
                }
            });
        }
    }

    private void initView() {
        mUnLoginLL = (LinearLayout) mContent.findViewById(R.id.unlogin_ll);
        mSkipLoginLL = (LinearLayout) mContent.findViewById(R.id.skip_login_ll);
        mNoClassLL = (LinearLayout) mContent.findViewById(R.id.no_class_ll);
        mSkipHomeLL = (LinearLayout) mContent.findViewById(R.id.skip_home_ll);
        mCourseLL = (LinearLayout) mContent.findViewById(R.id.course_ll);
        mCourseLv = (ListView) mContent.findViewById(R.id.course_lv);
        mRootView = (TwinklingRefreshLayout) mContent.findViewById(R.id.rootView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip_home_ll:
                ((HomeActivity) getActivity()).seekToHome();
                break;
            case R.id.skip_login_ll:
                // After login, returning to this screen runs onResume again, which re-reads the
                // token.
                startActivity(LoginActivity.class);
                break;
        }
    }
}
