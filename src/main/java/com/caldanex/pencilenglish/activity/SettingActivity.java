/*
 * Settings menu with four rows, each opening its own screen: playback, cache, feedback and about.
 * initView looks the rows up and initData registers this activity as their click listener, so
 * onClick maps the tapped row's id to the screen class handed to startActivity.
 */
package com.caldanex.pencilenglish.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout mPlaySettingLL;
    private LinearLayout mCacheLL;
    private LinearLayout mFeedbackLL;
    private LinearLayout mAboutUs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_layout);
        initView();
        initData();
    }

    private void initData() {
        mPlaySettingLL.setOnClickListener(this);
        mCacheLL.setOnClickListener(this);
        mFeedbackLL.setOnClickListener(this);
        mAboutUs.setOnClickListener(this);
    }

    private void initView() {
        mPlaySettingLL = (LinearLayout) findViewById(R.id.play_setting_ll);
        mCacheLL = (LinearLayout) findViewById(R.id.cache_ll);
        mFeedbackLL = (LinearLayout) findViewById(R.id.feedback_ll);
        mAboutUs = (LinearLayout) findViewById(R.id.about_us_ll);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_setting_ll:
                // Uses the startActivity overload that takes an activity class; no extras are
                // passed.
                startActivity(SettingPlayActivity.class);
                break;

            case R.id.cache_ll:
                startActivity(SettingCacheActivity.class);
                break;

            case R.id.feedback_ll:
                startActivity(SettingFeedbackActivity.class);
                break;

            case R.id.about_us_ll:
                startActivity(SettingAboutUsActivity.class);
                break;

            // Ids other than the four rows end the switch with no action.
            default:
        }
    }
}
