/*
 * Inflates a layout as the fragment's view and, once the activity is created, runs initView and
 * then initData, both of which have empty bodies, so only the static layout is shown.
 */
package com.caldanex.pencilenglish.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.fragment.base.BaseFragment;

public class FeedbackFragment extends BaseFragment{

    private View mContent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        mContent = inflater.inflate(R.layout.activity_cache_manager_layout, container, false);
        return mContent;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        initData();


    }

    private void initData() {

    }

    private void initView() {

    }


}
