/*
 * Inflates the cache-manager layout as this fragment's view and, once the host activity is
 * created, runs view setup and then data setup.
 */
package com.caldanex.pencilenglish.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.fragment.base.BaseFragment;

public class CacheFragment extends BaseFragment {
    private View mContent;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mContext is taken from the host activity here, before either setup step can use it.
        this.mContext = getActivity();
        // attachToRoot is false because the fragment system adds the returned view to container
        // itself.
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
