/*
 * Shows the downloaded media of one course in a list and refreshes that list whenever the download
 * manager reports a change. setCourseName has to be called before onActivityCreated: initData only
 * queries DbManager and builds the adapter when a course name is set, and onResume only registers
 * the watcher once that adapter exists. After that first query, the watcher clears and refills the
 * same list object that was handed to the adapter, then asks the adapter to redraw. The watcher is
 * added in onResume and removed in onPause.
 */
package com.caldanex.pencilenglish.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.adapter.DownloadedAdapter;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.download.DownloadManager;
import com.caldanex.pencilenglish.download.notify.DataWatcher;
import com.caldanex.pencilenglish.fragment.base.BaseVPFragment;

import java.util.ArrayList;
import java.util.List;

public class DownloadedFragment extends BaseVPFragment{

    private View mContent;
    private String mCourseName;
    private ListView mDownloadLv;
    private DownloadedAdapter mAdapter;
    /**
     * Starts empty and is replaced by the query result in initData. After that it is only cleared
     * and refilled in place by the watcher.
     */
    private List<MediaEntity> mDownloadedList = new ArrayList<>();
    private DbManager mDbManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        // Inflating through the application's inflater gives the views the application theme
        // rather than the activity's. attachToRoot is false because the fragment manager adds the
        // returned view to the container.
        mContent = LayoutInflater.from(IApplication.getInstance()).inflate(R.layout.fragment_download_media_list_layout, container , false);
        return mContent;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView has to run first, because initData sets the adapter and click listener on
        // mDownloadLv.
        initView();
        initData();

    }

    private void initData() {
        mDbManager = DbManager.getInstance();
        // With no course name, mAdapter stays null, and onResume then registers no watcher.
        if(mCourseName != null){
            mDownloadedList = mDbManager.queryDownloadedMedia(mCourseName);
            mAdapter = new DownloadedAdapter(mContext,mDownloadedList);
            mDownloadLv.setAdapter(mAdapter);
            mDownloadLv.setOnItemClickListener(mOnItemClickListener);

        }

    }

    private void initView() {
        mDownloadLv = (ListView) mContent.findViewById(R.id.download_lv);

    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    };


    /**
     * Only takes effect on the first list if called before onActivityCreated. A later call changes
     * nothing until the next watcher update, which queries with the new name.
     */
    public void setCourseName(String courseName) {
        mCourseName = courseName;
    }

    /**
     * Ignores the changed entity and reloads the whole downloaded list for mCourseName. Entries
     * are added to the existing list rather than replacing it, so the adapter's list object is the
     * one that changes.
     */
    private DataWatcher watcher = new DataWatcher() {
        @Override
        public void notifyUpdate(MediaEntity me) {

            mDownloadedList.clear();
            for(MediaEntity media :mDbManager.queryDownloadedMedia(mCourseName)){
                mDownloadedList.add(media);
            }

            mAdapter.notifyDataSetChanged();

        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // The watcher is registered only while resumed, so changes made while paused are picked up
        // only by the next notification after resuming. Without a course name there is no adapter
        // to refresh, so nothing is registered.
        if (mAdapter != null) {
            DownloadManager.getInstance(IApplication.getInstance()).addObserver(watcher);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DownloadManager.getInstance(IApplication.getInstance()).removeObserver(watcher);
    }
}
