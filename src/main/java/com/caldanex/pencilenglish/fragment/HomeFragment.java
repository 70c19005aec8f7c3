/*
 * Hosts two child pages in a ViewPager, recommend at index 0 and classify at index 1, with two
 * radio buttons acting as tabs. The page can change in three ways: a tap on a button, a swipe
 * reported through onPageSelected, or RecommendFragment's switch callback. Each path gives the
 * selected button the shape background and the other button the plain colour. onActivityCreated
 * finds the views first, then builds the pager, then attaches the click listeners, since each
 * later step uses views from the first.
 */
package com.caldanex.pencilenglish.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.adapter.BasePagerAdapter;
import com.caldanex.pencilenglish.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private View mContent;
    private ViewPager mViewPager;
    private List<Fragment> mList;
    private RecommendFragment mRecommendFragment;
    private ClassifyFragment mClassifyFragment;
    private RadioButton mRecommandRb,mClassifyRb;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        mContent = inflater.inflate(R.layout.fragment_home_layout, container , false);
        return mContent;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
        // Has to follow initView, because the radio buttons are null until they are found.
        initListener();

    }

    private void initListener() {
        mRecommandRb.setOnClickListener(this);
        mClassifyRb.setOnClickListener(this);
    }

    private void initData() {
        mRecommendFragment = new RecommendFragment();
        mClassifyFragment = new ClassifyFragment();
        // The insertion order fixes the page indices, 0 for recommend and 1 for classify, which
        // onPageSelected and onClick depend on.
        mList = new ArrayList<>();
        mList.add(mRecommendFragment);
        mList.add(mClassifyFragment);

        // The child fragment manager ties the two pages' lifecycle to this fragment rather than to
        // the activity.
        BasePagerAdapter adapter = new BasePagerAdapter<Fragment>(getChildFragmentManager(),mList);
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
        // The listener is attached after setCurrentItem(0), so that first selection never reaches
        // onPageSelected and the buttons keep their layout backgrounds.
        mViewPager.addOnPageChangeListener(this);
        // Lets the recommend page jump to the classify page. It sets the same backgrounds as
        // tapping the classify button.
        mRecommendFragment.setSwitchListener(new RecommendFragment.SwitchClassify() {
            @Override
            public void switchClassify() {
                mClassifyRb.setBackgroundResource(R.drawable.home_nav_rb_shape);
                mRecommandRb.setBackgroundResource(R.color.home_nav_bg);
                mViewPager.setCurrentItem(1);
            }
        });

    }

    private void initView() {
        mViewPager = (ViewPager) mContent.findViewById(R.id.viewPager);
        mRecommandRb = (RadioButton) mContent.findViewById(R.id.recommand_rb);
        mClassifyRb = (RadioButton) mContent.findViewById(R.id.classify_rb);

    }



    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        // Only the two indices exist, so other values are ignored.
        switch (i){
            case 0:
                mRecommandRb.setBackgroundResource(R.drawable.home_nav_rb_shape);
                mClassifyRb.setBackgroundResource(R.color.home_nav_bg);
                break;
            case 1:
                mClassifyRb.setBackgroundResource(R.drawable.home_nav_rb_shape);
                mRecommandRb.setBackgroundResource(R.color.home_nav_bg);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.recommand_rb:
                mRecommandRb.setBackgroundResource(R.drawable.home_nav_rb_shape);
                mClassifyRb.setBackgroundResource(R.color.home_nav_bg);
                // Changing the page here also triggers onPageSelected, which sets the same
                // backgrounds again, so the tabs and the page stay in agreement.
                mViewPager.setCurrentItem(0);
                break;
            case R.id.classify_rb:
                mClassifyRb.setBackgroundResource(R.drawable.home_nav_rb_shape);
                mRecommandRb.setBackgroundResource(R.color.home_nav_bg);
                mViewPager.setCurrentItem(1);
                break;
        }
    }
}
