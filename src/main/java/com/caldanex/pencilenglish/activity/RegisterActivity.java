/*
 * Collects a phone number and a country calling code, asks the server to text a login code to that
 * number, and on success opens RequestCodeActivity with both values. The country code comes from
 * CodeSelectActivity, which is started for a result and read back in onActivityResult; when none
 * was picked, "86" is used and kept. The request button is enabled only while the number field
 * holds exactly 11 characters. The same screen shows a code-login title when started with a
 * non-empty CODE_LOGIN extra.
 */
package com.caldanex.pencilenglish.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.caldanex.pencilenglish.R;
import com.caldanex.pencilenglish.activity.base.BaseActivity;
import com.caldanex.pencilenglish.http.exception.OkHttpException;
import com.caldanex.pencilenglish.http.listener.DisposeDataListener;
import com.caldanex.pencilenglish.http.request.RequestParams;
import com.caldanex.pencilenglish.network.request.RequestCenter;
import com.caldanex.pencilenglish.util.Util;
import com.caldanex.pencilenglish.view.ui.TitleLayout;

import java.util.ArrayList;
import java.util.List;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    /**
     * Request code for the country picker; onActivityResult only reads results that carry this
     * value.
     */
    private static final int RESPONSE_CODE = 1;

    private Button   mCodeBtn;
    private EditText mMobileEt;
    private TitleLayout mTitleLayout;

    /**
     * Views whose soft keyboard is hidden before the request is sent; it holds only the mobile
     * field.
     */
    private List<View> viewList;
    private Context mContext;
    private TextView mSelectCountryTv;
    private TextView mCountryCodeTv;
    private String mCountryCode;
    private String     mCountryName;
    private Bundle     bundle;

    /**
     * Intent extra key; any non-empty value switches the title to the code-login wording.
     */
    public static final String CODE_LOGIN = "code_login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_layout);
        // initView must run first, since initData registers listeners on the views it looks up.
        initView();
        initData();
    }

    private void initData() {
        mContext = this;
        String codeLogin = getIntent().getStringExtra(CODE_LOGIN);
        if (!TextUtils.isEmpty(codeLogin)) {
            mTitleLayout.setTitle("验证码登录");
        }
        viewList = new ArrayList<>();
        viewList.add(mMobileEt);
        mCodeBtn.setOnClickListener(this);
        mMobileEt.addTextChangedListener(this);
        mSelectCountryTv.setOnClickListener(this);
    }

    private void initView() {
        mCodeBtn = (Button) findViewById(R.id.request_code_btn);
        mMobileEt = (EditText) findViewById(R.id.mobile_et);
        mTitleLayout = (TitleLayout) findViewById(R.id.title_layout);
        mSelectCountryTv = (TextView) findViewById(R.id.select_country_tv);
        mCountryCodeTv = (TextView) findViewById(R.id.country_code_tv);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.request_code_btn:
                Util.hideSoftKeyboard(mContext, viewList);
                RequestParams params = new RequestParams();
                final String mobile = mMobileEt.getText().toString();
                params.put("mobile", mobile);

                // With no country picked, the code defaults to "86". Storing it in the field means
                // later taps and the next screen get the same value.
                if (mCountryCode == null) {
                    mCountryCode = "86";
                }
                params.put("ncode", mCountryCode);
                Log.e(TAG,mCountryCode);

                RequestCenter.requestCommon("https://api.learning-app.example/aos/pls/sms/login", params, new DisposeDataListener() {
                    @Override
                    public void onSuccess(Object responseObj) {
                        Log.d(TAG + "注册手机验证码返回信息", responseObj.toString());
                        Intent intent = new Intent(RegisterActivity.this, RequestCodeActivity.class);
                        // The number the code was sent to is forwarded, even if the field was
                        // edited while the request was in flight.
                        intent.putExtra("mobile", mobile);
                        // mCountryCode is read when the response arrives, so a country picked
                        // while the request was pending is the one forwarded.
                        intent.putExtra("ncode", mCountryCode);
                        startActivity(intent);
                    }

                    @Override
                    public void onFailure(Object reasonObj) {
                        // Assumes failures are delivered as OkHttpException; any other type would
                        // fail this cast.
                        OkHttpException okHttpException = (OkHttpException) reasonObj;
                        Log.e(TAG, okHttpException.getEmsg());
                    }
                });
                break;

            case R.id.select_country_tv:
                Intent intent = new Intent(RegisterActivity.this, CodeSelectActivity.class);
                // The picker's answer comes back through onActivityResult under RESPONSE_CODE.
                startActivityForResult(intent, RESPONSE_CODE);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String mobile = mMobileEt.getText().toString();
        int length = mobile.length();
        // Only an exact length of 11 enables the button. Example: typing the 12th character
        // disables it and shows a too-long toast, and the toast repeats on each further change
        // while the length stays above 11.
        if (length == 11) {
            mCodeBtn.setEnabled(true);
        } else if (length > 11) {
            mCodeBtn.setEnabled(false);
            Util.showShortToast(mContext, "抱歉，手机号超出长度");
        } else {
            mCodeBtn.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any result that carries a bundle is read.
        if (requestCode == RESPONSE_CODE) {
            if (data != null) {
                bundle = data.getExtras();
                if (bundle != null) {
                    // A bundle without "code" sets mCountryCode to null, so the next request falls
                    // back to "86". The labels change only when both code and name are present.
                    mCountryCode = bundle.getString("code");
                    mCountryName = bundle.getString("name");
                    if (mCountryCode != null && mCountryName != null) {
                        mSelectCountryTv.setText(mCountryName);
                        mCountryCodeTv.setText("+" + mCountryCode);
                    }
                }
            }
        }
    }
}
