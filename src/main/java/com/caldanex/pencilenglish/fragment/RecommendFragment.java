/*
 * Fills the home recommend tab: a banner carousel, a personalised recommend grid, and excellent,
 * today-update and free course grids. Each section first looks for data that the hosting
 * HomeActivity already placed in its intent extras, and falls back to a RequestCenter network call
 * when the extra is absent. onCreateView must run first to inflate and store mContent;
 * onActivityCreated then calls initView to bind child views before initData fills them and wires
 * listeners. A pull-down refresh later re-requests the banner and three of the four course grids.
 * Text-view clicks either open CourseListActivity with a "bd" query key or go to a host-supplied
 * SwitchClassify callback.
 */
package com.caldanex.pencilenglish.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.CourseDetailActivity;
import com.caldanex.pencilenglish.activity.CourseJoinDetailActivity;
import com.caldanex.pencilenglish.activity.CourseListActivity;
import com.caldanex.pencilenglish.activity.HomeActivity;
import com.caldanex.pencilenglish.adapter.HomeGridAdapter;
import com.caldanex.pencilenglish.adapter.PushGridAdapter;
import com.caldanex.pencilenglish.adapter.RecommandExAdapter;
import com.caldanex.pencilenglish.fragment.base.BaseVPFragment;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.module.course.CourseDetailModule;
import com.caldanex.pencilenglish.module.home.recommand.HomeGridModule;
import com.caldanex.pencilenglish.module.home.recommand.PushModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.view.banner.GlideImageLoader;
import com.caldanex.pencilenglish.view.recyclerview.ScrollGridLayoutManager;
import com.caldanex.pencilenglish.view.ui.CustomHeaderView;
import com.youth.banner.Banner;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The type Recommend fragment.
 */
public class RecommendFragment extends BaseVPFragment implements View.OnClickListener {
    /**
     * Host activity, captured in onCreateView; it is used for adapters, layout managers and every
     * startActivity call, so it must be set before initData runs.
     */
    private Context mContext;
    private Banner mBanner;
    /**
     * Banner image URLs taken from a PushModule; initBanner clears it before refilling, so a
     * refresh replaces the old images instead of appending to them.
     */
    private List<String> mBannerList = new ArrayList<>();
    private RecyclerView mExcellentCourseRv;
    private PushGridAdapter mExcellentCourseAdapter;
    private HomeGridAdapter mTodayUpdateAdapter;
    private HomeGridAdapter mFreeCourseAdapter;
    private RecyclerView mTodayUpdateRv;
    private RecyclerView mFreeCourseRv;
    private List<HomeGridModule.DataBean> mCourseList = new ArrayList<>();
    /**
     * Three local drawable ids shown when no banner module is available; initData fills it before
     * handleBannerData because initBanner(null) reads it.
     */
    private List<Integer> mImageList;
    private LinearLayout mExcellentLL;
    private RecyclerView mExcellentRv;
    private TextView mExcellentMoreTv;
    private TextView mUpdateMoreTv;
    private TextView mFreeMoreTv;
    private TwinklingRefreshLayout mRootView;
    private TextView mCourseExTv;
    private TextView mFreeCourseTv;
    private TextView mNewCourseTv;
    private TextView mClassifyCourseTv;
    /**
     * Optional callback set by the host through setSwitchListener; every call site checks it for
     * null, so an unset listener just makes the classify clicks do nothing.
     */
    private SwitchClassify mSwitchListener;
    /**
     * Root view inflated in onCreateView; initView looks up every child view from it.
     */
    private View mContent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 初始化免费教材
     *
     * @param data the data
     */
    private void initFreeCourse(List<HomeGridModule.DataBean> data) {
        // Each call builds a new adapter and layout manager, so a refresh swaps the whole grid
        // rather than updating it in place; the adapter gets the same 3 as the layout's column
        // count.
        mFreeCourseAdapter = new HomeGridAdapter(mContext, data, 3);
        ScrollGridLayoutManager manager = new ScrollGridLayoutManager(mContext, 3);
        mFreeCourseRv.setLayoutManager(manager);
        mFreeCourseRv.setAdapter(mFreeCourseAdapter);
    }

