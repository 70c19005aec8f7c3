/*
 * Cache manager screen: shows the image cache size, the size of a download folder on external
 * storage, an "other" entry fixed at 0MB, and their total, with a line giving used and available
 * space. Four remove buttons clear the image cache, the folder, the other label or everything.
 * After a single clear, checkCurrentMemory recomputes the total from fresh measurements. Clearing
 * everything also resets the stored download size and deletes all database rows.
 */
package com.caldanex.pencilenglish.activity;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.application.IApplication;
import com.caldanex.pencilenglish.db.DbManager;
import com.caldanex.pencilenglish.util.GlideUtils;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;
import com.caldanex.pencilenglish.util.Util;

import java.io.File;

public class SettingCacheActivity extends BaseActivity implements View.OnClickListener {


    private TextView mImgTv;
    private TextView mFileTv;
    private TextView mOtherTv;
    private TextView mAllTv;
    private TextView mRvImgTv;
    private TextView mRvFileTv;
    private TextView mRvOtherTv;
    private TextView mRvAllTv;
    private TextView mBottomTv;
    /**
     * Download folder path and its File; both are set in initData and used by every size check and
     * folder delete.
     */
    private String directory;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cache_manager_layout);
        initView();
        initData();
    }

    private void initData() {
        String cacheSize = GlideUtils.getCacheSize(IApplication.getInstance());
        mImgTv.setText(cacheSize);

        // Folder under the external storage root. Its File must be set before checkCurrentMemory
        // runs, because that method reads it.
        directory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "caldanex/storage/";
        file = new File(directory);
        mFileTv.setText(Util.getFolderSize(file) + "MB");
        // The other entry is never measured; it always shows 0MB and is not added to the total.
        mOtherTv.setText("0MB");
        checkCurrentMemory();

        mRvImgTv.setOnClickListener(this);
        mRvFileTv.setOnClickListener(this);
        mRvOtherTv.setOnClickListener(this);
        mRvAllTv.setOnClickListener(this);
    }

    // Image cache size (without its two-character unit) plus the download folder size
    private void checkCurrentMemory() {
        String cacheSize = GlideUtils.getCacheSize(IApplication.getInstance());
        float fallbackSize = 0f;
        // Example: "12.5MB" becomes "12.5", then 12.5f, and with a 3.0 folder the total is 15.5MB.
        // fallbackSize (0) is the fallback handed to parseToFloat. The cache string must have at
        // least two characters.
        float imageCacheSize = Util.parseToFloat(cacheSize.substring(0, cacheSize.length() - 2), fallbackSize);
        Log.e(TAG, imageCacheSize + "");
        float currentSize = Util.getFolderSize(file);
        float totalSize = imageCacheSize + currentSize;
        mAllTv.setText(totalSize + "MB");
        // The used size is the computed total; the available space from Util.getAvailMemory is
        // appended as returned.
        mBottomTv.setText("已使用" + totalSize + "MB" + "/剩余可用" + Util.getAvailMemory());
    }

    private void initView() {
        mImgTv = (TextView) findViewById(R.id.img_tv);
        mFileTv = (TextView) findViewById(R.id.file_tv);
        mOtherTv = (TextView) findViewById(R.id.other_tv);
        mAllTv = (TextView) findViewById(R.id.all_tv);
        mRvImgTv = (TextView) findViewById(R.id.remove_img_tv);
        mRvFileTv = (TextView) findViewById(R.id.remove_file_tv);
        mRvOtherTv = (TextView) findViewById(R.id.remove_other_tv);
        mRvAllTv = (TextView) findViewById(R.id.remove_all_tv);
        mBottomTv = (TextView) findViewById(R.id.bottom_tv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.remove_img_tv:
                GlideUtils.clearImageAllCache(IApplication.getInstance());
                // The label is set to 0MB directly, while the total is re-measured by the call
                // below.
                mImgTv.setText("0MB");
                checkCurrentMemory();
                break;

            case R.id.remove_file_tv:
                Util.deleteDirectory(directory);
                mFileTv.setText("0MB");
                checkCurrentMemory();
                break;

            case R.id.remove_other_tv:
                // Only the label is reset; no data is removed here.
                mOtherTv.setText("0MB");
                checkCurrentMemory();
                break;
            case R.id.remove_all_tv:
                // Clears the image cache and the folder, resets the saved download size to 0 and
                // empties the database, then writes 0MB into every label instead of re-measuring.
                GlideUtils.clearImageAllCache(IApplication.getInstance());
                Util.deleteDirectory(directory);
                SharePreferenceUtil.setCurrentDownloadSize(0);
                mImgTv.setText("0MB");
                mFileTv.setText("0MB");
                mOtherTv.setText("0MB");
                mAllTv.setText("0MB");
                mBottomTv.setText("已使用" + 0 + "MB" + "/剩余可用" + Util.getAvailMemory());
                DbManager.getInstance().deleteAll();
                break;
            default:
                break;
        }
    }
}
