/*
 * Lists the downloaded courses stored in the database with a storage-usage line, and lets the user
 * enter an edit mode to select courses and delete them. Each onResume re-reads the storage figures
 * and rebuilds the list from DbManager. It also registers a DataWatcher with DownloadManager,
 * which onPause removes, so completed downloads refresh the list only while this screen is in
 * front. Selections come from the adapter's SelectListener or the select-all button and are kept
 * in one map keyed by course tid. The delete button removes each selected course through
 * DownloadManager, re-queries the database, and greys itself out again.
 */
package com.caldanex.pencilenglish.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.adapter.DownloadCourseAdapter;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.entities.CourseEntity;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.download.DownloadManager;
import com.caldanex.pencilenglish.download.notify.DataWatcher;
import com.caldanex.pencilenglish.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 描述: 下载课程界面
 */
public class DownloadCourseActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled in each onResume with the folder size used and the free memory reported by Util.
     */
    private TextView mMemoryTv;
    private ListView mCourseLv;

    /**
     * Shown in place of mItemView when there are no courses; the two are always toggled together.
     */
    private RelativeLayout mHintLL;
    private TextView mEditTv;
    private LinearLayout mDeleteLL;
    private TextView mAllSelectedTv;
    private TextView mDeleteTv;

    private RelativeLayout mItemView;

    private DownloadCourseAdapter mAdapter;
    /**
     * Passed to the adapter; delete refills this list in place with clear and addAll rather than
     * assigning a new one, then notifies the adapter.
     */
    private List<CourseEntity> mCourses;

    private DbManager mDbManager;

    /**
     * Keyed by tid, so selecting the same course twice keeps a single entry; delete iterates its
     * values.
     */
    private HashMap<Long, CourseEntity> mSelectedCourse = new HashMap<>();

    /**
     * Two independent toggles: mCurrentState drives the select-all button and mEditState drives
     * the edit button.
     */
    private int STATE_ALL_SELECTED = 1;
    private int STATE_NOT_ALL_SELECTED = 2;
    private int STATE_EDIT = 3;
    private int STATE_NOT_EDIT = 4;

    private int mCurrentState = STATE_NOT_ALL_SELECTED;
    private int mEditState = STATE_NOT_EDIT;

    private DownloadCourseAdapter adapter;
    /**
     * Only a status of completed triggers a redraw; other download updates are ignored, and
     * nothing happens while no adapter has been built.
     */
    private DataWatcher watcher = new DataWatcher() {
        @Override
        public void notifyUpdate(MediaEntity entity) {
            if (entity.status == MediaEntity.DownloadStatus.completed && mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_download_layout);
        // initView must run first because initData and initListener use the view fields it
        // assigns; mDbManager from initData is needed by initCourseList in onResume.
        initView();

        initData();

        initListener();

    }

    private void initListener() {
        mEditTv.setOnClickListener(this);
        mAllSelectedTv.setOnClickListener(this);
        mDeleteTv.setOnClickListener(this);
    }

    private void initData() {
        mDbManager = DbManager.getInstance();
        mDeleteLL.setVisibility(View.GONE);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The usage figure is the size of this folder under external storage, labelled in MB; the
        // free figure from Util.getAvailMemory is appended as returned.
        String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "caldanex/storage/";
        File f = new File(storageRoot);
        mMemoryTv.setText("已使用" + Util.getFolderSize(f) + "MB" + "/剩余可用" + Util.getAvailMemory());
        // Rebuilt on every resume so courses added while the screen was away appear.
        initCourseList();
        // Paired with removeObserver in onPause.
        DownloadManager.getInstance(IApplication.getInstance()).addObserver(watcher);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DownloadManager.getInstance(IApplication.getInstance()).removeObserver(watcher);
    }

    private void initCourseList() {
        mCourses = mDbManager.queryAllCourse();
        if (mCourses.size() > 0) {
            mItemView.setVisibility(View.VISIBLE);
            mHintLL.setVisibility(View.GONE);
            mAdapter = new DownloadCourseAdapter(this, mCourses);
            // STATE_SELECTED adds the course by tid and any other value removes it; the delete
            // text then turns blue if the map has entries, grey if empty. For example, checking
            // two courses gives size 2 (blue), and unchecking both gives size 0 (grey).
            mAdapter.setSelectedListener(new DownloadCourseAdapter.SelectListener() {
                @Override
                public void isSelected(int selected, CourseEntity course) {
                    if (selected == DownloadCourseAdapter.STATE_SELECTED) {
                        mSelectedCourse.put(course.getTid(), course);
                    } else {
                        mSelectedCourse.remove(course.getTid());
                    }
                    if (mSelectedCourse.size() > 0) {
                        mDeleteTv.setTextColor(Color.parseColor("#33b2ff"));
                    } else {
                        mDeleteTv.setTextColor(Color.parseColor("#c8c8c8"));

                    }
                }
            });
            mCourseLv.setAdapter(mAdapter);
        } else {
            // No adapter is built for an empty result; the hint layout replaces the list.
            mItemView.setVisibility(View.GONE);
            mHintLL.setVisibility(View.VISIBLE);
        }
    }

    private void initView() {
        mMemoryTv = findViewById(R.id.memory_tv);
        mCourseLv = findViewById(R.id.course_lv);
        mHintLL = findViewById(R.id.hint_layout);
        mItemView = findViewById(R.id.itemView);
        mEditTv = findViewById(R.id.edit_tv);
        mDeleteLL = findViewById(R.id.delete_ll);
        mAllSelectedTv = findViewById(R.id.all_select_tv);
        mDeleteTv = findViewById(R.id.delete_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_tv:

                // Entering edit mode shows the delete bar and the adapter's selection marks;
                // leaving hides both, and the button label swaps between its two texts.
                if (mEditState == STATE_NOT_EDIT) {

                    mEditState = STATE_EDIT;

                    mDeleteLL.setVisibility(View.VISIBLE);
                    mEditTv.setText("取消");
                    mAdapter.setShowSelect(true);
                    mAdapter.notifyDataSetChanged();
                } else {

                    mEditState = STATE_NOT_EDIT;

                    mEditTv.setText("编辑");
                    mDeleteLL.setVisibility(View.GONE);
                    mAdapter.setShowSelect(false);
                    mAdapter.notifyDataSetChanged();
                }

                break;
            case R.id.all_select_tv:
                // The map is cleared before being filled with every course so it matches mCourses
                // exactly; with 3 courses it ends at size 3 and the delete text turns blue.
                // Cancelling empties it and greys the text.
                if (mCurrentState == STATE_NOT_ALL_SELECTED) {

                    mCurrentState = STATE_ALL_SELECTED;
                    mAdapter.setAllSelected(true);
                    mAdapter.notifyDataSetChanged();
                    mSelectedCourse.clear();
                    for (CourseEntity course : mCourses) {
                        mSelectedCourse.put(course.getTid(), course);
                    }
                    mAllSelectedTv.setText("取消全选");
                    mDeleteTv.setTextColor(Color.parseColor("#33b2ff"));

                } else {
                    mCurrentState = STATE_NOT_ALL_SELECTED;
                    mAdapter.setAllSelected(false);
                    mAdapter.notifyDataSetChanged();
                    mSelectedCourse.clear();
                    mAllSelectedTv.setText("全选");
                    mDeleteTv.setTextColor(Color.parseColor("#c8c8c8"));

                }


                break;
            case R.id.delete_tv:
                // Each selected course is deleted through DownloadManager, and the adapter's list is
                // then refilled from the database.
                if (mSelectedCourse.size() > 0) {
                    // Each selected course is passed to DownloadManager.deleteCourseEntity; the
                    // database query below then shows what remains.
                    for (Map.Entry<Long, CourseEntity> entry : mSelectedCourse.entrySet()) {
                        CourseEntity courseEntity = entry.getValue();
                        DownloadManager.getInstance(IApplication.getInstance()).deleteCourseEntity(courseEntity);
                    }
                }

                List<CourseEntity> left = mDbManager.queryAllCourse();//重新去数据库中进行查询
                mCourses.clear();//置空之前的列表
                mCourses.addAll(left);
                // The deleted courses are gone from the list, so the selection is emptied and the
                // delete text greyed to match.
                mSelectedCourse.clear();
                mDeleteTv.setTextColor(Color.parseColor("#c8c8c8"));
                if (mCourses.size() == 0) {//判断列表中的课程是否为空
                    mItemView.setVisibility(View.GONE);//下方编辑等删除布局等隐藏
                    mHintLL.setVisibility(View.VISIBLE);//显示提示布局
                }
                mAdapter.notifyDataSetChanged();
                break;
        }
    }
}
