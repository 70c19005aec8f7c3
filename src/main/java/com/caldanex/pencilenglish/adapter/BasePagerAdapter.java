package com.caldanex.pencilenglish.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * ViewPager adapter over a fixed list of fragments. A state adapter, so a new adapter shows the
 * new fragments instead of reusing old ones by tag.
 */
public class BasePagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {

    private List<T> list;

    public BasePagerAdapter(FragmentManager fm, List<T> fragments) {
        super(fm);
        this.list = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
