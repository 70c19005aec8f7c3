/*
 * Lets the user pick media items of one course and queue them for download. initData reads the
 * course id, name and image from the extras and requests the course's media list. A usable reply
 * fills the list, while an empty, failed or error reply shows the hint view instead. Adapter
 * selections and the select-all toggle both keep mDownloadMap and totalMediaSize in step, then
 * refresh the summary text and the download button. Download checks the Wi-Fi-only setting and
 * closes the screen. A background thread then stores the course row if it is absent, plus one
 * media row per selected item, and queues each item.
 */
package com.caldanex.pencilenglish.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.adapter.DownloadListAdapter;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.db.bean.SettingBean;
import com.caldanex.pencilenglish.db.entities.CourseEntity;
import com.caldanex.pencilenglish.db.entities.MediaEntity;
import com.caldanex.pencilenglish.download.DownloadManager;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.module.course.CourseMediaModule;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadActivity extends BaseActivity  implements View.OnClickListener {
    /**
     * Keys for the intent extras sent by the screen that opens this one.
     */
    public static final String TID = "tid";
    public static final String NAME = "course_name";
    public static final String IMG = "img";
    private int tid;
    private DownloadListAdapter listAdapter;
    private List<CourseMediaModule.DataBean> dataBeans = new ArrayList<>();
    private TextView mMineDownloadTv;
    private ListView mCourseLv;
    private TextView mAllSelectedTv;
    private TextView mDownloadTv;
    /**
     * Holds the selected items keyed by aid, so selecting the same id twice replaces the entry
     * rather than adding one. It is created only when a non-empty list arrives.
     */
    private HashMap<Integer, CourseMediaModule.DataBean> mDownloadMap;
    private Bundle bundle;
    private TextView mDownloadHintTv;
    private String mAvailableMemory;
    /**
     * The sum of fsize over the selected items, changed together with mDownloadMap on each select,
     * deselect or toggle.
     */
    private int totalMediaSize = 0;
    private String mCourseName;
    private String mImgUrl;
    private DownloadManager mDownloadManager;
    private DbManager mDbManager;
    private RelativeLayout mMediaHintLL;
    private RelativeLayout mMainViewRL;

    /**
     * State of the select-all toggle. It starts at cancel, so the first press selects everything.
     */
    private int STATE_ALL_SELECTED = 1;
    private int STATE_CANCEL_SELECTED = 2;
    private int mCurrentState = STATE_CANCEL_SELECTED;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_activity);
        initView();
        initData();
    }

    private void initData() {
        mContext = this;
        bundle = getIntent().getExtras();
        tid = bundle.getInt(TID);
        handleCourseList(String.valueOf(tid));
        mCourseName = bundle.getString(NAME);
        mImgUrl = bundle.getString(IMG);
        // Available memory is read once, so the summary shows the value from when the screen
        // opened.
        mAvailableMemory = Util.getAvailMemory();
        mDownloadHintTv.setText("共选择0个课件，占用0M/可用空间" + mAvailableMemory);
        mMineDownloadTv.setOnClickListener(this);
        mAllSelectedTv.setOnClickListener(this);
        mDownloadTv.setOnClickListener(this);
    }

    private void handleCourseList(String tid) {
        RequestCenter.requestCourseMedia(tid, new DisposeDataListener() {
            @Override
            public void onSuccess(Object responseObj) {
                // A reply whose text contains the no-courseware message shows the hint view before
                // any cast to CourseMediaModule is attempted.
                if(responseObj.toString().contains("暂无课件")){
                    mMediaHintLL.setVisibility(View.VISIBLE);
                    mMainViewRL.setVisibility(View.GONE);
                }else{
                    mMediaHintLL.setVisibility(View.GONE);
                    mMainViewRL.setVisibility(View.VISIBLE);
                    CourseMediaModule courseMediaModule = (CourseMediaModule) responseObj;
                    // Only a SUCCESS message fills the list; any other message falls back to the
                    // hint view.
                    if ("SUCCESS".equals(courseMediaModule.getResult().getMsg())) {
                        initCourseMedia(courseMediaModule);
                    } else {
                        // As on a failure: the empty-media view instead of a list with no adapter.
                        initCourseMedia(null);
                        Log.e(TAG, "后台返回错误信息" + courseMediaModule.getResult().getMsg());
                    }
                }
            }

            @Override
            public void onFailure(Object reasonObj) {
                initCourseMedia(null);
                Log.e(TAG, ((OkHttpException) reasonObj).getEmsg());
            }
        });
    }

    /**
     * Null or empty data shows the hint view. Otherwise the list, its adapter and a fresh empty
     * selection map are set up.
     */
    private void initCourseMedia(CourseMediaModule courseMediaModule) {
        if (courseMediaModule != null && courseMediaModule.getData().size() > 0) {
            mMediaHintLL.setVisibility(View.GONE);
            mMainViewRL.setVisibility(View.VISIBLE);
            dataBeans = courseMediaModule.getData();
            listAdapter = new DownloadListAdapter(dataBeans);
            mCourseLv.setAdapter(listAdapter);
            mDownloadMap = new HashMap<>();
            listAdapter.setSelectListener(new DownloadListAdapter.SelectedListener() {
                @Override
                public void isSelected(int selected, CourseMediaModule.DataBean dataBean) {
                    // Each toggle adds or subtracts that item's fsize. For example, selecting
                    // items of 300 and 500 gives 800, and deselecting the first then leaves 500.
                    if (selected == DownloadListAdapter.STATE_SELECTED) {
                        mDownloadMap.put(dataBean.getAid(), dataBean);
                        totalMediaSize = totalMediaSize + dataBean.getFsize();
                    } else {
                        mDownloadMap.remove(dataBean.getAid());
                        totalMediaSize = totalMediaSize - dataBean.getFsize();
                    }
                    mDownloadHintTv.setText("共选择" + mDownloadMap.size() + "个课件，占用" + Util.formatFileSize(totalMediaSize) + "/可用空间" + mAvailableMemory);
                    // The download button is enabled, and shown in blue, only while at least one
                    // item is selected; otherwise it is disabled and grey.
                    if (mDownloadMap.size() > 0) {
                        mDownloadTv.setEnabled(true);
                        mDownloadTv.setTextColor(Color.parseColor("#33b2ff"));
                    } else {
                        mDownloadTv.setEnabled(false);
                        mDownloadTv.setTextColor(Color.parseColor("#c8c8c8"));
                    }
                }
            });
        } else {
            mMediaHintLL.setVisibility(View.VISIBLE);
            mMainViewRL.setVisibility(View.GONE);
        }
    }

    private void initView() {
        mMineDownloadTv = (TextView) findViewById(R.id.mine_download_tv);
        mCourseLv = (ListView) findViewById(R.id.course_lv);
        mAllSelectedTv = (TextView) findViewById(R.id.all_selected_tv);
        mDownloadTv = (TextView) findViewById(R.id.download_tv);
        mDownloadHintTv = (TextView) findViewById(R.id.download_hint_tv);
        mMediaHintLL = (RelativeLayout) findViewById(R.id.media_hint);
        mMainViewRL = (RelativeLayout) findViewById(R.id.main_view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.all_selected_tv:
                if (mCurrentState == STATE_CANCEL_SELECTED) {
                    mCurrentState = STATE_ALL_SELECTED;
                    mAllSelectedTv.setText("取消全选");
                    listAdapter.setAllSelected(true);
                    listAdapter.notifyDataSetChanged();
                    // The map and total are rebuilt from the whole list rather than added to, so
                    // items already picked one by one are not counted twice.
                    mDownloadMap.clear();
                    totalMediaSize = 0;
                    for (CourseMediaModule.DataBean dataBean : dataBeans) {
                        mDownloadMap.put(dataBean.getAid(), dataBean);
                        totalMediaSize = totalMediaSize + dataBean.getFsize();
                    }
                    mDownloadHintTv.setText("共选择" + mDownloadMap.size() + "个课件，占用" + Util.formatFileSize(totalMediaSize) + "/可用空间" + mAvailableMemory);
                    mDownloadTv.setEnabled(true);
                    mDownloadTv.setTextColor(Color.parseColor("#33b2ff"));
                } else {
                    mCurrentState = STATE_CANCEL_SELECTED;
                    mAllSelectedTv.setText("全选");
                    listAdapter.setAllSelected(false);
                    listAdapter.notifyDataSetChanged();
                    // Cancelling clears every selection at once, leaving a count of zero and a
                    // size of zero.
                    mDownloadMap.clear();
                    totalMediaSize = 0;
                    mDownloadHintTv.setText("共选择" + mDownloadMap.size() + "个课件，占用" + Util.formatFileSize(totalMediaSize) + "/可用空间" + mAvailableMemory);
                    mDownloadTv.setEnabled(false);
                    mDownloadTv.setTextColor(Color.parseColor("#c8c8c8"));
                }
                break;

            case R.id.download_tv:
                final SettingBean settingBean = SharePreferenceUtil.getSettings();
                // The prompt appears only when Wi-Fi-only download is on and the network type is
                // not WIFI. Confirming turns the setting off and saves it, so later downloads skip
                // the prompt.
                if (settingBean.isWIFIDownload() && !"WIFI".equals(Util.getNetworkType())) {
                    final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                    dialog.setTitle("温馨提示");
                    dialog.setMessage("您好，当前正在使用数据网路，确认在非WIFI情况下可以下载？");
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, "可以", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            settingBean.setWIFIDownload(false);
                            SharePreferenceUtil.setSettings(settingBean);
                            download();
                            dialogInterface.dismiss();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    // The dialog is shown only while the activity is not already finishing.
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } else {
                    download();
                }

                break;

            case R.id.mine_download_tv:
                startActivity(DownloadCourseActivity.class);
                break;
        }
    }

    private void download() {
        // The screen closes before the thread starts. The thread still reads tid, mCourseName,
        // mImgUrl and mDownloadMap from this instance.
        finish();

        new Thread(new Runnable() {
            @Override
            public void run() {
                mDownloadManager = DownloadManager.getInstance(IApplication.getInstance());
                mDbManager = DbManager.getInstance();
                // A course row is inserted only when none exists for this tid, so repeated
                // downloads of one course share one row.
                if (mDbManager.queryCourseById(String.valueOf(tid)).size() <= 0) {
                    CourseEntity course = new CourseEntity(); //实例化课程对象
                    course.setTid((long) tid);
                    course.setName(mCourseName);
                    course.setImgUrl(mImgUrl);
                    mDbManager.insertCourse(course);
                }
                // Builds one MediaEntity per selected item, stores it, then hands it to the
                // download manager. Its id is the aid, which CourseVideoActivity later reads back
                // as mAid.
                for (Map.Entry<Integer, CourseMediaModule.DataBean> entry : mDownloadMap.entrySet()) {
                    MediaEntity mediaEntity = new MediaEntity();
                    mediaEntity.setId((long) entry.getValue().getAid());
                    mediaEntity.setName(entry.getValue().getTitle());
                    mediaEntity.setUrl(entry.getValue().getUrl());
                    mediaEntity.setCourseName(mCourseName);
                    mDbManager.insertMedia(mediaEntity);
                    mDownloadManager.add(mediaEntity);
                }
            }
        }).start();
        // The toast uses the application context because this activity has already been finished
        // above.
        Util.showShortToast(IApplication.getInstance(), "正在下载，请前往我的下载页面");
    }
}
