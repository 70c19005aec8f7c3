/*
 * Shows the app version from Util.getVersion and registers this activity as click listener on two
 * rows. initView runs before initData so that the listeners are set on views that have already
 * been looked up.
 */
package com.caldanex.pencilenglish.activity;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.util.Util;

public class SettingAboutUsActivity extends BaseActivity implements View.OnClickListener {

    private TextView mVersionCodeTv;
    private RelativeLayout mWxCustomerRL;
    private RelativeLayout mWxPublicRL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us_layout);
        initView();
        initData();
    }

    private void initData() {
        mContext = this;
        mWxPublicRL.setOnClickListener(this);
        mWxCustomerRL.setOnClickListener(this);
        // The version is shown exactly as returned, with no prefix added.
        mVersionCodeTv.setText(Util.getVersion());
    }

    private void initView() {
        mWxPublicRL = (RelativeLayout) findViewById(R.id.wx_public_rl);
        mWxCustomerRL = (RelativeLayout) findViewById(R.id.wx_customer_rl);
        mVersionCodeTv = (TextView) findViewById(R.id.versionCode_tv);
    }

    @TargetApi(21)
    @Override
    public void onClick(View v) {
        v.getId();
    }
}