    /**
     * 初始化今日更新课程
     *
     * @param data the data
     */
    private void initTodayUpdate(List<HomeGridModule.DataBean> data) {
        // Unlike the other grids, the adapter takes its context from the RecyclerView itself,
        // while the layout manager still uses mContext.
        mTodayUpdateAdapter = new HomeGridAdapter(mTodayUpdateRv.getContext(), data, 3);
        ScrollGridLayoutManager manager = new ScrollGridLayoutManager(mContext, 3);
        mTodayUpdateRv.setLayoutManager(manager);
        mTodayUpdateRv.setAdapter(mTodayUpdateAdapter);
    }

    /**
     * 初始化精品课程
     *
     * @param data the data
     */
    private void initExcellentCourse(List<PushModule.DataBean> data) {
        // The adapter is given 6 while the grid lays items out in 3 columns, so whatever items the
        // adapter exposes wrap into rows of three.
        mExcellentCourseAdapter = new PushGridAdapter(mContext, data, 6);
        ScrollGridLayoutManager manager = new ScrollGridLayoutManager(mContext, 3);
        mExcellentCourseRv.setLayoutManager(manager);
        mExcellentCourseRv.setAdapter(mExcellentCourseAdapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mContent = inflater.inflate(R.layout.fragment_recommand_layout, container, false);

        return mContent;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must come before initData, because initData sets listeners on these views and
        // may fill grids synchronously when the intent extras are present.
        initView();
        initData();
    }

    private void initData() {
        //初始化 三张banner图
        mImageList = new ArrayList<>();
        mImageList.add(R.drawable.banner_basicability_02);
        mImageList.add(R.drawable.banner_comprehensive);
        mImageList.add(R.drawable.banner_listener);

        // The cast assumes the host is HomeActivity; any other host throws ClassCastException
        // here. That activity's intent carries the prefetched section data under the "intent_*"
        // keys read below.
        Intent intent = ((HomeActivity) getActivity()).getIntent();
        //处理banner图展示的相关数据
        handleBannerData(intent);
        //处理推荐课程数据
        handleCourseData(intent);
        //处理精品推荐数据
        handleExRecomData(intent);
        //处理今日更新数据
        handleTodayUpdateData(intent);
        //处理免费教材数据
        handleFreeCourseData(intent);

        // All seven text views share this fragment's onClick, which tells them apart by view id.
        mExcellentMoreTv.setOnClickListener(this);
        mUpdateMoreTv.setOnClickListener(this);
        mFreeMoreTv.setOnClickListener(this);
        mCourseExTv.setOnClickListener(this);
        mFreeCourseTv.setOnClickListener(this);
        mNewCourseTv.setOnClickListener(this);
        mClassifyCourseTv.setOnClickListener(this);

        CustomHeaderView customHeaderView = new CustomHeaderView(mContext);
        // TwinklingRefreshLayout shows this custom view as the pull-down header.
        mRootView.setHeaderView(customHeaderView);
        mRootView.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                // The Handler binds to the calling thread's looper, here the main thread, and
                // waits 1500 ms before issuing the requests. The personalised recommend grid is
                // not re-requested on refresh.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        RequestCenter.requestBannerData(new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object object) {
                                PushModule module = (PushModule) object;
                                initBanner(module);
                            }

                            @Override
                            public void onFailure(Object object) {
                                // On failure the banner falls back to the local drawables, so the
                                // carousel never stays empty.
                                initBanner(null);
                                Log.e("RecommendFragment", "轮播图数据访问出错");
                            }
                        });

                        RequestCenter.requestHomeExCourseData(new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object object) {
                                PushModule module = (PushModule) object;
                                initExcellentCourse(module.getData());
                            }

                            @Override
                            public void onFailure(Object object) {
                                Log.e("RecommendFragment", "精品课程数据访问出错");
                            }
                        });
                        RequestCenter.requestTodayUpdateData(new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object object) {
                                HomeGridModule module = (HomeGridModule) object;
                                initTodayUpdate(module.getData());
                            }

                            @Override
                            public void onFailure(Object object) {
                                Log.e("RecommendFragment", "今日更新数据访问出错");
                            }
                        });
                        RequestCenter.requestFreeCourseData(new DisposeDataListener() {
                            @Override
                            public void onSuccess(Object object) {
                                HomeGridModule module = (HomeGridModule) object;
                                initFreeCourse(module.getData());
                            }

                            @Override
                            public void onFailure(Object object) {
                                Log.e("RecommendFragment", "免费教材数据访问出错");
                            }
                        });
                        // The header is retracted right after the four requests are sent, without
                        // waiting for their callbacks; each grid updates whenever its own response
                        // arrives.
                        mRootView.finishRefreshing();
                    }
                }, 1500);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // Only closes the load-more footer after the same 1500 ms delay; nothing is
                // fetched.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRootView.finishLoadmore();
                    }
                }, 1500);
            }
        });
        // With overscroll and load-more both off, pull-down refresh is the only gesture this
        // layout reacts to.
        mRootView.setEnableOverScroll(false);
        mRootView.setEnableLoadmore(false);
    }

    /**
     * 个性化推荐课程数据
     *
     * @param intent
     */
    private void handleExRecomData(Intent intent) {
        // Unlike the other handlers, this extra holds the data list itself rather than a whole
        // module.
        if (intent.getSerializableExtra("intent_excellent_recommand") == null) {
            RequestCenter.requestExRecomData(new DisposeDataListener() {
                @Override
                public void onSuccess(Object object) {
                    PushModule module = (PushModule) object;
                    initExRecommend(module.getData());
                }

                @Override
                public void onFailure(Object object) {
                    // Passing null makes initExRecommend show the placeholder layout instead of
                    // the grid.
                    initExRecommend(null);
                    Log.e("RecommendFragment", "精品推荐数据访问出错");
                }
            });
        } else {
            // Unchecked cast: the extra is trusted to be a List of PushModule.DataBean.
            List<PushModule.DataBean> data = (List<PushModule.DataBean>) intent.getSerializableExtra("intent_excellent_recommand");
            initExRecommend(data);
        }
    }

    private void initExRecommend(List<PushModule.DataBean> data) {
        // Only null selects the placeholder; an empty but non-null list still shows the grid, just
        // with nothing in it.
        if (data == null) {
            mExcellentLL.setVisibility(View.VISIBLE);
            mExcellentRv.setVisibility(View.GONE);
        } else {
            mExcellentLL.setVisibility(View.GONE);
            mExcellentRv.setVisibility(View.VISIBLE);
            // This grid uses 4 columns, unlike the 3 used by the other sections.
            ScrollGridLayoutManager manager = new ScrollGridLayoutManager(mContext, 4);
            RecommandExAdapter adapter = new RecommandExAdapter(data);
            adapter.setOnItemClickListener(new RecommandExAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Only an item whose title equals "分类" reacts, by asking the host to switch
                    // views; clicks on any other item do nothing. The anonymous class reads data
                    // directly, which works because the parameter is effectively final.
                    if ("分类".equals(data.get(position).getTitle())) {
                        if (mSwitchListener != null) {
                            mSwitchListener.switchClassify();
                        }
                    }
                }
            });
            mExcellentRv.setLayoutManager(manager);
            mExcellentRv.setAdapter(adapter);
        }
    }

    /**
     * The same extra-or-network pattern as the other handlers; on failure it only logs, so the
     * free grid keeps whatever adapter it had, or none on first load.
     */
    private void handleFreeCourseData(Intent intent) {
        if (intent.getSerializableExtra("intent_free_course") == null) {
            RequestCenter.requestFreeCourseData(new DisposeDataListener() {
                @Override
                public void onSuccess(Object object) {
                    HomeGridModule module = (HomeGridModule) object;
                    initFreeCourse(module.getData());
                }

                @Override
                public void onFailure(Object object) {
                    Log.e("RecommendFragment", "免费教材数据访问出错");
                }
            });
        } else {
            // Here the extra holds a whole HomeGridModule, and only its data list is passed on.
            HomeGridModule module = (HomeGridModule) intent.getSerializableExtra("intent_free_course");
            initFreeCourse(module.getData());
        }
    }

    /**
     * 处理今日更新 程序数据
     *
     * @param intent
     */
    private void handleTodayUpdateData(Intent intent) {
        // The extra-or-network pattern again; a failed request leaves the today-update grid unset
        // on first load.
        if (intent.getSerializableExtra("intent_today_update") == null) {
            RequestCenter.requestTodayUpdateData(new DisposeDataListener() {
                @Override
                public void onSuccess(Object object) {
                    HomeGridModule module = (HomeGridModule) object;
                    initTodayUpdate(module.getData());
                }

                @Override
                public void onFailure(Object object) {
                    Log.e("RecommendFragment", "今日更新数据访问出错");
                }
            });
        } else {
            HomeGridModule module = (HomeGridModule) intent.getSerializableExtra("intent_today_update");
            initTodayUpdate(module.getData());
        }
    }

    /**
     * 处理推荐课程数据
     *
     * @param intent
     */
    private void handleCourseData(Intent intent) {
        // Despite its name, this fills the excellent course grid (mExcellentCourseRv) using the
        // same request the refresh path uses for that grid.
        if (intent.getSerializableExtra("intent_home_course") == null) {
            RequestCenter.requestHomeExCourseData(new DisposeDataListener() {
                @Override
                public void onSuccess(Object object) {
                    PushModule module = (PushModule) object;
                    initExcellentCourse(module.getData());
                }

                @Override
                public void onFailure(Object object) {
                    Log.e("RecommendFragment", "精品课程数据访问出错");
                }
            });
        } else {
            PushModule module = (PushModule) intent.getSerializableExtra("intent_home_course");
            initExcellentCourse(module.getData());
        }
    }

    /**
     * 处理banner图数据
     *
     * @param intent
     */
    private void handleBannerData(Intent intent) {
        // The extra, when present, is a complete PushModule, so both paths end in initBanner with
        // the same type.
        if (intent.getSerializableExtra("intent_banner") == null) {
            RequestCenter.requestBannerData(new DisposeDataListener() {
                @Override
                public void onSuccess(Object object) {
                    PushModule module = (PushModule) object;
                    initBanner(module);
                }

                @Override
                public void onFailure(Object object) {
                    initBanner(null);
                    Log.e("RecommendFragment", "轮播图数据访问出错");
                }
            });
        } else {
            PushModule module = (PushModule) intent.getSerializableExtra("intent_banner");
            initBanner(module);
        }
    }

    /**
     * Init banner.
     */
    private void initBanner(final PushModule module) {
        // A non-null module shows remote images and makes them clickable; null shows the local
        // drawables with no click handling.
        if (module != null) {
            mBannerList.clear();
            // URLs are collected in list order, so banner position n maps to
            // module.getData().get(n); a module with three entries, for example, gives positions 0
            // to 2.
            for (int i = 0; i < module.getData().size(); i++) {
                mBannerList.add(module.getData().get(i).getImg());
            }
            // Images and the loader are set before start(), which is when Banner begins displaying
            // them.
            mBanner.setImages(mBannerList);
            mBanner.setImageLoader(new GlideImageLoader());
            mBanner.start();
            mBanner.setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(int position) {
                    // 轮播图的url字段即课程TID
                    final String tid = module.getData().get(position).getUrl();
                    RequestCenter.requestCourseDetail(tid, new DisposeDataListener() {
                        @Override
                        public void onSuccess(Object object) {
                            CourseDetailModule detailModule = (CourseDetailModule) object;
                            if (detailModule != null) {
                                // The isone field picks the destination: 1 opens
                                // CourseDetailActivity, 0 opens CourseJoinDetailActivity, and any
                                // other value only logs. A null detailModule does nothing.
                                if (detailModule.getData().getIsone() == 1) {
                                    Intent intent = new Intent(mContext, CourseDetailActivity.class);
                                    Bundle bundle = new Bundle();
                                    // String concatenation turns a null tid into the text "null"
                                    // rather than a null extra.
                                    bundle.putString("TID", "" + tid);
                                    intent.putExtras(bundle);
                                    mContext.startActivity(intent);
                                } else if (detailModule.getData().getIsone() == 0) {
                                    Intent intent = new Intent(mContext, CourseJoinDetailActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("TID", "" + tid);
                                    intent.putExtras(bundle);
                                    mContext.startActivity(intent);
                                } else {
                                    Log.e("RecommendFragment", "返回数据错误");
                                }
                            }
                        }

                        @Override
                        public void onFailure(Object object) {
                            // Assumes the failure payload is always an OkHttpException; any other
                            // type would throw ClassCastException here.
                            OkHttpException exception = (OkHttpException) object;
                            Log.e("RecommendFragment", exception.getEmsg());
                        }
                    });
                }
            });
        } else {
            // Fallback path: plain drawable ids go through the same Glide loader, and no click
            // listener is attached.
            mBanner.setImages(mImageList);
            mBanner.setImageLoader(new GlideImageLoader());
            mBanner.start();
        }
    }

    /**
     * All ids come from fragment_recommand_layout, which is inflated into mContent.
     */
    private void initView() {
        mBanner = (Banner) mContent.findViewById(R.id.banner);
        mExcellentCourseRv = (RecyclerView) mContent.findViewById(R.id.excellent_course_rv);//优秀课程
        mTodayUpdateRv = (RecyclerView) mContent.findViewById(R.id.today_update_rv);//今日更新
        mFreeCourseRv = (RecyclerView) mContent.findViewById(R.id.free_course_rv);
        mExcellentLL = (LinearLayout) mContent.findViewById(R.id.excellent_ll);
        mExcellentRv = (RecyclerView) mContent.findViewById(R.id.excellent_rv);
        mExcellentMoreTv = (TextView) mContent.findViewById(R.id.excellent_more_tv);
        mUpdateMoreTv = (TextView) mContent.findViewById(R.id.update_more_tv);
        mFreeMoreTv = (TextView) mContent.findViewById(R.id.free_more_tv);
        mRootView = (TwinklingRefreshLayout) mContent.findViewById(R.id.rootView);
        mCourseExTv = (TextView) mContent.findViewById(R.id.course_ex_tv);
        mFreeCourseTv = (TextView) mContent.findViewById(R.id.free_course_tv);
        mNewCourseTv = (TextView) mContent.findViewById(R.id.new_course_tv);
        mClassifyCourseTv = (TextView) mContent.findViewById(R.id.classify_course_tv);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onClick(View v) {
        // Every list-opening branch sends CourseListActivity a "bd" key (free, ujoin or ltime) and
        // a title. Paired views share a branch, and the title is chosen by which view was clicked.
        switch (v.getId()) {
            case R.id.free_course_tv:
            case R.id.free_more_tv: {//免费教材
                Intent intent = new Intent(mContext, CourseListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("bd", "free");
                // For example, free_more_tv produces the title "免费教材", while free_course_tv
                // produces "免费课"; both use bd "free".
                bundle.putString("title", v.getId() == R.id.free_more_tv ? "免费教材" : "免费课");
                intent.putExtras(bundle);
                mContext.startActivity(intent);
                break;
            }
            // Uses the same "ujoin" key as the course_ex_tv branch below; only the title differs.
            case R.id.excellent_more_tv: {//精品课程
                Intent intent = new Intent(mContext, CourseListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("bd","ujoin");
                bundle.putString("title", "精品课程");
                intent.putExtras(bundle);
                mContext.startActivity(intent);
                break;
            }
            case R.id.update_more_tv:
            case R.id.new_course_tv: {//新课上线
                Intent intent = new Intent(mContext, CourseListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("bd","ltime");
                // update_more_tv gets "今日更新" and new_course_tv gets "新课上线"; both query with bd
                // "ltime".
                bundle.putString("title", v.getId() == R.id.update_more_tv ? "今日更新" : "新课上线");
                intent.putExtras(bundle);
                mContext.startActivity(intent);
                break;
            }
            case R.id.course_ex_tv: {//课程推荐
                Intent intent = new Intent(mContext, CourseListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("bd","ujoin");
                bundle.putString("title", "课程推荐");
                intent.putExtras(bundle);
                mContext.startActivity(intent);
                break;
            }
            // This branch does not open a list; it hands control to the host's classify view, just
            // like the "分类" item in the recommend grid.
            case R.id.classify_course_tv: {//课程分类
                if (mSwitchListener != null) {
                    mSwitchListener.switchClassify();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The host calls this to receive classify-switch requests; until it does, those clicks are
     * ignored.
     */
    public void setSwitchListener(SwitchClassify listener) {
        mSwitchListener = listener;
    }

    /**
     * Callback through which the fragment asks its host to show the classify view; it is triggered
     * from the classify text view and from the "分类" recommend item.
     */
    public interface SwitchClassify {
        void switchClassify();
    }
}
