/*
 * Lists the not-yet-downloaded media of one course and offers one text button that pauses or
 * resumes all downloads. The status of the last list entry decides both the button's label in
 * initData and the action taken in onClick. setCourseName has to be called before
 * onActivityCreated, or no adapter is built and onResume registers no watcher. The watcher reloads
 * the list in place on each download change, moving started, running or failed entries to the
 * front, and is added in onResume and removed in onPause.
 */
package com.caldanex.pencilenglish.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.adapter.NotDownloadedAdapter;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.download.DownloadManager;
import com.caldanex.pencilenglish.download.notify.DataWatcher;
import com.caldanex.pencilenglish.fragment.base.BaseVPFragment;

import java.util.ArrayList;
import java.util.List;

public class NotDownloadedFragment extends BaseVPFragment implements View.OnClickListener{

    private View mContent;
    private String mCourseName;
    private TextView mPauseTv;
    private ListView mDownloadLv;
    private NotDownloadedAdapter mNotAdapter;
    /**
     * Replaced by the query result in initData. After that the watcher clears and refills this
     * same object, which is the list the adapter was given.
     */
    private List<MediaEntity> mNotDownloadList = new ArrayList<>();
    private DbManager mDbManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        mContent = LayoutInflater.from(IApplication.getInstance()).inflate(R.layout.fragment_not_download_media_list_layout, container , false);
        return mContent;

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // initView must run first, because initData sets text and listeners on the views it finds.
        initData();

    }

    private void initData() {

        mDbManager = DbManager.getInstance();
        if(mCourseName != null) {
            mNotDownloadList = DbManager.getInstance().queryNotDownloadedMedia(mCourseName);
            mNotAdapter = new NotDownloadedAdapter(mNotDownloadList);
            mDownloadLv.setAdapter(mNotAdapter);
        }
        // the last entry's status decides the label of the pause/resume-all button
        if(mNotDownloadList.size() > 0){
            if(mNotDownloadList.get(mNotDownloadList.size()-1).status == MediaEntity.DownloadStatus.paused){
                mPauseTv.setText("全部恢复");
            }else{
                mPauseTv.setText("全部暂停");
            }

        }
        // Set even without a course name. onClick then does nothing, because the list is empty.
        mPauseTv.setOnClickListener(this);


    }

    private void initView() {
        mPauseTv = (TextView) mContent.findViewById(R.id.pause_tv);
        mDownloadLv = (ListView) mContent.findViewById(R.id.download_lv);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()){
            case R.id.pause_tv:
                // If the last entry is paused, the label becomes "pause all" and resumeAll runs;
                // otherwise the label becomes "resume all" and pauseAll runs. The label is
                // switched here directly and not recomputed from the list.
                if(mNotDownloadList.size() > 0) {
                    if (mNotDownloadList.get(mNotDownloadList.size() - 1).status == MediaEntity.DownloadStatus.paused) {
                        mPauseTv.setText("全部暂停");
                        DownloadManager.getInstance(IApplication.getInstance()).resumeAll();
                    } else {
                        mPauseTv.setText("全部恢复");
                        DownloadManager.getInstance(IApplication.getInstance()).pauseAll();
                    }
                }
                break;
        }

    }

    /**
     * Has to be called before onActivityCreated for the first list. Later watcher updates query
     * with whatever name is set at that time.
     */
    public void setCourseName(String courseName) {
        mCourseName = courseName;
    }

    private DataWatcher watcher = new DataWatcher() {
        @Override
        public void notifyUpdate(MediaEntity media) {
            mNotDownloadList.clear();
            // Each entry that moves is inserted at index 0, so these entries end up in reverse
            // query order. For example, A not started, B downloading and C partly downloaded give
            // [A], then [B, A], then [C, B, A].
            for(MediaEntity me : mDbManager.queryNotDownloadedMedia(mCourseName)){
                // started, running or failed downloads go to the top of the list
                if(me.status == MediaEntity.DownloadStatus.downloading ||
                        me.status == MediaEntity.DownloadStatus.error || me.getCurrentLength() > 0){
                    mNotDownloadList.add(0,me);
                }else{
                    mNotDownloadList.add(me);
                }
            }
            mNotAdapter.notifyDataSetChanged();
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Updates are received only while resumed, and only when a course name gave an adapter;
        // onPause removes the same watcher.
        if (mNotAdapter != null) {
            DownloadManager.getInstance(IApplication.getInstance()).addObserver(watcher);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DownloadManager.getInstance(IApplication.getInstance()).removeObserver(watcher);
    }
}
