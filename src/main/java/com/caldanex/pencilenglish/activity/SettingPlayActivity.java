/*
 * Shows five switches for screen wake, playback and download preferences and saves each change at
 * once. initData loads one SettingBean from SharePreferenceUtil, sets every switch from it, and
 * only then attaches listeners, so filling in the switches triggers no saves. Each listener stores
 * isChecked in the shared bean and writes the whole bean back.
 */
package com.caldanex.pencilenglish.activity;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.db.bean.SettingBean;
import com.caldanex.pencilenglish.util.SharePreferenceUtil;

/**
 * 设置播放页面
 */
public class SettingPlayActivity extends BaseActivity {

    /**
     * Shared by all five listeners; every save writes the full bean, so it also stores the latest
     * values of the other four switches.
     */
    private SettingBean mSettings;
    private Switch mAutoDownloadSw;
    private Switch mCanDownloadSw;
    private Switch mAutoPlaySw;
    private Switch mCanPlaySw;
    private Switch mWakeSw;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_setting_layout);
        initView();
        // initView runs first because initData reads and wires the switches it finds.
        initData();
    }

    private void initData() {
        mSettings = SharePreferenceUtil.getSettings();

        // Each block copies one stored flag onto its switch, e.g. getWake() true leaves the wake
        // switch on.
        if (mSettings.getWake()) {
            mWakeSw.setChecked(true);
        } else {
            mWakeSw.setChecked(false);
        }
        if (mSettings.getCanPlay()) {
            mCanPlaySw.setChecked(true);
        } else {
            mCanPlaySw.setChecked(false);
        }
        if (mSettings.getAutoPlay()) {
            mAutoPlaySw.setChecked(true);
        } else {
            mAutoPlaySw.setChecked(false);
        }
        // The can_download switch maps to the WIFIDownload flag, not to a field with a matching
        // name.
        if (mSettings.isWIFIDownload()) {
            mCanDownloadSw.setChecked(true);
        } else {
            mCanDownloadSw.setChecked(false);
        }
        if (mSettings.isAutoDownload()) {
            mAutoDownloadSw.setChecked(true);
        } else {
            mAutoDownloadSw.setChecked(false);
        }

        // The condition is negated here, but the outcome is the same as in the other listeners:
        // the stored wake flag becomes isChecked.
        mWakeSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    mSettings.setWake(false);
                    SharePreferenceUtil.setSettings(mSettings);
                } else {
                    mSettings.setWake(true);
                    SharePreferenceUtil.setSettings(mSettings);
                }
            }
        });
        mCanPlaySw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSettings.setCanPlay(true);
                    SharePreferenceUtil.setSettings(mSettings);
                } else {
                    mSettings.setCanPlay(false);
                    SharePreferenceUtil.setSettings(mSettings);
                }
            }
        });
        mAutoPlaySw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSettings.setAutoPlay(true);
                    SharePreferenceUtil.setSettings(mSettings);
                } else {
                    mSettings.setAutoPlay(false);
                    SharePreferenceUtil.setSettings(mSettings);
                }
            }
        });
        mCanDownloadSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSettings.setWIFIDownload(true);
                    SharePreferenceUtil.setSettings(mSettings);
                } else {
                    mSettings.setWIFIDownload(false);
                    SharePreferenceUtil.setSettings(mSettings);
                }
            }
        });
        // The auto_download switch maps to the AutoDownload flag; as with the others, each toggle
        // is persisted right away.
        mAutoDownloadSw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSettings.setAutoDownload(true);
                    SharePreferenceUtil.setSettings(mSettings);
                } else {
                    mSettings.setAutoDownload(false);
                    SharePreferenceUtil.setSettings(mSettings);
                }
            }
        });
    }

    private void initView() {
        mWakeSw = (Switch) findViewById(R.id.wake_sw);
        mCanPlaySw = (Switch) findViewById(R.id.can_play_sw);
        mAutoPlaySw = (Switch) findViewById(R.id.auto_play_sw);
        mCanDownloadSw = (Switch) findViewById(R.id.can_download_sw);
        mAutoDownloadSw = (Switch) findViewById(R.id.auto_download_sw);
    }
}
