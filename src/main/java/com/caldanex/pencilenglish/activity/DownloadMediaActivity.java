/*
 * Shows one course's media in two swipeable pages, downloaded first and not downloaded second,
 * under a title taken from the "course_name" intent extra. onCreate binds the views before
 * building the pages, because initData writes to those views. Each fragment gets the course name
 * before it is handed to the pager adapter. The tab list and the pager are linked in both
 * directions, so a swipe moves the tab and a tap moves the page.
 */
package com.caldanex.pencilenglish.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.adapter.BasePagerAdapter;
import com.caldanex.pencilenglish.fragment.DownloadedFragment;
import com.caldanex.pencilenglish.fragment.NotDownloadedFragment;
import com.caldanex.pencilenglish.view.ui.TitleLayout;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述: 一门课程的媒体下载情况, 已下载 / 未下载 两页
 */
public class DownloadMediaActivity extends BaseActivity {

    private TitleLayout mTitleLayout;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_media_layout);
        mContext = this;
        initView();
        initData();
    }

    private void initView() {
        mTitleLayout = findViewById(R.id.title_layout);
        mTabLayout = findViewById(R.id.tab_layout);
        mViewPager = findViewById(R.id.view_pager);
    }

    private void initData() {
        // getStringExtra returns null when the extra is absent, and that null is passed on to the
        // title and to both fragments.
        String courseName = getIntent().getStringExtra("course_name");
        mTitleLayout.setTitle(courseName);

        // The fragments read the course name when their activity is created, so set it first.
        DownloadedFragment downloadedFragment = new DownloadedFragment();
        downloadedFragment.setCourseName(courseName);
        NotDownloadedFragment notDownloadedFragment = new NotDownloadedFragment();
        notDownloadedFragment.setCourseName(courseName);
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(downloadedFragment);
        fragments.add(notDownloadedFragment);

        // Tab order must match the fragment list order: tab 0 selects the downloaded page and tab
        // 1 the not-downloaded page.
        mTabLayout.addTab(mTabLayout.newTab().setText("已下载"));
        mTabLayout.addTab(mTabLayout.newTab().setText("未下载"));
        mViewPager.setAdapter(new BasePagerAdapter<>(getSupportFragmentManager(), fragments));
        // Pager-to-tab direction: swiping to page 1 selects tab 1.
        mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab-to-pager direction. Reselecting the current tab needs no action, so the
                // other two callbacks stay empty.
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
}
